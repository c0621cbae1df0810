package com.cyvinor.main;

import com.cyvinor.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Puts zone 2 on a playing streaming input, then taps next and previous. It checks that zone 2 got
 * "MB40 NEXT" and "MB40 PREV" over LUCI and zone 1 got no MB40, and that new metadata from the
 * device reaches the screen.
 */
public class NextPreviousTest extends AppTestBase {
    @Test
    public void nextAndPreviousGoToTheZoneOverLuci() {
        // The same set-up as TransportTest: realMap 9, source 4, play state 1.
        amp.setRealMap(2, 9);
        amp.setLibreSource(2, 4);
        amp.setPlayState(2, 1);
        // The buttons are waited for, since the row shows them only after the device's state
        // arrives.
        assertTrue(host.pumpUntil(() -> host.find("nextButton").size() == 1, 10000));
        assertEquals(1, host.find("previousButton").size());

        host.tap("nextButton", 0);
        assertTrue(host.pumpUntil(() -> amp.zone(2).luciReceived.contains("MB40 NEXT"), 10000));
        host.tap("previousButton", 0);
        assertTrue(host.pumpUntil(() -> amp.zone(2).luciReceived.contains("MB40 PREV"), 10000));
        // Zone 1 received no MB40 at all, so the commands reached only the zone that was tapped.
        assertTrue(amp.zone(1).luciReceived.stream().noneMatch(m -> m.startsWith("MB40")));

        amp.setMetadata(2, "Artist B", "Song B", "");   // the device moves on and tells the new track
        assertTrue(host.pumpUntil(() -> host.screen().contains("Artist B - Song B"), 10000));
    }
}
