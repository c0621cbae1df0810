/*
 * Builds the rows of a settings list for one zone of a VsslModule and turns row interactions into
 * model updates, commands sent through module.mcuSocket, and analytics events. setRowCount decides
 * how many rows exist from the module's streaming, EQ, device type, sub crossover, standby volume
 * and default-on volume, and getView maps each list position to a fixed row id before inflating
 * that row. Toggles that change which rows exist call setRowCount and then notifyDataSetChanged,
 * so the count and the position mapping stay in step. Two modal popups share popWindow,
 * isShowingPopup and the dimmed foreground view, and while a popup is up the sliders and link rows
 * ignore touches.
 */
package com.cyvinor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvinor.R;
import com.cyvinor.comms.NetworkUtilities;
import com.cyvinor.extensions.VsslButton;
import com.cyvinor.extensions.VsslEditText;
import com.cyvinor.extensions.VsslSeekBar;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

/**
 * ListView adapter in which every position refers to the same module; the position only selects
 * which setting row to build.
 */
public class Adapter_ZoneSettings extends BaseAdapter
{
	/**
	 * Must be the hosting Activity_ZoneSettings, since it is cast both to that class and to
	 * Activity.
	 */
	private Context mContext;
	private LayoutInflater mInflater;
	private VsslModule module;
	private int rowCount;
	/**
	 * Its foreground drawable's alpha dims the screen behind a popup (220 when shown, 0 when
	 * hidden).
	 */
	private FrameLayout foregroundView;
	/**
	 * Anchor view passed to showAtLocation when a popup is shown.
	 */
	private View listView;
	/**
	 * Non-null only between a show*Popup call and closePopup.
	 */
	public PopupWindow popWindow;
	/**
	 * True while a popup is open; checked before opening another and by the slider and row touch
	 * handlers to block input.
	 */
	public boolean isShowingPopup;
	/**
	 * Receives the edited zone name in the editable-name row; this adapter never sends that name
	 * itself.
	 */
	private Activity_ZoneSettings parentActivity;

	/**
	 * The casts here require context to be an Activity_ZoneSettings; updateItems runs last so
	 * rowCount is valid before the list first asks for getCount.
	 */
	public Adapter_ZoneSettings(ListView listView, FrameLayout foregroundView, Context context, VsslModule module)
	{
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		parentActivity = (Activity_ZoneSettings) context;
		this.listView = listView;
		this.foregroundView = foregroundView;
		updateItems(module);
	}

	/**
	 * Replaces the module and recomputes rowCount, but does not notify the list, so a caller that
	 * needs the rows redrawn must call notifyDataSetChanged itself.
	 */
	public void updateItems(VsslModule module)
	{
		this.module = module;
		setRowCount();
	}

	/**
	 * Row count must match the position mapping in getView. Example: streaming on, EQ on, A1 with
	 * a nonzero crossover, standby 75, default-on 0 gives 20 + 3 + 1 = 24 rows.
	 */
	private void setRowCount()
	{
		// A null module gives an empty list; with streaming off only row 0, the disable-zone
		// switch, is shown.
		if (module == null)
			rowCount = 0;
		else if (! module.isStreamingEnabled)
			rowCount = 1;
		else
		{
			// Sixteen base rows end at the EQ switch (row 15); enabling EQ adds treble, mid, bass
			// and advanced EQ rows 16 to 19.
			if (module.isEqEnabled)
				rowCount = 20;
			else
				rowCount = 16;

			// A1 devices add the crossover switch and a header, plus the crossover slider when the
			// stored crossover is nonzero.
			if (module.deviceType == VsslModule.VsslDeviceType.A1)
			{
				if (Utilities.getUnsignedByte(module.subCrossoverValue) == 0)
					rowCount = rowCount + 2;
				else
					rowCount = rowCount + 3;
			}

			// Adds the fixed analog level selector shown when the standby volume is 50 or more.
			if (module.standbyVolume >= 50)
				rowCount = rowCount + 1;

			// Adds the default-on volume slider shown when a default-on volume is set.
			if (module.defaultOnVolume > 0)
				rowCount = rowCount + 1;
		}
	}

	/**
	 * getView relies on this count: any position at or past it would fall into the remapping with
	 * no matching row.
	 */
	@Override
	public int getCount()
	{
		return rowCount;
	}

