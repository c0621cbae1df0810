/*
 * Lets the user rename the analog inputs of one device, and sends the renames when the screen
 * stops. onCreate finds the device's port 7 module from the serial extra and builds a list with
 * one edit row per input the device type offers. Each keystroke stores the row's text in
 * newInputNames, and each row shows that pending text in place of the stored name. onStop
 * unregisters from the event bus and then runs updateInputNames, which sends, stores and announces
 * each changed name. Name-change and input-map events only redraw the rows, while an application
 * state change leaves for the home screen.
 */
package com.cyvinor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_RealMapChanged;
import com.cyvinor.BroadcastEvents.Event_ZoneAnalogInputNameChange;
import com.cyvinor.R;
import com.cyvinor.extensions.VsslEditText;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.models.VsslModule.RealMap;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Names of the analog inputs of one device, identified by the serial number extra. Edited names
 * are sent to the device when the activity stops.
 */
public class Activity_AnalogInputNames extends AppCompatActivity {

    private ListView listView;
    private FrameLayout mainView;
    private InputNamesAdapter listAdapter;
    private VsslModule module;
    /**
     * Set only when the from-activity extra matches the main activity string, ignoring case. When
     * set, returnToParent goes back to the main screen instead of device settings.
     */
    private boolean isFromMainView = false;

    // Names typed by the user, not yet sent
    private HashMap<RealMap, String> newInputNames = new HashMap<RealMap, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analog_input_names);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String activityName = getIntent().getStringExtra(getResources().getString(R.string.from_activity_intent_string));
        // A missing extra leaves isFromMainView false, so leaving this screen then goes to device
        // settings.
        if (activityName != null && activityName.compareToIgnoreCase(getResources().getString(R.string.main_activity_intent_string)) == 0) {
            isFromMainView = true;
        }

        // Names belong to the device; its port 7 module carries them
        String vsslSerial = getIntent().getStringExtra(getResources().getString(R.string.device_serial_intent_string));
        module = ModuleManager.getInstance().getModule(vsslSerial, (byte) 7);
        if (module == null) {
            // Finishing inside onCreate makes Android skip onStart, onResume and onStop. The list
            // setup below and the send in onStop therefore never run without a module.
            returnToParent();
            return;
        }

        listView = (ListView) findViewById(R.id.listView);
        mainView = (FrameLayout) findViewById(R.id.content_analog_input_names);
        // The layout must give this view a foreground drawable; it starts fully transparent so it
        // does not cover the list.
        mainView.getForeground().setAlpha(0);

        // The adapter reads module.deviceType in its constructor, so it is created only after the
        // null check above.
        listAdapter = new InputNamesAdapter(this);
        listView.setAdapter(listAdapter);

        Utilities.setupHomeButton(this, (ImageButton) findViewById(R.id.homeButton));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every return, so the rows show names that changed while the screen was
        // hidden.
        checkZones();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering before updateInputNames means the change event posted there reaches other
        // subscribers but not this screen.
        EventBus.getDefault().unregister(this);

        updateInputNames();
    }

    @Override
    public void onBackPressed() {
        returnToParent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnToParent();
        }
        return true;
    }

    /**
     * Finishes this screen first and then starts the parent. That is the main screen when opened
     * from it, otherwise device settings for the module's IP address, and the home activity only
     * when no module was found.
     */
    private void returnToParent() {
        finish();

        if (isFromMainView) {
            startActivity(new Intent(this, Activity_Main.class));
        } else if (module != null) {
            Intent intent = new Intent(this, Activity_DeviceSettings.class);
            intent.putExtra(getResources().getString(R.string.device_settings_ipaddress_intent_string), module.ipAddressString);
            startActivity(intent);
        } else {
            Utilities.returnToHomeActivity(this);
        }
    }

    /**
     * runOnUiThread runs the redraw at once when already on the main thread, where onResume and
     * the subscribers call it. The rows are rebuilt from newInputNames and the stored names.
     */
    private void checkZones() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ZoneAnalogInputNameChange e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_RealMapChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged e) {
        Utilities.returnToHomeActivity(this);
    }

    /**
     * Null becomes an empty string, so an input with no stored name and an empty edit compare
     * equal and nothing is sent for it.
     */
    private String getInputName(RealMap input) {
        String name = ModuleManager.getInstance().getZoneLocalName(module.vsslSerial, input);
        return name == null ? "" : name;
    }

    /**
     * Called from onStop. Each pending edit that differs from the stored name is sent to the
     * device, stored locally without waiting for a reply, and logged to analytics; an empty name
     * also clears routes that used the input. For example, changing an input from "" to
     * "Turntable" sends and stores it, while typing and then deleting everything leaves "" and is
     * skipped.
     */
    private void updateInputNames() {
        boolean changed = false;

        for (Map.Entry<RealMap, String> entry : newInputNames.entrySet()) {
            RealMap input = entry.getKey();
            String newName = entry.getValue();
            if (newName.equals(getInputName(input)))
                continue;

            // Assume success and store the name locally
            module.mcuSocket.sendSetZoneLocalName(input, newName, module.deviceType);
            ModuleManager.getInstance().setZoneLocalName(module.vsslSerial, input, newName);

            // A cleared input is no longer a source: zones playing it are set to no input
            if (newName.isEmpty()) {
                ModuleManager.getInstance().clearModuleFromClearedRouterSetting(module.vsslSerial, input);
            }

            FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.AnalogInputNameChanged, this);
            changed = true;
        }
        // Clearing the pending edits keeps a later stop from sending them again.
        newInputNames.clear();

        // One event for the whole batch, posted only when at least one name was sent.
        if (changed) {
            EventBus.getDefault().post(new Event_ZoneAnalogInputNameChange());
        }
    }

    /**
     * One edit row per input the device type can name, labelled with the input's default name.
     */
    private class InputNamesAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Fixed when the adapter is built, from the device type, and gives one row per entry.
         */
        private RealMap[] inputs;

        InputNamesAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inputs = ModuleManager.getInstance().getPossibleDeviceInputs(module.deviceType);
        }

        @Override
        public int getCount() {
            return inputs.length;
        }

        @Override
        public Object getItem(int position) {
            return inputs[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final so the text watcher below can key its pending edit by this input.
            final RealMap input = inputs[position];
            View rowView = mInflater.inflate(R.layout.row_edit_text, parent, false);
            ((VsslTextView) rowView.findViewById(R.id.rowLabel)).setText(VsslModule.getRealMapName(input, Activity_AnalogInputNames.this));

            VsslEditText rowData = (VsslEditText) rowView.findViewById(R.id.rowData);
            // A pending edit wins over the stored name, so a row rebuilt by scrolling or a redraw
            // keeps unsent text.
            rowData.setText(newInputNames.containsKey(input) ? newInputNames.get(input) : getInputName(input));
            // The watcher is attached after setText, so filling the row does not record a pending
            // edit. Each call inflates a fresh view, so every row carries only this one watcher.
            rowData.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void afterTextChanged(Editable s) {
                    // Every change, including clearing the field, replaces the pending name for
                    // this input.
                    newInputNames.put(input, s.toString());
                }
            });

            return rowView;
        }
    }
}
