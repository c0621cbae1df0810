/*
 * Checks the ModuleManager's list and lookup rules: each test registers zones on loopback
 * addresses through the discovery entry point, closes their links, sets serial, port, Status flag
 * and streaming flag by hand, then compares the manager's lists, counts and lookups with those
 * zones.
 */
package com.cyvinor.rules;

import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.NamedInput;
import com.cyvinor.models.VsslModule;
import com.cyvinor.models.VsslModule.RealMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Which zones and devices the lists that the screens show hold. Each test starts and ends with no modules. */
@RunWith(RobolectricTestRunner.class)
public class ModuleListsTest {
    private final ModuleManager manager = ModuleManager.getInstance();
    /**
     * Each zone takes the next address, which gives getModule(ip) a distinct key for every zone.
     */
    private int nextAddress = 200;   // nothing answers there; each zone's links are closed at once

    /**
     * Runs before and after each test, since the singleton outlives a test and leftover modules
     * would change what another test sees.
     */
    @Before
    @After
    public void noModules() {
        manager.clearAllModules();
    }

    /** A zone as discovery adds it; answered = its Status reply came, with this serial and port. */
    private VsslModule zone(String serial, int port, boolean answered) {
        String ip = "127.0.0." + nextAddress++;
        // Registers the zone under its address as discovery does, so the lookup by that address on
        // the next line returns it.
        manager.lSsdpDiscoverySawModule("Zone " + port, ip);
        VsslModule module = manager.getModule(ip);
        module.mcuSocket.close();
        module.luciSocket.close();
        module.vsslSerial = serial;
        module.portNumber = (byte) port;
        module.haveReceivedStatusResponse = answered;
        module.isStreamingEnabled = true;
        return module;
    }

    @Test
    public void theZoneListKeepsZonesNotYetAnsweredAndDropsDisabledOnes() {
        VsslModule silent = zone(null, 0, false);
        silent.isStreamingEnabled = false;
        VsslModule disabled = zone("SN1", 1, true);
        disabled.isStreamingEnabled = false;
        VsslModule enabled = zone("SN1", 2, true);
        // A zone still waiting for Status stays even with streaming off, an answered zone with
        // streaming off is dropped, and discovery order is kept.
        assertEquals(Arrays.asList(silent, enabled), manager.getEnabledModules());
    }

    @Test
    public void devicesAreListedOncePerSerialWhateverItsCaseOnceTheyAnswered() {
        zone("", 1, true);                           // no serial yet
        zone("SNB1", 1, false);                      // no Status yet
        VsslModule b2 = zone("SNB1", 2, true);
        VsslModule b7 = zone("snb1", 7, true);       // the same device
        VsslModule c7 = zone("SNC1", 7, true);
        // One entry per device: the first answered SNB1 zone stands for it, and the blank-serial
        // and unanswered zones are left out.
        assertEquals(Arrays.asList(b2, c7), manager.getVisibleDevices());
        assertSame(b7, manager.getModule("SNB1", (byte) 7));
        assertSame(b2, manager.getModule("snb1", (byte) 2));
        // The only SNB1 zone on port 1 has not answered, so the lookup gives null.
        assertNull(manager.getModule("SNB1", (byte) 1));
    }

    @Test
    public void promptsCountEachAnsweredDeviceOnce() {
        VsslModule b1 = zone("SNB1", 1, true);
        VsslModule b7 = zone("SNB1", 7, true);
        VsslModule c7 = zone("SNC1", 7, true);
        VsslModule d7 = zone("SND1", 7, false);
        b1.numberOfModulesThatNeedGoogleHomeSetup = b7.numberOfModulesThatNeedGoogleHomeSetup = 2;
        c7.numberOfModulesThatNeedGoogleHomeSetup = 1;
        d7.numberOfModulesThatNeedGoogleHomeSetup = 5;
        c7.isDeviceRegisteredWithVssl = true;
        // SNB1's 2 is counted once for its two zones and SNC1 adds 1, while SND1's 5 is left out
        // because it never answered: 2 + 1 = 3.
        assertEquals(3, manager.getTotalZonesThatHaveNotSetupGoogleCast());
        // SNC1 is registered and SND1 has not answered, which leaves SNB1, given as its first
        // zone.
        assertEquals(Arrays.asList(b1), manager.getDevicesThatNeedRegistration());
    }

    @Test
    public void aNewDeviceNameReachesEveryZoneOfTheDeviceThePartyZoneToo() {
        VsslModule b1 = zone("SNB1", 1, true);
        VsslModule b7 = zone("SNB1", 7, true);
        b7.isPartyZone = true;
        VsslModule c7 = zone("SNC1", 7, true);
        manager.updateDeviceName("snb1", "Den");
        assertEquals("Den", b1.deviceName);
        assertEquals("Den", b7.deviceName);   // the name that the rename's event carries
        assertNull(c7.deviceName);
    }

    @Test
    public void onlyTheInputsOfTheDevicesTypeAreOfferedByName() {
        zone(null, 0, false);                        // a zone listed first that has not answered yet
        VsslModule a1 = zone("SNA1R", 7, true);
        a1.deviceType = VsslModule.VsslDeviceType.A1;
        for (RealMap input : RealMap.values()) {
            // Clears every input's name so that only the names set below count.
            manager.setZoneLocalName("SNA1R", input, null);
        }
        manager.setZoneLocalName("SNA1R", RealMap.rm_local_2, "Tape");   // an input the A1 lacks
        assertFalse(manager.deviceHasNamedInputs("SNA1R"));

        manager.setZoneLocalName("SNA1R", RealMap.rm_coax, "TV");
        manager.setZoneLocalName("SNA1R", RealMap.rm_optical_in, "CD");
        assertTrue(manager.deviceHasNamedInputs("SNA1R"));
        List<NamedInput> named = manager.getDeviceInputsThatHaveBeenNamed(a1);
        assertEquals(2, named.size());
        assertEquals("CD", named.get(0).name);
        assertEquals(RealMap.rm_optical_in, named.get(0).router);
        // Optical comes first though coax was named first, so the list does not follow naming
        // order.
        assertEquals(RealMap.rm_coax, named.get(1).router);
    }
}
