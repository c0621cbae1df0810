/*
 * Renames the Party zone to "Patio Party" and toggles party membership. Zone 1 and Zone 2 are
 * added, then Zone 2 is removed, and zone.party on the amplifier must follow each step. The check
 * marks on the screen must then leave only Zone 1. Leaving the screen must send LUCI command 90
 * with the new name, and the row must show that name once the zone reports it.
 */
package com.cyvinor.zone;

import android.view.View;
import android.widget.TextView;

import com.cyvinor.AppTestBase;
import com.cyvinor.R;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PartyZoneTest extends AppTestBase {
    @Test
    public void partyZoneIsRenamedAndZonesAreAddedAndRemoved() throws Exception {
        host.menu("nav_settings");
        host.tap("A.3", 0);
        host.tap("Party", 0);
        host.type("rowData", 0, "Patio Party");
        host.tap("Zone 1", 0);
        host.tap("Zone 2", 0);
        assertTrue(host.pumpUntil(() -> amp.zone(1).party == 1 && amp.zone(2).party == 1, 5000));
        host.tap("Zone 2", 0);
        assertTrue(host.pumpUntil(() -> amp.zone(2).party == 0, 5000));
        // The amplifier state is confirmed first; this extra wait gives the rows time to redraw
        // before their check marks are read.
        host.pump(300);
        // Zone 2 was tapped twice, so only Zone 1 keeps its mark.
        assertEquals("[Zone 1]", checkedZones().toString());

        host.back();  // leaving the screen sends the new name
        assertTrue(host.pumpUntil(() -> "Patio Party".equals(amp.zone(7).name), 5000));
        // The name must have gone out as command 90 with the name as its data, not only have been
        // stored.
        assertTrue(amp.zone(7).luciReceived.contains("MB90 Patio Party"));
        assertTrue(host.screen(), host.pumpUntil(
                () -> host.screen().contains("[rowLabel] Party\n[rowData] Patio Party\n"), 3000));  // as the zone reports it
    }

    /** The zones whose row shows the check mark. */
    private List<String> checkedZones() {
        // Each check mark must share its parent with a rowLabel TextView; the label text of that
        // parent names the zone.
        return host.find("checkMarkImageView").stream()
                .map(v -> ((TextView) ((View) v.getParent()).findViewById(R.id.rowLabel)).getText().toString())
                .collect(Collectors.toList());
    }
}
