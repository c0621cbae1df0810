/*
 * Checks the IR Control screen of an "A1" model: zone 7's IR code 3 must turn the Volume + label
 * dark peach and leave Mute another color. It then starts learning mode and expects the screen and
 * zone 7's irStudy and irTimeout to agree. A second press of the same code must show as received,
 * and stopping learning must reset irStudy to 0.
 */
package com.cyvinor.zone;

import android.widget.TextView;

import com.cyvinor.AppTestBase;
import com.cyvinor.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IrControlTest extends AppTestBase {
    @Override
    protected String model() {
        return "A1";
    }

    @Test
    public void remoteButtonHighlightsItsRowAndStudyModeGoesOnAndOff() throws Exception {
        host.menu("nav_settings");
        host.tap("A.1", 0);
        assertTrue(host.scrollTo("IR Control"));
        host.tap("IR Control", 0);
        // The color resource is resolved to a plain int once, so the later checks compare ints
        // from getCurrentTextColor.
        int red = RuntimeEnvironment.getApplication().getColor(R.color.dark_peach);
        TextView volumePlus = (TextView) host.view("Volume +", 0);
        amp.pressIrButton(7, 3);  // 3 is volume plus
        // The color is polled for up to 3000 rather than read at once, so the check does not
        // depend on when the press reaches the screen.
        assertTrue(host.pumpUntil(() -> volumePlus.getCurrentTextColor() == red, 3000));
        assertTrue(((TextView) host.view("Mute", 0)).getCurrentTextColor() != red);

        host.tap("Volume +", 0);
        assertTrue(host.screen(), host.screen().contains("press the button you want to use for Volume +."));
        host.tap("Start Learning", 0);
        assertTrue(host.pumpUntil(() -> host.screen().contains("Learning mode is on (5 min)"), 5000));
        // These values should match the "5 min" text: 1 turns learning on and 5 is its timeout.
        assertEquals(1, amp.zone(7).irStudy);
        assertEquals(5, amp.zone(7).irTimeout);
        amp.pressIrButton(7, 3);
        assertTrue(host.pumpUntil(() -> host.screen().contains("Received: Volume +"), 5000));
        host.tap("Stop Learning", 0);
        assertTrue(host.pumpUntil(() -> host.screen().contains("Learning mode is off\n"), 5000));
        assertEquals(0, amp.zone(7).irStudy);
        assertTrue(host.screen().contains("Start Learning"));
    }
}
