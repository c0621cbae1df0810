package com.cyvinor.main;

import com.cyvinor.AppTestBase;
import com.cyvinor.activities.Activity_Main;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Checks that after start-up the main screen is on top and its text names zones 1, 2, 3 and 7 of
 * the test base's device. The whole screen text is used as the failure message, so a missing zone
 * shows what was listed instead.
 */
public class DiscoveryTest extends AppTestBase {
    @Test
    public void discoveryListsEachZoneOfTheDevice() {
        assertEquals(Activity_Main.class, host.top().getClass());
        String screen = host.screen();
        for (String zone : new String[]{"Zone 1", "Zone 2", "Zone 3", "Zone 7"}) {
            assertTrue(screen, screen.contains(zone));
        }
    }
}
