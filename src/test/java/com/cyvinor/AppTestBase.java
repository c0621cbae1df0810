package com.cyvinor;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Amplifier;

/**
 * Runs the app from its launcher beside a stand-in amplifier and waits until the main screen lists its zones.
 * The app's state is process-wide, so each test class holds one test and runs in a JVM of its own (surefire's
 * reuseForks is off).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Amplifier amp = new Amplifier(model());
    protected final AppHost host = new AppHost();

    protected String model() {
        return "A3";
    }

    /** What happens before the app starts, e.g. an administrator's entries in the database. */
    protected void beforeLaunch() throws Exception {
    }

    /** How the user opens the app: from the launcher, or by a link. */
    protected Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN);
    }

    /** When the app counts as started: the main screen lists the zones. */
    protected boolean started() {
        // The count of shown zoneName views must equal the amplifier's zone count.
        return host.find("zoneName").size() == amp.zones.size();
    }

    @Before
    public void startAppBesideAmplifier() throws Exception {
        amp.start();
        AppHost.setWifi(true);
        beforeLaunch();
        host.launch(launchIntent());
        // The result is ignored: after 20 s the test goes on even if the zones never showed.
        host.pumpUntil(this::started, 20000);
    }

    @After
    public void stop() {
        // The app's screens are closed before the amplifier stops.
        host.close();
        amp.stop();
    }
}
