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

    @Before
    public void startAppBesideAmplifier() throws Exception {
        amp.start();
        AppHost.setWifi(true);
        host.launch(new Intent(Intent.ACTION_MAIN));
        host.pumpUntil(() -> host.find("zoneName").size() == amp.zones.size(), 20000);
    }

    @After
    public void stop() {
        host.close();
        amp.stop();
    }
}
