package com.cyvinor.main;

import android.widget.ImageButton;

import com.cyvinor.AppTestBase;
import com.cyvinor.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Puts zone 2 on a playing streaming input and zone 1 on a playing analog input, then checks that
 * a single play/pause button appears. Tapping it moves zone 2 between states 1 and 2, and its icon
 * flips between pause and play. Stop sets zone 2 to 0, removes both buttons, and leaves zone 1
 * playing.
 */
public class TransportTest extends AppTestBase {
    private int playPauseIcon() {
        // The icon is identified by the resource id its drawable was created from, which
        // Robolectric's shadow exposes.
        return shadowOf(((ImageButton) host.view("playPauseButton", 0)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPauseAndStopControlAStreamingZone() {
        amp.setRealMap(2, 9);       // zone 2 plays from its streaming input (Spotify)
        amp.setLibreSource(2, 4);
        amp.setPlayState(2, 1);
        amp.setPlayState(1, 1);     // zone 1 plays its analog input: no transport controls
        // Exactly one play/pause button, even though both zones play, because only the streaming
        // zone gets one.
        assertTrue(host.pumpUntil(() -> host.find("playPauseButton").size() == 1, 10000));
        // A playing zone shows the pause icon.
        assertEquals(R.drawable.pause, playPauseIcon());

        host.tap("playPauseButton", 0);
        // The tap pauses zone 2 on the device (state 2).
        assertTrue(host.pumpUntil(() -> amp.zone(2).playState == 2, 10000));
        // The icon is checked after a further 300 ms of pumping that follows the device's change.
        host.pump(300);
        assertEquals(R.drawable.play, playPauseIcon());

        host.tap("playPauseButton", 0);
        assertTrue(host.pumpUntil(() -> amp.zone(2).playState == 1, 10000));
        host.pump(300);
        assertEquals(R.drawable.pause, playPauseIcon());

        host.tap("stopZoneButton", 0);
        assertTrue(host.pumpUntil(() -> amp.zone(2).playState == 0, 10000));
        // Once zone 2 stops, both transport buttons are gone from the screen.
        assertTrue(host.pumpUntil(() -> host.find("playPauseButton").isEmpty() && host.find("stopZoneButton").isEmpty(), 10000));
        // Zone 1 is still playing, so stop acted on zone 2 alone.
        assertEquals(1, amp.zone(1).playState);
    }
}
