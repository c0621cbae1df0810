/*
 * Choosing Zone 2 as Bus 1's source must set busSrc[1] to 4, check that row, and show Zone 2 on
 * the Bus 1 Out row after going back.
 */
package com.cyvinor.settings;

import android.view.View;

import com.cyvinor.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BusSourceTest extends SettingsTestBase {
    @Test
    public void aZoneChosenAsTheBusSourceFeedsTheBus() {
        openDeviceSettings();
        host.tap("Bus 1 Out", 0);
        host.tap("Zone 2", 0);
        host.pumpUntil(() -> amp.busSrc[1] == 4, 5000);   // 4 = local input 2
        assertEquals(4, amp.busSrc[1]);
        host.pump(300);
        // The check mark sits in the same row view as the label, so the test reaches it through
        // the label's parent.
        View row = (View) host.view("Zone 2", 0).getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkMarkImageView).getVisibility());

        host.back();
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("== Activity_DeviceSettings") && screen.contains("[rowLabel] Bus 1 Out\n[rowData] Zone 2\n"));
    }
}
