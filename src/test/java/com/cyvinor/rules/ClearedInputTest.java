package com.cyvinor.rules;

import com.cyvinor.AppTestBase;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule.RealMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts zone 1 on local input 1 and zone 2 on local input 2. It then clears the router setting of
 * both inputs after renaming input 2 and emptying input 1's name. Only zone 1 must be taken off
 * its input, to code 0, while zone 2 stays on code 4.
 */
public class ClearedInputTest extends AppTestBase {
    {
        amp.zone(1).input = 3;   // local input 1
        amp.zone(2).input = 4;   // local input 2
    }

    @Test
    public void clearingAnInputsNameTakesOnlyTheZonesOnItOffIt() {
        ModuleManager manager = ModuleManager.getInstance();
        // The test waits until the app's modules report both inputs, before changing names.
        assertTrue(host.pumpUntil(() -> on(1, RealMap.rm_local_1) && on(2, RealMap.rm_local_2), 5000));
        // Input 2 is given a name before its clear, and input 1 is given an empty name before its
        // clear.
        manager.setZoneLocalName(amp.serial, RealMap.rm_local_2, "Tape");   // still named: zone 2 keeps it
        manager.clearModuleFromClearedRouterSetting(amp.serial, RealMap.rm_local_2);
        manager.setZoneLocalName(amp.serial, RealMap.rm_local_1, "");
        manager.clearModuleFromClearedRouterSetting(amp.serial, RealMap.rm_local_1);

        assertTrue(host.pumpUntil(() -> amp.zone(1).input == 0, 5000));
        // A further 300 ms of pumping checks that zone 2 is not changed late.
        host.pump(300);
        assertEquals(4, amp.zone(2).input);
    }

    /**
     * True once the app has a module for this serial and port and it reports that input; a missing
     * module gives false.
     */
    private boolean on(int port, RealMap input) {
        return ModuleManager.getInstance().getModule(amp.serial, (byte) port) != null
                && ModuleManager.getInstance().getModule(amp.serial, (byte) port).analogInputSource == input;
    }
}
