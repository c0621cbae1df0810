package com.cyvinor.settings;

import android.view.View;
import android.widget.Switch;

import com.cyvinor.AppTestBase;
import com.cyvinor.R;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Walks from the main screen to the settings screens as a user does, on a screen tall enough that the settings
 * lists show every row without scrolling.
 */
@Config(qualifiers = "w360dp-h2000dp")
public abstract class SettingsTestBase extends AppTestBase {

    /** Main screen → drawer → Settings → the device's row. */
    protected void openDeviceSettings() {
        // Settings is reached through the drawer item, as a user would reach it.
        host.menu("nav_settings");
        host.tap("Test Amp", 0);
        host.pumpUntil(() -> host.top().getClass().getSimpleName().equals("Activity_DeviceSettings"), 5000);
    }

    /** Device settings → the zone's row, labelled "Zone N". */
    protected void openZoneSettings(String zoneLabel) {
        openDeviceSettings();
        host.tap(zoneLabel, 0);
        host.pumpUntil(() -> host.top().getClass().getSimpleName().equals("Activity_ZoneSettings"), 5000);
    }

    /** The app settings that the vendor's database serves: names may be edited in the app. */
    protected void allowNameEditing() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("allowGcastInteraction", true);
        settings.put("reviewUnits", Collections.singletonMap("SNOTHER", "review"));
        // The value is written through the Firebase client, and the app reads it from there.
        FirebaseDatabase.getInstance().getReference().child("appSettings").setValue(settings);
        // Lets the app receive the new settings before a screen opens.
        host.pump(100);
    }

    /** The switch in the row with this label. */
    protected Switch rowSwitch(String label) {
        // The label and its switch share a parent row view.
        return (Switch) ((View) host.view(label, 0).getParent()).findViewById(R.id.rowSwitch);
    }

    /** Taps the switch in the row with this label. */
    protected void tapSwitch(String label) {
        // tap takes a position among all views with that id, so the switch is found by its index
        // in that list.
        host.tap("rowSwitch", host.find("rowSwitch").indexOf(rowSwitch(label)));
    }
}
