/*
 * Names the local inputs from the source picker's Edit Inputs screen. It then checks that the
 * picker offers named inputs and inputs with default labels but not a cleared one, and that
 * picking a name switches zone 1's input.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AnalogInputNamesTest extends SettingsTestBase {
    @Test
    public void namedInputsAreOfferedByTheInputPicker() {
        host.tap("sourceSelectButton", 0);
        host.tap("Edit Inputs", 0);
        host.pumpUntil(() -> host.top().getClass().getSimpleName().equals("Activity_AnalogInputNames"), 5000);
        host.type("rowData", 0, "Turntable");   // Input 1
        host.type("rowData", 1, "");            // Input 2: cleared
        host.back();
        // The names reach the amp after leaving the screen, and localNames is indexed by input
        // number, so index 1 is Input 1.
        host.pumpUntil(() -> "Turntable".equals(amp.localNames.get(1)) && "".equals(amp.localNames.get(2)), 5000);
        assertEquals("Turntable", amp.localNames.get(1));
        assertEquals("", amp.localNames.get(2));

        host.pumpUntil(() -> host.top().getClass().getSimpleName().equals("Activity_Main"), 5000);
        host.tap("sourceSelectButton", 0);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Turntable") && screen.contains("Input 3"));
        // A name cleared to empty hides the input, while the unnamed Input 3 keeps its default
        // label.
        assertFalse(screen, screen.contains("Input 2"));

        host.tap("Turntable", 0);
        host.pumpUntil(() -> amp.zone(1).input == 3, 5000);   // 3 = local input 1
        assertEquals(3, amp.zone(1).input);
    }
}
