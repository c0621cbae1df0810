package com.cyvinor.main;

import com.cyvinor.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts with four zone names and silences the device's zone 3. It then checks that the list drops
 * to three, without Zone 3 and still with Zone 2.
 */
public class ZoneDropsOffTest extends AppTestBase {
    @Test
    public void aZoneThatStopsAnsweringDropsOffTheList() throws Exception {
        assertEquals(4, host.find("zoneName").size());
        amp.setZoneSilent(3, true);
        // This poll allows up to 30 s, three times the other tests' 10 s waits.
        assertTrue(host.pumpUntil(() -> host.find("zoneName").size() == 3, 30000));
        String screen = host.screen();
        assertFalse(screen, screen.contains("Zone 3"));
        assertTrue(screen, screen.contains("Zone 2"));
    }
}
