/*
 * Shows level settings for one zone's module, and once microphone permission is granted, feeds a
 * live SoundMeter amplitude into the list adapter every 500 ms. The module is looked up from the
 * device serial and zone number passed in the Intent. On resume, the master and default-on volumes
 * are saved and the two pink-noise assets are copied to external storage. On stop, both volumes
 * are sent back over the module's MCU socket, the meter is stopped, and pink-noise playback is
 * stopped if the adapter marks either channel as playing. EventBus events refresh the list, clear
 * the pink-noise flags, or return to the home screen.
 */
package com.cyvinor.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_LuciCurrentTimeChanged;
import com.cyvinor.BroadcastEvents.Event_LuciPlayStateChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleVolume;
import com.cyvinor.R;
import com.cyvinor.comms.LuciTcp;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.SoundMeter;
import com.cyvinor.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_LrLevels extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Interval between microphone readings passed to the adapter, and the delay before the first
     * one.
     */
    private static final int updateUiPeriodMillis = 500;

    private VsslModule module;
    private ListView listView;
    private Adapter_LrLevels listAdapter;
    private SoundMeter soundMeter;
    private Handler updateUiHandler;

    private FrameLayout mainView;

    /**
     * Set only by checkPermissionForMic when the permission is already held. While it is false,
     * startCheckingUi asks for permission instead of starting the meter.
     */
    private boolean areGrantedMicPermission = false;

    /**
     * Result of the most recent storage check in copyAudioFilesToPublicDir.
     */
    protected boolean isExternalStorageMounted = false;

    /**
     * Cleared by every play-state event, whichever module the event is for.
     */
    protected boolean isWaitingForCommandEvent = false;

    /**
     * Values saved on resume and sent back in onStop, so level changes made on this screen do not
     * outlast it.
     */
    protected byte initialVolume = 0;
    protected byte initialDefaultOnVolume = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lr_levels);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Get incoming data through Intent arguments
        String vsslDeviceSerial = getIntent().getStringExtra(getResources().getString(R.string.device_serial_intent_string));
        String zoneNumberString = getIntent().getStringExtra(getResources().getString(R.string.zone_number_intent_string));
        try {
            Integer zoneNumberInt = Integer.parseInt(zoneNumberString);
            module = ModuleManager.getInstance().getModule(vsslDeviceSerial, zoneNumberInt.byteValue());
        } catch(NumberFormatException exception) {
            Log.w("Activity_LrLevels", "Problem converting zone number string to Integer: " + exception.toString());
        }

        listView = (ListView) findViewById(R.id.listView);
        mainView = (FrameLayout) findViewById(R.id.content_lr_levels);
        // The frame's foreground starts fully transparent. The adapter receives mainView along
        // with the list.
        mainView.getForeground().setAlpha(0);
        listAdapter = new Adapter_LrLevels(listView, mainView, this, module);
        listView.setAdapter(listAdapter);

        startCheckingUi();

        ImageButton homeButton = (ImageButton) findViewById(R.id.homeButton);
        Utilities.setupHomeButton(this, homeButton);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(module != null) {
            // Saved on every resume, so onStop restores the volumes that were in effect when the
            // screen last came to the front.
            initialVolume = module.masterVolume;
            initialDefaultOnVolume = module.defaultOnVolume;
        }

        checkZones();
        copyAudioFilesToPublicDir();
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onStop stopped the meter; onCreate, which started it, does not run again.
        startCheckingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Two sends: the master volume with the module's Both offset, then the default-on volume
        // with its DefaultOn offset. Both go to the same port.
        module.mcuSocket.sendSetVolume(
                module.portNumber,
                initialVolume,
                (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Both)
        );
        module.mcuSocket.sendSetVolume(
                module.portNumber,
                initialDefaultOnVolume,
                (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.DefaultOn)
        );

        EventBus.getDefault().unregister(this);

        stopCheckingUi();

        // Stops playback only when the adapter marks a pink-noise channel as playing.
        if(listAdapter.isPlayingPinkNoiseToLeftChannel || listAdapter.isPlayingPinkNoiseToRightChannel) {
            module.luciSocket.send_mb40_playControlCommand(LuciTcp.MB40_PlayControlKeyCode.STOP, "");
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first and only leaves the screen when no popup is showing.
        if(listAdapter.isShowingPopup) {
            listAdapter.closePopup();
        } else {
            returnToZoneSettings();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                returnToZoneSettings();
                break;
        }

        return true;
    }

    /**
     * Closes this screen and opens zone settings for the same module. The zone number is passed as
     * a string, the same form onCreate reads.
     */
    private void returnToZoneSettings() {
        finish();

        Intent zoneSettingsIntent = new Intent(this, Activity_ZoneSettings.class);
        zoneSettingsIntent.putExtra(getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
        zoneSettingsIntent.putExtra(getResources().getString(R.string.zone_number_intent_string), String.valueOf(module.portNumber));
        startActivity(zoneSettingsIntent);
    }

    protected void checkZones() {
        // Posted to the UI thread so that callers on any thread can use it. It reloads the adapter
        // from the module and redraws the list.
        runOnUiThread(new Runnable() {
            public void run() {
                listAdapter.updateItems(module);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    void startCheckingUi() {
        if(!areGrantedMicPermission) {
            checkPermissionForMic();
        } else {
            // Each start creates a new meter and handler, and stopCheckingUi stops the meter and
            // removes any pending check. The first getAmplitude result is not used.
            soundMeter = new SoundMeter();
            soundMeter.start();
            soundMeter.getAmplitude();

            updateUiHandler = new Handler();
            // Schedules the first reading one period from now; mUiChChecker then schedules itself
            // again.
            updateUiHandler.postDelayed(mUiChChecker, updateUiPeriodMillis);
        }
    }

    void stopCheckingUi() {
        if(soundMeter != null) {
            soundMeter.stop();
        }

        if(updateUiHandler != null) {
            updateUiHandler.removeCallbacks(mUiChChecker);
        }
    }

    private void checkPermissionForMic() {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The user's answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, Utilities.REQUEST_PERMISSION_RECORD_AUDIO);
        } else {
            areGrantedMicPermission = true;
            startCheckingUi();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == Utilities.REQUEST_PERMISSION_RECORD_AUDIO) {
            // If the request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The flag is still false here, so startCheckingUi goes through
                // checkPermissionForMic again. That call now finds the permission held, sets the
                // flag and starts the meter.
                startCheckingUi();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                //user denied permission and checked never ask again
                String userMessage = getResources().getString(R.string.mic_permission_denied_explanation_string);
                boolean shouldOpenAppDetailPage = true;
                showFinishToast(userMessage, shouldOpenAppDetailPage);
            } else {
                //user only denied this time (default)
                String userMessage = getResources().getString(R.string.mic_permission_is_required_string);
                boolean shouldOpenAppDetailPage = false;
                showFinishToast(userMessage, shouldOpenAppDetailPage);
            }
        }
    }

    /**
     * Shows the message, then after 3000 ms closes the screen. If asked, it also opens this app's
     * system details page, where the permission can be changed.
     */
    private void showFinishToast(String userMessage, final boolean shouldOpenAppInfoPage) {
        Utilities.displayToast(this, userMessage, Toast.LENGTH_LONG);

        final int delayMs = 3000;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();

                if(shouldOpenAppInfoPage) {
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    // Added because the settings page is started from a Runnable after this
                    // activity has finished.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        }, delayMs);
    }

    // Run this when it's time to check the mic volume
    Runnable mUiChChecker = new Runnable() {
        @Override
        public void run() {
            // The reschedule is in finally, so the loop keeps running even if a reading or update
            // throws. It stops only when stopCheckingUi removes the callback, giving about two
            // readings a second.
            try {
                listAdapter.updateDbLevel(soundMeter.getAmplitude());
            } finally {
                updateUiHandler.postDelayed(mUiChChecker, updateUiPeriodMillis);
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ModuleVolume event) {
        checkZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        Utilities.returnToHomeActivity(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_LuciPlayStateChanged event) {
        isWaitingForCommandEvent = false;

        // Only events for this module refresh the list. The IP address is matched without regard
        // to case.
        if(event.ipAddress.compareToIgnoreCase(module.ipAddressString) == 0) {
            checkZones();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_LuciCurrentTimeChanged event) {
        if(event.ipAddress.compareToIgnoreCase(module.ipAddressString) == 0) {
            // Once the reported position passes 28 seconds, both pink-noise flags are cleared and
            // the list is refreshed. For example, 29 clears them and 28 does not.
            if(event.seconds > 28) {
                listAdapter.isPlayingPinkNoiseToLeftChannel = false;
                listAdapter.isPlayingPinkNoiseToRightChannel = false;
                checkZones();
            }
        }
    }

    protected void explainPlaybackIssue() {
        Utilities.displayToast(this, getResources().getString(R.string.external_storage_unavailable), Toast.LENGTH_LONG);
    }

    private void copyAudioFilesToPublicDir() {
        try {
            // Checked on every resume. If storage is missing, the user is told once per resume and
            // no copy is attempted.
            isExternalStorageMounted = Utilities.isExternalStorageAvailable(this);

            if(!isExternalStorageMounted) {
                explainPlaybackIssue();
            } else {
                // Copied only when missing, so an existing file is never overwritten. A partly
                // written file is deleted, so that a later resume copies it again.
                String[] fileNames = new String[] { Utilities.PINK_NOISE_LEFT_FILENAME, Utilities.PINK_NOISE_RIGHT_FILENAME };
                for(int i = 0; i < fileNames.length; i++) {
                    File destination = new File(Utilities.getExternalStoragePath(this), fileNames[i]);
                    if(!destination.exists()) {
                        // Try-with-resources closes both streams whether or not the copy fails.
                        try (InputStream inputStream = getAssets().openFd(fileNames[i]).createInputStream();
                             OutputStream output = new FileOutputStream(destination)) {

                            // The copy writes what each read returned, until the end of the stream.
                            byte[] buffer = new byte[8192];
                            int count;
                            // Stops once read reports no more bytes, which is -1 at the end of the
                            // stream.
                            while((count = inputStream.read(buffer)) > 0) {
                                output.write(buffer, 0, count);
                            }
                        } catch (IOException exception) {
                            destination.delete();
                            // Rethrown after the delete, so the outer catch logs it.
                            throw exception;
                        }
                    }
                }
            }
        } catch (IOException exception) {
            // A failure in one file skips the rest; both streams are closed on this path too.
            Log.e("Activity_LrLevels", "IOException: " + exception);
        }
    }
}
