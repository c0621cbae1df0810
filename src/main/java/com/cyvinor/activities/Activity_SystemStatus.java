/*
 * Shows the visible device modules from ModuleManager as a list and keeps that list current.
 * onCreate builds the list once and gives it to Adapter_SystemStatus. checkZones reloads the list
 * and passes it to the adapter on resume, and on each play-state, module-count, streaming,
 * zone-name or device-name event from the EventBus. Subscriptions are active only between onStart
 * and onStop. The screen returns to the home activity when no visible device remains or when an
 * application-state event arrives.
 */
package com.cyvinor.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_DeviceNameChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleCountChanged;
import com.cyvinor.BroadcastEvents.Event_PlayStateChanged;
import com.cyvinor.BroadcastEvents.Event_StreamingEnabledChanged;
import com.cyvinor.BroadcastEvents.Event_ZoneNameChange;
import com.cyvinor.R;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_SystemStatus extends AppCompatActivity {

    //region Variables
    private Adapter_SystemStatus listAdapter;
    /**
     * Copied from ModuleManager's visible devices and replaced with a new list on each reload,
     * never changed in place, so the adapter only sees a reload after updateItems is called.
     */
    private ArrayList<VsslModule> deviceModules;
    private ArrayList<VsslModule> allModules; // all modules (not just device modules)
    private ListView listView;
    private View footerView;
    private Handler updateUiHandler;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_system_status);

        // Setup toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        // Initialize UI elements
        listView = (ListView) findViewById(R.id.listView);
        // Must run before the adapter is built, because the adapter takes deviceModules as its
        // first data.
        loadModules();

        // Define adapter and attach to the list view
        listAdapter = new Adapter_SystemStatus(this, deviceModules);
        listView.setAdapter(listAdapter);

        Utilities.setupHomeButton(this, (ImageButton)findViewById(R.id.homeButton));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, which catches changes posted while the activity
        // was unsubscribed after onStop.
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
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private void loadModules() {

        // The copy means later changes to the manager's collection do not reach the adapter until
        // the next reload.
        deviceModules = new ArrayList<>(ModuleManager.getInstance().getVisibleDevices());
    }

    private void checkZones() {
        final Context me = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reload the visible devices
                loadModules();

                // An empty list leaves the screen for home instead of showing an empty list, and
                // the return skips the adapter update.
                if(deviceModules.size() == 0){
                    Utilities.returnToHomeActivity(me);
                    return;
                }

                listAdapter.updateItems(deviceModules);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_PlayStateChanged event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ModuleCountChanged event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_StreamingEnabledChanged event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZoneNameChange event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_DeviceNameChanged event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        // An application state change abandons this screen instead of refreshing it.
        Utilities.returnToHomeActivity(this);
    }
}
