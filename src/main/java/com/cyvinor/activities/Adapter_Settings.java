/*
 * Drives the app settings screen. It shows fixed info rows with the app version and an
 * announcement volume slider, and one row per device that opens Activity_DeviceSettings with that
 * device's IP address. Login and hub rows follow, and their text and actions depend on
 * VsslGlobalState. getCount and getView share the same position arithmetic, built on
 * deviceModules.size() and minRowCount, and both read userId, so the hub row exists only while
 * logged in. Volume changes and logout need a logged-in user, otherwise a popup asks for login;
 * both popups share popWindow and isShowingPopup, and only one can be open at a time.
 */
package com.cyvinor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.cyvinor.R;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.Comparator_VsslDeviceAlphabetic;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;

/**
 * App settings list. Rows 0-2 are the info header, app version and announcement volume. Row 3 is
 * the devices header (shown with no devices too) and rows 4..n+3 are the devices. Then come the
 * remote control header, the login row and, when logged in, the hub row.
 */
public class Adapter_Settings extends BaseAdapter {
    /**
     * Three info rows plus the devices header: the rows shown before the first device.
     */
    private final int minRowCount = 4;
    private Context mContext;
    private LayoutInflater mInflater;
    private View listView;
    private FrameLayout foregroundView;
    public PopupWindow popWindow;
    public boolean isShowingPopup;                // remember if the popup window is out so we can fade the background
    public long lastPopupCloseOutside_utcMillis;

    /**
     * Sorted in place, so the list the caller passed in is reordered too.
     */
    private ArrayList<VsslModule> deviceModules;


    /**
     * aContext must be an Activity, because the popups cast it to reach the window manager, and
     * the row clicks start activities from it.
     */
    public Adapter_Settings(View aListView, FrameLayout aForegroundView, Context aContext, ArrayList<VsslModule> aModuleList) {
        listView = aListView;
        foregroundView = aForegroundView;
        mContext = aContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        deviceModules = aModuleList;
        sortModules();
    }

    private void sortModules() {
        // Collections.sort reorders the given list itself rather than a copy, so the caller sees
        // the new order.
        Collections.sort(deviceModules, new Comparator_VsslDeviceAlphabetic());
    }

    public void updateItems(ArrayList<VsslModule> newDeviceModules) {
        // This method does not call notifyDataSetChanged itself, so the new rows appear when the
        // list is next refreshed.
        deviceModules = newDeviceModules;
        sortModules();
    }

    @Override
    public int getCount() {
        // Example: 2 devices, logged out gives 4+2+2 = 8 rows: the remote header at 6 and the
        // login row at 7. Logging in adds row 8, the hub row.
        int rowCount = minRowCount+deviceModules.size()+2;

        // Logged in means userId is non-null; only then does the hub row exist, matching the final
        // else in getView.
        if (VsslGlobalState.getInstance().userId != null)
            rowCount += 1;

        return rowCount;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int i) {
        // No data object backs the rows; getView builds each row from its position alone.
        return null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;

        // Positions 0 to 2 are fixed; every later position goes to default, where the device count
        // shifts the remaining rows.
        switch (position) {
            case 0:
                // Setup the Info section
                //
                rowView = mInflater.inflate(R.layout.header_group_section, parent, false);
                VsslTextView sectionName = (VsslTextView) rowView.findViewById(R.id.sectionName);
                sectionName.setText(mContext.getResources().getString(R.string.info_string));
                break;

            case 1:
                rowView = mInflater.inflate(R.layout.row_settings_info, parent, false);
                VsslTextView appVersion = (VsslTextView) rowView.findViewById(R.id.appVersion);
                appVersion.setText(Utilities.getAppVersion(mContext));
                break;

            case 2:
                rowView = mInflater.inflate(R.layout.row_announcement_volume, parent, false);
                SeekBar slider = (SeekBar) rowView.findViewById(R.id.volumeSlider);

                // The slider starts from the stored announcementVolume each time this row is
                // drawn.
                slider.setProgress(VsslGlobalState.getInstance().announcementVolume);

                // Only the end of a drag is handled, so one decision is made per gesture rather
                // than per progress step.
                class SettingsVolumeChangeListener implements SeekBar.OnSeekBarChangeListener {
                    int curProgress;

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // When logged out, the popup asks for login and the slider snaps back to
                        // the stored volume, so nothing changes.
                        if (VsslGlobalState.getInstance().userId == null) {
                            showLoginRequiredPopup();
                            seekBar.setProgress(VsslGlobalState.getInstance().announcementVolume);
                        }
                        else {
                            curProgress = seekBar.getProgress();
                            // The chosen value goes to newAnnouncementVolume; announcementVolume,
                            // which the slider is drawn from, is left as it was here.
                            VsslGlobalState.getInstance().newAnnouncementVolume = curProgress;
                            FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.PageVolumeLevelChanged, mContext);
                        }
                    }
                }
                slider.setOnSeekBarChangeListener(new SettingsVolumeChangeListener());
                break;

