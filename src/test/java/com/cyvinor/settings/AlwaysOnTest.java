/*
 * Switching Auto Power Off off in device settings must send autoPower 1 to the amp, and once the
 * reply is shown the row's switch, which starts checked, must read unchecked.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AlwaysOnTest extends SettingsTestBase {
    @Test
    public void turningAutoPowerOffOffKeepsTheDeviceAlwaysOn() {
        openDeviceSettings();
        assertTrue(rowSwitch("Auto Power Off").isChecked());
        tapSwitch("Auto Power Off");
        host.pumpUntil(() -> amp.autoPower == 1, 5000);
        assertEquals(1, amp.autoPower);
        host.pump(300);
        assertFalse(rowSwitch("Auto Power Off").isChecked());
    }
}
