/*
 * Walks the Settings screen's announcement volume through a guest, a login and a change made
 * elsewhere. A guest's slider move is refused and leads through the login popup to the login form.
 * After login the same move sticks, and leaving Settings writes it under userSettings/<uid>. A
 * value written to that node while Settings is open then moves the slider.
 */
package com.cyvinor.account;

import com.cyvinor.AppTestBase;
import com.cyvinor.activities.Activity_Login;
import com.cyvinor.activities.Activity_Settings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AnnouncementVolumeTest extends AppTestBase {
    {
        // Runs when JUnit constructs the test, after AppTestBase's constructor: the account exists
        // for the later login, and signOut leaves no account user signed in, so the first slider
        // move is made as a guest.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("di@example.com", "pass1");
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void theAnnouncementVolumeNeedsALoginAndIsKeptInTheUsersSettings() throws Exception {
        host.menu("nav_settings");
        host.seek("volumeSlider", 0, 80);
        assertTrue(host.screen(), host.screen().contains("[volumeSlider] 60/100"));  // a guest's slider snaps back
        host.tap("okButton", 0);  // the login-required popup leads to the login
        assertTrue(host.top() instanceof Activity_Login);
        host.type("emailEditText", 0, "di@example.com");
        host.type("passwordEditText", 0, "pass1");
        host.tap("submitButton", 0);
        // pumpUntil returns whether the condition held before the wait ran out; the login must
        // bring Settings back on top.
        assertTrue(host.pumpUntil(() -> host.top() instanceof Activity_Settings, 3000));

        // The same move as before, now made by the signed-in user, so the slider keeps 80.
        host.seek("volumeSlider", 0, 80);
        host.back();  // leaving Settings saves it
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference stored = FirebaseDatabase.getInstance().getReference("userSettings").child(uid);
        AtomicReference<Object> saved = new AtomicReference<>();
        // A single-value listener on the user's settings node; its callback only fills saved once
        // the main loop delivers it, which the pump below allows.
        stored.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                saved.set(snapshot.getValue());
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        host.pump(100);
        // The whole node prints as one entry, so the save writes only announcementVolume.
        assertEquals("{announcementVolume=80}", String.valueOf(saved.get()));

        host.menu("nav_settings");
        stored.child("announcementVolume").setValue(45);  // changed from another phone
        host.pump(200);
        // The open Settings screen follows the node, not just its first read: 45 replaces the 80
        // on the slider.
        assertTrue(host.screen(), host.screen().contains("[volumeSlider] 45/100"));
    }
}
