/*
 * Collects a first name, last name, email (typed twice) and zip code for the modules ModuleManager
 * reports as needing registration, and lists those modules on screen. On a valid submit it saves
 * one registration per module serial, sends each module a register command over its socket, and
 * closes. Each field's focus change, and each key event on the zip field, reruns validateForm.
 * validateForm checks fields top to bottom, marks the first failing one, shows its message in the
 * attention label and colours the submit button. An application state change event sends the
 * screen home while it is started.
 */
package com.cyvinor.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.R;
import com.cyvinor.database.Db_Registration;
import com.cyvinor.extensions.VsslEditText;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_Registration extends AppCompatActivity {
    /**
     * Read once in onCreate and never refreshed, so the modules listed on screen and the modules
     * registered on submit are the same set.
     */
    ArrayList<VsslModule> devicesToRegister ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Get the devices we're going to register
        devicesToRegister = ModuleManager.getInstance().getDevicesThatNeedRegistration();

        // devicesToRegister must already be set before configureDevicesList runs. The submit
        // button keeps its layout colour until the first validation, and
        // configureAttentionLabel(null) starts the label hidden.
        configureDevicesList();
        configureLaterButton();
        configureSubmitButton();
        configurePrivacyPolicyButton();
        configureAttentionLabel(null);
        configureTextFields();
        configureScrollbar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events reach this screen only while it is started.
        // EventBus rejects a second register of the same subscriber, and this pairing avoids that.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // When the user scrolls on the Scrollview, we don't want the keyboard to dismiss
    @SuppressLint("ClickableViewAccessibility")
    private void configureScrollbar() {
        ((ScrollView)findViewById(R.id.scrollView)).setOnTouchListener(new View.OnTouchListener() {

            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN asks the parent chain not to intercept the gesture, and ACTION_UP
                // gives interception back. Other actions, such as moves, leave that request as it
                // stands.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle the touch event on the scroll view itself.
                view.onTouchEvent(event);
                // Returning true stops the framework from calling the view's own onTouchEvent,
                // which is why it is called by hand just above to make the scroll view scroll.
                return true;
            }
        });

    }

    /**
     * Builds one line per module: the type name, a tab, then the serial. Lines are joined by
     * newlines with no trailing newline, e.g. two modules give "<type>\tSN: <serial>\n<type>\tSN:
     * <serial>". An empty list leaves the text view empty.
     */
    private void configureDevicesList() {
        String devicesText = "";
        for (VsslModule module : devicesToRegister) {
            if (devicesText.length() > 0) {
                devicesText += "\n";
            }
            devicesText += module.getVsslDeviceTypeString(module.deviceType) + "\tSN: " + module.vsslSerial;
        }
        VsslTextView view = (VsslTextView)findViewById(R.id.devicesToRegisterTextView);
        view.setText(devicesText);
    }


    private void configureLaterButton() {
        Button button = (Button)findViewById(R.id.laterButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen without saving anything or sending anything to the modules.
                finish();
            }
        });
    }

    private void configureSubmitButton() {
        Button button = (Button)findViewById(R.id.submitButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs again here instead of trusting the button colour, because the
                // button is never disabled and can be tapped while the form is invalid.
                if (validateForm()) {

                    // We use everything lowercase for email
                    String firstName = ((VsslEditText)findViewById(R.id.firstNameEditText)).getText().toString();
                    String lastName = ((VsslEditText)findViewById(R.id.lastNameEditText)).getText().toString();
                    // Only the email is lowercased; names and zip code are stored exactly as
                    // typed.
                    String email = ((VsslEditText)findViewById(R.id.emailEditText)).getText().toString().toLowerCase();
                    String zipCode = ((VsslEditText)findViewById(R.id.zipCodeEditText)).getText().toString();

                    // Store in db
                    notifyDevicesThatTheyAreRegistered(firstName, lastName, email, zipCode);

                    // We're done
                    finish();
                }
            }
        });
    }


    /**
     * For each module in turn, the registration is written keyed by that module's serial, then the
     * register command is sent on that module's socket. Every module gets the same personal data.
     */
    private void notifyDevicesThatTheyAreRegistered(String firstName, String lastName, String email, String zipCode) {
        for (VsslModule module : devicesToRegister) {
            Db_Registration.saveRegistration(module.vsslSerial, firstName, lastName, email, zipCode);
            module.mcuSocket.sendSetRegister((byte) 7, true);
        }
    }

    /**
     * Only the text colour changes: teal when the form passes, grey otherwise. The button stays
     * clickable either way.
     */
    private void updateSubmitButton(boolean canSubmit) {
        Button button = (Button)findViewById(R.id.submitButton);
        if (canSubmit) {
            button.setTextColor(getResources().getColor(R.color.light_teal));
        }
        else {
            button.setTextColor(getResources().getColor(R.color.cool_grey));
        }
    }


    private void configurePrivacyPolicyButton() {
        Button button = (Button)findViewById(R.id.privayPolicyButton);
        // ORs in the underline flag so any paint flags already set on the button are kept.
        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://speakerco.example/privacy-policy"));
                startActivity(i);
            }
        });
    }


    /**
     * Null or empty text hides the label with INVISIBLE rather than GONE, so the label keeps its
     * layout space while hidden.
     */
    private void configureAttentionLabel(String text) {
        VsslTextView attentionLabel = (VsslTextView)findViewById(R.id.attentionTextView);
        attentionLabel.setText(text);
        if (text == null || text.length() == 0) {
            attentionLabel.setVisibility(View.INVISIBLE);
        }
        else {
            attentionLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each field revalidates the whole form when it gains or loses focus, so moving between fields
     * updates the message, the borders and the button colour.
     */
    private void configureTextFields() {
        VsslEditText field = (VsslEditText)findViewById(R.id.firstNameEditText);
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateForm();
            }
        });
        field = (VsslEditText)findViewById(R.id.lastNameEditText);
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateForm();
            }
        });
        field = (VsslEditText)findViewById(R.id.emailEditText);
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateForm();
            }
        });
        field = (VsslEditText)findViewById(R.id.email2EditText);
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateForm();
            }
        });
        VsslEditText zipField = (VsslEditText)findViewById(R.id.zipCodeEditText);
        zipField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateForm();
            }
        });
        // Key listeners receive both down and up events, so each hardware key press validates
        // twice: on down the text does not yet hold the typed character, on up it does. Returning
        // false lets the field still handle the key.
        zipField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                validateForm();
                return false;
            }
        });
    }


    /**
     * Checks first name, last name, email, repeat email and zip code in that order, and returns
     * false at the first failure. The failing field gets a peach border and its message; fields
     * after it keep whatever border colour they had. Each field that passes clears the label and
     * gets a grey border, so when all five pass the label is hidden and the button turns teal.
     */
    private boolean validateForm() {
        // The button goes grey up front so that every early return below leaves it grey.
        updateSubmitButton(false);

        // First name validation
        VsslEditText firstNameField = (VsslEditText)findViewById(R.id.firstNameEditText);
        View firstNameBorderView = findViewById(R.id.firstNameBorder);
        String firstName = firstNameField.getText().toString();
        if(TextUtils.isEmpty(firstName)) {
            configureAttentionLabel(getResources().getString(R.string.first_name_required_string));
            firstNameBorderView.setBackgroundColor(getResources().getColor(R.color.dark_peach));
            return false;
        }
        else{
            configureAttentionLabel(null);
            firstNameBorderView.setBackgroundColor(getResources().getColor(R.color.pale_grey));
        }

        // Last name validation
        VsslEditText lastNameField = (VsslEditText)findViewById(R.id.lastNameEditText);
        View lastNameBorderView = findViewById(R.id.lastNameBorder);
        String lastName = lastNameField.getText().toString();
        if(TextUtils.isEmpty(lastName)) {
            configureAttentionLabel(getResources().getString(R.string.last_name_required_string));
            lastNameBorderView.setBackgroundColor(getResources().getColor(R.color.dark_peach));
            return false;
        }
        else{
            configureAttentionLabel(null);
            lastNameBorderView.setBackgroundColor(getResources().getColor(R.color.pale_grey));
        }

        // Email 1 validation
        VsslEditText email1Field = (VsslEditText)findViewById(R.id.emailEditText);
        View email1BorderView = findViewById(R.id.emailBorder);
        String email1 = email1Field.getText().toString();
        // Fails when the field is empty or does not match the platform email pattern, e.g. text
        // with no @ in it.
        if(TextUtils.isEmpty(email1)  ||  !Patterns.EMAIL_ADDRESS.matcher(email1).matches()) {
            configureAttentionLabel(getResources().getString(R.string.valid_email_required_string));
            email1BorderView.setBackgroundColor(getResources().getColor(R.color.dark_peach));
            return false;
        }
        else{
            configureAttentionLabel(null);
            email1BorderView.setBackgroundColor(getResources().getColor(R.color.pale_grey));
        }

        // Email 2 validation
        VsslEditText email2Field = (VsslEditText)findViewById(R.id.email2EditText);
        View email2BorderView = findViewById(R.id.email2Border);
        String email2 = email2Field.getText().toString();
        // The comparison ignores case, so two entries that differ only in letter case match. An
        // empty second entry fails before any comparison is made.
        if(TextUtils.isEmpty(email2)  ||  email1.toLowerCase().compareToIgnoreCase(email2.toLowerCase()) != 0) {
            configureAttentionLabel(getResources().getString(R.string.emails_must_match_string));
            email2BorderView.setBackgroundColor(getResources().getColor(R.color.dark_peach));
            return false;
        }
        else{
            configureAttentionLabel(null);
            email2BorderView.setBackgroundColor(getResources().getColor(R.color.pale_grey));
        }

        // Zip code validation
        VsslEditText zipCodeField = (VsslEditText)findViewById(R.id.zipCodeEditText);
        View zipCodeBorderView = findViewById(R.id.zipBorder);
        String zipCode = zipCodeField.getText().toString();
        // Only presence is checked; any non-empty text passes, whatever its length or characters.
        if(zipCode == null  ||  zipCode.length() == 0) {
            configureAttentionLabel(getResources().getString(R.string.zip_code_required_string));
            zipCodeBorderView.setBackgroundColor(getResources().getColor(R.color.dark_peach));
            return false;
        }
        else{
            configureAttentionLabel(null);
            zipCodeBorderView.setBackgroundColor(getResources().getColor(R.color.pale_grey));
        }


        // Valid
        updateSubmitButton(true);
        return true;
    }


    ///////////////////////////////////////
    // Broadcast Event Handlers
    ///////////////////////////////////////


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        // Leaves for the home activity without saving anything typed into the form.
        Utilities.returnToHomeActivity(this);
    }
}
