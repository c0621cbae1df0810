/*
 * Shows the settings list for one zone of a device, found in ModuleManager by the serial number
 * and zone number passed in the intent. onCreate resolves the module, sets the toolbar title and
 * gives the module to Adapter_ZoneSettings. checkZones makes the adapter redraw from that module
 * on resume and on the subscribed EventBus events; the EQ and streaming events are first filtered
 * to this zone. Subscriptions run from onStart to onStop, and onStop also sends any pending rename
 * held in newZoneName. Back closes an open adapter popup first; otherwise back and up return to
 * device settings, or to home when there is no module.
 */
package com.cyvinor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyvinor.BroadcastEvents.Event_AllowGcastInteractionChanged;
import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_EqValueChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleVolume;
import com.cyvinor.BroadcastEvents.Event_MonoChanged;
import com.cyvinor.BroadcastEvents.Event_RouterEvent;
import com.cyvinor.BroadcastEvents.Event_StreamingEnabledChanged;
import com.cyvinor.BroadcastEvents.Event_SubCrossoverValueChanged;
import com.cyvinor.BroadcastEvents.Event_ZoneNameChange;
import com.cyvinor.BroadcastEvents.Event_ZonePriorityChanged;
import com.cyvinor.R;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_ZoneSettings extends AppCompatActivity {

    private Adapter_ZoneSettings listAdapter;

    private ListView listView;
    private VsslModule module;
    private FrameLayout mainView;
    /**
     * An empty value means no rename is pending. It is applied only in updateZoneName when the
     * activity stops.
     */
    public String newZoneName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_settings);

        // Setup the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        // Determine the zone to use
        String serialNumber = getIntent().getStringExtra(getResources().getString(R.string.device_serial_intent_string));
        String zoneNumberString = getIntent().getStringExtra(getResources().getString(R.string.zone_number_intent_string));
        try {
            // A null or non-numeric zone string throws NumberFormatException. That is only logged,
            // so module stays null and the rest of onCreate still builds the screen.
            Integer zoneNumber = Integer.parseInt(zoneNumberString);
            // Looks the zone up by serial and by the zone number narrowed to a byte.
            module = ModuleManager.getInstance().getModule(serialNumber, zoneNumber.byteValue());
            if (module == null) {
                // With module null, returnToDeviceSettings goes to the home activity, and the
                // return skips building the list.
                returnToDeviceSettings();
                return;
            } else {

                // Set the toolbar title to the name of this zone
                VsslTextView titleText = (VsslTextView) findViewById(R.id.toolbar_title);
                // An A1 device is always titled zone 1, whatever zone number was passed.
                if (module.deviceType == VsslModule.VsslDeviceType.A1) {
                    titleText.setText(getResources().getString(R.string.zone_string) + " 1");

                } else {

                    // Party zone
                    if (zoneNumber == VsslModule.PARTY_ZONE_NUMBER) {
                        titleText.setText(getResources().getString(R.string.party_zone_string));
                    } else {
                        // Normal zone
                        titleText.setText(getResources().getString(R.string.zone_string) + " " + zoneNumberString);
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            Log.w("Activity_ZoneSettings", "Problem converting zone number string to Integer: " + nfe.toString());
        }

        // Initialize UI elements
        listView = (ListView) findViewById(R.id.listView);
        mainView = (FrameLayout) findViewById(R.id.content_zone_settings);
        mainView.getForeground().setAlpha(0);

        // Setup the adapter
        listAdapter = new Adapter_ZoneSettings(listView, mainView, this, module);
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

        // Register for events
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        // The rename is sent on every stop, so leaving by back, up or home all commit it. Because
        // this comes after unregister, this activity does not receive its own
        // Event_ZoneNameChange.
        updateZoneName();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Close the active popup
        if (listAdapter.isShowingPopup) {
            listAdapter.closePopup();

        } else {

            // Return to device settings
            returnToDeviceSettings();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Return to device settings
                returnToDeviceSettings();
                break;
        }
        // Returns true for every item, which consumes all menu selections.
        return true;
    }

    /**
     * Finishes before starting device settings, so this screen is not left on the back stack.
     * Device settings is opened with the module's IP address.
     */
    private void returnToDeviceSettings() {

        if (module != null) {
            // Finish this activity and return to device settings
            finish();
            Intent intent = new Intent(this, Activity_DeviceSettings.class);
            intent.putExtra(getResources().getString(R.string.device_settings_ipaddress_intent_string), module.ipAddressString);
            startActivity(intent);
        } else {
            Utilities.returnToHomeActivity(this);
        }
    }

    /**
     * Helper for event handlers. It navigates away and returns true when no module is held, so the
     * caller can stop early.
     */
    private boolean didReturnBecauseModuleIsNull() {

        if (module == null) {
            returnToDeviceSettings();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Redraws from the module reference held here instead of fetching the module again from
     * ModuleManager.
     */
    private void checkZones() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.updateItems(module);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ModuleVolume event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZoneNameChange event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_RouterEvent event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_MonoChanged event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AllowGcastInteractionChanged event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZonePriorityChanged event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_SubCrossoverValueChanged event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_EqValueChanged event) {
        if (didReturnBecauseModuleIsNull()) { return; }  // This will only return out if the module is null

        // Only EQ changes for this zone refresh the list: the serial must match ignoring case, and
        // the port must match.
        if (event.serialNumber.compareToIgnoreCase(module.vsslSerial) == 0 &&
                event.portNumber == module.portNumber) {

            checkZones();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_StreamingEnabledChanged event) {

        // Only refresh if the streaming state of this zone changed
        boolean moduleStreamingEnabledBefore = module.isStreamingEnabled;
        module = ModuleManager.getInstance().getModule(module.vsslSerial, module.portNumber);
        if (didReturnBecauseModuleIsNull()) { return; }  // the zone has left the module manager
        if (module.isStreamingEnabled != moduleStreamingEnabledBefore) {
            checkZones();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public  void onMessageEvent(Event_ApplicationStateChanged event) {

        // Clears the whole task stack and restarts at Activity_Main, instead of using
        // Utilities.returnToHomeActivity.
        finishAffinity();
        Intent goToMainActivity = new Intent(this, Activity_Main.class);
        startActivity(goToMainActivity);
    }

    private void updateZoneName() {

        // Update zone name if necessary
        if (newZoneName.length() > 0 && newZoneName.compareToIgnoreCase(module.name) != 0) {
            module.luciSocket.send_mb90_setDeviceName(newZoneName);

            // Assume success and notify listeners of the new name
            module.name = newZoneName;
            // module.name is updated before the post, so subscribers read the new name.
            EventBus.getDefault().post(new Event_ZoneNameChange());

            FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.RenamedZone, this);
        }
    }
}
