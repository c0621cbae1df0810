/*
 * Builds the detail list for one party zone: an editable name row, IP address and MAC address
 * rows, an included-zones header, then a checkmark row for each module of the same device. Name
 * edits go to the owning Activity_PartyZone's newZoneName field. Tapping a zone row flips that
 * module's isInParty flag and sends the new state over the module's mcuSocket. updateItems swaps
 * in a module and recounts the rows. setupForegroundShadow and closePopup dim and undim the
 * foreground according to isShowingPopup and dismiss popWindow.
 */
package com.cyvinor.activities;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyvinor.R;
import com.cyvinor.comms.NetworkUtilities;
import com.cyvinor.extensions.VsslEditText;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import java.util.ArrayList;

@SuppressWarnings({"unused"})
public class Adapter_PartyZone extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private View listView;
    private FrameLayout foregroundView;
    // The party zone being shown; its vsslSerial selects the device whose modules are listed.
    private VsslModule module;
    private Activity_PartyZone parentActivity;
    public PopupWindow popWindow;
    public boolean isShowingPopup;                // remember if the popup window is out so we can fade the background

    private ArrayList<VsslModule> deviceModules;
    // Zero when module is null, so the list is empty; otherwise it is four fixed rows plus one row
    // per device module.
    private int rowCount;

    private VsslEditText nameEditText;


    public Adapter_PartyZone(ListView aListView, FrameLayout aForegroundView, Context aContext, VsslModule aModule) {
        mContext = aContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // aContext must be an Activity_PartyZone, since name edits are written into that activity.
        parentActivity = (Activity_PartyZone) aContext;
        listView = aListView;
        foregroundView = aForegroundView;

        updateItems(aModule);
    }

    // Update the items and the item count based on the new module
    //
    public void updateItems(VsslModule newModule) {
        module = newModule;
        setRowCount();
    }

    // Update the row count from the modules of the device
    //
    private void setRowCount() {
        if (module == null)
            rowCount = 0;
        else {
            // Refetched on every update, so the zone rows reflect the manager's list at the time
            // of the call.
            deviceModules = ModuleManager.getInstance().getDeviceModules(module.vsslSerial, true, false);
            // For example, a device with three modules gives 7 rows: the four fixed rows at 0..3,
            // then zone rows at 4..6.
            rowCount = deviceModules.size() + 4;   // 0 - name, 1 - IP address, 2 - MAC address, 3 - List of included zones
        }
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public VsslModule getItem(int position) {
        // Returns the same module for every position, including the zone rows.
        return module;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;

        VsslTextView rowLabel, rowData;
        if (position == 0) {
            // A new row is inflated on every call and convertView is not reused, so each listener
            // is attached to exactly one fresh view.
            rowView = mInflater.inflate(R.layout.row_edit_text, parent, false);
            VsslEditText rowDataEditText = (VsslEditText) rowView.findViewById(R.id.rowData);
            rowDataEditText.setText(module.name);
            rowDataEditText.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void afterTextChanged(Editable s) {
                    // Edits are written only to the activity's newZoneName; module.name is not
                    // changed here.
                    parentActivity.newZoneName = s.toString();
                }
            });
        }
        else if (position == 1) {
            rowView = mInflater.inflate(R.layout.row_name_detail, parent, false);
            rowLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
            rowLabel.setText(R.string.ip_address_string);
            rowData = (VsslTextView) rowView.findViewById(R.id.rowData);
            rowData.setText(module.ipAddressString);
            rowData.setHint("");
        }
        else if (position == 2) {
            rowView = mInflater.inflate(R.layout.row_name_detail, parent, false);
            rowLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
            rowLabel.setText(R.string.mac_address_string);
            rowData = (VsslTextView) rowView.findViewById(R.id.rowData);
            // The MAC address is looked up from the IP address each time this row is drawn.
            rowData.setText(NetworkUtilities.getMacAddressFromIpAddress(module.ipAddressString));
            rowData.setHint("");
        }
        else if (position == 3) {
            VsslTextView sectionName;
            rowView = mInflater.inflate(R.layout.header_group_section, parent, false);
            sectionName = (VsslTextView) rowView.findViewById(R.id.sectionName);
            sectionName.setHint("");
            sectionName.setText(mContext.getResources().getString(R.string.included_zones_string));
        }
        else {
            // Zone rows start at position 4; for example, position 6 shows deviceModules index 2.
            VsslModule aModule = deviceModules.get(position - 4);
            if (aModule != null) {
                rowView = mInflater.inflate(R.layout.row_name_checkmark, parent, false);
                rowLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
                // An empty name leaves the label as the layout inflated it.
                if (!aModule.name.isEmpty())
                    rowLabel.setText(aModule.name);

                final VsslModule targetModule = aModule;
                final ImageView checkmarkImageView = (ImageView)  rowView.findViewById(R.id.checkMarkImageView);
                checkmarkImageView.setVisibility(aModule.isInParty ? View.VISIBLE : View.INVISIBLE);
                rowView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The flag is flipped locally before the new state is sent, and the
                        // checkmark then mirrors the flipped flag; no reply is awaited.
                        targetModule.isInParty = !targetModule.isInParty;
                        targetModule.mcuSocket.sendSetPartyStatus(targetModule.portNumber, targetModule.isInParty);
                        checkmarkImageView.setVisibility(targetModule.isInParty ? View.VISIBLE : View.INVISIBLE);

                        FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.PartyZonesModified, mContext);
                    }
                });
            }
            else
                rowView = null;
        }

        return rowView;
    }

    // Remove/add a semi-transparent grey background when the popupView is displayed/hidden
    //
    public void setupForegroundShadow() {
        Utilities.dbcRequire((foregroundView != null), "Looks like the foreground view was not setup");
        // A foreground alpha of 220 out of 255 dims the content and 0 clears it; foregroundView
        // must carry a foreground drawable.
        if (isShowingPopup)
            foregroundView.getForeground().setAlpha(220);
        else
            foregroundView.getForeground().setAlpha(0);
    }

    public void closePopup() {
        isShowingPopup = false;
        // popWindow must be non-null here, and it is nulled after dismissing, so each close must
        // pair with a popup that was shown.
        popWindow.dismiss();
        popWindow = null;
        this.setupForegroundShadow();
    }
}
