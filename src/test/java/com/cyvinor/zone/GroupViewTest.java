/*
 * Puts zone 1 into play so the main screen offers a group button. In the group view the test adds
 * Zones 2 and 3, sets and mutes one zone and then the whole group, turns equal volume on and off,
 * and removes Zone 3, checking the amp's zones and the screen after each step. volume[3] is where
 * each zone's group view volume shows up.
 */
package com.cyvinor.zone;

import android.widget.ImageButton;

import com.cyvinor.AppTestBase;
import com.cyvinor.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupViewTest extends AppTestBase {
    @Test
    public void groupViewAddsZonesSetsTheirVolumesAndMutesAndRemovesOne() throws Exception {
        amp.setLibreSource(1, 1);  // zone 1 streams AirPlay, so the main screen offers its group button
        amp.setPlayState(1, 1);
        assertTrue(host.pumpUntil(() -> host.find("groupButton").size() == 1, 5000));
        host.tap("groupButton", 0);
        host.tap("Zone 2", 0);
        assertTrue(host.pumpUntil(() -> amp.zone(2).groupSlave == 1, 5000));
        host.tap("Zone 3", 0);
        assertTrue(host.pumpUntil(() -> amp.zone(3).groupSlave == 1 && host.find("volumeSlider").size() == 4, 5000));
        // A new member appears at 30, above the Add Zone section.
        assertTrue(host.screen(), host.screen().contains("[rowLabel] Zone 3\n[volumeSlider] 30/100\n[sectionName] Add Zone\n"));

        host.seek("volumeSlider", 2, 60);  // sliders: group, Zone 1, Zone 2, Zone 3
        host.tap("MuteButton", 2);
        assertTrue(host.pumpUntil(() -> amp.zone(2).volume[3] == 60 && amp.zone(2).mute == 1, 5000));
        host.pump(300);
        assertEquals(R.drawable.speaker_mute, shadowOf(((ImageButton) host.view("MuteButton", 2)).getDrawable()).getCreatedFromResId());
        host.tap("rowSwitch", 0);  // equal volume brings Zone 2 down to the others
        assertTrue(host.pumpUntil(() -> amp.zone(2).volume[3] == 30, 5000));

        host.seek("volumeSlider", 0, 50);
        host.tap("MuteButton", 0);
        // Every zone except the one on port 7 must reach 50 and be muted.
        assertTrue(host.pumpUntil(() -> amp.zones.stream().filter(z -> z.port != 7).allMatch(z -> z.volume[3] == 50 && z.mute == 1), 5000));
        host.pump(300);
        // There must be four sliders at 50: the group's slider and one for each member.
        assertTrue(host.screen(), host.screen().matches("(?s)(.*\\[volumeSlider\\] 50/100){4}.*"));

        host.tap("removeZoneFromGroupButton", 1);  // Zone 3 (Zone 1 leads the group and has none)
        assertTrue(host.pumpUntil(() -> amp.zone(3).groupSlave == 0, 5000));
        host.pump(300);
        // Zone 3 moves below Add Zone, as a zone that can be added.
        assertTrue(host.screen(), host.screen().endsWith("[sectionName] Add Zone\n[rowLabel] Zone 3\n"));

        host.tap("rowSwitch", 0);  // equal volume off: the group slider shifts each zone
        synchronized (amp) {  // two moves before the zones answer: 50 → 60 → 70
            host.seek("volumeSlider", 0, 60);
            host.seek("volumeSlider", 0, 70);
        }
        // Both zones stood at 50, so the two moves add 10 each.
        assertTrue(host.pumpUntil(() -> amp.zone(1).volume[3] == 70 && amp.zone(2).volume[3] == 70, 5000));
    }
}
