/*
 * Builds a list screen for one zone, looked up in ModuleManager by the serial number and zone
 * number passed as string extras, and closes at once when no zone matches. The list comes from an
 * Adapter_GroupView made from that VsslModule; checkZones has the adapter rebuild its items from
 * the module and redraw. EventBus registration is held only between onStart and onStop, so events
 * sent while stopped are missed and onResume refreshes once to catch up. Group, volume, mute and
 * name events all trigger the same full refresh, and an application state change returns to the
 * home activity.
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
import com.cyvinor.BroadcastEvents.Event_ModuleVolume;
import com.cyvinor.BroadcastEvents.Event_MuteChanged;
import com.cyvinor.BroadcastEvents.Event_ZoneGroupChanged;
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
 * Group editor for one zone, identified by the serial number and zone-number extras in the intent:
 * the zones grouped to it with their volumes, and the zones of the same device that can be added.
 */
public class Activity_GroupView extends AppCompatActivity {

    /**
     * Created in onCreate only after a zone is found; onBackPressed and checkZones both use it,
     * and its popup flag decides what Back does.
     */
    private Adapter_GroupView listAdapter;

    private ListView listView;
    /**
     * Stays null when the zone-number extra is missing or not a number, because
     * Integer.parseInt(null) also throws NumberFormatException and lands in the catch below.
     */
    private VsslModule module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_view);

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
            Integer zoneNumber = Integer.parseInt(zoneNumberString);
            // getModule takes the zone as a byte, so the parsed Integer is narrowed with
            // byteValue; for example "5" looks up zone 5.
            module = ModuleManager.getInstance().getModule(serialNumber, zoneNumber.byteValue());
        } catch (NumberFormatException nfe) {
            Log.w("Activity_GroupView", "Problem converting zone number string to Integer: " + nfe.toString());
        }
        if (module == null) {
            // finish() called during onCreate skips onStart and onResume, so the null listAdapter
            // is never used by checkZones.
            finish();
            return;
        }

        // Set the toolbar title to the name of this zone
        VsslTextView titleText = (VsslTextView) findViewById(R.id.toolbar_title);
        titleText.setText(module.name);

        // Initialize UI elements
        listView = (ListView) findViewById(R.id.listView);
        ((FrameLayout) findViewById(R.id.content_group_view)).getForeground().setAlpha(0);

        // Setup the adapter
        listAdapter = new Adapter_GroupView(this, module);
        listView.setAdapter(listAdapter);

        Utilities.setupHomeButton(this, (ImageButton)findViewById(R.id.homeButton));
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume comes after onStart, so this rebuild runs with EventBus already registered and
        // shows changes made while the screen was stopped.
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

            // Return to the main screen
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The main screen that opened this one is still below it
                finish();
                break;
        }
        // Every item is reported as handled, including ids other than home, so none reach the
        // default handling.
        return true;
    }

    private void checkZones() {
        // Event handlers already run on the main thread, where runOnUiThread runs the Runnable at
        // once; the wrapper only changes anything for a caller on another thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.updateItems(module);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The event contents are not read; any of these four events rebuilds the whole list from the
     * module.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZoneGroupChanged event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ModuleVolume event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_MuteChanged event) { checkZones(); }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZoneNameChange event) { checkZones(); }

    /**
     * Nothing is read from the event, so moving to either the foreground or the background sends
     * the user to the home activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        Utilities.returnToHomeActivity(this);
    }
}
