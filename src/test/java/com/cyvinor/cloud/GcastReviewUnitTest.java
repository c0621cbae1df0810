/*
 * Checks that Cast interaction follows the review unit list in appSettings. While only another
 * device is listed, zone 2's name is an editable field in its settings. Once this device's serial
 * is added, the open screen turns the name into a link button and leaves no row editable.
 */
package com.cyvinor.cloud;

import android.widget.EditText;

import com.cyvinor.AppTestBase;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w360dp-h2000dp")
public class GcastReviewUnitTest extends AppTestBase {
    @Override
    protected void beforeLaunch() {
        // An administrator allows Cast interaction; review units are other devices.
        Map<String, Object> settings = new HashMap<>();
        settings.put("allowGcastInteraction", true);
        settings.put("reviewUnits", Collections.singletonMap("SNOTHER0001", "lab"));
        FirebaseDatabase.getInstance().getReference("appSettings").setValue(settings);
    }

    @Test
    public void aReviewUnitLosesCastInteraction() {
        host.menu("nav_settings");
        host.tap("Test Amp", 0);
        host.tap("Zone 2", 0);
        assertTrue(host.screen(), host.screen().startsWith("== Activity_ZoneSettings"));
        // The name row is an EditText while this device is not a review unit.
        assertEquals("Zone 2", ((EditText) host.view("rowData", 0)).getText().toString());

        // The administrator lists this device as a review unit: its zone name is no longer edited here.
        String reviewUnit = "appSettings/reviewUnits/" + amp.serial.toLowerCase();
        // The key is the serial in lower case; the screen that is already open must react to this
        // write.
        FirebaseDatabase.getInstance().getReference(reviewUnit).setValue("lab");
        // Gives the database change time to reach the screen.
        host.pump(300);
        assertTrue(host.screen(), host.screen().contains("[rowLinkButton] Zone 2"));
        assertTrue(host.find("rowData").stream().noneMatch(v -> v instanceof EditText));
    }
}
