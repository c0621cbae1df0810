/*
 * Builds a list screen for one device's IR remote settings, looked up in ModuleManager by the IP
 * address extra, and closes at once when none is found. An Adapter_IrControl, given both the
 * ListView and the module, supplies the rows; checkZones has it rebuild from the module and
 * redraw. The activity listens on EventBus only between onStart and onStop, and onResume refreshes
 * once so changes made while stopped still appear. IR button presses for this module's port are
 * passed to the adapter to highlight, and an application state change returns to the home
 * activity.
 */
package com.cyvinor.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_IrButtonPressed;
import com.cyvinor.R;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * IR remote settings of an A1, identified by the IP address extra. A button press reported by the
 * device briefly highlights its row.
 */
public class Activity_IrControl extends AppCompatActivity {

    /**
     * Set only once a module is found; onBackPressed, checkZones and the button-press handler all
     * go through it.
     */
    private Adapter_IrControl listAdapter;

    private ListView listView;
    /**
     * Left null when the extra is absent, because the lookup is skipped, so the check below
     * finishes the activity.
     */
    private VsslModule module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_control);

        // Setup the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        // Determine the device to use
        String ipAddress = getIntent().getStringExtra(getResources().getString(R.string.device_settings_ipaddress_intent_string));
        if (ipAddress != null) {
            module = ModuleManager.getInstance().getModule(ipAddress);
        }
        if (module == null) {
            Log.e("Activity_IrControl", "No module for IP address: " + ipAddress);
            // finish() inside onCreate skips onStart and onResume, so nothing touches the unset
            // adapter or registers on EventBus.
            finish();
            return;
        }

        VsslTextView titleText = (VsslTextView) findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getString(R.string.ir_control_string));

        // Initialize UI elements
        listView = (ListView) findViewById(R.id.listView);
        ((FrameLayout) findViewById(R.id.content_ir_control)).getForeground().setAlpha(0);

        // Setup the adapter
        listAdapter = new Adapter_IrControl(listView, this, module);
        listView.setAdapter(listAdapter);

        Utilities.setupHomeButton(this, (ImageButton)findViewById(R.id.homeButton));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onStart has registered for events, so the rebuilt list includes changes
        // missed while stopped.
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
    public void onBackPressed() {

        // Close the active popup
        if (listAdapter.isShowingPopup) {
            listAdapter.closePopup();

        } else {

            // Return to device settings
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The device settings screen that opened this one is still below it
                finish();
                break;
        }
        // Every menu item is reported as handled, not only home.
        return true;
    }

    private void checkZones() {
        // Handlers already run on the main thread, where runOnUiThread executes immediately; it
        // only defers work for a caller on another thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.updateItems(module);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_IrButtonPressed event) {

        // Presses reported for other ports are ignored
        if (event.channel == module.portNumber) {
            listAdapter.highlightButtonPress(event.key);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        Utilities.returnToHomeActivity(this);
    }
}
