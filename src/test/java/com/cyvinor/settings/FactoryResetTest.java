/*
 * Confirming Factory Reset must have the amp record a factory default request and leave the app on
 * the main screen listing Zone 1.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class FactoryResetTest extends SettingsTestBase {
    @Test
    public void factoryResetResetsTheDeviceAndReturnsToTheZones() {
        openDeviceSettings();
        host.tap("Factory Reset", 0);
        host.tap("okButton", 0);
        host.pumpUntil(() -> amp.recorded.contains("factory default"), 5000);
        assertTrue(amp.recorded.toString(), amp.recorded.contains("factory default"));
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("== Activity_Main") && screen.contains("Zone 1"));
    }
}
