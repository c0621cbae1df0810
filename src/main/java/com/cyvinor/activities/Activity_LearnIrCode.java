package com.cyvinor.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.BroadcastEvents.Event_IrButtonPressed;
import com.cyvinor.BroadcastEvents.Event_IrStudyModeChanged;
import com.cyvinor.R;
import com.cyvinor.extensions.VsslButton;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Puts an A1 (serial number extra) into IR study mode so it can learn remote buttons. The
 * learn_ir_codes extra picks the instruction shown: 0 volume plus, 1 volume minus, 2 mute, 3 all.
 * Study mode is turned off when the screen stops.
 */
public class Activity_LearnIrCode extends AppCompatActivity {

    // The A1 has a single zone, on port 7
    private static final byte A1_PORT_NUMBER = 7;
    // Minutes the device stays in study mode unless it is turned off first
    private static final byte STUDY_MODE_TIMEOUT_MINUTES = 5;

    private VsslModule module;
    /**
     * Starts off; only Event_IrStudyModeChanged and onStop change it.
     */
    private boolean isStudyModeEnabled = false;
    /**
     * Timeout as reported by the device. It is shown only while study mode is on, and that state
     * is set by the same event that sets this value, so the initial 0 is never displayed.
     */
    private byte studyModeMinutes;
    private VsslTextView stateTextView;
    private VsslTextView buttonTextView;
    private VsslButton studyModeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_ir_code);

        // Setup the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        // Determine the device to use
        String serialNumber = getIntent().getStringExtra(getResources().getString(R.string.device_serial_intent_string));
        module = ModuleManager.getInstance().getModule(serialNumber, A1_PORT_NUMBER);
        if (module == null) {
            Log.e("Activity_LearnIrCode", "No module for serial number: " + serialNumber);
            finish();
            return;
        }

        VsslTextView titleText = (VsslTextView) findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getString(R.string.learn_ir_code_title));

        // Tell the user which button(s) to press
        String codeString = getIntent().getStringExtra(getResources().getString(R.string.learn_ir_codes_intent_string));
        VsslTextView instructionTextView = (VsslTextView) findViewById(R.id.learnIrCodeInstructionTextView);
        // "3".equals also handles a null extra. A missing extra falls through to getButtonName and
        // shows the mute instruction.
        if ("3".equals(codeString)) {
            instructionTextView.setText(getResources().getString(R.string.learn_ir_code_instruction_all));
        } else {
            instructionTextView.setText(getResources().getString(R.string.learn_ir_code_instruction, getButtonName(codeString)));
        }

        stateTextView = (VsslTextView) findViewById(R.id.learnIrCodeStateTextView);
        buttonTextView = (VsslTextView) findViewById(R.id.learnIrCodeButtonTextView);
        studyModeButton = (VsslButton) findViewById(R.id.learnIrCodeButton);
        studyModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shown state changes when the device replies
                if (isStudyModeEnabled) {
                    // Sends port, mode 0 and timeout 0 to leave study mode; the start branch sends
                    // mode 1 with the five-minute timeout.
                    module.mcuSocket.sendSetIrMode(module.portNumber, (byte) 0, (byte) 0);
                } else {
                    module.mcuSocket.sendSetIrMode(module.portNumber, (byte) 1, STUDY_MODE_TIMEOUT_MINUTES);
                }
            }
        });
        // Shows the off text and the start label before any reply arrives.
        updateStateViews();

        Utilities.setupHomeButton(this, (ImageButton)findViewById(R.id.homeButton));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register for events
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop also runs when another activity covers this one, so on return study mode shows as
        // off and must be started again.
        EventBus.getDefault().unregister(this);

        // Leaving the screen ends study mode; the reply is no longer received, so the state is
        // reset here.
        if (isStudyModeEnabled) {
            module.mcuSocket.sendSetIrMode(module.portNumber, (byte) 0, (byte) 0);
            isStudyModeEnabled = false;
            updateStateViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The IR control screen that opened this one is still below it
                finish();
                break;
        }
        return true;
    }

    // Same code mapping as the learn_ir_codes extra (0 volume plus, 1 volume minus, 2 mute)
    private String getButtonName(String codeString) {
        if ("0".equals(codeString)) {
            return getResources().getString(R.string.volume_plus_string);
        } else if ("1".equals(codeString)) {
            return getResources().getString(R.string.volume_minus_string);
        } else {
            // Any other value, including null and "2", gives mute.
            return getResources().getString(R.string.mute_string);
        }
    }

    private void updateStateViews() {
        if (isStudyModeEnabled) {
            // The minutes fill the format argument of learn_ir_code_state_on.
            stateTextView.setText(getResources().getString(R.string.learn_ir_code_state_on, studyModeMinutes));
            studyModeButton.setText(getResources().getString(R.string.learn_ir_code_stop));
        } else {
            stateTextView.setText(getResources().getString(R.string.learn_ir_code_state_off));
            studyModeButton.setText(getResources().getString(R.string.learn_ir_code_start));
        }
    }

    /**
     * Replies for other ports are ignored, so the state belongs to this A1's port only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_IrStudyModeChanged event) {

        // The event carries the port, the enabled flag and the timeout in minutes
        if (event.channel == module.portNumber) {
            // Any nonzero flag counts as enabled.
            isStudyModeEnabled = (event.isIrLearningModeEnabled != 0);
            studyModeMinutes = event.timeoutMinutes;
            updateStateViews();
        }
    }

    /**
     * These key codes differ from the extra's codes: key 3 is volume plus, but extra 0 is volume
     * plus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_IrButtonPressed event) {

        // Button codes as Adapter_IrControl.highlightButtonPress reads them: 3 volume plus,
        // 2 volume minus, anything else mute
        if (event.channel == module.portNumber) {
            String buttonName;
            if (event.key == 3) {
                buttonName = getResources().getString(R.string.volume_plus_string);
            } else if (event.key == 2) {
                buttonName = getResources().getString(R.string.volume_minus_string);
            } else {
                buttonName = getResources().getString(R.string.mute_string);
            }
            buttonTextView.setText(getResources().getString(R.string.learn_ir_code_button_received, buttonName));
        }
    }

    /**
     * Foreground or background changes return to the home activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        Utilities.returnToHomeActivity(this);
    }
}
