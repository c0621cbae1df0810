/*
 * Checks that credentials stored by an earlier login sign the same user in when the app starts,
 * and that the user's stored settings and account row follow.
 */
package com.cyvinor.account;

import com.cyvinor.AppTestBase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignInAtStartTest extends AppTestBase {
    private final String uid = PreviousLogin.store("cy@example.com", "pass1");

    {
        // Instance initializers run in textual order, so uid is already set here; the volume is
        // written before the app reads it.
        FirebaseDatabase.getInstance().getReference("userSettings").child(uid).child("announcementVolume").setValue(35);
    }

    @Test
    public void theStoredCredentialsSignInAtStartAndTheUsersSettingsFollow() {
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        host.menu("nav_settings");
        String screen = host.screen();
        assertTrue(screen, screen.contains("[volumeSlider] 35/100"));
        assertTrue(screen, screen.contains("[rowLabel] cy@example.com\n[rowData] Log Out"));
        host.back();
        // Back on the main screen, a signed-in user gets no login button.
        assertFalse(host.screen().contains("[loginButton]"));
    }
}
