package com.cyvinor.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvinor.R;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.Comparator_VsslDeviceAlphabetic;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslDeviceStatus;
import com.cyvinor.models.VsslModule;
import com.cyvinor.models.VsslModule.VsslDeviceType;
import com.cyvinor.models.VsslModule.VsslPlayState;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Responsible for constructing the rows for the System Status view
 */
public class Adapter_SystemStatus extends BaseAdapter {

    private ArrayList<VsslModule> deviceModules;
    private Context mContext;
    private LayoutInflater mInflater;
    public Hashtable<String, Boolean> showDetailRows = new Hashtable<String, Boolean>();
    private Adapter_SystemStatus me;


    /**
     * Six numbered zone views plus the party zone, which is view 7.
     */
    private static final int TOTAL_ZONE_VIEWS = 7;

    public Adapter_SystemStatus(Context context, ArrayList<VsslModule> modules) {
        super();

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Kept so the click listener can call notifyDataSetChanged on the adapter.
        me = this;

        updateItems(modules);
    }

    /**
     * The caller's list is sorted in place and kept, so the caller sees the new order too.
     */
    public void updateItems(ArrayList<VsslModule> modules) {
        deviceModules = modules;
        sortModules();

        // rows is rebuilt in sorted order, so positions follow the alphabetic order, not the order
        // passed in.
        rows = new VsslDeviceStatus[deviceModules.size()];

        // rowCount always equals deviceModules.size() after this loop; getCount relies on it.
        rowCount = 0;
        for (VsslModule m : deviceModules) {
            rows[rowCount++] = new VsslDeviceStatus(m, mContext);
        }
    }

    private void sortModules() {
        Collections.sort(deviceModules, new Comparator_VsslDeviceAlphabetic());
    }

