/*
 * Checks that the app in the foreground reports each zone to products/<serial>/zones/<port>. A
 * volume change on zone 2 shows up there with its name, address and serial, and zones 1, 3 and 7
 * report their names. The read helper is shared with the other cloud tests.
 */
package com.cyvinor.cloud;

import com.cyvinor.AppTestBase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ZoneReportTest extends AppTestBase {
    /** What the database holds at a path, as an administrator reads it. */
    static Map<String, Object> read(String path) {
        // A one-element array lets the anonymous listener write the result.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        // Returns null if the callback has not run by this point, so callers retry inside
        // pumpUntil; a value that is not a map throws ClassCastException.
        return (Map<String, Object>) value[0];
    }

    @Test
    public void theForegroundAppReportsEachZoneToTheDatabase() throws Exception {
        // Slider 1 belongs to zone 2, as the check on zone 2 below shows.
        host.seek("volumeSlider", 1, 55);
        String zone2 = "products/" + amp.serial + "/zones/2";
        // The database returns whole numbers as Long, so 55 is compared as a Long.
        assertTrue(host.pumpUntil(() -> read(zone2) != null && Long.valueOf(55).equals(read(zone2).get("masterVolume")),
                12000));
        Map<String, Object> report = read(zone2);
        assertEquals("Zone 2", report.get("name"));
        assertEquals("127.0.0.3", report.get("ipAddressString"));
        assertEquals(amp.serial, report.get("vsslSerial"));
        for (int port : new int[]{1, 3, 7}) {
            assertEquals("Zone " + port, read("products/" + amp.serial + "/zones/" + port).get("name"));
        }
    }
}
