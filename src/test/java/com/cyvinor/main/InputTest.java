/*
 * Opens the input picker on the second zone row and picks "Input 3". It then checks that the
 * device's zone 2 moves to input code 5 while zone 1 stays at 0.
 */
package com.cyvinor.main;

import com.cyvinor.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InputTest extends AppTestBase {
    @Test
    public void theInputPickerRoutesAnAnalogInputToTheZone() {
        // Row index 1 is the second row, whose zone is the device's zone 2.
        host.tap("sourceSelectButton", 1);
        String dialog = host.screen();
        assertTrue(dialog, dialog.contains("Input 3"));
        host.tap("Input 3", 0);
        assertTrue(host.pumpUntil(() -> amp.zone(2).input == 5, 10000));   // rm_local_3
        assertEquals(0, amp.zone(1).input);
        // The label is polled for up to 10 s, because it is not there right after the tap; once it
        // shows, the row pairs Zone 2 with Input 3.
        assertTrue(host.pumpUntil(() -> host.find("namedInputTextView").size() == 1, 10000));
        String screen = host.screen();
        assertTrue(screen, screen.contains("[zoneName] Zone 2\n[namedInputTextView] Input 3\n"));
    }
}
