package com.cyvinor.settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DisableZoneTest extends SettingsTestBase {
    @Test
    public void aZoneIsDisabledAfterConfirmingAndEnabledAgain() {
        openZoneSettings("Zone 1");
        tapSwitch("Disable Zone");
        host.tap("okButton", 0);
        host.pumpUntil(() -> amp.zone(1).wireless == 1, 5000);
        assertEquals(1, amp.zone(1).wireless);
        host.pump(300);
        assertTrue(rowSwitch("Disable Zone").isChecked());
        assertFalse(host.screen(), host.screen().contains("Mono Output"));

        tapSwitch("Disable Zone");
        host.pumpUntil(() -> amp.zone(1).wireless == 0, 5000);
        assertEquals(0, amp.zone(1).wireless);
        host.pump(300);
        assertFalse(rowSwitch("Disable Zone").isChecked());
        assertTrue(host.screen(), host.screen().contains("Mono Output"));
    }
}