            default:
                // Setup the Device section
                //
                if (position == 3) {
                    rowView = mInflater.inflate(R.layout.header_group_section, parent, false);
                    sectionName = (VsslTextView) rowView.findViewById(R.id.sectionName);
                    sectionName.setText(mContext.getResources().getString(R.string.devices_string));
                }
                else if (deviceModules.size() > 0 && position > 3 && position <= deviceModules.size()+3) {
                    // Device rows start at 4, so position 5 reads index 1.
                    final VsslModule aModule = deviceModules.get(position-4);

                    rowView = mInflater.inflate(R.layout.row_name_detail_accessory, parent, false);
                    VsslTextView deviceTypeTextView = (VsslTextView) rowView.findViewById(R.id.rowLabel);
                    deviceTypeTextView.setText(aModule.getVsslDeviceTypeString(aModule.deviceType));
                    VsslTextView deviceNameTextView = (VsslTextView) rowView.findViewById(R.id.rowData);
                    deviceNameTextView.setText(aModule.deviceName);
                    rowView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent goToDeviceIntent = new Intent(mContext, Activity_DeviceSettings.class);
                            // Activity_DeviceSettings is given the device only as its IP address
                            // string, under this extra key.
                            goToDeviceIntent.putExtra(mContext.getResources().getString(R.string.device_settings_ipaddress_intent_string), aModule.ipAddressString);
                            mContext.startActivity(goToDeviceIntent);
                        }
                    });
                }
                else if (position == deviceModules.size()+minRowCount) {

                    // Setup the Remote Control section
                    //
                    rowView = mInflater.inflate(R.layout.header_group_section, parent, false);
                    sectionName = (VsslTextView) rowView.findViewById(R.id.sectionName);
                    sectionName.setText(mContext.getResources().getString(R.string.remote_control_string));
                }
                else if (position == deviceModules.size()+minRowCount + 1) {
                    rowView = mInflater.inflate(R.layout.row_right_button, parent, false);
                    VsslTextView helpTextView = (VsslTextView) rowView.findViewById(R.id.rowLabel);
                    VsslTextView statusTextView = (VsslTextView) rowView.findViewById(R.id.rowData);
                    final ImageView nextImageView = (ImageView) rowView.findViewById(R.id.rightChevronImage);
                    // The chevron is always hidden on the login row.
                    nextImageView.setVisibility(View.INVISIBLE);

                    // The text reflects the login state at draw time; after logout,
                    // notifyDataSetChanged redraws the row.
                    if (VsslGlobalState.getInstance().userId == null) {
                        helpTextView.setText(mContext.getResources().getString(R.string.logged_out_string));
                        statusTextView.setText(mContext.getResources().getString(R.string.login_string));
                    }
                    else {
                        helpTextView.setText(Utilities.getEmailFromKeychain());
                        statusTextView.setText(mContext.getResources().getString(R.string.logout_string));
                    }
                    rowView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The login state is checked again at click time, so a row drawn
                            // before a change still opens the matching screen.
                            if (VsslGlobalState.getInstance().userId == null) {
                                Intent goToLoginIntent = new Intent(mContext, Activity_Login.class);
                                mContext.startActivity(goToLoginIntent);
                            }
                            else {
                                showConfirmLogoutPopup();
                            }
                        }
                    });

                }
                else {
                    // Any remaining position is the hub row, which getCount includes only while
                    // logged in.
                    rowView = mInflater.inflate(R.layout.row_right_button, parent, false);
                    VsslTextView hubNameTextView = (VsslTextView) rowView.findViewById(R.id.rowLabel);
                    hubNameTextView.setText(mContext.getResources().getString(R.string.vssl_hub_string));
                    VsslTextView hubStatusTextView = (VsslTextView) rowView.findViewById(R.id.rowData);
                    ImageView nextImageView = (ImageView) rowView.findViewById(R.id.rightChevronImage);
                    // A linked hub shows its hostname with no chevron; otherwise the row shows the
                    // edit text with the chevron visible.
                    if (VsslGlobalState.getInstance().linkedCpuId != null) {
                        hubStatusTextView.setText(VsslGlobalState.getInstance().linkedCpuHostname);
                        nextImageView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        hubStatusTextView.setText(mContext.getResources().getString(R.string.edit_string));
                        nextImageView.setVisibility(View.VISIBLE);
                    }
                    rowView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Opens hub selection whether or not a hub is already linked.
                            Intent goToChooseHubIntent = new Intent(mContext, Activity_ChooseHub.class);
                            mContext.startActivity(goToChooseHubIntent);
                        }
                    });
                }
                break;
        }

        return rowView;
    }

    private void showConfirmLogoutPopup() {
        // The guard stops a second popup from replacing popWindow while one is already open.
        if (isShowingPopup)
            return;

        View popupView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_confirm_logout, null, false);
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The flag and the dim are set before the window is shown.
        isShowingPopup = true;
        setupForegroundShadow();

        // The popup is 255 x 240 dp converted to pixels; the trailing true makes it focusable,
        // which setFocusable(false) below then overrides.
        popWindow = new PopupWindow(popupView, (int) Utilities.getPixelValueFromDps(mContext, 255.0), (int) Utilities.getPixelValueFromDps(mContext, 240.0), true);
        popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));
        popWindow.setTouchable(true);
        // Outside touchable, so touches outside reach the touch interceptor as ACTION_OUTSIDE and
        // close the popup there (not focusable, they also reach the list behind).
        popWindow.setOutsideTouchable(true);
        popWindow.setFocusable(false);
        // Placed 150 dp below the top of the window that holds listView.
        popWindow.showAtLocation(listView, Gravity.TOP, 0, (int) Utilities.getPixelValueFromDps(mContext, 150.0));
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    closePopup();
                    return true;
                }
                // Other touches fall through to the popup's own views, such as its buttons.
                return false;
            }
        });

        Button cancelButton =  ((Button)popupView.findViewById(R.id.cancelButton));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closePopup();
            }
        });

        final Adapter_Settings thisSettingsAdapterView = this;
        Button okButton =  ((Button)popupView.findViewById(R.id.okButton));
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closing first clears isShowingPopup and the dim; after logout,
                // notifyDataSetChanged makes getCount and getView read userId again and redraw the
                // login and hub rows.
                closePopup();
                VsslGlobalState.getInstance().performLogoutOperations();
                thisSettingsAdapterView.notifyDataSetChanged();
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.UserLogout, mContext);
            }
        });
    }

    private void showLoginRequiredPopup() {
        if (isShowingPopup)
            return;

        View popupView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_login_required_to_use_feature, null, false);
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        isShowingPopup = true;
        setupForegroundShadow();

        // Same setup as the logout popup, but 190 dp tall.
        popWindow = new PopupWindow(popupView, (int) Utilities.getPixelValueFromDps(mContext, 255.0), (int) Utilities.getPixelValueFromDps(mContext, 190.0), true);
        popWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rounded_corner_background_white));
        popWindow.setTouchable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setFocusable(false);
        popWindow.showAtLocation(listView, Gravity.TOP, 0, (int) Utilities.getPixelValueFromDps(mContext, 150.0));
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    closePopup();
                    return true;
                }
                return false;
            }
        });

        Button cancelButton =  ((Button)popupView.findViewById(R.id.cancelButton));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closePopup();
            }
        });

        Button okButton =  ((Button)popupView.findViewById(R.id.okButton));
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The popup closes before the login screen opens, so the dim is already gone when
                // the user returns.
                closePopup();

                // Go to login screen
                Intent goToLoginIntent = new Intent(mContext, Activity_Login.class);
                mContext.startActivity(goToLoginIntent);
            }
        });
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
        // Requires an open popup; popWindow is then nulled, so the next show builds a new window.
        popWindow.dismiss();
        popWindow = null;
        this.setupForegroundShadow();
    }
}
