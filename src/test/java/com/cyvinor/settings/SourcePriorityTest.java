/*
 * Choosing Analog First for Zone 3 must set sourcePriority to 1, mark that option and show the
 * text that explains it.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SourcePriorityTest extends SettingsTestBase {
    @Test
    public void analogFirstIsSentAndExplained() {
        openZoneSettings("Zone 3");
        host.tap("analogFirstRadioButton", 0);
        host.pumpUntil(() -> amp.zone(3).sourcePriority == 1, 5000);
        assertEquals(1, amp.zone(3).sourcePriority);
        host.pump(300);
        String screen = host.screen();
        assertTrue(screen, screen.contains("[analogFirstRadioButton] Analog First (on)")
                && screen.contains("The analog input plays first."));
    }
}