	/**
	 * Every position returns the same module.
	 */
	@Override
	public VsslModule getItem(int i)
	{
		return module;
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	/**
	 * Turns the list position into a row id in three passes, each shifting later positions down to
	 * make room for an inserted row with an id of 100 or more, then inflates a new view for that
	 * id. The recycled view argument is never reused.
	 */
	@Override
	public View getView(int currentRowNumber, View view, ViewGroup viewGroup)
	{
		View result = null;

		// Standby volume of 50 or more puts the level selector (id 100) at position 10, after the
		// fixed analog switch at 9; position 11 becomes header 10, and so on.
		if (module.standbyVolume >= 50)
		{
			if (currentRowNumber == 10)
				currentRowNumber = 100;
			else if (currentRowNumber > 10)
				currentRowNumber = currentRowNumber - 1;
		}

		// Id 100 is left alone. Position 12 (or 13 when the standby row is also present, since the
		// first pass has already moved it to 12) becomes the on-volume slider 101, right after the
		// default-on switch at 11.
		if (module.defaultOnVolume > 0)
		{
			if (currentRowNumber == 100)
			{}
			else if (currentRowNumber == 12)
				currentRowNumber = 101;
			else if (currentRowNumber > 12)
				currentRowNumber = currentRowNumber - 1;
		}

		// After the first two passes, the A1 rows go right after header 14: crossover switch 102,
		// then the slider 103 when the crossover is nonzero, or header 104 when it is zero. Later
		// values move back by 3 or 2, so 17 becomes 14 (a second header) or 15 (EQ switch)
		// respectively.
		if (module.deviceType == VsslModule.VsslDeviceType.A1)
		{
			if (currentRowNumber >= 15 && currentRowNumber < 100)
			{
				if (currentRowNumber == 15)
					currentRowNumber = 102;
				else if (currentRowNumber == 16)
				{
					if (Utilities.getUnsignedByte(module.subCrossoverValue) > 0)
						currentRowNumber = 103;
					else
						currentRowNumber = 104;
				}
				else
				{
					if (Utilities.getUnsignedByte(module.subCrossoverValue) > 0)
						currentRowNumber = currentRowNumber - 3;
					else
						currentRowNumber = currentRowNumber - 2;
				}
			}
		}

		// The switch shows checked when the zone is disabled, which is the opposite of
		// isStreamingEnabled.
		if (currentRowNumber == 0)
		{
			result = mInflater.inflate(R.layout.row_name_switch, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(mContext.getResources().getString(R.string.disable_zone_string));

			final Switch rowSwitch = (Switch) result.findViewById(R.id.rowSwitch);
			rowSwitch.setChecked(! module.isStreamingEnabled);
			rowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					// Disabling needs confirmation: the switch is set back to unchecked and the
					// popup's OK button does the real change. The nested listener call that
					// setChecked triggers hits the isShowingPopup guard, so only one popup opens.
					if (module.isStreamingEnabled)
					{
						rowSwitch.setChecked(false);
						showDisableStreamingPopup();
					}
					else
					{
						// Streaming is off here, so b is false when the user unchecks the switch,
						// and toggleStreaming(false) re-enables streaming.
						toggleStreaming(b);
						Utilities.displayToast(mContext, mContext.getResources().getString(R.string.enable_streaming_toast_string), Toast.LENGTH_LONG);

						FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ToggledDisableZoneSwitch, mContext);
					}
				}
			});
		}

		else if (currentRowNumber == 1)
		{
			result = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.sectionName);
			rowLabel.setHint("");
		}
		else if (currentRowNumber == 2)
		{
			// Without cast interaction the name is a button that opens the popup offering to
			// launch another app; otherwise it is an editable field.
			if (! VsslGlobalState.getInstance().allowGcastInteraction)
			{
				result = mInflater.inflate(R.layout.row_name_edit_text, viewGroup, false);
				VsslButton rowLinkButton = (VsslButton) result.findViewById(R.id.rowLinkButton);
				rowLinkButton.setText(module.name);
				rowLinkButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (isShowingPopup)
							return;

						showSetZoneNamePopup();
					}
				});
			}
			else
			{
				result = mInflater.inflate(R.layout.row_edit_text, viewGroup, false);

				VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
				rowLabel.setText(mContext.getResources().getString(R.string.name_string));
				VsslEditText rowData = (VsslEditText) result.findViewById(R.id.rowData);
				rowData.setText(module.name);
				rowData.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
					@Override
					public void afterTextChanged(Editable editable)
					{
						// Each edit overwrites the pending name kept on the activity.
						parentActivity.newZoneName = editable.toString();
					}
				});
			}
		}
		else if (currentRowNumber == 3)
		{
			result = mInflater.inflate(R.layout.row_name_detail, viewGroup, false);
			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(R.string.ip_address_string);
			VsslTextView rowData = (VsslTextView) result.findViewById(R.id.rowData);
			rowData.setText(module.ipAddressString);
			rowData.setHint("");
		}
		else if (currentRowNumber == 4)
		{
			result = mInflater.inflate(R.layout.row_name_detail, viewGroup, false);
			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(R.string.mac_address_string);
			VsslTextView rowData = (VsslTextView) result.findViewById(R.id.rowData);
			// The MAC address is derived from the module's IP address string.
			rowData.setText(NetworkUtilities.getMacAddressFromIpAddress(module.ipAddressString));
			rowData.setHint("");
		}
		else if (currentRowNumber == 5)
		{
			result = mInflater.inflate(R.layout.row_name_switch, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(mContext.getResources().getString(R.string.mono_output_string));

			Switch rowSwitch = (Switch) result.findViewById(R.id.rowSwitch);
			rowSwitch.setChecked(module.isMono);

			rowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					// The model is updated before the command is sent, then the count is
					// recomputed and the list redrawn.
					module.isMono = b;
					module.mcuSocket.sendSetMono(module.portNumber, module.isMono);
					setRowCount();
					notifyDataSetChanged();

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ToggledMonoSwitch, mContext);
				}
			});
		}
		else if (currentRowNumber == 6)
		{
			result = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.sectionName);
			rowLabel.setText("");
			rowLabel.setHint("");
		}
		else if (currentRowNumber == 7)
		{
			result = mInflater.inflate(R.layout.row_name_detail_accessory, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(mContext.getResources().getString(R.string.max_volume_string));

			VsslTextView rowData = (VsslTextView) result.findViewById(R.id.rowData);
			rowData.setText("");
			rowData.setHint("");

			// Opens Activity_LrLevels for this module's serial and port, with the port passed as a
			// string; ignored while a popup is open.
			result.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isShowingPopup)
						return;

					Intent i = new Intent(mContext, Activity_LrLevels.class);
					i.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
					i.putExtra(mContext.getResources().getString(R.string.zone_number_intent_string), String.valueOf(module.portNumber));
					mContext.startActivity(i);
				}
			});
		}
		else if (currentRowNumber == 8)
		{
			result = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.sectionName);
			rowLabel.setText("");
			rowLabel.setHint("");
		}
		else if (currentRowNumber == 9)
		{
			result = mInflater.inflate(R.layout.row_name_switch, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(mContext.getResources().getString(R.string.fixed_analog_input_string));

			Switch rowSwitch = (Switch) result.findViewById(R.id.rowSwitch);

			// The switch reflects whether the standby volume is at least 50, the same threshold
			// that adds the level row.
			if (module.standbyVolume >= 50)
				rowSwitch.setChecked(true);
			else
				rowSwitch.setChecked(false);

			rowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
					{
						// Checking sends 100 only when standby is below 50, so a level already
						// chosen is kept. Unchecking sends 0. This listener does not write
						// module.standbyVolume or recompute rows.
						if (module.standbyVolume < 50)
							module.mcuSocket.sendSetVolume(module.portNumber, (byte) 100, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Standby));
					}
					else
						module.mcuSocket.sendSetVolume(module.portNumber, (byte) 0, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Standby));

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ToggledFixedAnalogVolumeSwitch, mContext);
				}
			});
		}
		else if (currentRowNumber == 10)
		{
			result = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.sectionName);
			rowLabel.setText("");
			rowLabel.setHint("");
		}
		else if (currentRowNumber == 11)
		{
			result = mInflater.inflate(R.layout.row_name_switch, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(mContext.getResources().getString(R.string.default_on_volume_string));

			Switch rowSwitch = (Switch) result.findViewById(R.id.rowSwitch);

			// Checked whenever a default-on volume above zero is stored; checking sends
			// Utilities.DEFAULT_ON_VOLUME and unchecking sends 0, leaving module.defaultOnVolume
			// unchanged.
			if (module.defaultOnVolume > 0)
				rowSwitch.setChecked(true);
			else
				rowSwitch.setChecked(false);

			rowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
						module.mcuSocket.sendSetVolume(module.portNumber, Utilities.DEFAULT_ON_VOLUME, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.DefaultOn));
					else
						module.mcuSocket.sendSetVolume(module.portNumber, (byte) 0, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.DefaultOn));

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ToggledDefaultOnVolumeSwitch, mContext);
				}
			});
		}
		else if (currentRowNumber == 12)
		{
			result = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.sectionName);
			rowLabel.setText("");
			rowLabel.setHint("");
		}
		else if (currentRowNumber == 13)
		{
			result = mInflater.inflate(R.layout.row_priority_segment_control, viewGroup, false);

			final RadioButton streamsFirstButton = (RadioButton) result.findViewById(R.id.streamsFirstRadioButton);
			final RadioButton analogFirstButton = (RadioButton) result.findViewById(R.id.analogFirstRadioButton);
			final VsslTextView explanationTextView = (VsslTextView) result.findViewById(R.id.explanationLabel);

			streamsFirstButton.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
			analogFirstButton.setTextColor(mContext.getResources().getColor(R.color.cool_grey));

			RadioGroup rowRadioGroup = (RadioGroup) result.findViewById(R.id.RadioGroup);

			// 0 selects streams first, 1 selects analog first
			switch (VsslModule.getSourcePriority(module.sourcePriority))
			{
				case 0:
					rowRadioGroup.check(R.id.streamsFirstRadioButton);
					streamsFirstButton.setTextColor(mContext.getResources().getColor(R.color.light_teal));
					break;
				case 1:
					rowRadioGroup.check(R.id.analogFirstRadioButton);
					analogFirstButton.setTextColor(mContext.getResources().getColor(R.color.light_teal));
					break;
				default:
					rowRadioGroup.check(R.id.streamsFirstRadioButton);
					streamsFirstButton.setTextColor(mContext.getResources().getColor(R.color.light_teal));
					break;
			}

			// The explanation text follows the stored priority: STREAMING_FIRST gets the streams
			// text and anything else gets the analog text.
			setSourcePriorityExplanationString(explanationTextView, module.sourcePriority);

			rowRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int i)
				{
					// Each choice updates the model and sends the same priority, then refreshes
					// the explanation from the model.
					switch (i)
					{
						case R.id.streamsFirstRadioButton:
							module.sourcePriority = VsslModule.SourcePriority.STREAMING_FIRST;
							module.mcuSocket.sendSetSourcePriority(module.portNumber, VsslModule.SourcePriority.STREAMING_FIRST);
							break;
						case R.id.analogFirstRadioButton:
							module.sourcePriority = VsslModule.SourcePriority.ANALOG_FIRST;
							module.mcuSocket.sendSetSourcePriority(module.portNumber, VsslModule.SourcePriority.ANALOG_FIRST);
							break;
						default:
							Utilities.dbcRequire(false, "Could not find matching radio button");
							break;
					}

					setSourcePriorityExplanationString(explanationTextView, module.sourcePriority);

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.StreamPriorityChanged, mContext);
				}
			});
		}
		else if (currentRowNumber == 14)
		{
			result = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.sectionName);
			rowLabel.setText("");
			rowLabel.setHint("");
		}
		else if (currentRowNumber == 15)
		{
			result = mInflater.inflate(R.layout.row_name_switch, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(mContext.getResources().getString(R.string.enable_eq_string));

			Switch rowSwitch = (Switch) result.findViewById(R.id.rowSwitch);
			rowSwitch.setChecked(module.isEqEnabled);

			rowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					module.isEqEnabled = b;
					module.mcuSocket.sendSetEqEnable(module.portNumber, module.isEqEnabled);
					setRowCount();
					notifyDataSetChanged();

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ToggledEqSwitch, mContext);
				}
			});
		}
		else if (currentRowNumber == 16)
		{
			result = mInflater.inflate(R.layout.row_zone_basic_eq, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.eqName);
			rowLabel.setText(mContext.getResources().getString(R.string.treble_string));
			final VsslSeekBar slider = (VsslSeekBar) result.findViewById(R.id.eqSlider);
			slider.setProgress(getTrebleEqProgressValue());
			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b)
				{
					// Keeps the slider between 10 and 90, the range convertProgressValueToApiValue
					// maps to 90..110.
					if (i < 10)
						seekBar.setProgress(10);
					if (i > 90)
						seekBar.setProgress(90);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// Read from the slider when the drag ends, so only the final value is stored
					// and sent.
					int newValue = convertProgressValueToApiValue(slider.getProgress());

					// Values from 90 to 110 fit in a signed byte, so the cast keeps them
					// unchanged.
					byte clampedByte = (byte) newValue;
					// Treble sets eq6 and eq7 to the same value, both in the local map and on the
					// device; getTrebleEqProgressValue averages the same two bands.
					module.eq.put("eq6", new Integer(clampedByte));
					module.eq.put("eq7", new Integer(clampedByte));
					module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 7, clampedByte);
					module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 6, clampedByte);

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.EqValueChanged, mContext);
				}
			});
			// Consuming touches while a popup is open stops the slider from moving behind it.
			slider.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					if (isShowingPopup)
						return true;
					return false;
				}
			});
		}
		else if (currentRowNumber == 17)
		{
			result = mInflater.inflate(R.layout.row_zone_basic_eq, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.eqName);
			rowLabel.setText(mContext.getResources().getString(R.string.mid_string));
			final VsslSeekBar slider = (VsslSeekBar) result.findViewById(R.id.eqSlider);
			slider.setProgress(getMidEqProgressValue());
			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b)
				{
					if (i < 10)
						seekBar.setProgress(10);
					if (i > 90)
						seekBar.setProgress(90);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					int newValue = convertProgressValueToApiValue(slider.getProgress());

					byte clampedByte = (byte) newValue;
					// Mid drives bands 3, 4 and 5 together, matching the three-band average in
					// getMidEqProgressValue.
					module.eq.put("eq3", new Integer(clampedByte));
					module.eq.put("eq4", new Integer(clampedByte));
					module.eq.put("eq5", new Integer(clampedByte));
					module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 3, clampedByte);
					module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 4, clampedByte);
					module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 5, clampedByte);

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.EqValueChanged, mContext);
				}
			});
			slider.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					if (isShowingPopup)
						return true;
					return false;
				}
			});
		}
		else if (currentRowNumber == 18)
		{
			result = mInflater.inflate(R.layout.row_zone_basic_eq, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.eqName);
			rowLabel.setText(mContext.getResources().getString(R.string.bass_string));
			final VsslSeekBar slider = (VsslSeekBar) result.findViewById(R.id.eqSlider);
			slider.setProgress(getBassEqProgressValue());
			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b)
				{
					if (i < 10)
						seekBar.setProgress(10);
					if (i > 90)
						seekBar.setProgress(90);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					int newValue = convertProgressValueToApiValue(slider.getProgress());

					byte clampedByte = (byte) newValue;
					// Bass drives band 1 only.
					module.eq.put("eq1", new Integer(clampedByte));
					module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 1, clampedByte);

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.EqValueChanged, mContext);
				}
			});
			slider.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					if (isShowingPopup)
						return true;
					return false;
				}
			});
		}
		else if (currentRowNumber == 19)
		{
			result = mInflater.inflate(R.layout.row_name_detail_accessory, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(mContext.getResources().getString(R.string.advanced_eq_string));

			VsslTextView rowData = (VsslTextView) result.findViewById(R.id.rowData);
			rowData.setText("");
			rowData.setHint("");

			result.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Opens the advanced EQ screen keyed by the module's IP address, with no popup
					// check.
					Intent intent = new Intent(mContext, Activity_AdvancedEq.class);
					intent.putExtra(mContext.getResources().getString(R.string.device_settings_ipaddress_intent_string), module.ipAddressString);
					mContext.startActivity(intent);
				}
			});
		}

		else if (currentRowNumber == 100)
		{
			result = mInflater.inflate(R.layout.row_fixed_analog_input_level_segment_control, viewGroup, false);

			final RadioButton fiftyButton = (RadioButton) result.findViewById(R.id.fiftyRadioButton);
			final RadioButton seventyFiveButton = (RadioButton) result.findViewById(R.id.seventyFiveRadioButton);
			final RadioButton oneHundredButton = (RadioButton) result.findViewById(R.id.oneHundredRadioButton);

			fiftyButton.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
			seventyFiveButton.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
			oneHundredButton.setTextColor(mContext.getResources().getColor(R.color.cool_grey));

			RadioGroup rowRadioGroup = (RadioGroup) result.findViewById(R.id.RadioGroup);

			// Only 50, 75 and 100 have buttons; any other value of 50 or more selects 100.
			switch (module.standbyVolume)
			{
				case 50:
					rowRadioGroup.check(R.id.fiftyRadioButton);
					fiftyButton.setTextColor(mContext.getResources().getColor(R.color.light_teal));
					break;
				case 75:
					rowRadioGroup.check(R.id.seventyFiveRadioButton);
					seventyFiveButton.setTextColor(mContext.getResources().getColor(R.color.light_teal));
					break;
				case 100:
					rowRadioGroup.check(R.id.oneHundredRadioButton);
					oneHundredButton.setTextColor(mContext.getResources().getColor(R.color.light_teal));
					break;
				default:
					rowRadioGroup.check(R.id.oneHundredRadioButton);
					oneHundredButton.setTextColor(mContext.getResources().getColor(R.color.light_teal));
					break;
			}

			rowRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int i)
				{
					// Each button sends its level as the standby volume; module.standbyVolume is
					// not updated here.
					switch (i)
					{
						case R.id.fiftyRadioButton:
							module.mcuSocket.sendSetVolume(module.portNumber, (byte) 50, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Standby));
							break;
						case R.id.seventyFiveRadioButton:
							module.mcuSocket.sendSetVolume(module.portNumber, (byte) 75, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Standby));
							break;
						case R.id.oneHundredRadioButton:
							module.mcuSocket.sendSetVolume(module.portNumber, (byte) 100, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Standby));
							break;
						default:
							Utilities.dbcRequire(false, "Could not find matching radio button");
							break;
					}

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.FixedAnalogGainChanged, mContext);
				}
			});
		}
		else if (currentRowNumber == 101)
		{
			result = mInflater.inflate(R.layout.row_announcement_volume, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(mContext.getResources().getString(R.string.on_volume_string));

			SeekBar volumeSlider = (SeekBar) result.findViewById(R.id.volumeSlider);
			// The slider starts from the stored default-on volume.
			volumeSlider.setProgress(module.defaultOnVolume);
			volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				int curProgress;

				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b){}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar){}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					curProgress = seekBar.getProgress();
					// The final progress is cast to byte before it is stored and sent with the
					// default-on offset.
					module.defaultOnVolume = (byte) curProgress;

					module.mcuSocket.sendSetVolume(module.portNumber, module.defaultOnVolume, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.DefaultOn));

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.DefaultOnVolumeLevelChanged, mContext);
				}
			});
			volumeSlider.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					if (isShowingPopup)
						return true;
					return false;
				}
			});
		}
		else if (currentRowNumber == 102)
		{
			result = mInflater.inflate(R.layout.row_name_switch, viewGroup, false);

			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			rowLabel.setText(mContext.getResources().getString(R.string.sub_crossover_string));

			Switch rowSwitch = (Switch) result.findViewById(R.id.rowSwitch);

			// The switch is checked when the stored crossover, read unsigned, is above zero.
			// Checking sends 100 and unchecking sends 0, without changing module.subCrossoverValue
			// here.
			if (Utilities.getUnsignedByte(module.subCrossoverValue) > 0)
				rowSwitch.setChecked(true);
			else
				rowSwitch.setChecked(false);

			rowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					if (b)
						module.mcuSocket.sendSetSubCrossover(module.portNumber, (byte) 100);
					else
						module.mcuSocket.sendSetSubCrossover(module.portNumber, (byte) 0);

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ToggledSubCrossoverSwitch, mContext);
				}
			});
		}
		else if (currentRowNumber == 103)
		{
			result = mInflater.inflate(R.layout.row_announcement_volume, viewGroup, false);

			final VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.rowLabel);
			setSubCrossoverLabelText(rowLabel, module.subCrossoverValue);

			SeekBar volumeSlider = (SeekBar) result.findViewById(R.id.volumeSlider);
			setSubCrossoverSliderProgress(volumeSlider, module.subCrossoverValue);
			volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b)
				{
					// The model and label follow the slider live, but the command is sent only
					// when the drag stops.
					module.subCrossoverValue = getCrossoverByteFromSliderProgressInt(i);

					setSubCrossoverLabelText(rowLabel, module.subCrossoverValue);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar){}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					module.mcuSocket.sendSetSubCrossover(module.portNumber, module.subCrossoverValue);

					FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.SubCrossoverValueChanged, mContext);
				}
			});
			volumeSlider.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					if (isShowingPopup)
						return true;
					return false;
				}
			});
		}
		else if (currentRowNumber == 104)
		{
			result = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
			VsslTextView rowLabel = (VsslTextView) result.findViewById(R.id.sectionName);
			rowLabel.setHint("");
		}

		return result;
	}

	/**
	 * Maps slider progress to a crossover byte as 50 + 1.5 × progress, truncated. Example:
	 * progress 20 gives 80; progress 60 gives 140, which the byte cast stores as -116.
	 */
	private byte getCrossoverByteFromSliderProgressInt(int progress)
	{
		double baseCrossoverValue = 50;
		double crossoverByteValue = baseCrossoverValue + (1.5 * progress);
		int integerResult = (int) crossoverByteValue;
		return (byte) integerResult;
	}

	/**
	 * Inverse of getCrossoverByteFromSliderProgressInt, reading the byte unsigned. Example: 80
	 * gives (80 - 50) / 1.5 = 20. Truncation in both directions can drift by one step: progress 1
	 * gives 51, which maps back to 0.
	 */
	private int getSliderProgressIntFromCrossoverByte(byte b)
	{
		int baseCrossoverValue = Utilities.getUnsignedByte(b);
		double progressPart1 = (baseCrossoverValue - 50);
		double progressValue = (progressPart1 / 1.5);
		return (int) progressValue;
	}

	private void setSubCrossoverSliderProgress(SeekBar slider, byte b)
	{
		int subCrossoverProgressInt = getSliderProgressIntFromCrossoverByte(b);
		slider.setProgress(subCrossoverProgressInt);
	}

	/**
	 * Shows the unsigned value so bytes above 127 do not appear negative.
	 */
	private void setSubCrossoverLabelText(VsslTextView rowLabel, byte b)
	{
		rowLabel.setText(Utilities.getUnsignedByte(b) + " " + mContext.getResources().getString(R.string.hertz_string));
	}

	/**
	 * Averages eq6 and eq7 with integer division, so 95 and 100 give 97, shown at progress (97 -
	 * 90) × 4 + 10 = 38.
	 */
	private int getTrebleEqProgressValue()
	{
		int average = (module.getModuleEqValue("eq7") + module.getModuleEqValue("eq6")) / 2;
		return convertApiValueToProgressValue(average);
	}
	private int getMidEqProgressValue()
	{
		int average = (module.getModuleEqValue("eq5") + module.getModuleEqValue("eq4") + module.getModuleEqValue("eq3")) / 3;
		return convertApiValueToProgressValue(average);
	}
	private int getBassEqProgressValue()
	{
		return convertApiValueToProgressValue(module.getModuleEqValue("eq1"));
	}
	/**
	 * Maps a band value to slider progress as (value - 90) × 4 + 10, so 90 gives 10, 100 gives 50
	 * and 110 gives 90.
	 */
	public int convertApiValueToProgressValue(int value)
	{
		int convertedApiValue = (value - 90) * 4;
		return convertedApiValue + 10;
	}
	/**
	 * Inverse mapping with integer division: progress 50 gives 100, and progress 13 gives 90 + 3 /
	 * 4 = 90, so each band step spans four progress units.
	 */
	public int convertProgressValueToApiValue(int value)
	{
		int newSeekBarValue = (value - 10) / 4;
		return newSeekBarValue + 90;
	}
	/**
	 * Offers launching another app instead of editing the name here; returns at once if a popup is
	 * already open.
	 */
	private void showSetZoneNamePopup()
	{
		if (isShowingPopup)
			return;

		final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.popup_set_zone_name, null, false);
		Point size = new Point();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
		// The flag must be set before setupForegroundShadow, which chooses the dim alpha from it.
		isShowingPopup = true;

		setupForegroundShadow();

		int popWidth = (int) Utilities.getPixelValueFromDps(mContext, 255.0);
		int popHeight = (int) Utilities.getPixelValueFromDps(mContext, 276.0);
		// Width and height are given in dp and converted to pixels, so the popup is the same
		// physical size on any density; it is shown 150 dp below the top of the anchor.
		popWindow = new PopupWindow(popupView, popWidth, popHeight, true);
		popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));
		popWindow.setTouchable(true);
		popWindow.setOutsideTouchable(true);
		popWindow.setFocusable(false);
		popWindow.showAtLocation(listView, Gravity.TOP, 0, (int) Utilities.getPixelValueFromDps(mContext, 150.0));

		// A touch outside the popup closes it and is consumed.
		popWindow.setTouchInterceptor(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					closePopup();
					return true;
				}
				return false;
			}
		});

		Button laterButton = (Button) popupView.findViewById(R.id.laterButton);
		laterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				closePopup();
			}
		});

		Button goNowButton = (Button) popupView.findViewById(R.id.goNowButton);
		goNowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The popup is closed before launching the other app by package name.
				closePopup();
				Utilities.launchAnotherApp(mContext, "com.google.android.apps.chromecast.app");
			}
		});
	}

	/**
	 * Confirmation for disabling the zone; uses the same popup setup as the name popup, only
	 * taller.
	 */
	private void showDisableStreamingPopup()
	{
		if (isShowingPopup)
			return;

		final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.popup_confirm_disable_streaming, null, false);
		Point size = new Point();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
		isShowingPopup = true;

		setupForegroundShadow();

		int popWidth = (int) Utilities.getPixelValueFromDps(mContext, 255.0);
		int popHeight = (int) Utilities.getPixelValueFromDps(mContext, 290.0);
		popWindow = new PopupWindow(popupView, popWidth, popHeight, true);
		popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));
		popWindow.setTouchable(true);
		popWindow.setOutsideTouchable(true);
		popWindow.setFocusable(false);
		popWindow.showAtLocation(listView, Gravity.TOP, 0, (int) Utilities.getPixelValueFromDps(mContext, 150.0));

		popWindow.setTouchInterceptor(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					closePopup();
					return true;
				}
				return false;
			}
		});

		Button cancelButton = (Button) popupView.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				closePopup();
			}
		});

		Button okButton = (Button) popupView.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closing first resets the popup state, then toggleStreaming(true) disables the
				// zone and shrinks the list to its single row.
				closePopup();
				toggleStreaming(true);

				FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ToggledDisableZoneSwitch, mContext);
			}
		});
	}

	/**
	 * disable is true to turn streaming off, so the model stores its negation. The disable toast
	 * is shown here, while row 0 shows its own toast for enabling.
	 */
	private void toggleStreaming(boolean disable)
	{
		module.isStreamingEnabled = ! disable;

		if (disable)
			Utilities.displayToast(mContext, mContext.getResources().getString(R.string.disable_streaming_toast_string), Toast.LENGTH_LONG);

		// The wireless command carries the new streaming state, and setRowCount then drops the
		// list to 1 row or rebuilds the full set.
		module.mcuSocket.sendSetWireless(module.portNumber, module.isStreamingEnabled);
		setRowCount();
		notifyDataSetChanged();
	}

	/**
	 * Requires the foreground view, and dims it to alpha 220 while isShowingPopup is set, clearing
	 * it to 0 otherwise.
	 */
	public void setupForegroundShadow()
	{
		Utilities.dbcRequire(foregroundView != null, "Looks like the foreground view was not setup");

		if (isShowingPopup)
			foregroundView.getForeground().setAlpha(220);
		else
			foregroundView.getForeground().setAlpha(0);
	}
	/**
	 * Expects popWindow to be showing; the flag is cleared before setupForegroundShadow so the
	 * dimming is removed.
	 */
	public void closePopup()
	{
		isShowingPopup = false;
		popWindow.dismiss();
		popWindow = null;

		setupForegroundShadow();
	}

	/**
	 * Anything other than STREAMING_FIRST, null included, gets the analog-first explanation.
	 */
	public void setSourcePriorityExplanationString(VsslTextView label, VsslModule.SourcePriority sourcePriority)
	{
		if (sourcePriority == VsslModule.SourcePriority.STREAMING_FIRST)
			label.setText(mContext.getResources().getString(R.string.streams_first_explanation_string));
		else
			label.setText(mContext.getResources().getString(R.string.analog_first_explanation_string));
	}
}
