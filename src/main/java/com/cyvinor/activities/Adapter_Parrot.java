/*
 * Lists the enabled zones for the parrot screen, with an "all zones" row first, and shows an
 * elapsed recording clock while a recording runs. Pressing a row stores that row's view here and
 * stores its module in the main adapter's parrotTouchModule. startUpdatingRecordingTime then marks
 * the stored row as recording, dims the main layout and shows the recording view. It also starts a
 * one-second Handler loop that advances recordingSeconds and writes mm:ss into the time text view.
 * stopUpdatingRecordingTime ends that loop, so a row press must come before start, and start must
 * come before stop.
 */
package com.cyvinor.activities;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvinor.R;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.Comparator_VsslModuleAlphabetic;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;

import java.util.ArrayList;
import java.util.Collections;

public class Adapter_Parrot extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    private ArrayList<VsslModule> deviceModules;
    private View wholeView, listView;
    /**
     * Row view from the latest ACTION_DOWN; it is null until a row is pressed, and
     * startUpdatingRecordingTime dereferences it, so a press must come first.
     */
    protected View parrotTouchRowView = null;

    /**
     * Seconds counted by recordingUiRunnable, one per tick; this class only ever increments it.
     */
    protected int recordingSeconds = 0;
    private static final int updateUiPeriodMillis = 1 * 1000;   // only update every second
    protected Handler updateUiHandler;          // Handler for updating the elapsed recording time display

    private Adapter_Main mainAdapter;
    private String recordingTimeString = "";



    public Adapter_Parrot(ListView aListView, View activityWholeView, Context aContext, Adapter_Main parentAdapter) {
        mContext = aContext;
        mainAdapter = parentAdapter;
        wholeView = activityWholeView;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView = aListView;

        // Get all the devices and sort them alphabetically
        //
        ArrayList<VsslModule> allDeviceModules = ModuleManager.getInstance().getEnabledModules();
        deviceModules = new ArrayList<VsslModule>();
        for (VsslModule module : allDeviceModules) {
            // Party-zone-numbered modules are dropped unless the device type is A1, so for other
            // device types only the ordinary zones are listed.
            if (module.portNumber == VsslModule.PARTY_ZONE_NUMBER && module.deviceType != VsslModule.VsslDeviceType.A1)
                continue;

            deviceModules.add(module);
        }
        // The list is built and sorted once here and is not rebuilt anywhere in this class, so
        // zones enabled later appear only in a new adapter.
        Collections.sort(deviceModules, new Comparator_VsslModuleAlphabetic());
    }

    @Override
    public int getCount() {
        return (deviceModules.size()+1);   // +1 for "all zones" line
    }

    @Override
    public VsslModule getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //  row_parrot_zone.xml contains a single row with identifying text
        //
        View rowView = mInflater.inflate(R.layout.row_parrot_zone, parent, false);
        VsslTextView rowName = (VsslTextView) rowView.findViewById(R.id.rowName);

        // Position 0 is the all zones row, so zone rows read deviceModules at position - 1; for
        // example, with three zones, positions 1..3 map to indices 0..2.
        if (position == 0) {
            rowName.setTextColor(mContext.getResources().getColor(R.color.dark_peach));
            rowName.setText(mContext.getResources().getString(R.string.all_zones_string));
        }
        else {
            rowName.setTextColor(mContext.getResources().getColor(R.color.black));
            rowName.setText(deviceModules.get(position-1).name);
        }

        rowView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    parrotTouchRowView = v;   // Record this for later use in startUpdatingRecordingTime()

                    if (position > 0) {   // first row is all zones
                        // Touching the all zones row leaves parrotTouchModule as it was.
                        mainAdapter.parrotTouchModule = deviceModules.get(position - 1);
                    }
                }
                // Returning false leaves the event unconsumed, so the list's own press and click
                // handling still runs after this listener.
                return false;
            }
        });

        return rowView;
    }

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread, and
     * only after a row press has set parrotTouchRowView.
     */
    void startUpdatingRecordingTime() {
        parrotTouchRowView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        VsslTextView rowName = (VsslTextView) parrotTouchRowView.findViewById(R.id.rowName);
        // Prefixes the row's current text, so each call adds another prefix in front of whatever
        // the row already shows.
        rowName.setText(mContext.getResources().getString(R.string.recording_string)+" "+rowName.getText());

        RelativeLayout mainLayout = (RelativeLayout) wholeView.findViewById(R.id.mainLayout);
        mainLayout.setBackgroundColor(mContext.getResources().getColor(R.color.black_50));
        wholeView.findViewById(R.id.recordingView).setVisibility(View.VISIBLE);
        wholeView.findViewById(R.id.titleTextView).setVisibility(View.INVISIBLE);

        // Start the display maintainer to update the elapsed recording time every second
        //
        updateUiHandler = new Handler();
        // The first tick fires after one second, so the clock first shows 00:01.
        updateUiHandler.postDelayed(recordingUiRunnable, updateUiPeriodMillis);
    }

    // Need a Runnable because this allows us to use a Handler to periodically run it
    //      This updates the elapsed recording time and reschedules itself
    //
    Runnable recordingUiRunnable = new Runnable() {
        public void run() {
            try {
                // For example, at 75 seconds minutes is 1 and seconds is 15, giving "01:15"; at
                // 600 seconds it gives "10:00", since no leading zero is added once minutes reach
                // 10.
                recordingSeconds++;

                int minutes = recordingSeconds / 60;
                int seconds = recordingSeconds - (minutes * 60);

                // Display in "mm:ss" format
                //
                recordingTimeString = (minutes < 10) ? "0" : "";
                recordingTimeString += String.valueOf(minutes);
                recordingTimeString += ":";
                if (seconds < 10) recordingTimeString += "0";
                recordingTimeString += String.valueOf(seconds);

                final VsslTextView recordingTextView = (VsslTextView) wholeView.findViewById(R.id.recordingTimeTextView);
                ((Activity_Main)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordingTextView.setText(recordingTimeString);
                    }
                });

            } finally {
                // Rescheduling in finally keeps the loop running even if the display update
                // throws.
                updateUiHandler.postDelayed(recordingUiRunnable, updateUiPeriodMillis);
            }
        }
    };

    void stopUpdatingRecordingTime() {
        // Removes any pending tick; updateUiHandler is created only in startUpdatingRecordingTime,
        // so that method must have run first.
        updateUiHandler.removeCallbacks(recordingUiRunnable);
    }
}
