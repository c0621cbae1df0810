/*
 * Lets the user pick what one bus output of a device carries and whether its level is fixed.
 * onCreate finds the module by the IP address extra, picks bus 1 or 2 from the bus output extra,
 * then builds a list whose row positions are computed from the source list: a header, one
 * checkmark row per possible source, a second header and a fixed-level switch. Tapping a source or
 * flipping the switch sends the change to the device at once and writes it to every module of the
 * device through ModuleManager. Bus output events rebuild the source list and redraw, while an
 * application state change leaves for the home screen.
 */
package com.cyvinor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_BusOutputChanged;
import com.cyvinor.BroadcastEvents.Event_BusOutputFixedChanged;
import com.cyvinor.R;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.models.VsslModule.RealMap;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Source and fixed level of one bus output of a device, identified by the IP address extra and
 * the bus output extra (the text of bus_output1_string or bus_output2_string).
 */
public class Activity_BusOutput extends AppCompatActivity {

    private ListView listView;
    private FrameLayout mainView;
    private BusOutputAdapter listAdapter;
    private VsslModule module;
    /**
     * 1 or 2, set once in onCreate. It picks which of the module's bus fields are read and is sent
     * with each command.
     */
    private byte bus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_output);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String ipAddress = getIntent().getStringExtra(getResources().getString(R.string.device_settings_ipaddress_intent_string));
        module = ModuleManager.getInstance().getModule(ipAddress);
        if (module == null) {
            // Finishing inside onCreate makes Android skip onStart, onResume and onStop, so
            // nothing below runs without a module.
            finish();
            return;
        }

        // Bus 2 only when asked for by name, bus 1 otherwise
        String busOutputString = getIntent().getStringExtra(getResources().getString(R.string.bus_output_intent_string));
        // Calling equals on the resource string makes a null extra give bus 1 rather than
        // throwing. The same extra text becomes the toolbar title below.
        bus = getResources().getString(R.string.bus_output2_string).equals(busOutputString) ? (byte) 2 : (byte) 1;
        ((VsslTextView) findViewById(R.id.toolbar_title)).setText(busOutputString);

        listView = (ListView) findViewById(R.id.listView);
        mainView = (FrameLayout) findViewById(R.id.content_bus_output);
        // The layout must give this view a foreground drawable; it starts fully transparent so it
        // does not cover the list.
        mainView.getForeground().setAlpha(0);

        // Created only after module and bus are set, because the adapter's constructor reads
        // module.deviceType to build its sources.
        listAdapter = new BusOutputAdapter(this);
        listView.setAdapter(listAdapter);

        Utilities.setupHomeButton(this, (ImageButton) findViewById(R.id.homeButton));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds on every return, so source or name changes made while the screen was hidden
        // appear.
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
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        returnToDeviceSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnToDeviceSettings();
        }
        return true;
    }

    /**
     * Used by both back and the toolbar home button. It finishes first, then opens device settings
     * keyed by this module's IP address.
     */
    private void returnToDeviceSettings() {
        finish();
        Intent intent = new Intent(this, Activity_DeviceSettings.class);
        intent.putExtra(getResources().getString(R.string.device_settings_ipaddress_intent_string), module.ipAddressString);
        startActivity(intent);
    }

    /**
     * The source list is rebuilt before notifying, because getCount and every row position derive
     * from its size.
     */
    private void checkZones() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.updateItems();
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_BusOutputChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_BusOutputFixedChanged e) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged e) {
        Utilities.returnToHomeActivity(this);
    }

    private RealMap getBusSource() {
        // The selected source as stored on the module. Rows compare against it by identity to
        // place the checkmark and to ignore taps on the current source.
        return bus == 1 ? module.bus1OutSource : module.bus2OutSource;
    }

    /**
     * The label of a source, as device settings shows it: bus inputs by their custom name, zone
     * inputs by the zone's name, falling back to the default names.
     */
    private String getSourceLabel(RealMap source) {
        if (source == RealMap.rm_input_none) {
            return getResources().getString(R.string.not_connected_string);
        }
        // Bus inputs use their custom name from ModuleManager, keyed by the device serial. A null
        // or empty name falls back to bus_string plus " 1 " or " 2 " plus in_string.
        if (source == RealMap.rm_bus_1 || source == RealMap.rm_bus_2) {
            String customName = ModuleManager.getInstance().getZoneLocalName(module.vsslSerial, source);
            if (customName != null && customName.length() > 0) {
                return customName;
            }
            return getResources().getString(R.string.bus_string) + (source == RealMap.rm_bus_1 ? " 1 " : " 2 ") + getResources().getString(R.string.in_string);
        }
        // Local input n belongs to zone n; the single A1 zone is port 7
        byte zonePort = module.deviceType == VsslModule.VsslDeviceType.A1 ? (byte) 7 : (byte) (VsslModule.getRealMap(source) - 2);
        // For example, on a device that is not A1, a source whose code is 5 maps to zone port 3.
        // That zone's name is used when set, else the default name of the source.
        VsslModule zoneModule = ModuleManager.getInstance().getModule(module.vsslSerial, zonePort);
        if (zoneModule != null && zoneModule.name != null && !zoneModule.name.isEmpty()) {
            return zoneModule.name;
        }
        return VsslModule.getRealMapName(source, this);
    }

    /**
     * Rows: 0 source header, then one checkmark row per source, then the level header and the
     * fixed level switch.
     */
    private class BusOutputAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Always begins with rm_input_none; rows 1 to size() show these in list order.
         */
        private ArrayList<RealMap> sources = new ArrayList<RealMap>();

        BusOutputAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Filled in the constructor so the first layout already has rows.
            updateItems();
        }

        // The bus can carry nothing or one of the device's bus and zone inputs (codes 1-8)
        void updateItems() {
            // Rebuilt from scratch each time: rm_input_none first, then each code from 1 to 8 in
            // order whose source the device type offers. A device offering three of them gives
            // four source rows.
            sources.clear();
            sources.add(RealMap.rm_input_none);
            List<RealMap> deviceInputs = Arrays.asList(ModuleManager.getInstance().getPossibleDeviceInputs(module.deviceType));
            for (byte code = 1; code <= 8; code++) {
                RealMap source = module.getRealMap(code);
                if (deviceInputs.contains(source)) {
                    sources.add(source);
                }
            }
        }

        @Override
        public int getCount() {
            // The two headers and the switch row add three. With four sources the rows are 0
            // header, 1 to 4 sources, 5 header and 6 switch.
            return sources.size() + 3;
        }

        @Override
        public Object getItem(int position) {
            // Every position returns the module; getView tells rows apart by position alone.
            return module;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            // The level header's position comes from the current list size, so it moves when
            // sources change.
            if (position == 0 || position == sources.size() + 1) {
                rowView = mInflater.inflate(R.layout.header_group_section, parent, false);
                ((VsslTextView) rowView.findViewById(R.id.sectionName)).setText(position == 0 ? R.string.bus_output_source : R.string.bus_output_level);
            }
            else if (position <= sources.size()) {
                // position - 1 skips the source header in row 0.
                final RealMap source = sources.get(position - 1);
                rowView = mInflater.inflate(R.layout.row_name_checkmark, parent, false);
                ((VsslTextView) rowView.findViewById(R.id.rowLabel)).setText(getSourceLabel(source));
                ImageView checkmarkImageView = (ImageView) rowView.findViewById(R.id.checkMarkImageView);
                // INVISIBLE rather than GONE keeps the checkmark's space, so labels line up in
                // every row.
                checkmarkImageView.setVisibility(source == getBusSource() ? View.VISIBLE : View.INVISIBLE);
                rowView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A tap on the current source sends nothing and logs nothing.
                        if (source == getBusSource())
                            return;

                        // The device receives the numeric code of the source, not the enum.
                        module.mcuSocket.sendSetBusOutput(bus, VsslModule.getRealMap(source));

                        // Assume success; the device's reply confirms it
                        if (bus == 1)
                            ModuleManager.getInstance().setAllModulesDeviceBusOutputSettings(module.vsslSerial, source, module.bus2OutSource);
                        else
                            ModuleManager.getInstance().setAllModulesDeviceBusOutputSettings(module.vsslSerial, module.bus1OutSource, source);
                        // Redraws right away, so the checkmark follows the stored source without
                        // waiting for a bus output event.
                        notifyDataSetChanged();

                        FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.BusOutputChanged, Activity_BusOutput.this);
                    }
                });
            }
            else {
                // The only position left is the last one, size() + 2, the fixed-level switch.
                rowView = mInflater.inflate(R.layout.row_name_switch, parent, false);
                ((VsslTextView) rowView.findViewById(R.id.rowLabel)).setText(R.string.bus_output_fixed_level);
                Switch fixedSwitch = (Switch) rowView.findViewById(R.id.rowSwitch);
                // setChecked runs before the listener is attached, and each row is a freshly
                // inflated view, so showing the stored state sends no command.
                fixedSwitch.setChecked(bus == 1 ? module.isBus1OutFixed : module.isBus2OutFixed);
                fixedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Sent on every change the user makes, with no check against the stored
                        // value.
                        module.mcuSocket.sendSetBusOutputVolumeFixed(bus, isChecked);

                        // The other bus's fixed flag is passed on unchanged from the module, so
                        // only this bus's flag changes.
                        if (bus == 1)
                            ModuleManager.getInstance().setAllModulesDeviceBusOutputFixed(module.vsslSerial, isChecked, module.isBus2OutFixed);
                        else
                            ModuleManager.getInstance().setAllModulesDeviceBusOutputFixed(module.vsslSerial, module.isBus1OutFixed, isChecked);

                        // Logged after the send and the local update, for either bus.
                        FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.BusOutputFixedOutputChanged, Activity_BusOutput.this);
                    }
                });
            }

            return rowView;
        }
    }
}
