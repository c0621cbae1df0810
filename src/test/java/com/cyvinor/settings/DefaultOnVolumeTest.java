/*
 * Switching Default On Volume on must store 30 in volume[8] and show an On Volume slider at 30,
 * and moving the slider to 45 must store and show 45.
 */
package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DefaultOnVolumeTest extends SettingsTestBase {
    @Test
    public void defaultOnVolumeIsSwitchedOnAndSetWithItsSlider() throws Exception {
        openZoneSettings("Zone 1");
        tapSwitch("Default On Volume");
        // The result of pumpUntil is not checked here, so the assert after it is what reports a
        // timeout, together with the value actually held.
        host.pumpUntil(() -> amp.zone(1).volume[8] == 30, 5000);
        assertEquals(30, amp.zone(1).volume[8]);
        host.pumpUntil(() -> host.screen().contains("[rowLabel] On Volume\n[volumeSlider] 30/100"), 5000);

        host.seek("volumeSlider", 0, 45);
        host.pumpUntil(() -> amp.zone(1).volume[8] == 45, 5000);
        assertEquals(45, amp.zone(1).volume[8]);
        host.pump(300);
        assertTrue(host.screen(), host.screen().contains("[rowLabel] On Volume\n[volumeSlider] 45/100"));
    }
}
