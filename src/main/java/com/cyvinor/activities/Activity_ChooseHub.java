/*
 * Shows the network interfaces ApiServerManager has found, one row per IP address sorted as text,
 * under a header. The list starts empty and is filled from the server map by checkZones on each
 * resume and each interface count change. Tapping a row links that interface: its CPU id and
 * hostname are looked up by address, saved to the database and copied into the global state, and
 * the screen closes. Tapping the row's chevron instead opens that interface's settings screen.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyvinor.BroadcastEvents.Event_ApiInterfaceCountChanged;
import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.R;
import com.cyvinor.comms.ApiServerManager;
import com.cyvinor.database.Db_CpuIdLink;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the interfaces found on the network. Tapping one links it to the signed-in user as the
 * hub; tapping its chevron opens its network settings.
 */
public class Activity_ChooseHub extends AppCompatActivity {

    private ListView listView;
    private FrameLayout mainView;
    private HubAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_hub);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView = (ListView) findViewById(R.id.listView);
        mainView = (FrameLayout) findViewById(R.id.content_choose_hub);
        mainView.getForeground().setAlpha(0);

        // The adapter's constructor reads no data; the first rows appear when onResume calls
        // checkZones.
        listAdapter = new HubAdapter(this);
        listView.setAdapter(listAdapter);

        Utilities.setupHomeButton(this, (ImageButton) findViewById(R.id.homeButton));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds on every return, so interfaces found while the screen was hidden appear.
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
        // Events are received only between onStart and onStop, and onResume's refresh covers
        // anything missed meanwhile.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back to settings, which is still below this screen
            finish();
        }
        return true;
    }

    /**
     * The address list is rebuilt before notifying, because getCount depends on its size.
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
    public void onMessageEvent(Event_ApiInterfaceCountChanged e) {
        // Each change in the number of known interfaces rebuilds the list from the server map.
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged e) {
        Utilities.returnToHomeActivity(this);
    }

    /**
     * CPU id and hostname are looked up by the tapped address and stored as returned. The link is
     * saved to the database before the global state is set, and finish then returns to the screen
     * below.
     */
    private void linkHub(String ipAddress) {
        ApiServerManager apiServerManager = ApiServerManager.getInstance(this);
        String cpuId = apiServerManager.getCpuId(ipAddress);
        String hostname = apiServerManager.getHostname(ipAddress);

        Db_CpuIdLink.saveToDb(cpuId, hostname, ipAddress);

        // The settings hub row reads the link from the global state
        VsslGlobalState.getInstance().linkedCpuId = cpuId;
        VsslGlobalState.getInstance().linkedCpuHostname = hostname;
        VsslGlobalState.getInstance().linkedCpuIpAddress = ipAddress;

        // Logged before finishing, so each selection is counted once per tap.
        FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.VsslHubSelected, this);
        finish();
    }

    /**
     * Row 0 is a header, then one row per interface IP address.
     */
    private class HubAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Replaced rather than edited by updateItems. It starts empty, so getCount is 1 and only
         * the header shows before the first update.
         */
        private ArrayList<String> ipAddresses = new ArrayList<String>();

        HubAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Copies the server map's keys into a new list. If the copy throws
         * ConcurrentModificationException, the assignment never happens and the previous list is
         * kept and sorted again.
         */
        void updateItems() {
            // The map is filled by background fetches
            try {
                ipAddresses = new ArrayList<String>(ApiServerManager.getInstance(Activity_ChooseHub.this).serverIpMap.keySet());
            } catch (ConcurrentModificationException ex) {
            }
            // Plain string order, character by character, so an address ending in .10 sorts before
            // one ending in .9.
            Collections.sort(ipAddresses);
        }

        @Override
        public int getCount() {
            // One extra row for the header; an empty map shows only the header.
            return ipAddresses.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows keep their address in a final local instead, so nothing is returned here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            if (position == 0) {
                rowView = mInflater.inflate(R.layout.header_group_section, parent, false);
                ((VsslTextView) rowView.findViewById(R.id.sectionName)).setText(R.string.choose_hub_header);
            }
            else {
                // position - 1 skips the header in row 0.
                final String ipAddress = ipAddresses.get(position - 1);
                rowView = mInflater.inflate(R.layout.row_name_detail_accessory, parent, false);
                ((VsslTextView) rowView.findViewById(R.id.rowLabel)).setText(ApiServerManager.getInstance(Activity_ChooseHub.this).getHostname(ipAddress));
                VsslTextView rowData = (VsslTextView) rowView.findViewById(R.id.rowData);
                rowData.setText(ipAddress);
                // Clears any hint the row layout sets.
                rowData.setHint("");

                // A tap on the row links this interface and closes the screen.
                rowView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        linkHub(ipAddress);
                    }
                });
                // The chevron has its own click listener, so a tap on it opens the interface's
                // settings, with its address as the extra, instead of linking. This screen stays
                // open below it.
                rowView.findViewById(R.id.rightChevronImage).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(Activity_ChooseHub.this, Activity_VsslInterface.class);
                        intent.putExtra(getResources().getString(R.string.device_settings_ipaddress_intent_string), ipAddress);
                        startActivity(intent);
                    }
                });
            }

            return rowView;
        }
    }
}
