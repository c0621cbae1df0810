/*
 * Builds the rows of a device settings list for one VsslModule. The list has three parts: seven
 * fixed header rows (image and type, name, firmware, serial, an analog inputs header and link, a
 * zone settings header), then one row per zone, then a block of bus, IR, switch and button rows
 * that depends on the device type. updateItems stores the module and computes rowCount from its
 * type. getView maps each position to a freshly inflated row, deriving either a zone number or a
 * bottom-block offset from the position and the type's module count. Row taps start other
 * activities keyed by serial or IP address, and switches send commands through the module's
 * mcuSocket. Restart and factory reset open a confirmation PopupWindow, and popWindow,
 * isShowingPopup and the dimmed foreground are the state every click handler checks and closePopup
 * clears.
 */
package com.cyvinor.activities;

import static com.cyvinor.utilities.Utilities.dbcRequire;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.Toast;

import com.cyvinor.R;
import com.cyvinor.database.Db_Registration;
import com.cyvinor.extensions.VsslButton;
import com.cyvinor.extensions.VsslEditText;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.cyvinor.models.VsslModule.VsslDeviceType;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

/**
 * The row count, the layouts and every item come from a single module. Because the constructor
 * casts the context, that context must be an Activity_DeviceSettings.
 */
public class Adapter_DeviceSettings extends BaseAdapter {
    /**
     * Used for inflating, reading resources, starting activities and casting to Activity for
     * popups and finishAffinity.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Set only by updateItems and returned by getCount, so it must match the positions getView
     * knows how to build.
     */
    private int rowCount;
    /**
     * Positions 0 through 6 are the fixed rows handled one by one at the top of getView, and zone
     * rows start at this position.
     */
    private final byte HEADER_ROW_COUNT = 7;
    private VsslModule module;
    /**
     * The same object as mContext, typed so the name editor can write newDeviceName into it and
     * the reset flow can return home from it.
     */
    private Activity_DeviceSettings parentActivity;
    /**
     * While a popup is open, the alpha of this view's foreground drawable dims everything behind
     * the popup.
     */
    private FrameLayout foregroundView;
    /**
     * Held only as the anchor view that showAtLocation needs to place the confirmation popups.
     */
    private View listView;
    /**
     * The confirmation popup currently on screen, or null once closePopup has run.
     */
    public PopupWindow popWindow;
    /**
     * Every row click handler and both popup builders return early while this is true, so only one
     * popup is open at a time and the rows beneath it do nothing.
     */
    public boolean isShowingPopup;
    /**
     * Set to the current UTC milliseconds whenever a popup is dismissed by a touch outside it;
     * this class writes it but never reads it.
     */
    public long lastPopupCloseOutside_utcMillis;

    public Adapter_DeviceSettings(ListView listView, FrameLayout foregroundView, Context mContext, VsslModule module) {
        super();

        this.mContext = mContext;
        // Throws ClassCastException if the adapter is built with any context other than
        // Activity_DeviceSettings.
        this.parentActivity = (Activity_DeviceSettings) mContext;
        this.mInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listView = listView;
        this.foregroundView = foregroundView;

        // Must run before the ListView asks for getCount, because rowCount and module are both set
        // here.
        updateItems(module);
    }

    /**
     * Recomputes rowCount from the module's device type. The total is 7 headers, plus the type's
     * module count, plus one party row for types other than A1, plus the bottom block. For
     * example, with a module count of 3, an A3 gets 7 + 3 + 1 + 6 = 17 rows and an A1 gets 7 + 3 +
     * 8 = 18. It only sets state and does not notify the ListView itself.
     */
    public void updateItems(VsslModule module) {
        this.module = module;

        // Based on the type of VSSL device we're displaying, here are the rows...
        rowCount = HEADER_ROW_COUNT;
        // An A1 has no party zone row, so its zone rows are just the module count.
        if (this.module.deviceType == VsslDeviceType.A1) {
            rowCount += VsslModule.getVsslDeviceTypeModuleCount(this.module.deviceType);
        }
        else {
            // The extra row is the party zone, shown first among the zone rows for A6 and A3.
            rowCount += VsslModule.getVsslDeviceTypeModuleCount(this.module.deviceType) + 1;
        }

        // The bottom-block sizes added here must equal the number of switch cases in getView for
        // each type: 6 for A6, 6 for A3 and 8 for A1.
        if (module.deviceType == VsslDeviceType.A6) {
            // Device Settings header
            // Bus1 Out
            // Bus2 Out
            // Device Control header
            // Restart Device Button
            // Factory Reset Button
            rowCount += 6;
        }
        else if (module.deviceType == VsslDeviceType.A3) {
            // Device Settings header
            // Bus1 Out
            // Device Control header
            // Always On Switch
            // Restart Device Button
            // Factory Reset Button
            rowCount += 6;
        }
        else if (module.deviceType == VsslDeviceType.A1) {
            // Device Settings header
            // Bus1 Out
            // IR Control
            // Device Control header
            // Dark Mode Switch
            // Always On Switch
            // Restart Device Button
            // Factory Reset Button
            rowCount += 8;
        }
        else {
            // Any other device type fails the dbcRequire check, and no bottom rows are added for
            // it.
            dbcRequire(false, "We should not get here");
        }
    }

    @Override
    public int getCount() {
        // Comes from the last updateItems call.
        return rowCount;
    }

