/*
 * Checks that choosing a found interface as the hub links it to the signed-in user. The hub list
 * shows the interface's hostname and address, and tapping it returns to Settings with the hub row
 * filled. The link record lands under dongle/credentialUserIdToCpuId/<uid>. Losing Wi-Fi then
 * empties the device list but keeps the hub row.
 */
package com.cyvinor.account;

import com.cyvinor.AppHost;
import com.cyvinor.AppTestBase;
import com.cyvinor.activities.Activity_ChooseHub;
import com.cyvinor.activities.Activity_Settings;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChooseHubTest extends AppTestBase {
    /**
     * Field initializer that runs before the test: it leaves stored credentials so the app signs
     * this user in, and keeps the uid that keys the link record.
     */
    private final String uid = PreviousLogin.store("fay@example.com", "pass1");

    @Test
    public void aFoundInterfaceIsLinkedAsTheHubAndShownInSettings() {
        host.menu("nav_settings");
        host.tap("Hub", 0);
        assertTrue(host.top() instanceof Activity_ChooseHub);
        // Discovery needs time: waits up to 8000 for exactly one row named after the interface.
        assertTrue(host.pumpUntil(() -> host.find("standin-SNA30001").size() == 1, 8000));
        assertTrue(host.screen(), host.screen().contains("[rowLabel] standin-SNA30001\n[rowData] 127.0.0.2"));
        host.tap("standin-SNA30001", 0);

        assertTrue(host.top() instanceof Activity_Settings);
        assertTrue(host.screen(), host.screen().contains("[rowLabel] Hub\n[rowData] standin-SNA30001"));
        AtomicReference<Map<String, Object>> link = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference("dongle/credentialUserIdToCpuId").child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {
                        // Unchecked cast: the link node is read as a map of its fields.
                        link.set((Map<String, Object>) snapshot.getValue());
                    }

                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Gives the single-value callback time to run; link stays null until it does, and the gets
        // below would then throw.
        host.pump(100);
        assertEquals("SNA30001", link.get().get("cpuId"));
        assertEquals("standin-SNA30001", link.get().get("hostname"));
        assertEquals("127.0.0.2", link.get().get("ipAddress"));

        AppHost.setWifi(false);  // the device leaves the list; the hub row stays the only one
        // Waits up to 15000 for the amplifier row to drop out after Wi-Fi goes off.
        assertTrue(host.pumpUntil(() -> host.find("Test Amp").isEmpty(), 15000));
        assertEquals(host.screen(), 1, host.find("Hub").size());
    }
}
