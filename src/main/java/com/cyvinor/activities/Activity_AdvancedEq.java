/*
 * Shows seven vertical seek bars for one module's equalizer bands and pushes each change to the
 * device. onCreate resolves the module from an IP address in the intent through ModuleManager.
 * onResume and every Event_EqValueChanged call configureSeekbars, which reads each band from the
 * module, positions its bar and label, and attaches a listener. Dragging a bar updates only its dB
 * label; releasing it stores the value in module.eq, sends it over module.mcuSocket and logs an
 * analytics event. EventBus subscriptions last from onStart to onStop, and back or up navigation
 * reopens Activity_ZoneSettings for the same serial and port.
 */
package com.cyvinor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_EqValueChanged;
import com.cyvinor.R;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.extensions.VsslVerticalSeekBar;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_AdvancedEq extends AppCompatActivity {

    /**
     * The module being edited is set once in onCreate. Later methods read it with no null check
     * and rely on onCreate closing the activity when the lookup fails.
     */
    private VsslModule module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_eq);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The up arrow enabled here is handled in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent i = getIntent();
        // The IP address comes from the launching intent under a key held in string resources;
        // without it there is no module to edit.
        String moduleIp = i.getStringExtra(getResources().getString(R.string.device_settings_ipaddress_intent_string));
        if (moduleIp == null) {
            Log.e("Activity_DeviceSettings", "could not get intent serial number");
            // finish() does not stop onCreate, so the return that follows is what keeps the code
            // below from running with no address.
            finish();
            return;
        }

        ModuleManager moduleManager = ModuleManager.getInstance();
        // The lookup is by IP address. A null result means no known module at that address, and
        // the activity closes the same way.
        module = moduleManager.getModule(moduleIp);
        if (module == null) {
            Log.e("Activity_AdvancedEq", "null module");
            finish();
            return;
        }

        final ImageButton hmBtn = (ImageButton) findViewById(R.id.homeButton);
        Utilities.setupHomeButton(this,hmBtn);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The bars are configured here rather than in onCreate, so they show the module's current
        // values each time the screen comes back to the foreground.
        configureSeekbars();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the two subscribers below
        // active only while the activity is visible and prevents a second registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Overridden without calling super, so back always opens zone settings explicitly instead
        // of following the default back behaviour.
        returnToPreviousActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            returnToPreviousActivity();
        }

        // Returns true for every item, so each menu selection counts as handled, including items
        // other than home.
        return true;
    }

    private void returnToPreviousActivity() {
        // Finishing before starting the zone settings activity removes this screen from the back
        // stack beneath it.
        finish();
        Intent returnIntent = new Intent(this, Activity_ZoneSettings.class);
        returnIntent.putExtra(getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
        // The port number goes into the intent as a String extra, not as an int.
        returnIntent.putExtra(getResources().getString(R.string.zone_number_intent_string), String.valueOf(module.portNumber));
        startActivity(returnIntent);
    }

    /**
     * All seven bands are built the same way: band N uses key "eqN" in module.eq and band number N
     * in sendSetEqValue. Each EQ change event calls this again, which replaces every bar's
     * listener and resets its position and label from the module.
     */
    private void configureSeekbars() {

        final VsslTextView eq1ValueLabel = (VsslTextView) findViewById(R.id.sixtyHzValueTextView);
        final VsslVerticalSeekBar eq1Bar = (VsslVerticalSeekBar) findViewById(R.id.eq1Seekbar);
        // Captured as a final local so the anonymous listeners can pass the activity context to
        // the analytics call.
        final Context mContext = this;
        eq1Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shown in dB. Progress 50 becomes API value 50/5+90 = 100, then 100-100 = 0 dB;
                // progress 0 gives 90, which is -10 dB.
                String text = String.valueOf(convertApiValueToDbValue(convertProgressValueToApiValue(progress)));
                eq1ValueLabel.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is sent only on release, so one drag produces one device command
                // rather than one per progress step.
                int apiValue = convertProgressValueToApiValue(seekBar.getProgress());
                // The value is narrowed to a byte before it is stored, so the cached value matches
                // the byte sent below. An API value of 100 is unchanged, while anything above 127
                // would become negative in both places.
                module.eq.put("eq1", (int) (byte) apiValue);
                // Band number 1 selects the first band; the other listeners pass 2 through 7 in
                // order.
                module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 1, (byte)apiValue);
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.AdvancedEqValueChanged, mContext);
            }
        });
        // The starting position comes from the module's stored value. An API value of 100 maps
        // back to progress (100-90)*5 = 50 and a label of 0.
        int eq1Val = module.getModuleEqValue("eq1");
        eq1Bar.setProgressAndThumb(convertApiValueToProgressValue(eq1Val));
        String eq1Text = String.valueOf(convertApiValueToDbValue(eq1Val));
        eq1ValueLabel.setText(eq1Text);

        // Second band: key eq2 and band number 2, with its own label and bar views.
        final VsslTextView eq2ValueLabel = (VsslTextView) findViewById(R.id.twoHundredHzValueTextView);
        final VsslVerticalSeekBar eq2Bar = (VsslVerticalSeekBar) findViewById(R.id.eq2Seekbar);
        eq2Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String text = String.valueOf(convertApiValueToDbValue(convertProgressValueToApiValue(progress)));
                eq2ValueLabel.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int apiValue = convertProgressValueToApiValue(seekBar.getProgress());
                module.eq.put("eq2", (int) (byte) apiValue);
                module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 2, (byte)apiValue);
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.AdvancedEqValueChanged, mContext);
            }
        });
        int eq2Val = module.getModuleEqValue("eq2");
        eq2Bar.setProgressAndThumb(convertApiValueToProgressValue(eq2Val));
        String eq2Text = String.valueOf(convertApiValueToDbValue(eq2Val));
        eq2ValueLabel.setText(eq2Text);

        // Third band: key eq3 and band number 3.
        final VsslTextView eq3ValueLabel = (VsslTextView) findViewById(R.id.fiveHundredHzValueTextView);
        final VsslVerticalSeekBar eq3Bar = (VsslVerticalSeekBar) findViewById(R.id.eq3Seekbar);
        eq3Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String text = String.valueOf(convertApiValueToDbValue(convertProgressValueToApiValue(progress)));
                eq3ValueLabel.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int apiValue = convertProgressValueToApiValue(seekBar.getProgress());
                module.eq.put("eq3", (int) (byte) apiValue);
                module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 3, (byte)apiValue);
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.AdvancedEqValueChanged, mContext);
            }
        });
        int eq3Val = module.getModuleEqValue("eq3");
        eq3Bar.setProgressAndThumb(convertApiValueToProgressValue(eq3Val));
        String eq3Text = String.valueOf(convertApiValueToDbValue(eq3Val));
        eq3ValueLabel.setText(eq3Text);

        // Fourth band: key eq4 and band number 4.
        final VsslTextView eq4ValueLabel = (VsslTextView) findViewById(R.id.oneKhzValueTextView);
        final VsslVerticalSeekBar eq4Bar = (VsslVerticalSeekBar) findViewById(R.id.eq4Seekbar);
        eq4Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String text = String.valueOf(convertApiValueToDbValue(convertProgressValueToApiValue(progress)));
                eq4ValueLabel.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int apiValue = convertProgressValueToApiValue(seekBar.getProgress());
                module.eq.put("eq4", (int) (byte) apiValue);
                module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 4, (byte)apiValue);
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.AdvancedEqValueChanged, mContext);
            }
        });
        int eq4Val = module.getModuleEqValue("eq4");
        eq4Bar.setProgressAndThumb(convertApiValueToProgressValue(eq4Val));
        String eq4Text = String.valueOf(convertApiValueToDbValue(eq4Val));
        eq4ValueLabel.setText(eq4Text);

        // Fifth band: key eq5 and band number 5.
        final VsslTextView eq5ValueLabel = (VsslTextView) findViewById(R.id.fourKhzValueTextView);
        final VsslVerticalSeekBar eq5Bar = (VsslVerticalSeekBar) findViewById(R.id.eq5Seekbar);
        eq5Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String text = String.valueOf(convertApiValueToDbValue(convertProgressValueToApiValue(progress)));
                eq5ValueLabel.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int apiValue = convertProgressValueToApiValue(seekBar.getProgress());
                module.eq.put("eq5", (int) (byte) apiValue);
                module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 5, (byte)apiValue);
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.AdvancedEqValueChanged, mContext);
            }
        });
        int eq5Val = module.getModuleEqValue("eq5");
        eq5Bar.setProgressAndThumb(convertApiValueToProgressValue(eq5Val));
        String eq5Text = String.valueOf(convertApiValueToDbValue(eq5Val));
        eq5ValueLabel.setText(eq5Text);

        // Sixth band: key eq6 and band number 6.
        final VsslTextView eq6ValueLabel = (VsslTextView) findViewById(R.id.eightKhzValueTextView);
        final VsslVerticalSeekBar eq6Bar = (VsslVerticalSeekBar) findViewById(R.id.eq6Seekbar);
        eq6Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String text = String.valueOf(convertApiValueToDbValue(convertProgressValueToApiValue(progress)));
                eq6ValueLabel.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int apiValue = convertProgressValueToApiValue(seekBar.getProgress());
                module.eq.put("eq6", (int) (byte) apiValue);
                module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 6, (byte)apiValue);
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.AdvancedEqValueChanged, mContext);
            }
        });
        int eq6Val = module.getModuleEqValue("eq6");
        eq6Bar.setProgressAndThumb(convertApiValueToProgressValue(eq6Val));
        String eq6Text = String.valueOf(convertApiValueToDbValue(eq6Val));
        eq6ValueLabel.setText(eq6Text);

        // Seventh and last band: key eq7 and band number 7.
        final VsslTextView eq7ValueLabel = (VsslTextView) findViewById(R.id.fifteenKhzValueTextView);
        final VsslVerticalSeekBar eq7Bar = (VsslVerticalSeekBar) findViewById(R.id.eq7Seekbar);
        eq7Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String text = String.valueOf(convertApiValueToDbValue(convertProgressValueToApiValue(progress)));
                eq7ValueLabel.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int apiValue = convertProgressValueToApiValue(seekBar.getProgress());
                module.eq.put("eq7", (int) (byte) apiValue);
                module.mcuSocket.sendSetEqValue(module.portNumber, (byte) 7, (byte)apiValue);
                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.AdvancedEqValueChanged, mContext);
            }
        });
        int eq7Val = module.getModuleEqValue("eq7");
        eq7Bar.setProgressAndThumb(convertApiValueToProgressValue(eq7Val));
        String eq7Text = String.valueOf(convertApiValueToDbValue(eq7Val));
        eq7ValueLabel.setText(eq7Text);

    }

    // Seek bar progress to API value: every 5 steps of progress is one API step, starting at 90
    public int convertProgressValueToApiValue(int progress) {
        // Integer division means five progress values share one API value: progress 50 through 54
        // all give 100, and 55 gives 101.
        return progress / 5 + 90;
    }

    // API value to seek bar progress: inverse of convertProgressValueToApiValue
    public int convertApiValueToProgressValue(int apiValue) {
        // Returns only multiples of 5 offset from 90, so a bar set from the module lands on the
        // first of its five progress steps. API 95 gives progress 25, and 25 converts back to 95.
        return (apiValue - 90) * 5;
    }

    // API value to dB: an API value of 100 is 0 dB
    public int convertApiValueToDbValue(int apiValue) {
        // For example, API 90 is -10 dB and API 110 is +10 dB.
        return apiValue - 100;
    }

    // MARK: - Broadcast Receivers

    /**
     * Reloads the seek bars when an EQ value changes.
     *
     * @param event - the changed EQ value's device and port
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_EqValueChanged event) {
        // Rebuilds every bar from the module rather than only the changed band. The event's serial
        // number and port are not compared, so any module's EQ change refreshes this screen.
        configureSeekbars();
    }

    /**
     * Returns to the home activity when the application state changes.
     *
     * @param event -  empty
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        // Navigation is delegated to Utilities; the event carries no data to inspect.
        Utilities.returnToHomeActivity(this);
    }

}
