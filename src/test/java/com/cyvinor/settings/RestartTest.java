/*
 * Confirming Restart Device must have the amp record a reboot request and leave the app on the
 * main screen listing Zone 1.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class RestartTest extends SettingsTestBase {
    @Test
    public void restartAsksTheDeviceToRebootAndReturnsToTheZones() {
        openDeviceSettings();
        host.tap("Restart Device", 0);
        host.tap("okButton", 0);
        host.pumpUntil(() -> amp.recorded.contains("reboot"), 5000);
        assertTrue(amp.recorded.toString(), amp.recorded.contains("reboot"));
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("== Activity_Main") && screen.contains("Zone 1"));
    }
}
