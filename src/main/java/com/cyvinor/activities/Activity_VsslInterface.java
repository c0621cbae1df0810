/*
 * Edits the network settings of one device, which is picked by the IP address passed in the
 * intent: hostname, DNS, and Ethernet and Wi-Fi addressing. checkZones copies the current values
 * from ApiServerManager into the protected fields, and Adapter_VsslInterface shows them. Each
 * settings group is reloaded only while its changed flag is false, so edits survive refreshes.
 * Save runs doFieldsValidate and then a confirmation popup, whose OK button sends every field to
 * the device and finishes the screen. An interface-count event reloads the settings, or finishes
 * the screen once the device is missing from serverIpMap.
 */
package com.cyvinor.activities;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cyvinor.BroadcastEvents.Event_ApiInterfaceCountChanged;
import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.R;
import com.cyvinor.comms.ApiServerManager;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_VsslInterface extends AppCompatActivity {

    //region Variables
    private Adapter_VsslInterface listAdapter;
    /**
     * Read once from the intent. It is the key for every ApiServerManager lookup and for the
     * serverIpMap check.
     */
    private String ipAddress;
    private ListView listView;
    private FrameLayout foregroundView;

    public PopupWindow popWindow;
    /**
     * Stops a second confirmation popup from opening, and sets whether setupForegroundShadow dims
     * or clears the screen.
     */
    public boolean isShowingPopup;
    /**
     * Set only when a touch outside the popup closes it. Closing with cancel or OK leaves it
     * unchanged.
     */
    public long lastPopupCloseOutside_utcMillis;

    // Current UI field data
    protected String hostname;
    protected String dns;
    protected String ethAdapterName;
    protected Boolean isEthernetDhcp;
    protected String ethernetIp;
    protected String ethernetNetmask;
    protected String ethernetGateway;
    protected String wifiAdapterName;
    protected String ssid;
    protected String password;
    protected String security;
    protected Boolean isWifiDhcp;
    protected String wifiIp;
    protected String wifiNetmask;
    protected String wifiGateway;

    // Detect if changes have occurred
    protected Boolean isGlobalSettingsChanged = false;
    protected Boolean isEthernetChanged = false;
    protected Boolean isWifiChanged = false;
    //endregion


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vssl_interface);

        // Setup toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        // Initialize UI elements
        ipAddress = getIntent().getStringExtra(getResources().getString(R.string.device_settings_ipaddress_intent_string));
        listView = (ListView) findViewById(R.id.listView);
        foregroundView = (FrameLayout) findViewById(R.id.content_vssl_interface);
        // The foreground starts fully transparent (alpha 0 of 255). setupForegroundShadow raises
        // it to 220 to dim the list behind a popup.
        foregroundView.getForeground().setAlpha(0);

        // Define adapter and attach to the list view
        listAdapter = new Adapter_VsslInterface(this, ipAddress);
        listView.setAdapter(listAdapter);

        // Save button handler
        ImageButton saveButton = (ImageButton) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failed validation shows one toast and stops there, so the popup opens only when
                // every required field is filled.
                if (doFieldsValidate()) {
                    showRestartApiConfirmationPopup();
                }
            }
        });
    }

    /**
     * Runs the checks in order and stops at the first failure, so at most one toast appears.
     * Hostname and DNS are always required. IP, netmask and gateway are required for a link only
     * when that link is not on DHCP. For example, with Ethernet DHCP off, an IP set and an empty
     * netmask, the IP check passes and the netmask check fails with its toast. With DHCP on, all
     * three can be empty.
     */
    public Boolean doFieldsValidate() {

        if (hostname.length() == 0) {
            Utilities.displayToast(this, getResources().getString(R.string.hostname_required_string), Toast.LENGTH_LONG);
            return false;
        }
        if (dns.length() == 0) {
            Utilities.displayToast(this, getResources().getString(R.string.dns_required_string), Toast.LENGTH_LONG);
            return false;
        }
        if (!isEthernetDhcp && ethernetIp.length() == 0) {
            Utilities.displayToast(this, getResources().getString(R.string.ethernet_ip_required), Toast.LENGTH_LONG);
            return false;
        }
        if (!isEthernetDhcp && ethernetNetmask.length() == 0) {
            Utilities.displayToast(this, getResources().getString(R.string.ethernet_netmask_required), Toast.LENGTH_LONG);
            return false;
        }
        if (!isEthernetDhcp && ethernetGateway.length() == 0) {
            Utilities.displayToast(this, getResources().getString(R.string.ethernet_gateway_required), Toast.LENGTH_LONG);
            return false;
        }
        if (!isWifiDhcp && wifiIp.length() == 0) {
            Utilities.displayToast(this, getResources().getString(R.string.wifi_ip_required), Toast.LENGTH_LONG);
            return false;
        }
        if (!isWifiDhcp && wifiNetmask.length() == 0) {
            Utilities.displayToast(this, getResources().getString(R.string.wifi_netmask_required), Toast.LENGTH_LONG);
            return false;
        }
        if (!isWifiDhcp && wifiGateway.length() == 0) {
            Utilities.displayToast(this, getResources().getString(R.string.wifi_gateway_required), Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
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

    /**
     * Reloads this device's settings. The adapter names are refreshed every time, but each group
     * is overwritten only while its dirty flag is clear. After that the adapter and the save icon
     * are redrawn.
     */
    private void checkZones() {
        final Context myContext = this;
        runOnUiThread(new Runnable() {
            public void run() {

                ethAdapterName = ApiServerManager.getInstance(myContext).getAdapterName(ipAddress, false);
                wifiAdapterName = ApiServerManager.getInstance(myContext).getAdapterName(ipAddress, true);

                // Do not overwrite global settings if the user has made changes
                if (!isGlobalSettingsChanged) {
                    hostname = ApiServerManager.getInstance(myContext).getHostname(ipAddress);
                    dns = ApiServerManager.getInstance(myContext).getDns(ipAddress);
                }

                // Do not overwrite ethernet settings if the user has made changes
                if (!isEthernetChanged) {
                    isEthernetDhcp = ApiServerManager.getInstance(myContext).getConfigureIpIsDhcp(ipAddress, false);
                    ethernetIp = ApiServerManager.getInstance(myContext).getIp(ipAddress, false);
                    ethernetNetmask = ApiServerManager.getInstance(myContext).getNetmask(ipAddress, false);
                    ethernetGateway = ApiServerManager.getInstance(myContext).getGateway(ipAddress, false);
                }

                // Do not overwrite WiFi settings if the user has made changes
                if (!isWifiChanged) {
                    ssid = ApiServerManager.getInstance(myContext).getSsid(ipAddress);
                    password = ApiServerManager.getInstance(myContext).getPassword(ipAddress);
                    security = ApiServerManager.getInstance(myContext).getWifiSecurity(ipAddress);
                    isWifiDhcp = ApiServerManager.getInstance(myContext).getConfigureIpIsDhcp(ipAddress, true);
                    wifiIp = ApiServerManager.getInstance(myContext).getIp(ipAddress, true);
                    wifiNetmask = ApiServerManager.getInstance(myContext).getNetmask(ipAddress, true);
                    wifiGateway = ApiServerManager.getInstance(myContext).getGateway(ipAddress, true);
                }

                listAdapter.updateItems();
                listAdapter.notifyDataSetChanged();

                // Called last, so the icon reflects the flags after any reload.
                updateSaveButton();
            }
        });
    }

    /**
     * Shows check_mark when any group has unsaved changes and check_mark_white otherwise. Both
     * drawables are looked up by name at run time.
     */
    public void updateSaveButton() {
        ImageButton saveButton = (ImageButton) findViewById(R.id.saveButton);
        if (isGlobalSettingsChanged || isEthernetChanged || isWifiChanged) {
            saveButton.setImageResource(getResources().getIdentifier("check_mark", "drawable", getPackageName()));
        } else {
            saveButton.setImageResource(getResources().getIdentifier("check_mark_white", "drawable", getPackageName()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApiInterfaceCountChanged event) {

        // A missing or empty entry for this address means ApiServerManager no longer knows the
        // device, so the screen closes. Otherwise the settings are reloaded.
        String ip = ApiServerManager.getInstance(this).serverIpMap.get(ipAddress);
        if (ip == null || ip.length() == 0) {
            finish();
        } else {
            checkZones();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        Utilities.returnToHomeActivity(this);
    }

    private void showRestartApiConfirmationPopup() {

        // Save taps are ignored while the popup is already open.
        if (isShowingPopup) {
            return;
        }

        // Initialize a new instance of LayoutInflater service for this popup
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.popup_confirm_api_restart, null, false);

        // Get screen dimensions
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        // Define the popup to control
        isShowingPopup = true;
        setupForegroundShadow();
        // The size is fixed at 255 by 215 dp and converted to pixels. The final true asks for a
        // focusable popup, but the setFocusable(false) call below overrides it.
        popWindow = new PopupWindow(customView, (int) Utilities.getPixelValueFromDps(this, 255.0),
                (int) Utilities.getPixelValueFromDps(this, 215.0), true);
        popWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corner_background_white));
        popWindow.setTouchable(true);
        popWindow.setOutsideTouchable(true);  // Touches outside reach the interceptor below as ACTION_OUTSIDE
        popWindow.setFocusable(false);  // Setting this to false will allow "touch outside" to work
        // The popup sits at the top, 150dp below the top edge of the window.
        popWindow.showAtLocation(listView, Gravity.TOP, 0, (int) Utilities.getPixelValueFromDps(this, 150.0));

        // Store the time the popup is closed so views can use the touch to prevent further events
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only outside touches are consumed. Returning false lets touches inside the popup
                // reach its cancel and OK buttons.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    lastPopupCloseOutside_utcMillis = Utilities.getUtc_millis();
                    closePopup();
                    return true;
                }
                return false;
            }
        });

        //Close (BACK) button
        Button button = (Button) customView.findViewById(R.id.cancelButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

        //OK Button
        final Context myContext = this;
        button = (Button) customView.findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends every group from the fields in memory, whether or not the group changed.
                // The adapter names are always the values from the last checkZones.
                ApiServerManager.getInstance(myContext).sendNetworkSettingsToDevice(
                        ipAddress,
                        hostname,
                        dns,
                        ethAdapterName,
                        isEthernetDhcp,
                        ethernetIp,
                        ethernetNetmask,
                        ethernetGateway,
                        wifiAdapterName,
                        ssid,
                        password,
                        security,
                        isWifiDhcp,
                        wifiIp,
                        wifiNetmask,
                        wifiGateway
                );

                closePopup();
                // The screen finishes straight after sending, so the new values are not shown
                // again here.
                finish();
            }
        });
    }

    public void setupForegroundShadow() {
        // Requires, through Utilities.dbcRequire, that onCreate has already found the foreground
        // view.
        Utilities.dbcRequire(foregroundView != null, "Looks like the foreground view was not setup");
        if (isShowingPopup) {
            foregroundView.getForeground().setAlpha(220);
        } else {
            foregroundView.getForeground().setAlpha(0);
        }
    }

    /**
     * Call only while a popup exists, because popWindow is dereferenced. The flag is cleared
     * before setupForegroundShadow so the dimming is removed, and popWindow is set to null last.
     */
    public void closePopup() {
        isShowingPopup = false;
        popWindow.dismiss();
        setupForegroundShadow();
        popWindow = null;
    }
}
