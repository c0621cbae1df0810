/*
 * Checks three rules in Utilities and SoundRecorder: a launch link's address opens Zone Settings
 * once for the zone at that address, only expired page recordings are deleted from the external
 * storage folder, and a recording whose stop fails logs once and ignores a second stop.
 */
package com.cyvinor.rules;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.cyvinor.R;
import com.cyvinor.activities.Activity_ZoneSettings;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.SoundRecorder;
import com.cyvinor.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aLaunchLinksAddressOpensThatZoneOnce() {
        VsslGlobalState state = VsslGlobalState.getInstance();
        state.applicationContext = app;
        // The global state is a singleton, and clearing the address first keeps an earlier value
        // from passing the first check.
        state.urlLaunchIpString = null;
        Utilities.parseLaunchUrl(Uri.parse("Cyvinor://Open?IP_ADDRESS=127.0.0.203"));
        assertEquals("127.0.0.203", state.urlLaunchIpString);
        Utilities.parseLaunchUrl(Uri.parse("cyvinor://open?ip_address="));   // nothing after it: kept
        assertEquals("127.0.0.203", state.urlLaunchIpString);

        // A zone at another address starts nothing and leaves the stored address for later zones.
        Utilities.checkLaunchUrlAgainstIp(zone("127.0.0.202", 2));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("127.0.0.203", state.urlLaunchIpString);

        VsslModule linked = zone("127.0.0.203", 3);
        Utilities.checkLaunchUrlAgainstIp(linked);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_ZoneSettings.class.getName(), started.getComponent().getClassName());
        assertEquals("SNL1", started.getStringExtra(app.getString(R.string.device_serial_intent_string)));
        // The zone number travels as text, made from portNumber 3.
        assertEquals("3", started.getStringExtra(app.getString(R.string.zone_number_intent_string)));
        // Opening the zone clears the stored address, which is why the call below starts nothing.
        assertNull(state.urlLaunchIpString);
        Utilities.checkLaunchUrlAgainstIp(linked);   // the next Status reply of that zone
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private VsslModule zone(String ip, int port) {
        VsslModule module = new VsslModule("Zone " + port, ip);
        module.mcuSocket.close();
        module.luciSocket.close();
        module.vsslSerial = "SNL1";
        module.portNumber = (byte) port;
        return module;
    }

    @Test
    public void pagesOlderThanAnHourAreDeletedAndOtherFilesKept() throws Exception {
        File dir = Utilities.getExternalStoragePath(app);
        long now = Utilities.getUtc();
        // Names start with a getUtc second count: this file is 60 seconds past the expiry, and the
        // next one is only 60 seconds old.
        File old = new File(dir, (now - Utilities.EXPIRE_PARROT_FILE_SECONDS - 60) + "_parrot.3gp");
        File recent = new File(dir, (now - 60) + "_parrot.3gp");
        File pinkNoise = new File(dir, Utilities.PINK_NOISE_LEFT_FILENAME);
        for (File file : new File[]{old, recent, pinkNoise}) {
            assertTrue(file.createNewFile());
        }

        Utilities.cleanupOldSoundFiles(app);
        // The deletion is not expected to be done when the call returns, so the test polls up to
        // 100 times at 20 ms, about 2 s.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);   // the rest of the directory
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(pinkNoise.exists());
    }

    @Test
    public void aRecordingWhoseStopFailsIsReleasedAndAnotherStopDoesNothing() {
        SoundRecorder recorder = new SoundRecorder();
        // start reports success even though the folder of the path is missing.
        assertTrue(recorder.start(new File(app.getCacheDir(), "gone/page.3gp").getPath()));
        recorder.stop();   // the recording cannot be written: its folder is gone
        recorder.stop();
        // There is one log entry under the tag: the first stop logs its failure, and the second
        // does nothing.
        assertEquals(1, ShadowLog.getLogsForTag("SoundRecorder").size());
    }
}