    private int rowCount;

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        return rowCount;
    }

    private VsslDeviceStatus[] rows;

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        return rows[position];
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is re-sorted and do not identify a
        // device.
        return position;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in the cell's
     * layout file.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final VsslDeviceStatus row = (VsslDeviceStatus)getItem(position);
        View newView;

        //see if we are required to show the detail view for this module
        if (!getDetailRow(row.referenceModule.vsslSerial)){

            // A new view is inflated on every call and convertView is never reused, so no state
            // from an earlier row can leak in.
            newView = mInflater.inflate(R.layout.row_systemstatus, parent, false);
            ((TextView) newView.findViewById(R.id.deviceName)).setText(row.referenceModule.deviceName);


            //The A1 has only 1 zone, ommit the rest
            if (row.referenceModule.deviceType == VsslDeviceType.A1) {

                //hide all but the party zone view
                for (int i = 1; i< TOTAL_ZONE_VIEWS; i++){
                    // Views 1 to 6 are made invisible so the A1's single zone appears alone in the
                    // party zone slot.
                    configureZoneView(newView, i, null, true);
                }

                //show the single zone on the party zone view (TOTAL_ZONE_VIEWS index)
                configureZoneView(newView, TOTAL_ZONE_VIEWS, row.playStates[0], false);
            }

            //We'll do the regular zone case for other types
            else {
                //You might think this should be 'for i < TOTAL_ZONE_VIEWS' instead, but in our case we
                //want to attach the first module to the party zone view
                for (int i = 1; i <= TOTAL_ZONE_VIEWS; i++) {

                    //If the zone count is not the same as the total views, we will have to
                    //be a little creative
                    if (row.zoneCount < TOTAL_ZONE_VIEWS) {

                        // With fewer than 7 zones, views are filled from the party zone backwards:
                        // view i shows playStates[i - zoneCount] when i >= zoneCount, and earlier
                        // views are hidden. E.g. zoneCount 3: views 1 and 2 hidden, view 3 gets
                        // playStates[0], view 4 gets playStates[1], ... view 7 gets playStates[4],
                        // so playStates must hold at least 8 - zoneCount entries.
                        int index = row.zoneCount - i;

                        if (index > 0) {
                            configureZoneView(newView, i, null, true);
                        } else {
                            // index is zero or negative here, so negating it gives the playStates
                            // slot counted from the view that matches zoneCount.
                            configureZoneView(newView, i, row.playStates[index * -1], false);
                        }
                    } else {
                        // With 7 or more zones, view i maps straight to playStates[i - 1]; views 1
                        // to 7 read playStates[0] to playStates[6].
                        configureZoneView(newView, i, row.playStates[i - 1], false);
                    }
                }
            }

        }
        //we now show the detail view if we are so commanded
        else{

            int index=0;
            int viewNumber = 0;


            if (row.referenceModule.deviceType == VsslDeviceType.A6){

                newView = mInflater.inflate(R.layout.row_systemstatus_detail_a6, parent, false);
                ((TextView) newView.findViewById(R.id.deviceName)).setText(row.referenceModule.deviceName);

                //configure all fo these views
                for (int i = 1; i <= TOTAL_ZONE_VIEWS; i++) {


                    // A6 detail maps view i to playStates[i - 1], so playStates must hold 7
                    // entries.
                    index = i-1;
                    viewNumber = i;

                    configureDetailZoneView(newView, viewNumber, index, row);
                }
            }

            //The fourth A3 entry is shown on the party zone view
            else if (row.referenceModule.deviceType == VsslDeviceType.A3){

                newView = mInflater.inflate(R.layout.row_systemstatus_detail_a3, parent, false);
                ((TextView) newView.findViewById(R.id.deviceName)).setText(row.referenceModule.deviceName);


                // Loops one past the A3 module count so the extra entry lands on the party zone
                // view; if that count changes, the i == 4 remap below no longer hits the last
                // entry.
                for (int i = 1; i <= VsslModule.getVsslDeviceTypeModuleCount(VsslDeviceType.A3)+1; i++) {


                    index = i-1;
                    viewNumber = i;

                    // The fourth entry goes to view 7 (the party zone) but still reads
                    // playStates[3], so getModuleName and getModule are asked for port 7, not 4.
                    if (i == 4){
                        viewNumber = TOTAL_ZONE_VIEWS;
                        index = 3;
                    }

                    configureDetailZoneView(newView, viewNumber, index, row);
                }
            }
            else {
                newView = mInflater.inflate(R.layout.row_systemstatus_detail_a1, parent, false);
                ((TextView) newView.findViewById(R.id.deviceName)).setText(row.referenceModule.deviceName);
                // Any type that is neither A6 nor A3 shows only the party zone view, backed by
                // playStates[0].
                configureDetailZoneView(newView, TOTAL_ZONE_VIEWS, 0, row);
            }

        }




        //bind an onclick to show/hide the detail view
        Button wholeRowButton = (Button)newView.findViewById(R.id.wholeRowButton);
        // The listener captures this row's serial, so a tap toggles the detail flag for that
        // device and redraws the whole list.
        wholeRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDetailRow also stores false for serials seen for the first time, so the flag
                // is always present before it is flipped.
                setDetailRow(row.referenceModule.vsslSerial, !getDetailRow(row.referenceModule.vsslSerial));
                me.notifyDataSetChanged();
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ShowSystemStatusDetail, mContext);
            }
        });

        return newView;
    }

    private void configureDetailZoneView(View v, int viewNumber, int index, VsslDeviceStatus row){

        String status = null;
        int zoneId = -1;
        int textId = -1;
        int imageId = -1;
        View roundView = null;
        VsslTextView zoneText;
        ImageView imageView;

        switch (viewNumber) {
            case 1:
                zoneId = R.id.zone1;
                textId = R.id.zone1Name;
                imageId = R.id.zone1PlayImage;
                break;
            case 2:
                zoneId = R.id.zone2;
                textId = R.id.zone2Name;
                imageId = R.id.zone2PlayImage;
                break;
            case 3:
                zoneId = R.id.zone3;
                textId = R.id.zone3Name;
                imageId = R.id.zone3PlayImage;
                break;
            case 4:
                zoneId = R.id.zone4;
                textId = R.id.zone4Name;
                imageId = R.id.zone4PlayImage;
                break;
            case 5:
                zoneId = R.id.zone5;
                textId = R.id.zone5Name;
                imageId = R.id.zone5PlayImage;
                break;
            case 6:
                zoneId = R.id.zone6;
                textId = R.id.zone6Name;
                imageId = R.id.zone6PlayImage;
                break;
            case 7:
                zoneId = R.id.partyZone;
                textId = R.id.partyZoneName;
                imageId = R.id.partyZonePlayImage;
                break;
            default:
                // With an invalid view number the ids stay -1, so the lookups below find nothing
                // unless dbcRequire stops execution first.
                Utilities.dbcRequire(false, "Invalid view number");
                break;
        }


        roundView = v.findViewById(zoneId);
        zoneText = v.findViewById(textId);
        imageView = v.findViewById(imageId);

        Resources res = mContext.getResources();
        int disabledTextColour = res.getColor(R.color.cool_grey);

        // viewNumber doubles as the port byte passed to ModuleManager, so the name and icon come
        // from the port shown, not from index.
        switch (row.playStates[index]) {
            case Stopped:
            case Paused:
                status = ModuleManager.getInstance().getModuleName(row.referenceModule.vsslSerial, (byte) viewNumber);
                roundView.setBackground(mContext.getResources().getDrawable(R.drawable.status_row_disabled_roundview));
                zoneText.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
                break;
            case Playing:
                status = ModuleManager.getInstance().getModuleName(row.referenceModule.vsslSerial, (byte) viewNumber);
                roundView.setBackground(mContext.getResources().getDrawable(R.drawable.status_row_playing_roundview));
                zoneText.setTextColor(mContext.getResources().getColor(R.color.light_teal));
                break;
            case Disabled:
                status = ModuleManager.getInstance().getModuleName(row.referenceModule.vsslSerial, (byte) viewNumber);
                status += ": " + mContext.getResources().getString(R.string.disabled_string);
                roundView.setBackground(mContext.getResources().getDrawable(R.drawable.status_row_default_roundview));
                zoneText.setTextColor(mContext.getResources().getColor(R.color.pale_grey));
                break;
            case Problem:
                status = ModuleManager.getInstance().getModuleName(row.referenceModule.vsslSerial, (byte) viewNumber);
                // Only a Problem zone with an empty name falls back to the connecting text; other
                // states may show an empty label.
                if (status.length() == 0){
                    status = mContext.getResources().getString(R.string.connecting_string);
                }
                roundView.setBackground(mContext.getResources().getDrawable(R.drawable.status_row_problem_roundview));
                zoneText.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
                break;
            default:
                Utilities.dbcRequire(false, "Invalid play state");
                status = ModuleManager.getInstance().getModuleName(row.referenceModule.vsslSerial, (byte) viewNumber);
                roundView.setBackground(mContext.getResources().getDrawable(R.drawable.status_row_problem_roundview));
                zoneText.setTextColor(mContext.getResources().getColor(R.color.dark_peach));
        }

        configurePlayStateImage(row, viewNumber, imageView);

        zoneText.setText(status);
    }


    private void configurePlayStateImage(VsslDeviceStatus row, int port, ImageView imageView) {

        int imageId = 0;
        VsslModule module = ModuleManager.getInstance().getModule(row.referenceModule.vsslSerial, (byte)port);

        if (module != null) {

            // realMap is nonzero only when a source is routed; a party zone counts as having audio
            // while playing or paused even with no routing.
            byte realMap = VsslModule.getRealMap(module.realMap);
            boolean hasAudio = realMap > 0
                    || (module.isPartyZone && (module.playState == VsslPlayState.Playing || module.playState == VsslPlayState.Paused));

            if (hasAudio) {

                //Analog for non-party zones below the Libre inputs or on the optical input,
                //otherwise pick the icon from the source
                Resources resources = mContext.getResources();
                // Non-party zones routed below the first Libre input, or to the optical input,
                // always get the analog icon whatever module.source says.
                if (!module.isPartyZone && (realMap < VsslModule.getRealMap(VsslModule.RealMap.rm_libre_1) ||
                        realMap == VsslModule.getRealMap(VsslModule.RealMap.rm_optical_in))) {
                    //Analog
                    imageId = resources.getIdentifier("analog","drawable", mContext.getPackageName());

                } else if (module.source != null) {
                    switch (module.source) {
                        case Airplay:
                            imageId = resources.getIdentifier("air_play", "drawable", mContext.getPackageName());
                            break;
                        case GCastForAudio:
                            imageId = resources.getIdentifier("chromecast", "drawable", mContext.getPackageName());
                            break;
                        case Spotify:
                            imageId = resources.getIdentifier("spotify_icon", "drawable", mContext.getPackageName());
                            break;
                        default:
                            // A zone joined to the party on the external source takes its icon
                            // from the party zone (port 7); the break skips the digital fallback,
                            // so an unmatched party source leaves imageId at 0.
                            if (module.isInParty && module.source == VsslModule.LibreSource.ExternalSource ){
                                VsslModule partyZone = ModuleManager.getInstance().getModule(row.referenceModule.vsslSerial, VsslModule.PARTY_ZONE_NUMBER);

                                if (partyZone != null){
                                    // partyZone.source is switched on without a null check, unlike
                                    // module.source above.
                                    switch (partyZone.source){
                                        case Airplay:
                                            imageId = resources.getIdentifier("air_play", "drawable", mContext.getPackageName());
                                            break;
                                        case GCastForAudio:
                                            imageId = resources.getIdentifier("chromecast", "drawable", mContext.getPackageName());
                                            break;
                                        case Spotify:
                                            imageId = resources.getIdentifier("spotify_icon", "drawable", mContext.getPackageName());
                                            break;
                                        default:
                                            Utilities.dbcRequire(false, "Why didn't we find the party zone source");
                                    }
                                }
                                break;
                            }

                            imageId = resources.getIdentifier("digital", "drawable", mContext.getPackageName());
                    }
                }
            }
        }

        // imageId stays 0 when there is no module, no audio or no matching source, clearing the
        // image.
        imageView.setImageResource(imageId);
    }


    /**
     * Configures one zone widget of the status row
     *
     * @param viewNumber - determines which one of the widgets we'll fetch from the view
     * @param state      - the playstate which we want to configure the widget's background
     */
    private void configureZoneView(View v, int viewNumber, VsslPlayState state, boolean disabled) {

        // Views 1 to 6 map to zone1 to zone6 and 7 to the party zone; other numbers return without
        // touching the layout.
        View zoneView = null;

        switch (viewNumber) {
            case (1):
                zoneView = v.findViewById(R.id.zone1);
                break;
            case (2):
                zoneView = v.findViewById(R.id.zone2);
                break;
            case (3):
                zoneView = v.findViewById(R.id.zone3);
                break;
            case (4):
                zoneView = v.findViewById(R.id.zone4);
                break;
            case (5):
                zoneView = v.findViewById(R.id.zone5);
                break;
            case (6):
                zoneView = v.findViewById(R.id.zone6);
                break;
            case (7):
                zoneView = v.findViewById(R.id.partyZone);
                break;
            default:
                Utilities.dbcRequire(false, "Logic problem, we did not match a port number");
                return;
        }

        // INVISIBLE rather than GONE keeps the slot's space so the remaining zones keep their
        // positions.
        if (disabled){
            zoneView.setVisibility(View.INVISIBLE);
        }else{
            // state must be non-null when disabled is false; switching on a null enum throws.
            switch (state) {
                case Stopped:
                case Paused:
                    zoneView.setBackground(mContext.getResources().getDrawable(R.drawable.status_row_default_roundview));
                    break;
                case Playing:
                    zoneView.setBackground(mContext.getResources().getDrawable(R.drawable.status_row_playing_roundview));
                    break;
                case Disabled:
                    zoneView.setBackground(mContext.getResources().getDrawable(R.drawable.status_row_disabled_roundview));
                    break;
                default:
                    zoneView.setBackground(mContext.getResources().getDrawable(R.drawable.status_row_problem_roundview));
                    break;
            }
        }
    }


    public void setDetailRow(String key, boolean showDetail){
        showDetailRows.put(key, showDetail);
    }


    /**
     * Reading an unknown key records it as false; showDetailRows grows with every serial shown and
     * entries are never removed.
     */
    public boolean getDetailRow(String key){
        if (showDetailRows.containsKey(key)){
            // Hashtable rejects null values, so a stored entry always unboxes without error; a
            // null key throws.
            return showDetailRows.get(key);

        } else{
            setDetailRow(key, false);
            return false;
        }
    }




}
