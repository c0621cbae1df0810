/*
 * Starts a Control4 and a URC controller, switches both discoveries on in appSettings, and checks
 * that the app finds them. The result must appear in zone 2's database record. stopControllers
 * shuts both controllers down after each test.
 */
package com.cyvinor.cloud;

import com.cyvinor.AppTestBase;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.Control4Controller;
import standin.UrcController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ControllerDiscoveryTest extends AppTestBase {
    private final Control4Controller control4 = new Control4Controller();
    private final UrcController urc = new UrcController();

    @Override
    protected void beforeLaunch() throws Exception {
        // The controllers start before the settings are written, so the first discovery run
        // already has them to find.
        control4.start();
        urc.start();
        // An administrator switches Control4 and URC discovery on.
        Map<String, Object> settings = new HashMap<>();
        settings.put("allowGcastInteraction", true);
        // Only another serial is listed as a review unit, so this device keeps Cast interaction.
        settings.put("reviewUnits", Collections.singletonMap("SNOTHER0001", "lab"));
        settings.put("shouldRunControl4Discovery", true);
        settings.put("shouldRunUrcDiscovery", true);
        FirebaseDatabase.getInstance().getReference("appSettings").setValue(settings);
    }

    @After
    public void stopControllers() {
        control4.stop();
        urc.stop();
    }

    @Test
    public void theAppFindsTheControllersAndReportsThem() {
        String zone2 = "products/" + amp.serial + "/zones/2";
        // Waits until both flags are true in the same read of the report.
        assertTrue(host.pumpUntil(() -> {
            Map<String, Object> report = ZoneReportTest.read(zone2);
            return report != null && Boolean.TRUE.equals(report.get("isControl4Visible"))
                    && Boolean.TRUE.equals(report.get("isUrcVisible"));
        }, 15000));
        // The report is the whole zone record, with its name included.
        assertEquals("Zone 2", ZoneReportTest.read(zone2).get("name"));
    }
}
