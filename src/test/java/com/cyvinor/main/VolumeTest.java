package com.cyvinor.main;

import com.cyvinor.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Moves the second row's volume slider to 55, then checks that the device's zone 2 volume at index
 * 3 is 55 and that the second slider's label reads "55/100".
 */
public class VolumeTest extends AppTestBase {
    @Test
    public void theVolumeSliderSetsTheZonesVolume() throws Exception {
        host.seek("volumeSlider", 1, 55);
        host.pumpUntil(() -> amp.zone(2).volume[3] == 55, 5000);
        assertEquals(55, amp.zone(2).volume[3]);
        // Splitting on "[volumeSlider] " puts the text before the first slider at index 0, so
        // index 2 is the text after the second slider, and its first line is the label.
        assertEquals("55/100", host.screen().split("\\[volumeSlider\\] ")[2].trim().split("\n")[0]);
    }
}
