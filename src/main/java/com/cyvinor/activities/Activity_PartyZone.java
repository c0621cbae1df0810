/*
 * Shows and edits the party zone of one device, chosen by serial and zone-number intent extras,
 * through Adapter_PartyZone. The list is refreshed on resume and on zone-name or party-zone
 * membership events, while an application-state event sends the user to the home activity. A new
 * name placed in newZoneName is sent to the device only in onStop, which then posts a zone-name
 * event. Back and the up button finish this activity and start either Activity_Main or
 * Activity_DeviceSettings, depending on which one launched it.
 */
package com.cyvinor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_PartyZoneMembershipChanged;
import com.cyvinor.BroadcastEvents.Event_ZoneNameChange;
import com.cyvinor.R;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_PartyZone extends AppCompatActivity {
    private FrameLayout mainView;
    private ListView listView;
    private Adapter_PartyZone listAdapter;
    private VsslModule module;
    /**
     * True only when the from-activity extra matches the main-activity string, ignoring case; it
     * decides where returnToDeviceSettings goes.
     */
    private boolean isFromMainView = false;

    /**
     * Empty means no rename is pending, and updateZoneName then does nothing.
     */
    public String newZoneName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party_zone);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String activityName = getIntent().getStringExtra(getResources().getString(R.string.from_activity_intent_string));
        if (activityName != null && activityName.compareToIgnoreCase(getResources().getString(R.string.main_activity_intent_string)) == 0) {
            isFromMainView = true;
        }

        // build our module object
        String vsslSerial = getIntent().getStringExtra(getResources().getString(R.string.device_serial_intent_string));
        String zoneNumberString = getIntent().getStringExtra(getResources().getString(R.string.zone_number_intent_string));
        try {
            // A missing or non-numeric zone extra throws NumberFormatException (parseInt of null
            // included); it is only logged, leaving module null for the adapter.
            Integer zoneNumber = Integer.parseInt(zoneNumberString);

            // dbcRequire checks that the parsed number equals the party zone number before the
            // lookup.
            Utilities.dbcRequire(zoneNumber == VsslModule.PARTY_ZONE_NUMBER, "We were expecting the party zone, instead we found the pooper...");

            // lookup our module
            this.module = ModuleManager.getInstance().getModule(vsslSerial, zoneNumber.byteValue());
        } catch (NumberFormatException e) {
            Log.w("Activity_PartyZone", "Problem converting zone number string to Integer: " + e.toString());
        }



        listView = (ListView) findViewById(R.id.listView);
        mainView = (FrameLayout) findViewById(R.id.content_party_zone);
        mainView.getForeground().setAlpha(0);
        listAdapter = new Adapter_PartyZone(listView, mainView, this, module);
        listView.setAdapter(listAdapter);

        Utilities.setupHomeButton(this, (ImageButton)findViewById(R.id.homeButton));

    }

    @Override
    public void onResume() {
        super.onResume();
        checkZones();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop limits event delivery to the time the
        // activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
        // The pending rename is applied whenever the activity stops, including when it leaves
        // through back or up.
        updateZoneName();
    }

    @Override
    public void onBackPressed() {
        if (listAdapter.isShowingPopup) {
            listAdapter.closePopup();
        }
        else {
            returnToDeviceSettings();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            returnToDeviceSettings();
        }

        // Every menu item is reported as handled, not only home.
        return true;
    }

    /**
     * finish removes this screen, then a new Activity_Main or Activity_DeviceSettings is started;
     * the device settings intent carries the module's IP address only when the module was found.
     */
    private void returnToDeviceSettings() {
        finish();

        if (isFromMainView) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
        } else {
            // open the settings activity
            Intent intent = new Intent(this, Activity_DeviceSettings.class);

            if (module != null) {
                intent.putExtra(getResources().getString(R.string.device_settings_ipaddress_intent_string), module.ipAddressString);
            }

            startActivity(intent);
        }
    }

    /**
     * Hands the current module to the adapter and redraws; runOnUiThread runs this inline when
     * already on the UI thread.
     */
    private void checkZones()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.updateItems(module);

                // we must call notifyDataSetChanged because the adapter's list is getting reloaded
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    // event bus setup:

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZoneNameChange e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_PartyZoneMembershipChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged e) {
        // Any application state change sends the user to the home activity instead of refreshing
        // this screen.
        Utilities.returnToHomeActivity(this);
    }

    private void updateZoneName() {
        // Sends the name to the device and updates the local module only when it is non-empty and
        // differs from the current name ignoring case; e.g. renaming "Patio" to "patio" sends
        // nothing.
        if (newZoneName.length() > 0 && newZoneName.compareToIgnoreCase(module.name) != 0)
        {
            module.luciSocket.send_mb90_setDeviceName(newZoneName);
            module.name = newZoneName;

            // gotta let EVERYONE know...
            // refresh the UI
            EventBus.getDefault().post(new Event_ZoneNameChange());
            FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.RenamedPartyZone, this);
        }
    }
}
