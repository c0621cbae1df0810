/*
 * Switching Mono Output on for Zone 2 must set that zone's mono value to 1 and leave the switch
 * checked.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MonoTest extends SettingsTestBase {
    @Test
    public void theMonoSwitchMakesTheZoneMono() {
        openZoneSettings("Zone 2");
        tapSwitch("Mono Output");
        host.pumpUntil(() -> amp.zone(2).mono == 1, 5000);
        assertEquals(1, amp.zone(2).mono);
        host.pump(300);
        assertTrue(rowSwitch("Mono Output").isChecked());
    }
}
