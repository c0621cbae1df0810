/*
 * Builds the rows of a settings list for one device's network configuration: hostname, a read-only
 * IP address, DNS, then an Ethernet section and a Wi-Fi section. Adapter_VsslInterface keeps no
 * copy of the editable values. Each editable row reads its initial text or radio choice from
 * fields on the owning Activity_VsslInterface. It writes accepted edits straight back to those
 * fields, sets one of three change flags (global, Ethernet, Wi-Fi) and calls updateSaveButton.
 * getCount and getView both key off the activity's isEthernetDhcp and isWifiDhcp, so toggling a
 * DHCP radio calls notifyDataSetChanged to add or remove the static netmask and gateway rows and
 * shift the later indices.
 */
package com.cyvinor.activities;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioGroup;

import com.cyvinor.R;
import com.cyvinor.extensions.VsslEditText;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.utilities.Utilities;

/**
 * A position is not a fixed row: which setting index i shows depends on whether Ethernet is
 * static, because the two extra Ethernet rows then push every Wi-Fi row down by two.
 */
public class Adapter_VsslInterface extends BaseAdapter {
    /**
     * Used for resources and to reach the inflater; it is the same object as parentView.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Shared mutable state for the whole list; every listener below writes its fields, so edits
     * survive rows being rebuilt by notifyDataSetChanged.
     */
    private Activity_VsslInterface parentView;
    /**
     * Shown in row 1 only and never edited here, so it stays as passed to the constructor for the
     * adapter's lifetime.
     */
    private String ipAddress;

