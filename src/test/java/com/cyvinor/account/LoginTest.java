/*
 * Runs one guest through creating an account, logging out, a refused duplicate sign-up, a wrong
 * password, a retried login and a password reset request. Each step goes through the Settings
 * login row and the login form. The checks use the current Firebase user, the toasts, the
 * analytics log and the addresses that were sent reset emails.
 */
package com.cyvinor.account;

import com.cyvinor.AppTestBase;
import com.cyvinor.activities.Activity_Settings;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {
    @Test
    public void aGuestCreatesAnAccountLogsOutRetriesAWrongPasswordAndAsksForAReset() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        assertNotNull(auth.getCurrentUser());  // no stored credentials: signed in anonymously, still a guest
        assertTrue(host.screen().contains("[loginButton] Log In"));

        host.menu("nav_settings");
        host.tap("Log In", 0);
        host.tap("createNewAccountButton", 0);
        // Mixed case on purpose: the account row below shows the address in lower case.
        host.type("emailEditText", 0, "Ann@Example.com");
        host.type("passwordEditText", 0, "Secret1");
        host.type("password2EditText", 0, "Secret1");
        host.tap("submitButton", 0);
        assertTrue(host.pumpUntil(() -> host.top() instanceof Activity_Settings, 3000));
        // Kept to prove that the later login returns to this same account.
        String uid = auth.getCurrentUser().getUid();
        assertTrue(host.screen(), host.screen().contains("[rowLabel] ann@example.com\n[rowData] Log Out"));

        host.tap("Log Out", 0);
        host.tap("okButton", 0);
        assertTrue(host.screen(), host.screen().contains("[rowLabel] Logged out\n[rowData] Log In"));

        host.tap("Log In", 0);
        host.tap("createNewAccountButton", 0);
        // The same address as the existing account with a different password; creating it must
        // fail with the toast below.
        host.type("emailEditText", 0, "ann@example.com");
        host.type("passwordEditText", 0, "Other1");
        host.type("password2EditText", 0, "Other1");
        host.tap("submitButton", 0);
        assertEquals("The email address is already in use", ShadowToast.getTextOfLatestToast());
        // Leaves the failed sign-up form to reach Settings again.
        host.back();

        host.tap("Log In", 0);
        host.type("emailEditText", 0, "ann@example.com");
        host.type("passwordEditText", 0, "secret1");  // a password keeps its case
        host.tap("submitButton", 0);
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertTrue(host.view("submitButton", 0).isEnabled());  // the user may try again
        host.type("passwordEditText", 0, "Secret1");
        host.tap("submitButton", 0);
        assertTrue(host.pumpUntil(() -> host.top() instanceof Activity_Settings, 3000));
        // The retried login returns the account created above, not a new one.
        assertEquals(uid, auth.getCurrentUser().getUid());
        assertTrue(host.screen(), host.screen().contains("[rowLabel] ann@example.com\n[rowData] Log Out"));
        // The login is logged to analytics; ShadowLog captures the messages under the
        // FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("logEvent: user_login")));

        host.tap("Log Out", 0);
        host.tap("okButton", 0);
        host.tap("Log In", 0);
        host.tap("forgotPasswordButton", 0);
        host.type("emailEditText", 0, "ann@example.com");
        host.tap("submitButton", 0);
        // Submitting a reset returns straight to Settings, and the address is recorded exactly
        // once.
        assertTrue(host.top() instanceof Activity_Settings);
        assertEquals(Collections.singletonList("ann@example.com"), auth.passwordResetEmails);
        host.close();  // the app leaves the screen after the logout: its database listeners stop
    }
}
