/*
 * Starts with the device reporting zones whose Cast setup is not done, so the app opens the Cast
 * setup screen. Choosing Later leads to the main screen, where a zone that starts streaming gets
 * its controls.
 */
package com.cyvinor.cloud;

import com.cyvinor.AppTestBase;
import com.cyvinor.activities.Activity_ConfigureChromecast;
import com.cyvinor.activities.Activity_Main;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CastSetupTest extends AppTestBase {
    @Override
    protected void beforeLaunch() {
        amp.ts = 2;  // the device reports two zones whose Cast setup is not done
    }

    /**
     * Overrides the start condition: here the launch counts as done once the Cast setup screen is
     * on top.
     */
    @Override
    protected boolean started() {
        return host.top() instanceof Activity_ConfigureChromecast;
    }

    @Test
    public void aZoneWithoutCastSetupOpensTheCastSetupScreenAndLaterHolds() {
        assertEquals(Activity_ConfigureChromecast.class, host.top().getClass());
        String screen = host.screen();
        assertTrue(screen, screen.contains("[explanationLabel]") && screen.contains("[goNowButton]"));

        // Later dismisses the setup; the main screen then only shows controls once a zone is
        // playing.
        host.tap("laterButton", 0);
        amp.setRealMap(2, 9);  // zone 2 starts playing from its streaming input: its controls show
        amp.setLibreSource(2, 4);
        amp.setPlayState(2, 1);
        assertTrue(host.screen(), host.pumpUntil(() -> host.find("playPauseButton").size() == 1, 10000));
        // Later must not bring the setup screen back while zone 2 starts playing.
        assertEquals(Activity_Main.class, host.top().getClass());
    }
}
