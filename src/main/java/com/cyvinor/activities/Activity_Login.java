/*
 * Drives a sign-in screen with three modes (login, new account and password reset), chosen by two
 * boolean flags that the underlined link buttons set. Every edit to the email or password fields
 * reruns validateForm, which colours the field borders, shows at most one attention message and
 * recolours the submit button. Submit validates again and then calls Firebase Authentication for
 * the current mode. On a successful login or sign-up, the user id and credentials are saved
 * through Utilities and the global state before the activity finishes. While started, the activity
 * listens on the EventBus and returns to the home screen when the application state changes.
 */
package com.cyvinor.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.R;
import com.cyvinor.extensions.VsslEditText;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The two mode flags are only ever set to true in this class. Once either is set, both links are
 * hidden, so a mode lasts until the activity is recreated.
 */
public class Activity_Login extends AppCompatActivity {
    /**
     * When true, the confirm-password row is shown and checked, and submit creates an account.
     */
    Boolean isNewAccountMode = false;
    /**
     * When true, the password row is hidden and not checked, and submit sends a reset email.
     */
    Boolean isForgotPasswordMode = false;

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();

    /**
     * The text watchers update these three fields, but submit and validateForm read the text from
     * the views instead.
     */
    String email = null;
    String password = null;
    String password2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, because each configure method looks up its views by id.
        setContentView(R.layout.activity_login);
        // Passing null hides the attention label until validation has something to report.
        configureAttentionLabel(null);
        configureCreateAccountButton();
        configureForgotPasswordButton();
        configureLaterButton();
        configureSubmitButton();
        // Greys the submit text at start. It turns teal only after a validation pass succeeds. A
        // click still runs validateForm first, so an invalid form is never sent.
        updateSubmitButton(false);
        // Watchers are attached after the mode views are set up, so the first edit validates
        // against the initial login mode.
        configureTextFields();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered from onStart to onStop, so onMessageEvent runs only while the screen is
        // visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configureScrollbar() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ScrollView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Closes the screen without signing in; nothing is saved.
     */
    private void configureLaterButton() {
        Button laterButton = (Button) findViewById(R.id.laterButton);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void configureSubmitButton() {
        Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validates again on click, because the watchers run only on edits. The same pass
                // also refreshes the border colours and the attention label.
                boolean isFormValid = validateForm();

                if(isFormValid) {
                    VsslEditText emailEditText = (VsslEditText) findViewById(R.id.emailEditText);
                    // Only the email is lowercased; the passwords are used exactly as typed.
                    final String email = emailEditText.getText().toString().toLowerCase();

                    VsslEditText passwordEditText = (VsslEditText) findViewById(R.id.passwordEditText);
                    final String password = passwordEditText.getText().toString();

                    VsslEditText password2EditText = (VsslEditText) findViewById(R.id.password2EditText);
                    String password2 = password2EditText.getText().toString();

                    // Try to create a new account
                    if(isNewAccountMode) {
                        createUser(email, password);
                    }
                    // Try to reset the password
                    else if(isForgotPasswordMode) {
                        requestPasswordResetEmail(email);
                    }
                    // Try to login to existing account
                    else {
                        tryLogin(email, password);
                    }
                }
            }
        });
    }

    /**
     * Sends the reset request without waiting for its result and closes the screen at once, so no
     * success or failure is shown to the user.
     */
    private void requestPasswordResetEmail(String email) {
        mAuth.sendPasswordResetEmail(email);
        finish();
    }

    private void createUser(final String email, final String password) {
        // Because the listener is scoped to this activity, it is removed when the activity stops,
        // and a result that arrives after that is not handled here.
        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // On success the uid is stored in both preferences and global state so that later
                // screens see the signed-in user, and the credentials are stored as tryLogin does.
                // Unlike tryLogin, this path does not start watching database settings.
                if (task.isSuccessful()) {
                    FirebaseUser currentUser = mAuth.getCurrentUser();
                    // The task succeeded, so the current user is the account that was just
                    // created.
                    String currentUserId = currentUser.getUid();
                    Utilities.saveUserIdInPreferences(currentUserId);
                    Utilities.storeCredentialsInKeychain(email, password);
                    VsslGlobalState.getInstance().userId = currentUserId;

                    finish();
                }
                else {
                    Log.w("Activity_Login", "Failed to create user account", task.getException());
                    // The reason (e.g. the address is already in use) is what the user needs to see.
                    Utilities.displayToast(Activity_Login.this, task.getException().getMessage(), Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Greys out and disables submit for the duration of the request so it cannot be sent twice.
     * A failure enables it again, so the user can retry.
     */
    private void tryLogin(final String email, final String password) {
        final Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setTextColor(getResources().getColor(R.color.cool_grey));
        submitButton.setEnabled(false);

        // Kept so that the inner listener can pass this activity wherever a Context is needed.
        final Context mContext = this;

        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser currentUser = mAuth.getCurrentUser();
                    String currentUserId = currentUser.getUid();
                    Utilities.saveUserIdInPreferences(currentUserId);
                    Utilities.storeCredentialsInKeychain(email, password);
                    VsslGlobalState.getInstance().userId = currentUserId;
                    // Login also starts watching the database settings for this user, which the
                    // sign-up path does not do.
                    VsslGlobalState.getInstance().watchForDbSettingsChanges();

                    finish();

                    // finish only schedules the close, so the analytics event is still logged with
                    // a usable context.
                    FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.UserLogin, mContext);
                } else {
                    Log.w("Activity_Login", "Failed to login", task.getException());
                    // The toast shows a fixed message and not the Firebase reason, unlike the
                    // sign-up failure path.
                    updateSubmitButton(true);
                    Utilities.displayToast(mContext, getResources().getString(R.string.login_failed_string), Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Only the true branch changes the enabled state. False greys the text but leaves the button
     * enabled or disabled as it was, so tryLogin is the one place that disables it.
     */
    private void updateSubmitButton(boolean isEnabled) {
        Button submitButton = (Button) findViewById(R.id.submitButton);

        if(isEnabled) {
            submitButton.setTextColor(getResources().getColor(R.color.light_teal));
            submitButton.setEnabled(true);
        }
        else {
            submitButton.setTextColor(getResources().getColor(R.color.cool_grey));
        }
    }

    /**
     * Sets visibility from the current flags on every call. A link click sets a flag and calls
     * both configure methods so the form is redrawn for the new mode. The link is hidden once any
     * mode is active, and the confirm-password row is shown only in new-account mode. Each call
     * installs a new click listener that replaces the previous one.
     */
    private void configureCreateAccountButton() {
        Button createNewAccountButton = (Button) findViewById(R.id.createNewAccountButton);
        // ORing in the underline flag keeps the other paint flags, so calling this again has no
        // extra effect.
        createNewAccountButton.setPaintFlags(createNewAccountButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        createNewAccountButton.setVisibility((isForgotPasswordMode || isNewAccountMode) ? View.INVISIBLE : View.VISIBLE);

        LinearLayout password2Border = (LinearLayout) findViewById(R.id.password2Border);
        password2Border.setVisibility(isNewAccountMode ? View.VISIBLE : View.INVISIBLE);

        createNewAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isNewAccountMode = true;
                configureCreateAccountButton();
                configureForgotPasswordButton();
            }
        });
    }

    /**
     * Hides the password row in forgot-password mode, which matches validateForm skipping the
     * password check in that mode.
     */
    private void configureForgotPasswordButton() {
        Button forgotPasswordButton = (Button) findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setPaintFlags(forgotPasswordButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordButton.setVisibility((isNewAccountMode || isForgotPasswordMode) ? View.INVISIBLE : View.VISIBLE);

        LinearLayout passwordBorder = (LinearLayout) findViewById(R.id.passwordBorder);
        passwordBorder.setVisibility(isForgotPasswordMode ? View.INVISIBLE : View.VISIBLE);

        // Kept so that the click listener can pass this activity to the analytics call.
        final Context mContext = this;

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isForgotPasswordMode = true;
                configureCreateAccountButton();
                configureForgotPasswordButton();

                FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.UserForgotPassword, mContext);
            }
        });
    }

    /**
     * Each watcher stores the new text and calls validateForm after every edit, so the attention
     * label and button colour follow whichever field is being typed in. The other two TextWatcher
     * callbacks are required by the interface and are left empty.
     */
    private void configureTextFields() {
        VsslEditText emailEditText = (VsslEditText) findViewById(R.id.emailEditText);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                email = s.toString();
                validateForm();
            }
        });

        VsslEditText passwordEditText = (VsslEditText) findViewById(R.id.passwordEditText);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                password = s.toString();
                validateForm();
            }
        });

        VsslEditText password2EditText = (VsslEditText) findViewById(R.id.password2EditText);
        password2EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                password2 = s.toString();
                validateForm();
            }
        });
    }

    /**
     * Null or empty text hides the label. INVISIBLE keeps its space in the layout, so the form
     * does not shift when messages come and go.
     */
    private void configureAttentionLabel(String message) {
        VsslTextView attentionTextView = (VsslTextView) findViewById(R.id.attentionTextView);
        attentionTextView.setText(message);

        if (message == null || message.length() == 0) {
            attentionTextView.setVisibility(View.INVISIBLE);
        } else {
            attentionTextView.setVisibility(View.VISIBLE);
        }
    }

    // Checks that all form fields are at least minimally valid, and enables/disables the submit button

    /**
     * @return If form contents are valid for login or creating a new account.
     */
    private boolean validateForm() {
        // Greys the submit text first, so every early return leaves it grey. The checks stop at
        // the first failure; for example, with both email and password empty, only the email
        // message appears.
        updateSubmitButton(false);

        /* EMAIL ENTER TEST */
        VsslEditText emailEditText = (VsslEditText) findViewById(R.id.emailEditText);
        View emailBorder = findViewById(R.id.emailBorder);
        String emailString = emailEditText.getText().toString();

        boolean emailIsValid = !TextUtils.isEmpty(emailString) && Patterns.EMAIL_ADDRESS.matcher(emailString).matches();

        if (!emailIsValid) {
            configureAttentionLabel(getResources().getString(R.string.valid_email_required_string));
            emailBorder.setBackgroundColor(getResources().getColor(R.color.dark_peach));

            return false;
        } else {
            configureAttentionLabel(null);
            emailBorder.setBackgroundColor(getResources().getColor(R.color.pale_grey));
        }

        /* PASSWORD ENTERED AND MATCHES TEST */
        String passwordString = null;

        // Skipped in forgot-password mode, where the row is hidden, so passwordString stays null
        // in that mode.
        if (!isForgotPasswordMode) {
            VsslEditText passwordEditText = (VsslEditText) findViewById(R.id.passwordEditText);
            View passwordBorder = findViewById(R.id.passwordBorder);

            passwordString = passwordEditText.getText().toString();
            if (TextUtils.isEmpty(passwordString)) {
                configureAttentionLabel(getResources().getString(R.string.password_required_string));
                passwordBorder.setBackgroundColor(getResources().getColor(R.color.dark_peach));

                return false;
            } else {
                configureAttentionLabel(null);
                passwordBorder.setBackgroundColor(getResources().getColor(R.color.pale_grey));
            }
        }

        /* RETYPE PREVIOUS PASSWORD TEST */
        if (isNewAccountMode) {
            VsslEditText password2EditText = (VsslEditText) findViewById(R.id.password2EditText);
            View password2Border = findViewById(R.id.password2Border);

            String password2String = password2EditText.getText().toString();
            if (TextUtils.isEmpty(password2String)) {
                configureAttentionLabel(getResources().getString(R.string.password2_required_string));
                password2Border.setBackgroundColor(getResources().getColor(R.color.dark_peach));

                return false;
            }
            /* PASSWORD MATCHES TEST */
            else if ((password2String.compareTo(passwordString)) != 0) {
                configureAttentionLabel(getResources().getString(R.string.passwords_must_match_string));
                password2Border.setBackgroundColor(getResources().getColor(R.color.dark_peach));

                return false;
            } else {
                configureAttentionLabel(null);
                password2Border.setBackgroundColor(getResources().getColor(R.color.pale_grey));
            }
        }

        // Colours the submit button as enabled and undoes tryLogin's setEnabled(false).
        updateSubmitButton(true);
        return true;
    }

    /**
     * Delivered on the main thread. Any application state change leaves the form and goes to the
     * home screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        Utilities.returnToHomeActivity(this);
    }
}
