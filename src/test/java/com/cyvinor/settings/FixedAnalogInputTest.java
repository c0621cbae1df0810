/*
 * Switching Fixed Analog Input on must set zone 1's volume[0] to 100 and mark the 100% option, and
 * choosing the 50% option must then set it to 50 and mark that option.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FixedAnalogInputTest extends SettingsTestBase {
    @Test
    public void fixedAnalogInputSetsTheLevelAndOffersTheOtherLevels() {
        openZoneSettings("Zone 1");
        tapSwitch("Fixed Analog Input");
        host.pumpUntil(() -> amp.zone(1).volume[0] == 100, 5000);
        assertEquals(100, amp.zone(1).volume[0]);
        host.pumpUntil(() -> host.screen().contains("[oneHundredRadioButton] 100% (on)"), 5000);
        assertTrue(rowSwitch("Fixed Analog Input").isChecked());

        host.tap("fiftyRadioButton", 0);
        host.pumpUntil(() -> amp.zone(1).volume[0] == 50, 5000);
        assertEquals(50, amp.zone(1).volume[0]);
        host.pump(300);
        assertTrue(host.screen(), host.screen().contains("[fiftyRadioButton] 50% (on)"));
    }
}
