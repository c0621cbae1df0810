/*
 * Starts a second device, an A1, then opens each row of the first device's settings and checks the
 * screen it leads to by class name and toolbar title, returning to device settings after each.
 */
package com.cyvinor.settings;

import org.junit.Test;

import standin.Amplifier;

import static org.junit.Assert.assertTrue;

public class DeviceSettingsRowsTest extends SettingsTestBase {
    /** A second device, an A1, for the IR row that only A1s have (the A3 has the party row). */
    private final Amplifier a1 = new Amplifier("A1", "SNA10001", 20);

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        a1.deviceName = "Den Amp";
        a1.start();
        try {
            // Waits up to 30 s for five zone names on the main screen before navigating, and the
            // result is asserted so that a slow start fails here.
            assertTrue(host.pumpUntil(() -> host.find("zoneName").size() == 5, 30000));
            openDeviceSettings();
            assertOpens("Input Names", "Activity_AnalogInputNames", "Input Names");
            assertOpens("Party", "Activity_PartyZone", "Party Zone");
            assertOpens("Zone 1", "Activity_ZoneSettings", "Zone 1");
            assertOpens("Bus 1 Out", "Activity_BusOutput", "Bus 1 Output");
            // Goes back to the list of devices, where the A1 appears under the name set before it
            // started.
            host.back();
            assertTrue(host.pumpUntil(() -> !host.find("Den Amp").isEmpty(), 10000));
            host.tap("Den Amp", 0);
            assertOpens("IR Control", "Activity_IrControl", "IR Control");
        } finally {
            // Stopped in finally so the second device does not outlive a failing test.
            a1.stop();
        }
    }

    /**
     * Ends with the app on device settings again, so calls can follow one another.
     */
    private void assertOpens(String row, String screen, String title) {
        host.tap(row, 0);
        host.pumpUntil(() -> host.top().getClass().getSimpleName().equals(screen), 5000);
        String shown = host.screen();
        assertTrue(shown, shown.startsWith("== " + screen + "\n") && shown.contains("[toolbar_title] " + title + "\n"));
        host.back();
        host.pumpUntil(() -> host.top().getClass().getSimpleName().equals("Activity_DeviceSettings"), 5000);
    }
}
