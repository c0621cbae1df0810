package com.cyvinor.main;

import android.widget.TextView;

import com.cyvinor.AppTestBase;
import com.cyvinor.R;
import com.cyvinor.activities.Activity_SystemStatus;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts zone 2 playing, opens the system status screen and checks the device's name. It then
 * opens the device's detail and checks the zone lines and their colours, and that zone 2 turns
 * grey once it stops.
 */
public class SystemStatusTest extends AppTestBase {
    private int colour(String id) {
        return ((TextView) host.view(id, 0)).getCurrentTextColor();
    }

    @Test
    public void systemStatusShowsEachZonesState() {
        amp.setPlayState(2, 1);
        // 500 ms of pumping lets zone 2's play state arrive before the status screen is opened.
        host.pump(500);
        host.menu("nav_system_status");
        assertEquals(Activity_SystemStatus.class, host.top().getClass());
        assertTrue(host.screen(), host.screen().contains("Test Amp"));

        // Tapping the first row opens the detail that lists each zone.
        host.tap("wholeRowButton", 0);   // the device's detail: one line per zone
        String screen = host.screen();
        for (String zone : new String[]{"Zone 1", "Zone 2", "Zone 3", "Zone 7"}) {
            assertTrue(screen, screen.contains(zone));
        }
        int playing = host.top().getResources().getColor(R.color.light_teal);
        int stopped = host.top().getResources().getColor(R.color.cool_grey);
        // Zone 2 is playing and shows light teal; zone 1 and the party zone, never started, show
        // cool grey.
        assertEquals(playing, colour("zone2Name"));
        assertEquals(stopped, colour("zone1Name"));
        assertEquals(stopped, colour("partyZoneName"));

        amp.setPlayState(2, 0);
        // The colour follows the device: state 0 turns zone 2 grey without leaving the screen.
        assertTrue(host.pumpUntil(() -> colour("zone2Name") == stopped, 10000));
    }
}
