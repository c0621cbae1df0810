package com.cyvinor.main;

import android.widget.TextView;

import com.cyvinor.AppTestBase;
import com.cyvinor.R;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Starts zones 1 and 2 playing and pauses zone 7, waits until three zone names turn black, then
 * picks the stop-all menu item. It checks that every zone of the device reaches state 0 and that
 * no name stays black.
 */
public class StopAllMusicTest extends AppTestBase {
    /** Zone names show black while the zone plays or is paused, grey when stopped. */
    private long activeZones() {
        int black = host.top().getResources().getColor(R.color.black);
        // Counts the zoneName views whose current text colour equals the black resource.
        return host.find("zoneName").stream().filter(v -> ((TextView) v).getCurrentTextColor() == black).count();
    }

    @Test
    public void stopAllMusicStopsEveryZone() {
        amp.setPlayState(1, 1);
        amp.setPlayState(2, 1);
        // State 2 is paused, which still counts as active by the rule above.
        amp.setPlayState(7, 2);
        assertTrue(host.pumpUntil(() -> activeZones() == 3, 10000));

        host.menu("nav_stop_all_music");
        // allMatch covers every zone of the device, including zone 3, which was never started.
        assertTrue(host.pumpUntil(() -> amp.zones.stream().allMatch(z -> z.playState == 0), 10000));
        assertTrue(host.pumpUntil(() -> activeZones() == 0, 10000));
    }
}
