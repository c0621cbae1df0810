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
import com.cyvinor.BroadcastEvents.Event_AutoPowerChanged;
import com.cyvinor.BroadcastEvents.Event_BusOutputChanged;
import com.cyvinor.BroadcastEvents.Event_DarkModeChanged;
import com.cyvinor.BroadcastEvents.Event_DeviceNameChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleCountChanged;
import com.cyvinor.BroadcastEvents.Event_StreamingEnabledChanged;
import com.cyvinor.BroadcastEvents.Event_ZoneAnalogInputNameChange;
import com.cyvinor.BroadcastEvents.Event_ZoneNameChange;
import com.cyvinor.R;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings for one device, identified by the IP address extra of one of its zones. A new device
 * name typed in the list is sent to the device when the activity stops.
 */
public class Activity_DeviceSettings extends AppCompatActivity {

    private Adapter_DeviceSettings listAdapter;

    private ListView listView;
    private VsslModule module;
    private FrameLayout mainView;
    /**
     * It starts empty, so a stop with nothing typed asks for no rename. This class never resets it
     * after a stop, so later stops pass the same name again.
     */
    public String newDeviceName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        // Setup the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        // Determine the device to use
        String ipAddress = getIntent().getStringExtra(getResources().getString(R.string.device_settings_ipaddress_intent_string));
        // A missing extra skips the lookup and leaves module null.
        if (ipAddress != null) {
            module = ModuleManager.getInstance().getModule(ipAddress);
        }
        if (module == null) {
            Log.e("Activity_DeviceSettings", "No module for IP address: " + ipAddress);
            // finish() in onCreate skips onStart and onStop, so updateDeviceName never runs with a
            // null module.
            finish();
            return;
        }

        VsslTextView titleText = (VsslTextView) findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getString(R.string.device_settings_string));

        // Initialize UI elements
        listView = (ListView) findViewById(R.id.listView);
        mainView = (FrameLayout) findViewById(R.id.content_device_settings);
        mainView.getForeground().setAlpha(0);

        // Setup the adapter
        listAdapter = new Adapter_DeviceSettings(listView, mainView, this, module);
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
        // Unregistering comes before the rename below, so any event the rename posts on the bus is
        // not delivered to this screen.
        EventBus.getDefault().unregister(this);

        // The rename runs on every stop, so leaving by back, home or another screen all apply the
        // name the user typed.
        updateDeviceName();
    }

    @Override
    public void onBackPressed() {

        // Close the active popup
        if (listAdapter.isShowingPopup) {
            // An open popup takes the back press, and only a second press leaves the screen.
            listAdapter.closePopup();

        } else {

            // Return to settings
            returnToSettings();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Return to settings
                returnToSettings();
                break;
        }
        return true;
    }

    private void returnToSettings() {

        // Zone settings and party zone finish themselves and start a new device settings screen,
        // so older copies of this screen may sit above the settings screen; clear them.
        finish();
        Intent intent = new Intent(this, Activity_Settings.class);
        // CLEAR_TOP closes every activity above an existing settings screen in the task, instead
        // of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void checkZones() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rows are rebuilt from the module picked at creation, so events never change
                // which device is shown.
                listAdapter.updateItems(module);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * These events refresh the screen whatever device they concern. Only auto power and dark mode
     * below check the serial.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_DeviceNameChanged event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZoneNameChange event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZoneAnalogInputNameChange event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ModuleCountChanged event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_StreamingEnabledChanged event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AllowGcastInteractionChanged event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_BusOutputChanged event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AutoPowerChanged event) {
        // Device-wide settings from other devices are ignored.
        if (event.serialNumber.compareToIgnoreCase(module.vsslSerial) == 0) {
            checkZones();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_DarkModeChanged event) {
        // Serials compare ignoring case, as for auto power.
        if (event.serialNumber.compareToIgnoreCase(module.vsslSerial) == 0) {
            checkZones();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        Utilities.returnToHomeActivity(this);
    }

    private void updateDeviceName() {

        // The module manager sends the name only when it is non-empty and differs from the current
        // one; it also notifies listeners and logs the rename.
        ModuleManager.getInstance().updateDeviceName(module.vsslSerial, newDeviceName);
    }
}
