/*
 * Tests ApiServerManager's interface watchdog against an Amplifier. A discovered interface enters
 * serverIpMap with its hostname, is removed once it stops answering while the watchdog runs, and
 * is added again when discovery sees it later. The manager comes from getInstance and outlives
 * each test, so stop halts the watchdog and the amplifier after every test. The second test uses a
 * second Amplifier at an address of its own.
 */
package com.cyvinor.rules;

import com.cyvinor.AppHost;
import com.cyvinor.comms.ApiServerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Amplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiInterfaceDropTest {
    private final Amplifier amp = new Amplifier("A1", "SNAPI0001", 40);
    private final AppHost host = new AppHost();
    private final ApiServerManager api = ApiServerManager.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void stop() {
        api.stopApiInterfaceWatchdog();
        amp.stop();
    }

    @Test
    public void anInterfaceThatStopsAnsweringIsDroppedAndFoundAgainLater() throws Exception {
        String ip = amp.zones.get(0).address;
        amp.start();
        AppHost.setWifi(true);
        api.apiDiscoverySawInterface(ip);
        // Discovery alone puts the address into serverIpMap, within 5 s.
        assertTrue(host.pumpUntil(() -> api.serverIpMap.containsKey(ip), 5000));
        // The hostname read from the interface carries the amplifier's serial.
        assertEquals("standin-SNAPI0001", api.getHostname(ip));

        amp.stop();
        // The watchdog is started only after the amplifier has stopped, so its first checks find
        // no answer.
        api.startApiInterfaceWatchdog();
        assertTrue(host.pumpUntil(() -> !api.serverIpMap.containsKey(ip), 8000));
        // Once dropped, the address's hostname reads back as an empty string.
        assertEquals("", api.getHostname(ip));
        // The watchdog is stopped again, so the entry added next comes from the discovery call.
        api.stopApiInterfaceWatchdog();

        amp.start();
        api.apiDiscoverySawInterface(ip);
        assertTrue(host.pumpUntil(() -> api.serverIpMap.containsKey(ip), 5000));
    }

    @Test
    public void aRenameThatOnlyChangesLetterCaseIsReadAgain() throws Exception {
        Amplifier hub = new Amplifier("A1", "SNAPI0002", 41);  // its own address: the manager outlives a test
        String ip = hub.zones.get(0).address;
        hub.start();
        try {
            AppHost.setWifi(true);
            api.apiDiscoverySawInterface(ip);
            assertTrue(host.pumpUntil(() -> api.serverIpMap.containsKey(ip), 5000));
            // Only the letter case of the hostname changes.
            hub.api.put("hostname", "Standin-SNAPI0002");
            api.startApiInterfaceWatchdog();
            // The watchdog must read the name again and store it in its new case within 8 s.
            assertTrue(host.pumpUntil(() -> "Standin-SNAPI0002".equals(api.getHostname(ip)), 8000));
        } finally {
            hub.stop();
        }
    }
}
