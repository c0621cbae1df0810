/*
 * Drives the registration of a device that reports it is not registered. The test waits until the
 * module has checked the database, triggers a play event so the main screen shows the prompt,
 * confirms it and fills in the registration form. The device must then record its registration,
 * and the database must hold one entry under registrations/SNA30001 with the form's values.
 */
package com.cyvinor.account;

import com.cyvinor.AppTestBase;
import com.cyvinor.activities.Activity_Main;
import com.cyvinor.activities.Activity_Registration;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegistrationTest extends AppTestBase {
    {
        amp.rg = 0;  // the device reports that it is not registered
    }

    @Test
    public void anUnregisteredDeviceIsRegisteredThroughThePromptAndTheForm() {
        // The main screen looks for devices to register on each change it hears of; the first one after the
        // database has answered shows the prompt, as a playing zone's next event does.
        assertTrue(host.pumpUntil(() -> {
            // ModuleManager is a shared singleton and the module may not exist yet, hence the null
            // check inside the wait.
            VsslModule party = ModuleManager.getInstance().getModule("SNA30001", (byte) 7);
            return party != null && party.hasCheckedDbForRegistration;
        }, 15000));
        // A play state change on zone 1 is the next event the main screen hears after the database
        // check.
        amp.setPlayState(1, 1);
        assertTrue(host.pumpUntil(() -> host.find("okButton").size() == 1, 5000));
        host.tap("okButton", 0);
        assertTrue(host.top() instanceof Activity_Registration);
        // The form names the device it registers, with its serial.
        assertTrue(host.screen(), host.screen().contains("[devicesToRegisterTextView] A.3\tSN: SNA30001"));
        host.type("firstNameEditText", 0, "Eve");
        host.type("lastNameEditText", 0, "Lind");
        host.type("emailEditText", 0, "Eve@Example.com");
        // The two addresses differ only in case and still pass; the stored email is the lower-case
        // one.
        host.type("email2EditText", 0, "eve@example.com");
        host.type("zipCodeEditText", 0, "02139");
        host.tap("submitButton", 0);
        // Submitting returns to the main screen before the device confirms; the pump below waits
        // for that.
        assertTrue(host.top() instanceof Activity_Main);
        // On failure the message lists everything the device recorded.
        assertTrue(amp.recorded.toString(), host.pumpUntil(() -> amp.recorded.contains("registered 1"), 5000));

        AtomicReference<Map<String, Object>> stored = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference("registrations/SNA30001").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                stored.set((Map<String, Object>) snapshot.getValue());
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        // Lets the single-value callback run; stored stays null otherwise.
        host.pump(100);
        // Exactly one child under the serial; its key is not checked, so only its one value is
        // compared.
        assertEquals(1, stored.get().size());
        assertEquals("{firstName=Eve, lastName=Lind, zipCode=02139, email=eve@example.com}",
                stored.get().values().iterator().next().toString());
    }
}
