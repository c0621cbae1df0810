/*
 * On an A1, switching Sub Crossover on in the settings of the row labelled Zone 1 must set 100 Hz,
 * and moving the slider to 60 must set 140 Hz, with both values shown in the row.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SubCrossoverTest extends SettingsTestBase {
    @Override
    protected String model() {
        return "A1";
    }

    @Test
    public void theSubCrossoverIsSwitchedOnAndSetWithItsSlider() throws Exception {
        openZoneSettings("Zone 1");
        tapSwitch("Sub Crossover");
        // The settings of that row land on the amp's zone 7.
        host.pumpUntil(() -> amp.zone(7).subCrossover == 100, 5000);
        assertEquals(100, amp.zone(7).subCrossover);
        host.pumpUntil(() -> host.screen().contains("[rowLabel] 100 Hz"), 5000);

        host.seek("volumeSlider", 0, 60);
        host.pumpUntil(() -> amp.zone(7).subCrossover == 140, 5000);
        assertEquals(140, amp.zone(7).subCrossover);
        host.pump(300);
        assertTrue(host.screen(), host.screen().contains("[rowLabel] 140 Hz\n[volumeSlider] 60/100"));
    }
}