    @Override
    public Object getItem(int i) {
        // Every position returns the same module, whatever the index.
        return module;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    /**
     * setupForegroundShadow
     * Call this to setup the view behind the popup window.  Use it to darken the background so the focus is on the popup window.
     */
    public void setupForegroundShadow() {
        // The foreground drawable must also be set on that view, because getForeground() is
        // dereferenced directly.
        dbcRequire(foregroundView != null, "Looks like the foreground view was not setup");

        // An alpha of 220 out of 255 darkens the list while the popup shows, and 0 removes the
        // tint. The value follows isShowingPopup, so set the flag before calling this.
        if(isShowingPopup)
            foregroundView.getForeground().setAlpha(220);
        else
            foregroundView.getForeground().setAlpha(0);
    }

    /*
    closePopup

    call this when a popup is being closed.  It dismisses the popup and removes the background shadow.
     */
    public void closePopup() {
        // The flag is cleared first so that setupForegroundShadow below picks alpha 0.
        isShowingPopup = false;    // Reset our flag
        // Needs a popup on screen, because popWindow is dereferenced and is null after an earlier
        // close.
        popWindow.dismiss();
        setupForegroundShadow();
        // Dropping the reference marks that no popup is showing; the next show method creates a
        // new one.
        popWindow = null;
    }

    /**
     * Inflates a new row on every call and does not reuse the passed-in view. Positions 0 to 6 are
     * fixed rows. The next run is zone rows: the module count for A1, or the count plus one for
     * other types. The final else builds the bottom block through OFFSET.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Stays null if no branch or switch case matches the position, for example an OFFSET with
        // no case for the device type.
        View rowView = null;

        // The position counted from the first zone row. For example, position 7 gives 0, which is
        // the party row for A6 and A3, and position 9 gives zone 2.
        final int ZONE_NUMBER = position - HEADER_ROW_COUNT;

        // Row 0 shows a device picture and a type label chosen by deviceType.
        if (position == 0) {
            // Device Detail (image, type)
            rowView = mInflater.inflate(R.layout.row_device_settings_detail_image, viewGroup, false);

            ImageView deviceImageView = (ImageView)rowView.findViewById(R.id.deviceImageView);
            if (this.module.deviceType == VsslDeviceType.A6) {
                deviceImageView.setImageResource(R.drawable.d_e_v_i_c_e_s_e_t_t_i_n_g_s_img);
            }
            else if (this.module.deviceType == VsslDeviceType.A3) {
                deviceImageView.setImageResource(R.drawable.image_copy);
            }
            else if (this.module.deviceType == VsslDeviceType.A1) {
                deviceImageView.setImageResource(R.drawable.image);
            }
            else{
                // An unknown type fails the check and leaves the image from the layout in place.
                dbcRequire(false, "Problem: we did not match a device image");
            }

            VsslTextView deviceLabel = (VsslTextView) rowView.findViewById(R.id.deviceType);
            // The label text comes from the module's own type-to-string mapping.
            deviceLabel.setText(this.module.getVsslDeviceTypeString(this.module.deviceType));
        }
        else if (position == 1) {
            // Device name
            if(!VsslGlobalState.getInstance().allowGcastInteraction) {
                // When the global allowGcastInteraction flag is false, the name is shown read-only
                // in a label and value row.
                rowView = mInflater.inflate(R.layout.row_name_detail, viewGroup, false);
                final VsslTextView headerLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
                headerLabel.setText(R.string.device_name_string);
                final VsslTextView headerData = (VsslTextView) rowView.findViewById(R.id.rowData);
                headerData.setText(module.deviceName);
                // Clears any placeholder the layout defines, so an empty value shows as blank.
                headerData.setHint("");
            }

            else {
                // Otherwise the name is shown in an editable field, and edits are handed to the
                // activity rather than sent from here.
                rowView = mInflater.inflate(R.layout.row_edit_text, viewGroup, false);

                VsslTextView rowLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
                rowLabel.setText(R.string.device_name_string);

                VsslEditText rowText = (VsslEditText) rowView.findViewById(R.id.rowData);
                // The text is set before the watcher is added, so filling the row does not write
                // newDeviceName.
                rowText.setText(module.deviceName);
                rowText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit overwrites the activity's pending name with the full current
                        // text, which may be empty.
                        parentActivity.newDeviceName = s.toString();
                    }
                });
            }
        }
        else if (position == 2) {
            // Row 2 is a read-only firmware version row.
            rowView = mInflater.inflate(R.layout.row_name_detail, viewGroup, false);
            final VsslTextView headerLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
            headerLabel.setText(R.string.firmware_version_string);
            final VsslTextView headerData = (VsslTextView) rowView.findViewById(R.id.rowData);
            headerData.setText(module.firmwareVersion);
            headerData.setHint("");
        }
        else if (position == 3) {
            // Row 3 is a read-only serial number row, using the serial that also keys every zone
            // lookup and intent below.
            rowView = mInflater.inflate(R.layout.row_name_detail, viewGroup, false);
            final VsslTextView headerLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
            headerLabel.setText(R.string.serial_number_string);
            final VsslTextView headerData = (VsslTextView) rowView.findViewById(R.id.rowData);
            headerData.setText(module.vsslSerial);
            headerData.setHint("");
        }
        else if (position == 4) {
            // Row 4 is the analog inputs section header and takes no clicks.
            rowView = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
            final VsslTextView sectionLabel = (VsslTextView) rowView.findViewById(R.id.sectionName);
            sectionLabel.setText(mContext.getResources().getString(R.string.analog_inputs_string));
        }
        else if (position == 5) {
            // Row 5 is the accessory-style row that opens the analog input name editor; its value
            // text stays empty.
            rowView = mInflater.inflate(R.layout.row_name_detail_accessory, viewGroup, false);
            final VsslTextView headerLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
            headerLabel.setText(R.string.input_names_string);
            final VsslTextView headerData = (VsslTextView) rowView.findViewById(R.id.rowData);
            headerData.setHint("");

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While a confirmation popup is open, taps on rows under it are ignored.
                    if(isShowingPopup)
                        return;

                    Intent intent = new Intent(mContext, Activity_AnalogInputNames.class);
                    // The target activity finds the device by its serial, passed under the key
                    // from the device_serial_intent_string resource.
                    intent.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
                    mContext.startActivity(intent);
                }
            });
        }
        else if (position == 6) {
            // Row 6 is the zone settings header, and the zone rows follow right after it.
            rowView = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
            final VsslTextView sectionLabel = (VsslTextView) rowView.findViewById(R.id.sectionName);
            sectionLabel.setText(mContext.getResources().getString(R.string.zone_settings_string));
        }
        else if (position >= HEADER_ROW_COUNT && (module.deviceType == VsslDeviceType.A1 && position - HEADER_ROW_COUNT < VsslModule.getVsslDeviceTypeModuleCount(module.deviceType)) ||
				(module.deviceType != VsslDeviceType.A1 && position - HEADER_ROW_COUNT <= VsslModule.getVsslDeviceTypeModuleCount(module.deviceType))) {
            // One row for each zone setting
            rowView = mInflater.inflate(R.layout.row_name_detail_accessory, viewGroup, false);
            // Zone rows share one layout: a label, a value and a right chevron, and the chevron is
            // hidden when the row leads nowhere.
            final VsslTextView rowLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
            final VsslTextView rowData = (VsslTextView) rowView.findViewById(R.id.rowData);
            // With no hint, a zone that has no name yet shows a blank value.
            rowData.setHint("");

            // The first zone row of a non-A1 device is the party zone
            if (module.deviceType != VsslDeviceType.A1 && ZONE_NUMBER <= 0) {
                // The party row looks up its own module by serial and PARTY_ZONE_NUMBER. If that
                // lookup is null, the value stays blank, but the row can still be tapped.
                rowLabel.setText(mContext.getResources().getString(R.string.party_string));
				VsslModule partyZone = ModuleManager.getInstance().getModule(module.vsslSerial, VsslModule.PARTY_ZONE_NUMBER);
				if (partyZone != null) {
					rowData.setText(partyZone.name);
				}
                // Unlike the numbered zones, the party row always gets a click handler, even
                // before the party zone module is known.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isShowingPopup)
                            return;

                        Intent intent = new Intent(mContext, Activity_PartyZone.class);
                        intent.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
                        // The zone number travels as a string extra, not as a number.
                        intent.putExtra(mContext.getResources().getString(R.string.zone_number_intent_string), String.valueOf(VsslModule.PARTY_ZONE_NUMBER));
                        mContext.startActivity(intent);
                    }
                });
            }
            else {
                // Looked up from ModuleManager by serial and zone number, and may be null before
                // that zone is known.
                VsslModule rowModule;
                if(module.deviceType == VsslDeviceType.A1) {
                    // For A1, zone number is always 7 (1 v-zone)
                    rowLabel.setText(mContext.getResources().getString(R.string.zone_string) + " 1");
                    // Every A1 zone row shows the label "Zone 1" and looks up zone byte 7,
                    // whatever its position.
                    rowModule = ModuleManager.getInstance().getModule(module.vsslSerial, (byte)7);
                }
                else {
                        // For other types the label and the lookup both use ZONE_NUMBER, so
                        // position 9 is shown as Zone 2 and fetches zone 2.
                        rowLabel.setText(mContext.getResources().getString(R.string.zone_string) + " " + ZONE_NUMBER);
                        rowModule = ModuleManager.getInstance().getModule(module.vsslSerial, (byte)ZONE_NUMBER);
                }
                // Set data first, and override connection status later
                if (rowModule != null) {
                    // Only set if not null
                    if (rowModule.name != null) {
                        // A null name leaves the value blank, and the checks below may still
                        // replace it.
                        rowData.setText(rowModule.name);
                    }
                }

                if(rowModule == null) {
                    // A zone not yet in ModuleManager shows the connecting text in cool grey, and
                    // its chevron is hidden further down.
                    rowData.setText(mContext.getResources().getString(R.string.connecting_string));
                    rowData.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
                }
                // Override with disabled status when streaming is off
                if (rowModule != null && !rowModule.isStreamingEnabled) {
                    // Replaces any name with the disabled text when the zone has streaming turned
                    // off. The row stays tappable if it has a name.
                    rowData.setText(mContext.getResources().getString(R.string.disabled_string));
                }
                // The row opens zone settings only when the zone module exists and has a non-empty
                // name; otherwise the else below hides the chevron.
                if (rowModule != null && rowModule.name != null && !rowModule.name.isEmpty()) {
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isShowingPopup)
                                return;

                            Intent intent = new Intent(mContext, Activity_ZoneSettings.class);
                            intent.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
                            // Matches the lookup above: an A1 always sends zone 7, and other types
                            // send ZONE_NUMBER as a string.
                            if (module.deviceType == VsslDeviceType.A1) {
                                intent.putExtra(mContext.getResources().getString(R.string.zone_number_intent_string), String.valueOf(7));
                            } else {
                                intent.putExtra(mContext.getResources().getString(R.string.zone_number_intent_string), String.valueOf(ZONE_NUMBER));
                            }
                            mContext.startActivity(intent);
                        }
                    });
                } else {
                    // If we don't have anything to show in Zone Settings, hide the right chevron
                    ImageView image = (ImageView) rowView.findViewById(R.id.rightChevronImage);
                    // INVISIBLE rather than GONE keeps the chevron's space, so the row layout does
                    // not shift.
                    image.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            // Add in the device and bus settings and controls
            final int OFFSET;
            // All devices will have Bus1, but some have different layouts for below it
            // Get the number of rows from the get go, which will be different for each device
            if (this.module.deviceType == VsslDeviceType.A1) {
                // OFFSET is the index inside the bottom block. For an A1 with a module count of 3,
                // position 10 gives 10 - (7 + 3) = 0, the device settings header.
                OFFSET = (position - (HEADER_ROW_COUNT + VsslModule.getVsslDeviceTypeModuleCount(this.module.deviceType)));
            }
            else {
                // Other types skip one more row for the party zone. For an A6 with a module count
                // of 6, position 14 gives 14 - (7 + 1 + 6) = 0.
                OFFSET = (position - (HEADER_ROW_COUNT + 1 + VsslModule.getVsslDeviceTypeModuleCount(this.module.deviceType)));
            }
            // A6 bottom block, cases 0 to 5: header, Bus 1 Out, Bus 2 Out, control header, restart
            // and factory reset.
            if (this.module.deviceType == VsslDeviceType.A6) {
                switch (OFFSET) {
                    case 0:
                        rowView = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
                        final VsslTextView sectionLabel = (VsslTextView) rowView.findViewById(R.id.sectionName);
                        sectionLabel.setText(mContext.getResources().getString(R.string.device_settings_string));
                        break;
                    case 1:
                        rowView = mInflater.inflate(R.layout.row_name_detail_accessory, viewGroup, false);
                        ((VsslTextView) rowView.findViewById(R.id.rowLabel)).setText(mContext.getResources().getString(R.string.bus_string) + " 1 " + mContext.getResources().getString((R.string.out_string)));
                        VsslTextView Bus1Data = (VsslTextView) rowView.findViewById(R.id.rowData);
                        Bus1Data.setHint("");
						// A source of rm_input_none shows the not connected text.
						if (this.module.bus1OutSource == VsslModule.RealMap.rm_input_none) {
							Bus1Data.setText(mContext.getResources().getString(R.string.not_connected_string));
						}
						else if (this.module.bus1OutSource == VsslModule.RealMap.rm_bus_1) {
							// Display Bus 1, unless custom name has been given, in that case, display that
							String bus1CustomName = ModuleManager.getInstance().getZoneLocalName(module.vsslSerial, VsslModule.RealMap.rm_bus_1);
							// A stored local name for bus 1 wins. A null or empty name falls back
							// to "Bus 1 In" built from resources.
							if (bus1CustomName != null && bus1CustomName.length() > 0) {
								Bus1Data.setText(bus1CustomName);
							}
							else {
								Bus1Data.setText(mContext.getResources().getString(R.string.bus_string) + " 1 " + mContext.getResources().getString((R.string.in_string)));
							}
						}
						else if (this.module.bus1OutSource == VsslModule.RealMap.rm_bus_2) {
							// Display Bus 2, unless custom name has been given, in that case, display that
							String bus2CustomName = ModuleManager.getInstance().getZoneLocalName(module.vsslSerial, VsslModule.RealMap.rm_bus_2);
							// The same fallback rule as bus 1: a non-empty local name, or else
							// "Bus 2 In".
							if (bus2CustomName != null && bus2CustomName.length() > 0) {
								Bus1Data.setText(bus2CustomName);
							}
							else {
								Bus1Data.setText(mContext.getResources().getString(R.string.bus_string) + " 2 " + mContext.getResources().getString((R.string.in_string)));
							}
						}
						else{
							// Get (and display) the source zone name
							VsslModule sourceZoneModule = ModuleManager.getInstance().getModule(module.vsslSerial, (byte)(module.getRealMap(module.bus1OutSource) - 2));
							// For any other source, the zone number is getRealMap(source) minus 2,
							// cast to a byte. If that zone is not loaded, the source's default
							// name from getRealMapName is shown instead.
							if (sourceZoneModule != null) {
								Bus1Data.setText(sourceZoneModule.name);
							}
							else {
								// Without the zone, fall back to the source's default name
								Bus1Data.setText(module.getRealMapName(module.bus1OutSource, mContext));
							}
						}
                        // Both bus rows open Activity_BusOutput. They differ only in the bus
                        // output string extra that tells the screen which output it edits.
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(isShowingPopup)
                                    return;

                                Intent intent = new Intent(mContext, Activity_BusOutput.class);
                                // The bus output screen is keyed by the device's IP address
                                // string, not by its serial.
                                intent.putExtra(mContext.getResources().getString(R.string.device_settings_ipaddress_intent_string), module.ipAddressString);
                                intent.putExtra(mContext.getResources().getString(R.string.bus_output_intent_string), mContext.getResources().getString((R.string.bus_output1_string)));
                                mContext.startActivity(intent);
                            }
                        });
                        break;
                    case 2:
                        rowView = mInflater.inflate(R.layout.row_name_detail_accessory, viewGroup, false);
                        ((VsslTextView) rowView.findViewById(R.id.rowLabel)).setText(mContext.getResources().getString(R.string.bus_string) + " 2 " + mContext.getResources().getString((R.string.out_string)));
                        VsslTextView Bus2Data = (VsslTextView) rowView.findViewById(R.id.rowData);
                        Bus2Data.setHint("");
						// Bus 2 Out follows the same decision chain as Bus 1 Out, but reads
						// bus2OutSource.
						if (this.module.bus2OutSource == VsslModule.RealMap.rm_input_none) {
							Bus2Data.setText(mContext.getResources().getString(R.string.not_connected_string));
						}
						else if (this.module.bus2OutSource == VsslModule.RealMap.rm_bus_1) {
							// Display Bus 1, unless custom name has been given, in that case, display that
							String bus1CustomName = ModuleManager.getInstance().getZoneLocalName(module.vsslSerial, VsslModule.RealMap.rm_bus_1);
							if (bus1CustomName != null && bus1CustomName.length() > 0) {
								Bus2Data.setText(bus1CustomName);
							}
							else {
								Bus2Data.setText(mContext.getResources().getString(R.string.bus_string) + " 1 " + mContext.getResources().getString((R.string.in_string)));
							}
						}
						else if (this.module.bus2OutSource == VsslModule.RealMap.rm_bus_2) {
							// Display Bus 2, unless custom name has been given, in that case, display that
							String bus2CustomName = ModuleManager.getInstance().getZoneLocalName(module.vsslSerial, VsslModule.RealMap.rm_bus_2);
							if (bus2CustomName != null && bus2CustomName.length() > 0) {
								Bus2Data.setText(bus2CustomName);
							}
							else {
								Bus2Data.setText(mContext.getResources().getString(R.string.bus_string) + " 2 " + mContext.getResources().getString((R.string.in_string)));
							}
						}
						else{
							// Get (and display) the source zone name
							VsslModule sourceZoneModule = ModuleManager.getInstance().getModule(module.vsslSerial, (byte)(module.getRealMap(module.bus2OutSource) - 2));
							if (sourceZoneModule != null) {
								Bus2Data.setText(sourceZoneModule.name);
							}
							else {
								// Without the zone, fall back to the source's default name
								Bus2Data.setText(module.getRealMapName(module.bus2OutSource, mContext));
							}
						}
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(isShowingPopup)
                                    return;

                                Intent intent = new Intent(mContext, Activity_BusOutput.class);
                                intent.putExtra(mContext.getResources().getString(R.string.device_settings_ipaddress_intent_string), module.ipAddressString);
                                // The bus_output2_string extra selects the second output on the
                                // shared Activity_BusOutput screen.
                                intent.putExtra(mContext.getResources().getString(R.string.bus_output_intent_string), mContext.getResources().getString((R.string.bus_output2_string)));
                                mContext.startActivity(intent);
                            }
                        });
                        break;
                    // The header before the device control rows.
                    case 3:
                        rowView = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
                        final VsslTextView sectionLabel2 = (VsslTextView) rowView.findViewById(R.id.sectionName);
                        sectionLabel2.setText(mContext.getResources().getString(R.string.device_control_string));
                        break;
                    case 4:
                        // Restart and factory reset rows use a left-aligned button; the button,
                        // not the row, takes the click.
                        rowView = mInflater.inflate(R.layout.row_left_button, viewGroup, false);
                        final VsslButton restartDeviceButton = (VsslButton) rowView.findViewById(R.id.rowButton);
                        restartDeviceButton.setText(mContext.getResources().getString(R.string.restart_device_string));
                        restartDeviceButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            if(isShowingPopup)
                                return;

                            // The popup method checks the flag again, so repeated taps open at
                            // most one popup.
                            showRestartDeviceConfirmationPopup();
                            }
                        });
                        break;
                    case 5:
                        rowView = mInflater.inflate(R.layout.row_left_button, viewGroup, false);
                        final VsslButton factoryResetButton = (VsslButton) rowView.findViewById(R.id.rowButton);
                        factoryResetButton.setText(mContext.getResources().getString(R.string.factory_reset_string));
                        factoryResetButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            if(isShowingPopup)
                                return;

                            // Opens the reset confirmation; nothing is sent to the device until OK
                            // is pressed there.
                            showFactoryResetConfirmationPopup();
                            }
                        });
                        break;
                }
            }
            else if (this.module.deviceType == VsslDeviceType.A3) {
                // A3 bottom block, cases 0 to 5: header, Bus 1 Out, control header, always-on
                // switch, restart and factory reset. It has no Bus 2 row.
                switch (OFFSET) {
                    case 0:
                        rowView = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
                        final VsslTextView sectionLabel = (VsslTextView) rowView.findViewById(R.id.sectionName);
                        sectionLabel.setText(mContext.getResources().getString(R.string.device_settings_string));
                        break;
                    case 1:
                        rowView = mInflater.inflate(R.layout.row_name_detail_accessory, viewGroup, false);
                        ((VsslTextView) rowView.findViewById(R.id.rowLabel)).setText(mContext.getResources().getString(R.string.bus_string) + " 1 " + mContext.getResources().getString((R.string.out_string)));
                        VsslTextView Bus1Data = (VsslTextView) rowView.findViewById(R.id.rowData);
                        Bus1Data.setHint("");
						// Same Bus 1 chain as on A6, except the second named source is the optical
						// input instead of bus 2.
						if (this.module.bus1OutSource == VsslModule.RealMap.rm_input_none) {
							Bus1Data.setText(mContext.getResources().getString(R.string.not_connected_string));
						}
						else if (this.module.bus1OutSource == VsslModule.RealMap.rm_bus_1) {
							// Display Bus 1, unless custom name has been given, in that case, display that
							String bus1CustomName = ModuleManager.getInstance().getZoneLocalName(module.vsslSerial, VsslModule.RealMap.rm_bus_1);
							if (bus1CustomName != null && bus1CustomName.length() > 0) {
								Bus1Data.setText(bus1CustomName);
							}
							else {
								Bus1Data.setText(mContext.getResources().getString(R.string.bus_string) + " 1 " + mContext.getResources().getString((R.string.in_string)));
							}
						}
						else if (this.module.bus1OutSource == VsslModule.RealMap.rm_optical_in) {
							// Display Optical In unless custom name has been given, in that case, display that
							String opticalCustomName = ModuleManager.getInstance().getZoneLocalName(module.vsslSerial, VsslModule.RealMap.rm_optical_in);
							// A non-empty local name for the optical input wins; otherwise the
							// optical_in_string resource is shown.
							if (opticalCustomName != null && opticalCustomName.length() > 0) {
								Bus1Data.setText(opticalCustomName);
							}
							else {
								Bus1Data.setText(mContext.getResources().getString(R.string.optical_in_string));
							}
						}
						else{
							// Get (and display) the source zone name
							VsslModule sourceZoneModule = ModuleManager.getInstance().getModule(module.vsslSerial, (byte)(module.getRealMap(module.bus1OutSource) - 2));
							if (sourceZoneModule != null) {
								Bus1Data.setText(sourceZoneModule.name);
							}
							else {
								// Without the zone, fall back to the source's default name
								Bus1Data.setText(module.getRealMapName(module.bus1OutSource, mContext));
							}
						}
                        // Opens the shared bus output screen for output 1, keyed by IP address.
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            if(isShowingPopup)
                                return;

                            Intent intent = new Intent(mContext, Activity_BusOutput.class);
                            intent.putExtra(mContext.getResources().getString(R.string.device_settings_ipaddress_intent_string), module.ipAddressString);
                            intent.putExtra(mContext.getResources().getString(R.string.bus_output_intent_string), mContext.getResources().getString((R.string.bus_output1_string)));
                            mContext.startActivity(intent);
                            }
                        });
                        break;
                    case 2:
                        // With no Bus 2 row on A3, the control header is at offset 2.
                        rowView = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
                        final VsslTextView sectionLabel2 = (VsslTextView) rowView.findViewById(R.id.sectionName);
                        sectionLabel2.setText(mContext.getResources().getString(R.string.device_control_string));
                        break;
                    case 3:
                        // Auto Power Off Setting
                        rowView = mInflater.inflate(R.layout.row_name_switch, viewGroup, false);
                        final VsslTextView switchLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
                        switchLabel.setText(mContext.getResources().getString(R.string.always_on_string));
                        final Switch autoOffSwitch = (Switch) rowView.findViewById(R.id.rowSwitch);
                        // The switch shows the inverse of isAlwaysOnEnabled: it is checked when
                        // always-on is off.
                        autoOffSwitch.setChecked(!module.isAlwaysOnEnabled);
                        // The listener is attached after setChecked, so filling the row sends
                        // nothing to the device. Unlike the row clicks, it does not check
                        // isShowingPopup.
                        autoOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Set the processed status to send always on
                                module.mcuSocket.sendSetAutoPower(!isChecked);
                                // Each toggle logs one analytics event after the command is sent.
                                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ToggledTheAlwaysOnSwitch, mContext);
                            }
                        });
                        break;
                    case 4:
                        // Restart button for A3; the popup method itself refuses to open while
                        // another popup is up.
                        rowView = mInflater.inflate(R.layout.row_left_button, viewGroup, false);
                        final VsslButton restartDeviceButton = (VsslButton) rowView.findViewById(R.id.rowButton);
                        restartDeviceButton.setText(mContext.getResources().getString(R.string.restart_device_string));
                        restartDeviceButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            if(isShowingPopup)
                                return;

                            showRestartDeviceConfirmationPopup();
                            }
                        });
                        break;
                    case 5:
                        // Factory reset button for A3; the reset only runs from the popup's OK
                        // button.
                        rowView = mInflater.inflate(R.layout.row_left_button, viewGroup, false);
                        final VsslButton factoryResetButton = (VsslButton) rowView.findViewById(R.id.rowButton);
                        factoryResetButton.setText(mContext.getResources().getString(R.string.factory_reset_string));
                        factoryResetButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isShowingPopup)
                                    return;

                                showFactoryResetConfirmationPopup();
                            }
                        });
                        break;
                }
            }
            else {
                // The last branch covers A1, and any other type that reaches here, with cases 0 to
                // 7: header, Bus 1 Out, IR control, control header, dark mode, always on, restart
                // and factory reset.
                switch (OFFSET) {
                    case 0:
                        rowView = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
                        final VsslTextView sectionLabel = (VsslTextView) rowView.findViewById(R.id.sectionName);
                        sectionLabel.setText(mContext.getResources().getString(R.string.device_settings_string));
                        break;
                    case 1:
                        rowView = mInflater.inflate(R.layout.row_name_detail_accessory, viewGroup, false);
                        ((VsslTextView) rowView.findViewById(R.id.rowLabel)).setText(mContext.getResources().getString(R.string.bus_string) + " 1 " + mContext.getResources().getString((R.string.out_string)));
                        // On this branch the Bus 1 value only has its hint cleared, and no source
                        // name is filled in.
                        VsslTextView Bus1Data = (VsslTextView) rowView.findViewById(R.id.rowData);
                        Bus1Data.setHint("");

                        // Opens the shared bus output screen for output 1, keyed by the module's
                        // IP address.
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(isShowingPopup)
                                    return;

                                Intent intent = new Intent(mContext, Activity_BusOutput.class);
                                intent.putExtra(mContext.getResources().getString(R.string.device_settings_ipaddress_intent_string), module.ipAddressString);
                                intent.putExtra(mContext.getResources().getString(R.string.bus_output_intent_string), mContext.getResources().getString((R.string.bus_output1_string)));
                                mContext.startActivity(intent);
                            }
                        });
                        break;
                    case 2:
                        // IR control settings
                        rowView = mInflater.inflate(R.layout.row_name_detail_accessory, viewGroup, false);
                        ((VsslTextView) rowView.findViewById(R.id.rowLabel)).setText(mContext.getResources().getString(R.string.ir_control_string));
                        ((VsslTextView) rowView.findViewById(R.id.rowData)).setHint("");
                        // Opens Activity_IrControl, passing only the device IP address.
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(isShowingPopup)
                                    return;

                                Intent irControlIntent = new Intent(mContext, Activity_IrControl.class);
                                irControlIntent.putExtra(mContext.getResources().getString(R.string.device_settings_ipaddress_intent_string), module.ipAddressString);
                                mContext.startActivity(irControlIntent);
                            }
                        });
                        break;
                    case 3:
                        rowView = mInflater.inflate(R.layout.header_group_section, viewGroup, false);
                        final VsslTextView sectionLabel2 = (VsslTextView) rowView.findViewById(R.id.sectionName);
                        sectionLabel2.setText(mContext.getResources().getString(R.string.device_control_string));
                        break;
                    case 4:
                        // Dark Mode Setting
                        rowView = mInflater.inflate(R.layout.row_name_switch, viewGroup, false);
                        final VsslTextView darkModeLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
                        darkModeLabel.setText(mContext.getResources().getString(R.string.dark_mode_string));
                        final Switch darkModeSwitch = (Switch)rowView.findViewById(R.id.rowSwitch);
                        // Unlike always on, dark mode is shown directly: checked means
                        // isDarkModeEnabled.
                        darkModeSwitch.setChecked(module.isDarkModeEnabled);
                        // Registered after setChecked, so only a user toggle sends the new dark
                        // mode state.
                        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Set dark mode color settings
                                module.mcuSocket.sendSetDarkMode(isChecked);
                            }
                        });
                        break;
                    case 5:
                        // Auto Power Off Setting
                        rowView = mInflater.inflate(R.layout.row_name_switch, viewGroup, false);
                        final VsslTextView autoOffLabel = (VsslTextView) rowView.findViewById(R.id.rowLabel);
                        autoOffLabel.setText(mContext.getResources().getString(R.string.always_on_string));
                        final Switch autoOffSwitch = (Switch) rowView.findViewById(R.id.rowSwitch);
                        // Same inverted mapping as the A3 switch: checked when always-on is off,
                        // and a toggle sends the inverse of the new checked state.
                        autoOffSwitch.setChecked(!module.isAlwaysOnEnabled);
                        autoOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Set the processed status to send always on
                                module.mcuSocket.sendSetAutoPower(!isChecked);
                                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.ToggledTheAlwaysOnSwitch, mContext);
                            }
                        });
                        break;
                    case 6:
                        // On A1 the restart button is at offset 6 because of the IR and dark mode
                        // rows.
                        rowView = mInflater.inflate(R.layout.row_left_button, viewGroup, false);
                        final VsslButton restartDeviceButton = (VsslButton) rowView.findViewById(R.id.rowButton);
                        restartDeviceButton.setText(mContext.getResources().getString(R.string.restart_device_string));
                        restartDeviceButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            if(isShowingPopup)
                                return;

                            showRestartDeviceConfirmationPopup();
                            }
                        });
                        break;
                    case 7:
                        // Offset 7 is the last bottom row for A1 and matches the 8 rows added in
                        // updateItems.
                        rowView = mInflater.inflate(R.layout.row_left_button, viewGroup, false);
                        final VsslButton factoryResetButton = (VsslButton) rowView.findViewById(R.id.rowButton);
                        factoryResetButton.setText(mContext.getResources().getString(R.string.factory_reset_string));
                        factoryResetButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isShowingPopup)
                                    return;

                                showFactoryResetConfirmationPopup();
                            }
                        });
                        break;
                }
            }
        }

        // Null when nothing matched; the ListView expects a view for every position up to
        // getCount.
        return rowView;
    }

    // Factory Reset Device confirmation popup
    private void showFactoryResetConfirmationPopup() {
        // Leaves the popup already on screen and its state untouched.
        if(isShowingPopup)
            return;

        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the PopupWindow becomes its container.
        View resetPopupView = layoutInflater.inflate(R.layout.popup_confirm_factory_reset, null, false);
        final Point size = new Point();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getSize(size);

        // The flag is set before the shadow is updated, so setupForegroundShadow picks alpha 220.
        isShowingPopup = true;
        setupForegroundShadow();

        // The popup is 255 by 235 dp converted to pixels. It is created focusable, then set to not
        // focusable below.
        popWindow = new PopupWindow(resetPopupView, (int) Utilities.getPixelValueFromDps(mContext, 255), (int) Utilities.getPixelValueFromDps(mContext, 235), true);
        popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));
        popWindow.setTouchable(true);
        // Outside touches are delivered to the interceptor as ACTION_OUTSIDE, so tapping the
        // dimmed area can close the popup.
        popWindow.setOutsideTouchable(true);
        popWindow.setFocusable(false);

        // Centred horizontally at the top of the window that holds the list view, 150 dp down.
        popWindow.showAtLocation(this.listView, Gravity.TOP, 0, (int) Utilities.getPixelValueFromDps(mContext, 150));
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only outside touches are consumed. Returning false lets touches inside reach the
                // Cancel and OK buttons.
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    // Records when the popup was dismissed from outside, just before closePopup
                    // clears the state.
                    lastPopupCloseOutside_utcMillis = Utilities.getUtc_millis();
                    closePopup();
                    return true;
                }
                return false;
            }
        });

        Button cancelButton = (Button)resetPopupView.findViewById(R.id.cancelButton);
        Button okButton = (Button)resetPopupView.findViewById(R.id.okButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the popup and clears the dim; nothing is sent.
                closePopup();
            }
        });

        // OK closes the popup, resets the device, deletes its stored registration, and then
        // leaves for the home screen.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup and dim are cleared first, so the flag is reset before the app leaves
                // this screen.
                closePopup();
                // Reset the device and all stored registrations for the device
                ModuleManager.getInstance().factoryResetDevice(module);
                // The stored registration for this serial is deleted right after the reset
                // request, whatever the device then does.
                Db_Registration.deleteRegistration(module.vsslSerial);

                // Leaves for the home screen, and the toast and analytics event follow.
                Utilities.returnToHomeActivity(parentActivity);
                Utilities.displayToast(mContext, mContext.getResources().getString(R.string.device_is_resetting_string), Toast.LENGTH_SHORT);
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.FactoryReset, mContext);
            }
        });
    }

    // Restart Device confirmation popup
    private void showRestartDeviceConfirmationPopup() {
        // Same guard as factory reset: an open popup blocks a second one.
        if(isShowingPopup)
            return;

        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The restart popup uses its own layout and is inflated without a parent.
        View restartPopupView = layoutInflater.inflate(R.layout.popup_confirm_restart_device, null, false);
        final Point size = new Point();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getSize(size);

        isShowingPopup = true;
        setupForegroundShadow();

        // Same popup setup as factory reset, but 225 dp tall instead of 235 dp.
        popWindow = new PopupWindow(restartPopupView, (int) Utilities.getPixelValueFromDps(mContext, 255), (int) Utilities.getPixelValueFromDps(mContext, 225), true);
        popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));
        popWindow.setTouchable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setFocusable(false);

        popWindow.showAtLocation(this.listView, Gravity.TOP, 0, (int) Utilities.getPixelValueFromDps(mContext, 150));
        // Same outside-tap handling as factory reset: record the time, close, and consume the
        // event.
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    lastPopupCloseOutside_utcMillis = Utilities.getUtc_millis();
                    closePopup();
                    return true;
                }
                return false;
            }
        });

        Button cancelButton = (Button)restartPopupView.findViewById(R.id.cancelButton);
        Button okButton = (Button)restartPopupView.findViewById(R.id.okButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the popup and leaves the device untouched.
                closePopup();
            }
        });

        // OK closes the popup, finishes every activity in this task, asks the device to restart,
        // then starts a new main screen.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is closed before finishAffinity, so it is dismissed while its window
                // still exists.
                closePopup();
                // Restart the VSSL device
                ((Activity)mContext).finishAffinity();
                // The restart request goes through ModuleManager by serial, after this task's
                // activities have been told to finish.
                ModuleManager.getInstance().restartDevice(module.vsslSerial);
                Intent restartIntent = new Intent(mContext, Activity_Main.class);
                // A new Activity_Main is started from the same context once the task's activities
                // are finishing.
                mContext.startActivity(restartIntent);
                // The toast and analytics event still use mContext after finishAffinity.
                Utilities.displayToast(mContext, mContext.getResources().getString(R.string.device_is_restarting_string), Toast.LENGTH_SHORT);
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.DeviceReboot, mContext);
            }
        });
    }
}
