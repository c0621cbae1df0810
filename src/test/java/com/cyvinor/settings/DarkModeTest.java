/*
 * On an A1, chosen by the model override, switching Dark Mode on must set darkMode to 1 and leave
 * the row's switch checked.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DarkModeTest extends SettingsTestBase {
    @Override
    protected String model() {
        return "A1";
    }

    @Test
    public void theDarkModeSwitchTurnsTheA1sDarkModeOn() {
        openDeviceSettings();
        tapSwitch("Dark Mode");
        host.pumpUntil(() -> amp.darkMode == 1, 5000);
        assertEquals(1, amp.darkMode);
        host.pump(300);
        assertTrue(rowSwitch("Dark Mode").isChecked());
    }
}
