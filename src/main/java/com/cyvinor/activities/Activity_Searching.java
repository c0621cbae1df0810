/*
 * Waiting screen shown while no module is enabled. It tells the user whether Wi-Fi is connected,
 * offers to turn Wi-Fi on or open its settings, and links to support. A main-thread Handler
 * rechecks Wi-Fi and the enabled-module count once a second, from onCreate until onDestroy. A
 * module count event and each onResume run the same module check. As soon as ModuleManager reports
 * at least one enabled module, the activity finishes.
 */
package com.cyvinor.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleCountChanged;
import com.cyvinor.R;
import com.cyvinor.comms.NetworkUtilities;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_Searching extends AppCompatActivity {
    // Period for re-checking the UI
    private static final int updateUiPeriodMillis = 1000;

    // Handler that periodically updates parts of the UI
    private Handler updateUiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searching);

        // configureUi runs here and again in onResume; after that, the timer refreshes only the
        // Wi-Fi part.
        configureUi();
        startCheckingUi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the pending tick. Without it, the self-rescheduling checker would keep running
        // against this destroyed activity's views.
        stopCheckingUi();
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

    @Override
    public void onResume() {
        super.onResume();
        checkZones();   // We may have returned while we had devices available, in which case we should dismiss ourself
        configureUi();
    }

    @Override
    public void onBackPressed() {
        // Exit the app
        moveTaskToBack(true);
    }


    private void configureUi() {
        configureConnectToWifiButton();
        configureVsslSupportButton();
    }

    private void configureConnectToWifiButton() {
        VsslTextView searchingTextView = (VsslTextView)findViewById(R.id.searchingTextView);

        final Button connectToWifiButton = (Button)findViewById(R.id.connectToWifiButton);
        connectToWifiButton.setPaintFlags(connectToWifiButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Re-evaluated on every one-second tick, so the text and button follow Wi-Fi changes while
        // the screen is open. Setting the click listener again simply replaces the previous one.
        if (NetworkUtilities.checkWifiOnAndConnected(this)) {
            connectToWifiButton.setVisibility(View.INVISIBLE);
            searchingTextView.setText(getResources().getString(R.string.searching_for_vssl_string));
        }
        else {

            connectToWifiButton.setVisibility(View.VISIBLE);
            searchingTextView.setText(getResources().getString(R.string.no_devices_found));
            connectToWifiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WifiManager wifiManager =  (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // A radio that is already on, or that the platform won't switch for an app
                    // (Android 10 on), leaves joining a network to the user in the Wi-Fi settings.
                    if (wifiManager.isWifiEnabled() || !wifiManager.setWifiEnabled(true)) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }
            });
        }
    }

    private void configureVsslSupportButton() {
        Button vsslSupportButton = (Button)findViewById(R.id.vsslSupportButton);
        vsslSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app can open the support page, the click does nothing.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://speakerco.example/support"));
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                }
            }
        });

    }


    // As soon as we find something that's ready, we can just bail and go back to MainActivity
    private void checkZones() {
        // Runs from the timer, from module count events and from onResume, so finish may be called
        // more than once before onDestroy stops the timer.
        if (ModuleManager.getInstance().getEnabledModules().size() > 0) {
            finish();
        }
    }


    ////////////////////////////////////////////////////////////////
    // Periodic updates of parts of our UI
    ////////////////////////////////////////////////////////////////

    void startCheckingUi() {
        // The Handler is created on the main thread in onCreate, so the checker runs there; its
        // first run comes one period (1000 ms) later.
        updateUiHandler = new Handler();
        updateUiHandler.postDelayed(mUiChecker, updateUiPeriodMillis);
    }

    void stopCheckingUi() {
        updateUiHandler.removeCallbacks(mUiChecker);
    }

    Runnable mUiChecker = new Runnable() {
        @Override
        public void run() {
            try {
                configureConnectToWifiButton();
                checkZones();
            }
            finally {
                // Rescheduling in finally keeps the one-second loop going even when a check
                // throws. stopCheckingUi is the only thing that ends it.
                updateUiHandler.postDelayed(mUiChecker, updateUiPeriodMillis);
            }
        }
    };


    ///////////////////////////////////////
    // Broadcast Event Handlers
    ///////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ModuleCountChanged event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        Utilities.returnToHomeActivity(this);
    }
}
