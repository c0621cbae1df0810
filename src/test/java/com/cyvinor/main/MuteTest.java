package com.cyvinor.main;

import android.widget.ImageButton;

import com.cyvinor.AppTestBase;
import com.cyvinor.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Taps the second row's mute button twice. After each tap it checks the device's zone 2 mute flag
 * and the button icon, and after the first tap it also checks that zone 1 stays unmuted.
 */
public class MuteTest extends AppTestBase {
    private int icon(int row) {
        // The icon is identified by the resource id its drawable was created from, which
        // Robolectric's shadow exposes.
        return shadowOf(((ImageButton) host.view("MuteButton", row)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theSpeakerButtonMutesTheZoneAndShowsIt() {
        host.tap("MuteButton", 1);
        // The poll's result is not asserted; the assertEquals after it reports a failure.
        host.pumpUntil(() -> amp.zone(2).mute == 1, 10000);
        assertEquals(1, amp.zone(2).mute);
        assertEquals(0, amp.zone(1).mute);
        // The icons are only checked after a further 500 ms of pumping, following the device's
        // change.
        host.pump(500);
        assertEquals(R.drawable.speaker_mute, icon(1));
        assertEquals(R.drawable.speaker_inactive, icon(0));

        host.tap("MuteButton", 1);
        host.pumpUntil(() -> amp.zone(2).mute == 0, 10000);
        assertEquals(0, amp.zone(2).mute);
        host.pump(500);
        assertEquals(R.drawable.speaker_inactive, icon(1));
    }
}