    /**
     * The context must be an Activity_VsslInterface, since the cast on the next line throws
     * ClassCastException for any other Context.
     */
    public Adapter_VsslInterface(Context context, String ip) {
        mContext = context;
        parentView = (Activity_VsslInterface) context;
        this.ipAddress = ip;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns 12, 14 or 16: for example Ethernet static with Wi-Fi DHCP gives 14, and Wi-Fi static
     * as well adds 2 more for 16.
     */
    @Override
    public int getCount() {
        // 12 rows with both interfaces on DHCP; each static interface adds its netmask and gateway rows
        int count = 12;
        // If the activity or its isEthernetDhcp flag is null, the count stays at 12, the both-DHCP
        // layout, and a warning is logged; isWifiDhcp is then not read.
        if (parentView == null) {
            Log.w("Adapter_VsslInterface", "parentView is null");
        } else if (parentView.isEthernetDhcp == null) {
            Log.w("Adapter_VsslInterface", "parentView is null");
        } else {
            // Assigns 14 rather than adding 2, which comes to the same because count is still 12
            // at this point.
            if (!parentView.isEthernetDhcp) {
                count = 14;
            }
            // Checked independently of Ethernet, so the two increments stack.
            if (!parentView.isWifiDhcp) {
                count = count + 2;
            }
        }

        Log.w("Adapter_VsslInterface", "count: " + count);
        return count;
    }

    /**
     * Rows carry no item object; getView reads its data from parentView instead.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    /**
     * The position doubles as the id, so ids shift when rows are inserted or removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Walks an if/else chain on i, checking isEthernetDhcp wherever indices move. convertView is
     * never reused, so each matched call inflates a fresh row and attaches fresh listeners to that
     * row only.
     */
    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {

        LayoutInflater inflater = mInflater;
        View itemView = null;

        if (i == 0) {
            //hostname
            itemView = inflater.inflate(R.layout.row_edit_text, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.hostname_string));

            // The text is filled before the watcher is added, so populating the row does not fire
            // afterTextChanged and falsely mark settings as changed.
            final VsslEditText rowData = (VsslEditText) itemView.findViewById(R.id.rowData);
            rowData.setText(parentView.hostname);
            rowData.setHint(mContext.getResources().getString(R.string.hostname_string));

            // Only afterTextChanged does work; the other two callbacks are required by TextWatcher
            // and left empty.
            rowData.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit copies the whole text back, marks the global settings dirty and
                    // refreshes the save button.
                    parentView.hostname = s.toString();
                    parentView.isGlobalSettingsChanged = true;
                    parentView.updateSaveButton();
                }
            });
        } else if (i == 1) {
            //ip
            itemView = inflater.inflate(R.layout.row_name_detail, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(R.string.ip_address_string);

            VsslTextView rowData = (VsslTextView) itemView.findViewById(R.id.rowData);
            // setHint("") keeps the field blank rather than showing a placeholder if the address
            // is empty.
            rowData.setText(ipAddress);
            rowData.setHint("");
        } else if (i == 2) {
            //dns
            itemView = inflater.inflate(R.layout.row_edit_text, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.dns_string));

            // Same pattern as the hostname row: load, then listen, writing to parentView.dns under
            // the global flag.
            final VsslEditText rowData = (VsslEditText) itemView.findViewById(R.id.rowData);
            rowData.setText(parentView.dns);
            rowData.setHint(mContext.getResources().getString(R.string.dns_string));

            rowData.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    parentView.dns = s.toString();
                    parentView.isGlobalSettingsChanged = true;
                    parentView.updateSaveButton();
                }
            });
        } else if (i == 3) {

            //ethernet settings
            itemView = inflater.inflate(R.layout.header_group_section, parent, false);

            // Section header only; it holds no value and has no listener.
            VsslTextView sectionName = (VsslTextView) itemView.findViewById(R.id.sectionName);
            sectionName.setText(mContext.getResources().getString(R.string.ethernet_string));
        } else if (i == 4) {
            //dhcp
            itemView = inflater.inflate(R.layout.row_dhcp_setting, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.configure_ip_string));

            //set radio button
            RadioGroup radioGroup = (RadioGroup) itemView.findViewById(R.id.RadioGroup);

            // The initial selection is set before the listener is attached, so this check is not
            // counted as a user change.
            if (parentView.isEthernetDhcp) {
                radioGroup.check(R.id.dhcpRadioButton);
            } else {
                radioGroup.check(R.id.staticRadioButton);
            }

            //set listener
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any id other than the two buttons falls back to static and passes false to
                    // Utilities.dbcRequire.
                    switch (checkedId) {
                        case R.id.dhcpRadioButton:
                            parentView.isEthernetDhcp = true;
                            break;
                        case R.id.staticRadioButton:
                            parentView.isEthernetDhcp = false;
                            break;
                        default:
                            parentView.isEthernetDhcp = false;
                            Utilities.dbcRequire(false, "Could not find matching radio button");
                            break;
                    }
                    // Marks Ethernet dirty whichever button was picked, then refreshes the save
                    // button.
                    parentView.isEthernetChanged = true;
                    parentView.updateSaveButton();

                    // Rebuilds the list so getCount and getView pick up the new isEthernetDhcp.
                    // Switching to static inserts netmask and gateway at 6 and 7, moves the Wi-Fi
                    // header from 6 to 8 and makes the IP row editable.
                    notifyDataSetChanged();
                }
            });
        } else if (i == 5) {
            //ip
            itemView = inflater.inflate(R.layout.row_edit_ip, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.ip_address_string));

            final VsslEditText rowData = (VsslEditText) itemView.findViewById(R.id.rowData);
            rowData.setText(parentView.ethernetIp);
            rowData.setHint(mContext.getResources().getString(R.string.ip_address_string));

            // Only static mode lets the user edit the address. Under DHCP the stored ethernetIp is
            // still shown, but greyed, not focusable and with no watcher, so it cannot change.
            if (!parentView.isEthernetDhcp) {
                rowData.setFocusableInTouchMode(true);

                rowData.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        parentView.ethernetIp = s.toString();
                        parentView.isEthernetChanged = true;
                        parentView.updateSaveButton();
                    }
                });
            } else {
                rowData.setFocusable(false);
                rowData.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
            }

        } else if (!parentView.isEthernetDhcp && i == 6) {
            //netmask
            itemView = inflater.inflate(R.layout.row_edit_ip, parent, false);

            // Reached only with Ethernet static, at index 6; the gateway row follows at 7.
            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.netmask_string));

            final VsslEditText rowData = (VsslEditText) itemView.findViewById(R.id.rowData);
            rowData.setText(parentView.ethernetNetmask);
            rowData.setHint(mContext.getResources().getString(R.string.netmask_string));

            rowData.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    parentView.ethernetNetmask = s.toString();
                    parentView.isEthernetChanged = true;
                    parentView.updateSaveButton();
                }
            });
        } else if (!parentView.isEthernetDhcp && i == 7) {
            //gateway
            itemView = inflater.inflate(R.layout.row_edit_ip, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.gateway_string));

            final VsslEditText rowData = (VsslEditText) itemView.findViewById(R.id.rowData);
            rowData.setText(parentView.ethernetGateway);
            rowData.setHint(mContext.getResources().getString(R.string.gateway_string));

            rowData.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    parentView.ethernetGateway = s.toString();
                    parentView.isEthernetChanged = true;
                    parentView.updateSaveButton();
                }
            });
        } else if (parentView.isEthernetDhcp && i == 6 || !parentView.isEthernetDhcp && i == 8) {
            //wifi settings
            itemView = inflater.inflate(R.layout.header_group_section, parent, false);

            // Each Wi-Fi row is matched by two indices: its position with Ethernet on DHCP, or
            // that position plus two when Ethernet is static. For example the header is at 6 or 8.
            VsslTextView sectionName = (VsslTextView) itemView.findViewById(R.id.sectionName);
            sectionName.setText(mContext.getResources().getString(R.string.wifi_settings_string));
        } else if (parentView.isEthernetDhcp && i == 7 || !parentView.isEthernetDhcp && i == 9) {
            //ssid
            itemView = inflater.inflate(R.layout.row_edit_text, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.ssid_string));

            final VsslEditText rowData = (VsslEditText) itemView.findViewById(R.id.rowData);
            rowData.setText(parentView.ssid);
            rowData.setHint(mContext.getResources().getString(R.string.ssid_string));

            rowData.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Wi-Fi edits set isWifiChanged and leave the Ethernet and global flags
                    // untouched.
                    parentView.ssid = s.toString();
                    parentView.isWifiChanged = true;
                    parentView.updateSaveButton();
                }
            });
        } else if (parentView.isEthernetDhcp && i == 8 || !parentView.isEthernetDhcp && i == 10) {
            //wifi password
            itemView = inflater.inflate(R.layout.row_edit_text_long_length, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.password_string));

            // Loads the stored password into the longer-length layout before listening for edits.
            final VsslEditText rowData = (VsslEditText) itemView.findViewById(R.id.rowData);
            rowData.setText(parentView.password);
            rowData.setHint(mContext.getResources().getString(R.string.password_string));

            rowData.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    parentView.password = s.toString();
                    parentView.isWifiChanged = true;
                    parentView.updateSaveButton();
                }
            });
        } else if (parentView.isEthernetDhcp && i == 9 || !parentView.isEthernetDhcp && i == 11) {
            //wifi security radio button

            itemView = inflater.inflate(R.layout.row_wifi_security, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.security_string));

            //set radio button
            RadioGroup radioGroup = (RadioGroup) itemView.findViewById(R.id.RadioGroup);

            // Matching ignores case, so "wpa-psk" selects PSK; any other value, including "NONE",
            // selects the none button. parentView.security keeps its stored text until the user
            // picks a button.
            if (parentView.security.compareToIgnoreCase("WPA-PSK") == 0) {
                radioGroup.check(R.id.pskRadioButton);
            } else if (parentView.security.compareToIgnoreCase("WPA-EAP") == 0) {
                radioGroup.check(R.id.eapRadioButton);
            } else {
                radioGroup.check(R.id.noneRadioButton);
            }

            //set listener
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.pskRadioButton:
                            // Choices are written back as the upper-case strings "WPA-PSK", "NONE"
                            // and "WPA-EAP"; unknown ids fall back to "NONE".
                            parentView.security = "WPA-PSK";
                            break;
                        case R.id.noneRadioButton:
                            parentView.security = "NONE";
                            break;
                        case R.id.eapRadioButton:
                            parentView.security = "WPA-EAP";
                            break;
                        default:
                            parentView.security = "NONE";
                            Utilities.dbcRequire(false, "Could not find matching radio button");
                            break;
                    }
                    // No notifyDataSetChanged here, because the security choice does not change
                    // which rows exist.
                    parentView.isWifiChanged = true;
                    parentView.updateSaveButton();
                }
            });
        } else if (parentView.isEthernetDhcp && i == 10 || !parentView.isEthernetDhcp && i == 12) {
            //wifi dhcp
            itemView = inflater.inflate(R.layout.row_dhcp_setting, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.configure_ip_string));

            RadioGroup radioGroup = (RadioGroup) itemView.findViewById(R.id.RadioGroup);

            //set initial value
            if (parentView.isWifiDhcp) {
                // Same load-then-listen order as the Ethernet DHCP row, using isWifiDhcp.
                radioGroup.check(R.id.dhcpRadioButton);
            } else {
                radioGroup.check(R.id.staticRadioButton);
            }

            //set listener
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.dhcpRadioButton:
                            parentView.isWifiDhcp = true;
                            break;
                        case R.id.staticRadioButton:
                            parentView.isWifiDhcp = false;
                            break;
                        default:
                            parentView.isWifiDhcp = false;
                            Utilities.dbcRequire(false, "Could not find matching radio button");
                    }
                    parentView.isWifiChanged = true;
                    parentView.updateSaveButton();
                    // The refresh adds or removes the Wi-Fi netmask and gateway rows at the end.
                    // For example, with Ethernet on DHCP, going static makes getCount 14, so
                    // indices 12 and 13 appear.
                    notifyDataSetChanged();
                }

            });

        } else if (parentView.isEthernetDhcp && i == 11 || !parentView.isEthernetDhcp && i == 13) {
            //wifi ip address
            itemView = inflater.inflate(R.layout.row_edit_ip, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.ip_address_string));

            final VsslEditText rowData = (VsslEditText) itemView.findViewById(R.id.rowData);
            rowData.setText(parentView.wifiIp);
            rowData.setHint(mContext.getResources().getString(R.string.ip_address_string));

            // Like the Ethernet IP row, it is editable and watched only in static mode; under DHCP
            // it is greyed and read-only.
            if (!parentView.isWifiDhcp) {
                rowData.setFocusableInTouchMode(true);

                rowData.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        parentView.wifiIp = s.toString();
                        parentView.isWifiChanged = true;
                        parentView.updateSaveButton();
                    }
                });
            } else {
                rowData.setFocusable(false);
                rowData.setTextColor(mContext.getResources().getColor(R.color.cool_grey));
            }

        } else if (parentView.isEthernetDhcp && i == 12 || !parentView.isEthernetDhcp && i == 14) {
            //wifi netmask
            itemView = inflater.inflate(R.layout.row_edit_ip, parent, false);

            // No isWifiDhcp check is needed here: getCount includes indices 12/13 (or 14/15) only
            // when Wi-Fi is static, so this branch and the gateway branch run only then.
            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.netmask_string));

            final VsslEditText rowData = (VsslEditText) itemView.findViewById(R.id.rowData);
            rowData.setText(parentView.wifiNetmask);
            rowData.setHint(mContext.getResources().getString(R.string.netmask_string));

            rowData.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    parentView.wifiNetmask = s.toString();
                    parentView.isWifiChanged = true;
                    parentView.updateSaveButton();
                }
            });
        } else if (parentView.isEthernetDhcp && i == 13 || !parentView.isEthernetDhcp && i == 15) {
            //wifi gateway
            itemView = inflater.inflate(R.layout.row_edit_ip, parent, false);

            VsslTextView label = (VsslTextView) itemView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.gateway_string));

            final VsslEditText rowData = (VsslEditText) itemView.findViewById(R.id.rowData);
            rowData.setText(parentView.wifiGateway);
            rowData.setHint(mContext.getResources().getString(R.string.gateway_string));

            rowData.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    parentView.wifiGateway = s.toString();
                    parentView.isWifiChanged = true;
                    parentView.updateSaveButton();
                }
            });
        }

        // For each index below getCount exactly one branch matches. Any change to the row order
        // must update the index pairs above and the counts in getCount together.
        return itemView;
    }

    public void updateItems() {
    }
}
