/*
 * Drives the group screen's list. It splits one device's zones into those in this module's group
 * and those that can still be added. It lays them out as fixed rows plus one row per zone, and
 * turns switch, slider, mute and tap events into commands sent over each module's mcuSocket.
 * updateItems must run before the list asks for rows, since getCount and getView read the row
 * count, addZonePosition and both lists it builds. The equal-volume flag, master mute flag and
 * masterVolume reference live on the adapter and are shared by every row built from it.
 */
package com.cyvinor.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;

import com.cyvinor.R;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.FirebaseEvents;

import java.util.ArrayList;

public class Adapter_GroupView extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
	private ArrayList<VsslModule> availableModules;
	private ArrayList<VsslModule> groupModules;
	/**
	 * Total rows reported to the list; only updateItems sets it.
	 */
	private int rowCount;
	private VsslModule module;
	/**
	 * Master mute state held by the adapter alone; it starts false and only the master mute button
	 * flips it, independent of each module's own isMute.
	 */
	private boolean isMasterMuted;
	/**
	 * Position of the add-zone header; rows before it belong to the group section, rows after it
	 * map to availableModules.
	 */
	private int addZonePosition;
	private View listView;
	private Activity_GroupView parentView;
	/**
	 * Shared by the equal-volume switch and both slider kinds; while true, any slider release sets
	 * every group zone to one absolute level.
	 */
	private boolean isEqualVolume;
    /**
     * Last master slider position, used as the base for relative shifts; a byte holds the 0 to 100
     * range the shift logic clamps to.
     */
    private byte masterVolume = 0;
	public PopupWindow popWindow;
	public boolean isShowingPopup;
	
	/**
	 * The context must be the Activity_GroupView itself, because it is cast to that type and kept
	 * as parentView.
	 */
	public Adapter_GroupView(Context c, VsslModule vsslModule) {
        mContext = c;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.parentView = (Activity_GroupView)c;
        updateItems(vsslModule);
    }	

	/**
	 * Rebuilds both zone lists from the device's modules and recomputes the row layout; the list
	 * sees the new layout only the next time it asks for the count and rows.
	 */
	public void updateItems(VsslModule vsslModule)
	{
		this.module=vsslModule;
		int num_inGroup = this.module.getGroupMasterCount();
		this.availableModules = new ArrayList<VsslModule>();
		this.groupModules = new ArrayList<VsslModule>();
		ArrayList<VsslModule> deviceModules = ModuleManager.getInstance().getDeviceModules(this.module.vsslSerial, true, false);
		for(VsslModule m : deviceModules)
		{
			// A zone other than this module that is not yet grouped with it can be added; this
			// module itself is never offered.
			if((m.portNumber != this.module.portNumber) && (!this.module.isZoneInGroup(m.portNumber)))
				this.availableModules.add(m);
			// This module joins the group list only when it has group members, while a zone
			// grouped with it always joins.
			if(((num_inGroup > 0)&&(m.portNumber == this.module.portNumber))||(this.module.isZoneInGroup(m.portNumber)))
				this.groupModules.add(m);
		}
		
		// With an empty group the rows are switch, group header, no-zones row, add-zone header at
		// 3, then one row per available zone, hence available plus 4.
		if(num_inGroup == 0)
		{
			this.addZonePosition = 3;
			this.rowCount = availableModules.size() + 4;
		}
		else
		{
			// Otherwise group zones start at row 3. Example: num_inGroup 2 with three group
			// modules gives addZonePosition 6 and rowCount 3 + 3 + 1 + available, so group zones
			// sit at 3 to 5 and available zones start at 7.
			this.addZonePosition = 3 + num_inGroup + 1;
			this.rowCount = 3 + groupModules.size() + 1 + availableModules.size();
		}
	}
    public int getCount() {
        return this.rowCount;
    }

    /**
     * Every position returns the same module, so getItem cannot tell rows apart.
     */
    public VsslModule getItem(int position) {
        return module;
    }

    public long getItemId(int position) {
        return position;
    }
	/**
	 * popWindow must be non-null here; it is dismissed and dropped so a later popup starts from
	 * nothing.
	 */
	public void closePopup()
	{
		this.isShowingPopup = false;
		this.popWindow.dismiss();
		this.popWindow = null;
	}
    /**
     * Picks the row kind by position alone and inflates a new view on every call, so each row's
     * listeners capture the lists as they stood at that call.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;
		VsslTextView label;
		if(position==0)  //Equal volume
		{
			rowView = mInflater.inflate(R.layout.row_name_switch, parent, false);
			label = (VsslTextView)rowView.findViewById(R.id.rowLabel);
			label.setText(mContext.getResources().getString(R.string.equal_volume_string));
			final Switch volumeSwitch = (Switch) rowView.findViewById(R.id.rowSwitch);
			volumeSwitch.setChecked(isEqualVolume);
			volumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					isEqualVolume = isChecked;
                    // Finds the quietest group zone, starting from 100, then brings every louder
                    // zone down to it. Example: levels 40, 55 and 70 send 40 to the last two; an
                    // empty group sends nothing. This runs when the switch turns on and also when
                    // it turns off.
                    byte lowestVolume = 100;
                    for (VsslModule m : groupModules) {
                        if(m.masterVolume < lowestVolume)
                            lowestVolume = m.masterVolume;
                    }
                    for (VsslModule m : groupModules) {
                        if(m.masterVolume != lowestVolume) {
                            m.mcuSocket.sendSetVolume(m.portNumber, lowestVolume, (byte)module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Both));
                        }
                    }
				}
			});
		}
        else if(position==1)  //group master section
        {
			rowView = mInflater.inflate(R.layout.header_group_section, parent, false);
			label = (VsslTextView)rowView.findViewById(R.id.sectionName);
			label.setText(mContext.getResources().getString(R.string.group_string));
        }
		else if((groupModules.size() == 0)&&(position == 2))  //no zones in group
		{
			rowView = getNoZonesRow(parent);
		}	
		else if(position < addZonePosition)  //Zones in Group
		{
			if(position == 2)
				rowView = getMasterVolumeRow(parent);
			else
				rowView = getGroupZoneVolumeRow(parent, position);
		}
		else  if(position == addZonePosition) //add Zone header
        {
			rowView = mInflater.inflate(R.layout.header_group_section, parent, false);
			label = (VsslTextView)rowView.findViewById(R.id.sectionName);
			label.setText(mContext.getResources().getString(R.string.add_zone_string));
        }
        else //Add zone section
        {
			rowView = mInflater.inflate(R.layout.row_name_plus_accessory, parent, false);
			// Maps the row back to availableModules. Example: with addZonePosition 3 the first
			// available zone is at position 4, index 4 - (1 + 3) = 0.
			final VsslModule targetModule = availableModules.get(position-(1+addZonePosition));
			label = (VsslTextView)rowView.findViewById(R.id.rowLabel);
			label.setText(targetModule.name);
			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Asks this module's socket to group the chosen zone under this module's port;
					// the list changes only once updateItems runs again.
					module.mcuSocket.sendSetRoomGrouped(module.portNumber, targetModule.portNumber);
					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.AddedZoneToGroup, mContext);
				}
		   });
		}
        
        return rowView;
    }
	private View getMasterVolumeRow(ViewGroup parent)
	{
		final View rowView = mInflater.inflate(R.layout.row_group_master_volume, parent, false);
		final ImageButton muteButton = (ImageButton) rowView.findViewById(R.id.MuteButton);
        updateMuteButtonImage(muteButton, isMasterMuted);
        muteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				// Flips the adapter's flag and sends that one state to every group zone, so zones
				// muted one by one are all set to match.
				isMasterMuted = !isMasterMuted;
                updateMuteButtonImage(muteButton, isMasterMuted);
				for (VsslModule m : groupModules) {
					m.mcuSocket.sendSetMute(m.portNumber, isMasterMuted);
				}
            }
        });
        // The slider starts at the integer average of the zones, which the release handler uses as
        // its first reference for the shift.
        masterVolume = getAverageVolumeLevel();
        SeekBar volumeSeekBar = (SeekBar) rowView.findViewById(R.id.volumeSlider);
        volumeSeekBar.setProgress(masterVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int curProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                curProgress = seekBar.getProgress();
				FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.GroupVolumeLevelChanged, mContext);
				if(isEqualVolume)
				{
					for (VsslModule m : groupModules) {
						// Equal volume sends the slider's level to every zone without changing
						// their stored masterVolume.
						m.mcuSocket.sendSetVolume(m.portNumber, (byte) curProgress, (byte)module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Both));
					}
				}
				else
				{
                    // Without equal volume the move is a relative shift kept within 0 to 100.
                    // Example: zones 30, 50 and 70 average 50; releasing at 60 gives delta 10 and
                    // sends 40, 60 and 80, while a zone at 95 stops at 100.
                    if(curProgress > masterVolume){
                        int delta = curProgress - masterVolume;
                        for (VsslModule m : groupModules) {
                            // The stored level is updated before sending so the next average
                            // starts from it.
                            m.masterVolume = (byte) ((m.masterVolume + delta) <= 100 ? (m.masterVolume + delta) : 100);
                            m.mcuSocket.sendSetVolume(m.portNumber, m.masterVolume, (byte)module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Both));
                        }
                    }
                    else
                    {
                        int delta = masterVolume - curProgress;
                        for (VsslModule m : groupModules) {
                            m.masterVolume = (byte)((m.masterVolume - delta) > 0 ? (m.masterVolume - delta) : 0);
                            m.mcuSocket.sendSetVolume(m.portNumber, m.masterVolume, (byte)module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Both));
                        }
                    }
				}
				// The slider's new place is the reference for its next move.
				masterVolume = (byte) curProgress;
            }
        });
		return rowView;
	}
    /**
     * Looks up the icon by drawable name at run time; the two names differ only by mute state.
     */
    private void updateMuteButtonImage(ImageButton muteButton, boolean mute) {
        if (mute) {
            final int resourceId = mContext.getResources().getIdentifier("speaker_mute", "drawable", mContext.getPackageName());

            muteButton.setImageResource(resourceId);
        }
        else {
            final int resourceId = mContext.getResources().getIdentifier("speaker", "drawable", mContext.getPackageName());
            muteButton.setImageResource(resourceId);
        }
    }
	/**
	 * Builds one group zone's row from groupModules at index position minus 3; an empty group or
	 * an index outside the list returns the bare inflated row, and the out-of-range case is also
	 * logged.
	 */
	private View getGroupZoneVolumeRow(ViewGroup parent, int position)
	{
		View rowView = mInflater.inflate(R.layout.row_group_zone_volume, parent, false);
		if(groupModules.size()==0)  //If the group isn't created yet
			return rowView;
		if((position-3) > groupModules.size())
			return rowView;
		if(((position-3) < 0) || ((position-3 + 1) > groupModules.size()))
		{
			final String logString = "indexOutOfBounds computedIndex: " + (position - 3) + " groupModules.count: " + this.groupModules.size();
			Log.e(Adapter_GroupView.class.getSimpleName(), logString);
			return rowView;
		}

        final VsslModule targetModule = groupModules.get(position-3);
		final ImageButton muteButton = (ImageButton) rowView.findViewById(R.id.MuteButton);
		updateMuteButtonImage(muteButton, targetModule.isMute);
		muteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
            {
				// Sends the opposite of the zone's stored isMute; the icon changes only when the
				// row is rebuilt from that flag.
				targetModule.mcuSocket.sendSetMute(targetModule.portNumber, !targetModule.isMute);
            }
		});
        VsslTextView label = (VsslTextView) rowView.findViewById(R.id.rowLabel);
        label.setText(targetModule.name);
		SeekBar volumeSeekBar = (SeekBar) rowView.findViewById(R.id.volumeSlider);
		volumeSeekBar.setProgress(targetModule.masterVolume);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int curProgress;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				curProgress = seekBar.getProgress();
				FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.GroupVolumeSingleZoneLevelChanged, mContext);
				// The zone's own level is sent first; with equal volume the same level then goes
				// to every group zone, this one included.
				targetModule.mcuSocket.sendSetVolume(targetModule.portNumber, (byte) curProgress,  (byte)module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Both));
				if(isEqualVolume)
				{
					for (VsslModule m : groupModules) {
						m.mcuSocket.sendSetVolume(m.portNumber, (byte) curProgress,  (byte)module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Both));
					}
				}
			}
		});
        ImageButton removeFromGroup = (ImageButton) rowView.findViewById(R.id.removeZoneFromGroupButton);
        if(module.portNumber == targetModule.portNumber) // The primary device can't be removed from the group here
        {
            removeFromGroup.setVisibility(View.INVISIBLE);
        }
        else
        {
            removeFromGroup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sends -1 as the first argument together with this zone's port.
                    targetModule.mcuSocket.sendSetRoomGrouped((byte) -1, targetModule.portNumber);
                }
            });
        }
		return rowView;
	}
	private View getNoZonesRow(ViewGroup parent)
	{
		View rowView = mInflater.inflate(R.layout.row_no_zones, parent, false);
		VsslTextView label = (VsslTextView)rowView.findViewById(R.id.rowLabel);
		label.setText(mContext.getResources().getString(R.string.no_zones_string));
		return rowView;
	}
	/**
	 * Builds a section header row labelled with the group string.
	 */
	private View getAddZoneHeaderRow(ViewGroup parent)
	{
		View rowView = mInflater.inflate(R.layout.header_group_section, parent, false);
		VsslTextView label = (VsslTextView)rowView.findViewById(R.id.sectionName);
		label.setText(mContext.getResources().getString(R.string.group_string));
		return rowView;
	}
	/**
	 * Truncating integer average of the group's levels, or 0 for an empty group. Example: 33 and
	 * 34 give 67 / 2 = 33.
	 */
	private byte getAverageVolumeLevel()
	{
        if(groupModules.size() > 0) {
            int average = 0;
            for (VsslModule m : groupModules) {
                average = average + m.masterVolume;
            }

            return (byte) (average / groupModules.size());
        }
        else
        {
            return 0;
        }
	}
}
