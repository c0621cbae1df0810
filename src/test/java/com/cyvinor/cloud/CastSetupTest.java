package com.cyvinor.cloud;

import com.cyvinor.AppTestBase;
import com.cyvinor.activities.Activity_ConfigureChromecast;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CastSetupTest extends AppTestBase {
    @Override
    protected void beforeLaunch() {
        amp.ts = 2;  // the device reports two zones whose Cast setup is not done
    }

    @Override
    protected boolean started() {
        return host.top() instanceof Activity_ConfigureChromecast;
    }

    @Test
    public void aZoneWithoutCastSetupOpensTheCastSetupScreen() {
        assertEquals(Activity_ConfigureChromecast.class, host.top().getClass());
        String screen = host.screen();
        assertTrue(screen, screen.contains("[explanationLabel]") && screen.contains("[goNowButton]"));
    }
}
