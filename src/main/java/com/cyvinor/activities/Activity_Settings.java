/*
 * Shows the devices ModuleManager reports as visible in a ListView backed by Adapter_Settings. The
 * list is rebuilt on resume and whenever a module count, device name, API interface count or user
 * settings event arrives. The announcement volume is kept as a working copy in VsslGlobalState:
 * onStart copies the stored value into it, and onStop saves it to the database and makes it the
 * stored value if the two differ. An application state change sends the user home.
 */
package com.cyvinor.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyvinor.BroadcastEvents.Event_ApiInterfaceCountChanged;
import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_DeviceNameChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleCountChanged;
import com.cyvinor.BroadcastEvents.Event_UserSettingsChanged;
import com.cyvinor.R;
import com.cyvinor.database.Db_UserSettings;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_Settings extends AppCompatActivity {
    private ListView listView;
    private FrameLayout foregroundView;
    private Adapter_Settings listAdapter;


    // Contains VsslModule for all available devices
    private ArrayList<VsslModule> deviceModules;

    ///////////////////////////////////
    // Overrides
    ///////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView = (ListView) findViewById(R.id.listView);
        foregroundView = (FrameLayout) findViewById(R.id.content_device_settings);
        // The foreground drawable starts fully transparent; this same layout is handed to the
        // adapter below.
        foregroundView.getForeground().setAlpha(0);

        // Populate the list view with data
        loadModules();

        // List view
        listAdapter = new Adapter_Settings(listView, foregroundView, this, deviceModules);
        // The adapter is built from the list that loadModules just filled, so that call must stay
        // ahead of the adapter's construction.
        listView.setAdapter(listAdapter);

        Utilities.setupHomeButton(this, (ImageButton) findViewById(R.id.homeButton));
    }

    @Override
    public void onResume() {
        // onCreate has already built the adapter by now, so the refresh below can hand it a new
        // list. This picks up changes made while the screen was stopped and not receiving events.
        super.onResume();

        // Refresh the device list
        checkZones();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each visible period starts with the working volume equal to the stored one, so onStop
        // writes only if it changed in between.
        VsslGlobalState.getInstance().newAnnouncementVolume = VsslGlobalState.getInstance().announcementVolume;
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only on a real change: e.g. stored 40 and working 55 writes 55 and makes it the
        // stored value, while equal values skip the database.
        if (VsslGlobalState.getInstance().newAnnouncementVolume != VsslGlobalState.getInstance().announcementVolume) {
            Db_UserSettings.saveToDb(VsslGlobalState.getInstance().newAnnouncementVolume);
            VsslGlobalState.getInstance().announcementVolume = VsslGlobalState.getInstance().newAnnouncementVolume;
        }

        EventBus.getDefault().unregister(this);
    }


    /////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////
    private void loadModules() {
        ModuleManager moduleManager = ModuleManager.getInstance();
        // A new ArrayList is built on each call, so the adapter gets its own list separate from
        // ModuleManager's, and the previous one is dropped.
        deviceModules = new ArrayList<VsslModule>(moduleManager.getVisibleDevices());
    }

    // Updates the list view after our data has changed
    private void checkZones() {
        // runOnUiThread runs the body at once when already on the main thread, as in onResume and
        // the MAIN-mode handlers. Reload, hand-over and notify must stay in this order so the
        // ListView redraws from the new items.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadModules();
                listAdapter.updateItems(deviceModules);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    ///////////////////////////////////////
    // Broadcast Event Handlers
    ///////////////////////////////////////


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ModuleCountChanged event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_DeviceNameChanged event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApiInterfaceCountChanged event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_UserSettingsChanged event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        Utilities.returnToHomeActivity(this);
    }
}
