package com.cyvinor.rules;

import com.cyvinor.database.Db_AppSettings;
import com.cyvinor.database.Db_CpuIdLink;
import com.cyvinor.database.Db_Registration;
import com.cyvinor.database.Db_SpotifyLogin;
import com.cyvinor.database.Db_UserSettings;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's reads of the database (the in-process stand-in; its callbacks run at once on this thread). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {
    /**
     * The shared global state; tests set its fields directly and read back what the database
     * readers wrote.
     */
    private final VsslGlobalState state = VsslGlobalState.getInstance();

    @After
    public void clear() {
        Db_AppSettings.stop();
        ModuleManager.getInstance().clearAllModules();
        FirebaseDatabase.getInstance().getReference().removeValue();
        state.userId = null;
    }

    /** The party zone (port 7) of a device that has answered. */
    private VsslModule partyZone(String serial) {
        ModuleManager.getInstance().lSsdpDiscoverySawModule("Party", "127.0.0.230");
        VsslModule module = ModuleManager.getInstance().getModule("127.0.0.230");
        // Closing the sockets keeps device frames out. The serial, port 7 and the status flag are
        // then set by hand, as a Status reply would set them.
        module.mcuSocket.close();
        module.luciSocket.close();
        module.vsslSerial = serial;
        module.portNumber = 7;
        module.haveReceivedStatusResponse = true;
        return module;
    }

    @Test
    public void aDeviceCountsAsRegisteredWhileTheDatabaseHoldsARegistrationForIt() {
        VsslModule party = partyZone("SNR1");
        // A check with nothing saved marks the module as checked but not registered.
        Db_Registration.getRegistration("SNR1");
        assertTrue(party.hasCheckedDbForRegistration);
        assertFalse(party.doesDbContainRegistration);

        // After a save the next check finds the registration; after a delete the next check no
        // longer does.
        Db_Registration.saveRegistration("SNR1", "Eve", "Lind", "eve@example.com", "02139");
        Db_Registration.getRegistration("SNR1");
        assertTrue(party.doesDbContainRegistration);

        Db_Registration.deleteRegistration("SNR1");
        Db_Registration.getRegistration("SNR1");
        assertFalse(party.doesDbContainRegistration);
    }

    @Test
    public void settingsWithoutReviewUnitsStillApply() {
        partyZone("SNV1");
        // The chained assignment sets both flags to false, so the asserts below show that the
        // settings turned them on.
        state.allowGcastInteraction = state.shouldRunControl4Discovery = false;
        Map<String, Object> settings = new HashMap<>();
        settings.put("allowGcastInteraction", true);
        settings.put("shouldRunControl4Discovery", true);
        FirebaseDatabase.getInstance().getReference("appSettings").setValue(settings);
        Db_AppSettings.getAppSettings();
        assertTrue(state.allowGcastInteraction);
        assertTrue(state.shouldRunControl4Discovery);

        // A reviewUnits entry keyed by the serial in lower case ("snv1" for "SNV1") turns
        // allowGcastInteraction off. It does so without another getAppSettings call, because the
        // reader goes on following the settings.
        settings.put("reviewUnits", Collections.singletonMap("snv1", "lab"));
        FirebaseDatabase.getInstance().getReference("appSettings").setValue(settings);
        assertFalse(state.allowGcastInteraction);
    }

    @Test
    public void aHubLinkIsReadBackOnlyForTheUserWhoMadeIt() {
        // The link is cleared first, so the null check below reflects the read as uid-b.
        state.linkedCpuId = null;
        state.userId = "uid-a";
        Db_CpuIdLink.saveToDb("CPU1", "den-hub", "127.0.0.9");
        state.userId = "uid-b";
        // The link was saved under uid-a, so reading it as uid-b finds nothing.
        Db_CpuIdLink.readFromDb();
        assertNull(state.linkedCpuId);

        state.userId = "uid-a";
        Db_CpuIdLink.readFromDb();
        assertEquals("CPU1", state.linkedCpuId);
        assertEquals("den-hub", state.linkedCpuHostname);
        assertEquals("127.0.0.9", state.linkedCpuIpAddress);
    }

    @Test
    public void onlyTheSignedInUsersSettingsAndSpotifyLinkAreFollowed() {
        state.isSpotifyLinked = false;
        // Both readers are started for uid-a and then for uid-b, as when another user signs in.
        for (String user : new String[]{"uid-a", "uid-b"}) {   // another user signs in
            state.userId = user;
            Db_UserSettings.readFromDb();
            Db_SpotifyLogin.readFromDb();
        }
        FirebaseDatabase.getInstance().getReference("userSettings/uid-a/announcementVolume").setValue(10);
        FirebaseDatabase.getInstance().getReference("dongle/userLoginWithSpotify/uid-a/utc").setValue(1);
        // The writes under uid-a no longer reach the state: announcementVolume stays at 60 and the
        // Spotify link stays false.
        assertEquals(60, state.announcementVolume);
        assertFalse(state.isSpotifyLinked);

        state.userId = null;   // signed out, then the app goes to the background
        Db_UserSettings.stop();
        Db_SpotifyLogin.stop();
        FirebaseDatabase.getInstance().getReference("userSettings/uid-b/announcementVolume").setValue(20);
        // After both readers stop, a write for uid-b also leaves announcementVolume at 60.
        assertEquals(60, state.announcementVolume);
    }
}
