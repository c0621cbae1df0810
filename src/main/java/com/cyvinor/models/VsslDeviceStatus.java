/*
 * Builds a one-time snapshot of per-zone play states for the device that a reference module
 * belongs to. The constructor copies ModuleManager's module list, sets the zone count from the
 * device type, then fills playStates by looking up each zone's module in that copy. The copy is
 * then dropped, so both private methods only work during construction. A zone with no matching
 * module is marked Problem and sets isProblemDetected.
 */
package com.cyvinor.models;

import android.content.Context;

import java.util.ArrayList;

public class VsslDeviceStatus {
    public int zoneCount;
    ArrayList<VsslModule> allModules;
    public VsslModule referenceModule;
    public VsslModule.VsslPlayState[] playStates;
    public boolean isProblemDetected;
    private Context mContext;

    public VsslDeviceStatus(VsslModule referenceModule, Context context) {
        /* Initialize class variables. */
        this.referenceModule = referenceModule;
        mContext = context;
        // Lookups iterate this copy rather than the shared list.
        allModules = new ArrayList<VsslModule>(ModuleManager.getInstance().modules);

        /* Determine amount of zones */
        zoneCount = VsslModule.getVsslDeviceTypeModuleCount(this.referenceModule.deviceType);
        // A3 and A6 get one zone beyond the type's module count for the party zone.
        if ((this.referenceModule.deviceType == VsslModule.VsslDeviceType.A3) ||
                (this.referenceModule.deviceType == VsslModule.VsslDeviceType.A6)) {
            zoneCount++;
        }

        getPlayStates();

        /* Clean up references. */
        allModules = null;
    }

    /**
     * Fills playStates with the play state of each zone of the reference device.
     * The fourth zone of an A3 and the only zone of an A1 are read from port 7.
     */
    private void getPlayStates() {
        int portNumber;

        playStates = new VsslModule.VsslPlayState[zoneCount];

        for(int i = 0; i < zoneCount; i++){
            portNumber = i + 1;
            // An A3's index 3 reads the party zone port instead of port 4, and an A1's index 0
            // reads it instead of port 1.
            if ((referenceModule.deviceType == VsslModule.VsslDeviceType.A3 && i == 3) ||
                    (referenceModule.deviceType == VsslModule.VsslDeviceType.A1 && i == 0)) {
                portNumber = VsslModule.PARTY_ZONE_NUMBER;
            }
            playStates[i] = getModulePlayState(referenceModule.vsslSerial, portNumber);
        }
    }

    private VsslModule.VsslPlayState getModulePlayState(String vsslSerial, int portNumber) {
        VsslModule.VsslPlayState result = VsslModule.VsslPlayState.Stopped;

        byte port = (byte)portNumber;
        // The first module matching both port and serial decides the result: not yet reported
        // gives Stopped, streaming disabled gives Disabled.
        for (VsslModule module: this.allModules) {
            if ((module.portNumber == port) &&
                    (module.vsslSerial != null) && (module.vsslSerial.length() > 0) &&
                    (module.vsslSerial.equalsIgnoreCase(vsslSerial))) {
                if (!module.haveReceivedStatusResponse) {
                    result = VsslModule.VsslPlayState.Stopped;
                }
                else {
                    if (!module.isStreamingEnabled) {
                        result = VsslModule.VsslPlayState.Disabled;
                    }
                    else {
                        result = module.playState;
                    }
                }

                return result;
            }
        }
        // Reached only when no module matches; the flag is never cleared.
        isProblemDetected = true;
        return VsslModule.VsslPlayState.Problem;
    }
}
