/*
 * With name editing allowed, a name typed in the device's first row must reach the amp after going
 * back, and the Settings list must then show it.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeviceRenameTest extends SettingsTestBase {
    @Test
    public void aNameTypedInDeviceSettingsRenamesTheDevice() {
        allowNameEditing();
        openDeviceSettings();
        host.type("rowData", 0, "Kitchen Amp");
        host.back();
        host.pumpUntil(() -> "Kitchen Amp".equals(amp.deviceName), 5000);
        assertEquals("Kitchen Amp", amp.deviceName);
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("== Activity_Settings") && screen.contains("[rowData] Kitchen Amp"));
    }
}
