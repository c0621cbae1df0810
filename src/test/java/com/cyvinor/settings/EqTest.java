/*
 * Switching Enable EQ on must set eqOn and show the Treble, Mid and Bass sliders, each slider
 * writes its own bands, and switching off must clear eqOn and hide them.
 */
package com.cyvinor.settings;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EqTest extends SettingsTestBase {
    @Test
    public void eqIsSwitchedOnSetByTrebleMidAndBassAndSwitchedOff() throws Exception {
        openZoneSettings("Zone 1");
        tapSwitch("Enable EQ");
        host.pumpUntil(() -> amp.zone(1).eqOn == 1 && host.screen().contains("Treble"), 5000);
        assertEquals(1, amp.zone(1).eqOn);

        host.seek("eqSlider", 0, 70);   // treble: bands 6 and 7
        host.seek("eqSlider", 1, 30);   // mid: bands 3 to 5
        host.seek("eqSlider", 2, 90);   // bass: band 1
        // These are eq[1] to eq[7]: each slider step of 4 moves a band by 1 around 100, so 90
        // gives 110, 30 gives 95 and 70 gives 105, and band 2, which no slider sets, is expected
        // at 100.
        int[] bands = {110, 100, 95, 95, 95, 105, 105};
        host.pumpUntil(() -> Arrays.equals(bands, Arrays.copyOfRange(amp.zone(1).eq, 1, 8)), 5000);
        assertArrayEquals(bands, Arrays.copyOfRange(amp.zone(1).eq, 1, 8));
        host.pump(300);
        String screen = host.screen();
        assertTrue(screen, screen.contains("[eqName] Treble\n[eqSlider] 70/100\n[eqName] Mid\n[eqSlider] 30/100\n[eqName] Bass\n[eqSlider] 90/100"));

        tapSwitch("Enable EQ");
        host.pumpUntil(() -> amp.zone(1).eqOn == 0, 5000);
        assertEquals(0, amp.zone(1).eqOn);
        host.pump(300);
        assertFalse(host.screen(), host.screen().contains("Treble"));
    }
}
