/*
 * Disabling Zone 1 needs the OK of a dialog, sets wireless to 1 and hides Mono Output, while
 * switching it back sends 0 with no dialog and shows that row again. Then Zone 1 goes silent and
 * is dropped from the manager while its screen is still open, and a change sent over another
 * connection for Zone 2 must bring the app back to the main screen.
 */
package com.cyvinor.settings;

import com.cyvinor.activities.Activity_Main;
import com.cyvinor.models.ModuleManager;

import org.junit.Test;

import java.net.Socket;

import standin.Amplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DisableZoneTest extends SettingsTestBase {
    @Test
    public void aZoneIsDisabledAfterConfirmingAndEnabledAgain() throws Exception {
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

        amp.setZoneSilent(1, true);  // Zone 1 stops answering and leaves the app's list, its screen still open
        // Dropping the zone can take a while, hence the 30 s wait.
        assertTrue(host.pumpUntil(() -> ModuleManager.getInstance().getModule(amp.serial, (byte) 1) == null, 30000));
        try (Socket otherPhone = new Socket(amp.zone(2).address, Amplifier.MCU_PORT)) {
            otherPhone.getOutputStream().write(new byte[]{0x10, 0x25, 2, 2, 1});  // disables Zone 2's streaming
            assertTrue(host.pumpUntil(() -> host.top() instanceof Activity_Main, 5000));
        }
    }
}
