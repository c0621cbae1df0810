/*
 * Switching Fixed Level on for Bus 1 Out must set busFixed[1] to 1 on the amp and leave the row's
 * switch checked once the reply is shown.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BusFixedLevelTest extends SettingsTestBase {
    @Test
    public void theFixedLevelSwitchFixesTheBusOutputLevel() {
        openDeviceSettings();
        host.tap("Bus 1 Out", 0);
        tapSwitch("Fixed Level");
        host.pumpUntil(() -> amp.busFixed[1] == 1, 5000);
        assertEquals(1, amp.busFixed[1]);
        host.pump(300);
        assertTrue(rowSwitch("Fixed Level").isChecked());
    }
}
