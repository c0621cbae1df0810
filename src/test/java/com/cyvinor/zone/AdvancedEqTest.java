/*
 * Opens Advanced EQ for zone 1 of the A.3 device and moves each of the seven band sliders. It then
 * checks each band's stored value, its shown dB figure and the slider's position.
 */
package com.cyvinor.zone;

import com.cyvinor.AppTestBase;

import org.junit.Test;

import standin.Zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AdvancedEqTest extends AppTestBase {
    @Test
    public void eachOfTheSevenBandsSetsItsEqValue() throws Exception {
        host.menu("nav_settings");
        host.tap("A.3", 0);
        host.tap("Zone 1", 0);
        host.tap("rowSwitch", 4);  // Enable EQ, which brings the Advanced EQ row
        assertTrue(host.scrollTo("Advanced EQ"));
        host.tap("Advanced EQ", 0);

        int[] progress = {0, 25, 50, 75, 100, 60, 40};  // 5 steps a dB around 100 (0 dB): -10 -5 0 5 10 2 -2
        String[] labels = {"sixtyHz", "twoHundredHz", "fiveHundredHz", "oneKhz", "fourKhz", "eightKhz", "fifteenKhz"};
        Zone zone = amp.zone(1);
        for (int band = 1; band <= 7; band++) {
            host.seek("eq" + band + "Seekbar", 0, progress[band - 1]);
        }
        // Waits on band 7, the last slider moved: 90 + 40 / 5 = 98.
        assertTrue(host.pumpUntil(() -> zone.eq[7] == 98, 5000));
        String screen = host.screen();
        for (int band = 1; band <= 7; band++) {
            // The stored value is 90 plus a fifth of the slider position and is shown minus 100,
            // so 25 gives 95, shown as -5.
            int api = 90 + progress[band - 1] / 5;
            assertEquals(api, zone.eq[band]);
            assertTrue(screen, screen.contains("[" + labels[band - 1] + "ValueTextView] " + (api - 100) + "\n"));
            assertTrue(screen, screen.contains("[eq" + band + "Seekbar] " + progress[band - 1] + "/100"));
        }
    }
}
