/*
 * With name editing allowed, a name typed in Zone 1's first row must reach the amp after going
 * back, arrive on the zone's luci link as "MB90 Patio", and show on the device settings row.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ZoneRenameTest extends SettingsTestBase {
    @Test
    public void aNameTypedInZoneSettingsRenamesTheZone() {
        allowNameEditing();
        openZoneSettings("Zone 1");
        host.type("rowData", 0, "Patio");
        host.back();
        host.pumpUntil(() -> "Patio".equals(amp.zone(1).name), 5000);
        assertEquals("Patio", amp.zone(1).name);
        assertTrue(amp.zone(1).luciReceived.toString(), amp.zone(1).luciReceived.contains("MB90 Patio"));
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("== Activity_DeviceSettings") && screen.contains("[rowLabel] Zone 1\n[rowData] Patio\n"));
    }
}
