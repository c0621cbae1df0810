/*
 * Walks the "Max Volume" levels screen of Zone 1. The meter's dB text must follow the sample level
 * set on ShadowPhoneMicrophone. The left and right sliders must reach zone 1's volume[1] and
 * volume[2], and the row switch must bring both sides to the same value. Those values are then
 * copied to every zone. Each pink-noise button must answer within a second and end with the zone
 * fetching the matching asset from the phone's own server.
 */
package com.cyvinor.zone;

import android.Manifest;

import com.cyvinor.AppTestBase;
import com.cyvinor.ShadowPhoneMicrophone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.Zone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LrLevelsTest extends AppTestBase {
    @Test
    public void levelsScreenSetsBothChannelsPlaysPinkNoiseAndCopiesToAllZones() throws Exception {
        // Without this grant the screen cannot read the microphone, so the meter rows would not
        // show.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.menu("nav_settings");
        host.tap("A.3", 0);
        host.tap("Zone 1", 0);
        ShadowPhoneMicrophone.heard = 1000;  // the room's loudest sample: the meter reads 20 log10 of it
        host.tap("Max Volume", 0);
        // Worked number: 20 × log10(1000) = 20 × 3 = 60, hence "60 dB".
        assertTrue(host.pumpUntil(() -> host.screen().contains("[rowData] 60 dB"), 3000));
        ShadowPhoneMicrophone.heard = 32767;
        // 20 × log10(32767) is about 90.3, which the screen shows as "90 dB".
        assertTrue(host.pumpUntil(() -> host.screen().contains("[rowData] 90 dB"), 3000));

        Zone zone = amp.zone(1);
        host.seek("volumeSlider", 0, 40);
        host.seek("volumeSlider", 1, 70);
        // Slider 0 is expected in volume[1] and slider 1 in volume[2], the left and right channels
        // checked on the screen below.
        assertTrue(host.pumpUntil(() -> zone.volume[1] == 40 && zone.volume[2] == 70, 5000));
        host.tap("rowSwitch", 0);  // left and right are equal: the higher one comes down
        assertTrue(host.pumpUntil(() -> zone.volume[2] == 40, 5000));
        assertTrue(host.screen(), host.screen().matches("(?s).*Left Channel.*40/100.*Right Channel.*40/100.*"));

        host.tap("Copy Values to All Zones", 0);
        host.tap("okButton", 0);
        // allMatch means no zone of the amplifier may keep any other value.
        assertTrue(host.pumpUntil(() -> amp.zones.stream().allMatch(z -> z.volume[1] == 40 && z.volume[2] == 40), 5000));

        for (String side : new String[]{"Left", "Right"}) {
            long tapped = System.nanoTime();  // Right first stops the left noise: the screen still answers at once
            host.view("playNoiseView", side.equals("Left") ? 0 : 1).performClick();
            // 1_000_000_000 ns is one second; a click that blocks longer fails here.
            assertTrue(System.nanoTime() - tapped < 1_000_000_000L);
            String file = "pinkNoise" + side + ".mp3";
            assertTrue(host.pumpUntil(() -> ("http://127.0.0.1:8080/" + file).equals(zone.fetchedUrl), 8000));
            // The path is relative, so the test must run with the project root as working
            // directory.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", file)), zone.fetched);
        }
    }
}
