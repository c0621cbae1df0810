package com.cyvinor.models;

import android.text.TextUtils;
import android.util.Log;

import com.cyvinor.BroadcastEvents.Event_DeviceNameChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleCountChanged;
import com.cyvinor.BroadcastEvents.Event_PingTimeout;
import com.cyvinor.BroadcastEvents.Event_ZoneNameChange;
import com.cyvinor.comms.BackgroundPing;
import com.cyvinor.comms.Control4DiscoverySocket;
import com.cyvinor.comms.LibreDiscoverSocket;
import com.cyvinor.comms.UrcDiscoverySocket;
import com.cyvinor.comms.VsslApiDiscoverSocket;
import com.cyvinor.database.Db_Zone;
import com.cyvinor.utilities.FirebaseEvents;
import com.cyvinor.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Singleton that contains the primary store of SW to HW module information.
 */

/**
 * Todo: Enhance the PING mechanism to remove modules that have not responded for 'x' amount of time or have had failed pings for 'x'.
 */

public class ModuleManager {

    /**
     * Keyed by IP address; used only as a fast "already seen" check so that a repeat discovery
     * reply does not add a second VsslModule for the same address.
     */
    public Hashtable<String, Boolean> moduleMap = new Hashtable<String, Boolean>();
    /**
     * Holds one entry per discovered address, so a single device with several zones appears here
     * once per zone. Background threads read it while discovery adds to it, which is why most
     * loops below catch ConcurrentModificationException.
     */
    public ArrayList<VsslModule> modules = new ArrayList<VsslModule>();
    public static final int PING_TIMEOUT_MILLIS = 2000;

    public final int MODULE_SEARCH_PERIOD_MILLIS = 3000; // How often to broadcast module search messages to VSSL modules on the LAN.
    private volatile boolean keepSearchingForModules = false;

    /**
     * With a 2000 ms ping timeout this gives a 4000 ms period, so each round of pings can time out
     * before the next round starts.
     */
    public final int WATCHDOG_PERIOD_MILLIS = PING_TIMEOUT_MILLIS + 2000; // Ping module for module existence checking.
    private volatile boolean keepModuleWatchdogRunning = false;

    public final int DB_CACHE_PERIOD_MILLIS = 5000; // Save module state/params (i.e. zone names, etc.)
    private volatile boolean keepRecordingModuleCache = false;

    /**
     * Get the correct instance of the ModuleManager singleton
     * @return the ModuleManager singleton
     */
    public static ModuleManager getInstance() {
        return ourInstance;
    }

    private static ModuleManager ourInstance = new ModuleManager();

    private ModuleManager() {

    }

    private Map<String, String> zoneLocalName = new HashMap<String, String>();

    /**
     * Called from discovery. A new address adds a module and announces the count change. A known
     * address only updates the name, and posts Event_ZoneNameChange only when the name differs by
     * more than letter case.
     */
    public void lSsdpDiscoverySawModule(String name, String ipAddressString) {
        if (!moduleMap.containsKey(ipAddressString)) {
           moduleMap.put(ipAddressString, true);
                VsslModule module = new VsslModule(name, ipAddressString);
            modules.add(module);
            EventBus.getDefault().post(new Event_ModuleCountChanged());
        }
        else {
            VsslModule module = getModule(ipAddressString);
            if (module != null) {
                if(module.name.compareToIgnoreCase(name) != 0) {
                    module.name = name;
                    EventBus.getDefault().post(new Event_ZoneNameChange());
                }
            }
        }
    }

    public VsslModule getModule(String ipAddressString) {
        for (VsslModule module: modules) {
            if (module.ipAddressString.equals(ipAddressString)) {
                return module;
            }
        }
        return null;
    }

    /**
     * Skips modules that have no serial yet, so a later module can still match. A null
     * serialNumber gives null.
     */
    public VsslModule getModuleFromSerialNumber(String serialNumber) {
        try {
            for (VsslModule module: modules) {
                if(module == null || module.vsslSerial == null || serialNumber == null)
                    continue;
                if (module.vsslSerial.compareToIgnoreCase(serialNumber) == 0) {
                    return module;
                }
            }
        } catch (ConcurrentModificationException ex) {
        }
        return null;
    }

    public void stopAllModulesPlayState() {
        try {
            for (VsslModule module: modules) {
                // Every module must already have an mcuSocket, otherwise this throws
                // NullPointerException.
                module.mcuSocket.sendSetPlayState(module.portNumber, module.getVsslSetPlayState(VsslModule.VsslSetPlayState.Stop));
            }
        } catch (ConcurrentModificationException ex) {
        }
    }

    public void factoryResetDevice(VsslModule module) {
        module.mcuSocket.sendSetFactoryReset();
        // Records the time of the reset request in global state.
        VsslGlobalState.getInstance().lastFactoryReset_utc = Utilities.getUtc();
    }

    private void cleanUpSockets(VsslModule module) {
        if(module.mcuSocket != null)
            module.mcuSocket.close();
        if(module.luciSocket != null)
            module.luciSocket.close();
        if(module.luciInboundSocket != null)
            module.luciInboundSocket.close();

    }

    /**
     * Sockets are closed before the lists are cleared, so no open socket is left without an owner.
     * An interrupted loop still clears both lists.
     */
    public void clearAllModules() {
        try {
            for (VsslModule module : modules) {
                cleanUpSockets(module);
            }
        } catch(ConcurrentModificationException ex) {
        }
        modules.clear();
        moduleMap.clear();
    }

    /**
     * Must remove the entry from moduleMap as well as from modules. If it stayed in the map, a
     * later discovery of the same IP would fall into the rename branch and the module would never
     * be added again.
     */
    private void forgetModule(VsslModule module) {
        cleanUpSockets(module);
        moduleMap.remove(module.ipAddressString);
        modules.remove(module);
    }

    /**
     * Checks whether the given module is playing (or paused) as part of a party zone.
     * A party zone module that is playing or paused counts directly. A module that is in party
     *  on the external source is checked through the play state of its device's port 7 module.
     * @param controllerModule The module to test. Can be a HTPC or A3 External Input module.
     * @return true if the module is playing or paused in a party zone.
     */
    public boolean isModulePlayingInPartyZone(VsslModule controllerModule) {
        if(controllerModule.isPartyZone && (controllerModule.playState == VsslModule.VsslPlayState.Playing ||
                controllerModule.playState == VsslModule.VsslPlayState.Paused)) {
            // controllerModule is the party zone and is playing or paused.
            return true;
        }
        if (controllerModule.isInParty && controllerModule.source == VsslModule.LibreSource.ExternalSource) {
            // controllerModule is in external input, check if the port 7 module is playing.
            VsslModule htpcModule = ModuleManager.getInstance().getModule(controllerModule.vsslSerial, VsslModule.PARTY_ZONE_NUMBER);
            if(htpcModule == null)
                return false;
            if (htpcModule.playState == VsslModule.VsslPlayState.Playing ||
                    htpcModule.playState == VsslModule.VsslPlayState.Paused) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns whether no module in the given list has the same serial number as the given module.
     * Used so that each device is listed only once.
     * @param vsslModule The module whose serial number is compared.
     * @param moduleList Variable representing an ArrayList of modules to check a serial number against.
     * @return True if the given module's serial number is not the same as a serial number of any module in the provided moduleList argument. False otherwise.
     */
    private boolean isUniqueDevice(VsslModule vsslModule, ArrayList<VsslModule> moduleList){
        // Serials are compared without regard to case. The serial of every module in moduleList
        // must be non-null, which callers ensure by filtering on non-empty serials first.
        try {
            for(VsslModule module: moduleList){
                if(module.vsslSerial.compareToIgnoreCase(vsslModule.vsslSerial) == 0){
                    return false;
                }
            }
        } catch(ConcurrentModificationException ex){
        }
        return true;
    }

    /**
     * Event generated from the BackgroundPing class.
     * Only invoked when a PING has failed for a given timeout period.
     * Remove the device from the moduleMap and modules data structures, as
     * we no longer need to track the module.
     * @param event The event details.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_PingTimeout event) {
        // Runs on the main thread. Returning right after forgetModule avoids continuing an
        // iteration over a list that was just modified.
        for(VsslModule module: modules) {
            if (module.ipAddressString.equals(event.host)) {
                Log.d("ModuleManager", "Event_PingTimeout expired module: " + module.name + " ip: " + module.ipAddressString);
                forgetModule(module);
                EventBus.getDefault().post(new Event_ModuleCountChanged());
                return;
            }
        }
    }

    /**
     * Returns one representative module per physical device: the first module in the list with a
     * status response and a serial.
     */
    public ArrayList<VsslModule> getVisibleDevices() {
        ArrayList<VsslModule> visibleDevices;
        visibleDevices= new ArrayList<VsslModule>();

        try {
            for (VsslModule module : modules) {
                if ((module.haveReceivedStatusResponse) &&
                        (!TextUtils.isEmpty(module.vsslSerial)) &&
                        (isUniqueDevice(module, visibleDevices))) {
                    visibleDevices.add(module);
                }
            }
        } catch (ConcurrentModificationException ex) {
        }

        return visibleDevices;
    }

    /**
     * Get the modules which are enabled, plus those that have not reported their status yet
     * @return the list of modules
     */
    public ArrayList<VsslModule> getEnabledModules() {
        ArrayList<VsslModule> modulesList = new ArrayList<VsslModule>();

        try {
            for (VsslModule module : modules) {
                // Modules that have not answered yet are included, because whether they are
                // enabled is still unknown.
                if (   (!module.haveReceivedStatusResponse) ||
                        (module.isStreamingEnabled)) {

                    modulesList.add(module);
                }
            }
        } catch (ConcurrentModificationException ex) {
        }

        return modulesList;
    }

    /**
     * Like getVisibleDevices, one module per device, limited to devices not yet registered.
     */
    public ArrayList<VsslModule> getDevicesThatNeedRegistration() {
        ArrayList<VsslModule> registrationDevices;

        registrationDevices= new ArrayList<VsslModule>();
        try {
            for (VsslModule module : modules) {
                if ((module.haveReceivedStatusResponse) &&
                        (!module.isDeviceRegisteredWithVssl) &&
                        (!TextUtils.isEmpty(module.vsslSerial)) &&
                        (isUniqueDevice(module, registrationDevices))) {
                    registrationDevices.add(module);
                }
            }
        } catch (ConcurrentModificationException ex) {
        }

        return registrationDevices;
    }

    /**
     * Gets the total amount of number of zones across all visible IMA devices.
     * @return Number of zones without Cast Audio setup.
     */
    public int getTotalZonesThatHaveNotSetupGoogleCast() {
        int moduleCount;
        ArrayList<VsslModule> visibleModulesList;

        moduleCount = 0;
        visibleModulesList = getVisibleDevices();
        for(VsslModule module: visibleModulesList) {
            // Each device contributes its own count of zones that still need setup. Summing over
            // one module per device avoids counting the same device twice.
            moduleCount += module.numberOfModulesThatNeedGoogleHomeSetup;
        }

        return moduleCount;
    }

    /**
     * Get the specific module for a VSSL Zone.
     * @param vsslSerial The device serial number.
     * @param portNumber The zone to locate. Must be >= 1 and <= 7
     * @return the VSSL module for the zone.
     */
    public VsslModule getModule(String vsslSerial, byte portNumber) {
        VsslModule result = null;

        // Only modules that have answered a status request can match, so a zone that is still
        // silent gives null.
        Utilities.dbcRequire(vsslSerial != null, "serialNumber can't be null");
        Utilities.dbcRequire((portNumber >= 1) && (portNumber <= 7), "Invalid portNumber: " + portNumber);
        for (VsslModule module: modules) {
            if (module.haveReceivedStatusResponse &&
                    (!TextUtils.isEmpty(module.vsslSerial)) &&
                    (vsslSerial != null) &&
                    (module.vsslSerial != null) &&
                    (vsslSerial.compareToIgnoreCase(module.vsslSerial) == 0) &&
                    (module.portNumber == portNumber)) {
                result = module;
                break;
            }
        }

        return result;
    }

    /**
     * Get the name of a specific VSSL Zone.
     * @param vsslSerial The VSSL device serial number.
     * @param portNumber The number of the VSSL zone. Must be >= 1 and <= 7
     * @return The name of a specific VSSL Zone. Returns an empty string if no name is found.
     */
    public String getModuleName(String vsslSerial, byte portNumber) {
        String result = "";

        Utilities.dbcRequire(vsslSerial != null, "serialNumber can't be null");

        VsslModule module = getModule(vsslSerial, portNumber);
        if(module != null) {
            if (!module.name.isEmpty())
                result = module.name;
        }
        return result;
    }

    /**
     * vsslSerial must be non-null, because compareToIgnoreCase is called on it. Party zones are
     * left out unless includePartyModeDevices is set.
     */
    public ArrayList<VsslModule> getDeviceModules(String vsslSerial, boolean sorted, boolean includePartyModeDevices) {
        ArrayList<VsslModule> sortedModules = new ArrayList<VsslModule>();

        try {
            for (VsslModule module : modules) {
                if ((!TextUtils.isEmpty(module.vsslSerial)) &&
                        (vsslSerial.compareToIgnoreCase(module.vsslSerial) == 0) &&
                        ((!module.isPartyZone) || (includePartyModeDevices))) {
                    sortedModules.add(module);
                }
            }
        } catch(ConcurrentModificationException ex) {
        }

        if(sorted) {
            Collections.sort(sortedModules, new Comparator_VsslModuleAlphabetic());
        }

        return sortedModules;
    }

    /**
     * Returns only the party modules for the given VSSL serial number.
     * User for looking up the party module when the HTPC Source is changed to external mode.
     * @param vsslSerial The VSSL serial number for which all party modules should to retrieved.
     * @return Only the party modules for the given VSSL serial number.
     */
    public ArrayList<VsslModule> getPartyZoneModules(String vsslSerial){
        ArrayList<VsslModule> partyModules;

        partyModules = new ArrayList<VsslModule>();
        try {
            for (VsslModule module : modules) {
                if ((!TextUtils.isEmpty(module.vsslSerial)) &&
                        (vsslSerial.compareToIgnoreCase(module.vsslSerial) == 0) &&
                        (module.isInParty) && (!module.isPartyZone)) {
                    partyModules.add(module);
                }
            }
        } catch(ConcurrentModificationException ex) {
        }

        // Party members only: modules that are in a party but are not the party zone itself.
        Collections.sort(partyModules, new Comparator_VsslModuleAlphabetic());
        return partyModules;
    }

    public void restartDevice(String vsslSerial) {
        ArrayList<VsslModule> modules = ModuleManager.getInstance().getDeviceModules(vsslSerial, false, true);
        for(VsslModule module: modules) {
            // One restart request is sent through every module of the device, party zones
            // included.
            module.mcuSocket.sendRestartDevice((byte) 0);
        }
    }

    public void saveZoneDataToDb() {
        try {
            for(VsslModule module: modules) {
                Db_Zone.recordZone(module);
            }
        } catch(ConcurrentModificationException ex) {
        }
    }

    /**
     * Sets the device name of all modules of a VSSL Device.
     *
     * @param deviceName Variable representing the name to set
     * @param vsslSerial Variable representing the serial number of the device to set the name to
     */
    public void setAllModulesDeviceName(String deviceName, String vsslSerial){
        ArrayList<VsslModule> vsslModules;

        // Party zones are included: the port 7 zone reports and sends the device name.
        vsslModules = getDeviceModules(vsslSerial, false, true);
        try {
            for (VsslModule vsslModule : vsslModules) {
                vsslModule.deviceName = deviceName;
            }
        } catch (ConcurrentModificationException ex) {
        }
    }

    public void setAllModulesDeviceBusOutputSettings(String vsslSerial, VsslModule.RealMap vsslBus1Input, VsslModule.RealMap vsslBus2Input) {
        ArrayList<VsslModule> vsslModules;

        vsslModules = getDeviceModules(vsslSerial, false, true);
        try {
            for (VsslModule vsslModule : vsslModules) {
                vsslModule.bus1OutSource = vsslBus1Input;
                vsslModule.bus2OutSource = vsslBus2Input;

            }
        } catch (ConcurrentModificationException ex) {
        }
    }

    public void setAllModulesDeviceBusOutputFixed(String vsslSerial, boolean bus1OutFixed, boolean bus2OutFixed) {
        ArrayList<VsslModule> vsslModules;

        vsslModules = getDeviceModules(vsslSerial, false, true);
        try {
            for (VsslModule vsslModule : vsslModules) {
                vsslModule.isBus1OutFixed = bus1OutFixed;
                vsslModule.isBus2OutFixed = bus2OutFixed;

            }
        } catch (ConcurrentModificationException ex) {
        }
    }

    /**
     * Updates the device name and sends request to MCU in order to offload updating to MCU.
     * @param vsslSerial Variable representing serial number of the module.
     * @param deviceName Variable representing the device name.
     */
    public void updateDeviceName(String vsslSerial, String deviceName){
        VsslModule vsslModule;

        if(vsslSerial != null) {
            // The device name is read from and sent to the port 7 zone. Nothing happens if that
            // zone has not reported status yet, or if the name is null, empty or equal ignoring
            // case.
            vsslModule = ModuleManager.getInstance().getModule(vsslSerial, VsslModule.PARTY_ZONE_NUMBER);
            if (vsslModule != null) {
                if (deviceName != null) {
                    if (deviceName.length() > 0) {
                        if ((vsslModule.deviceName == null) || (deviceName.compareToIgnoreCase(vsslModule.deviceName) != 0)) {
                            ModuleManager.getInstance().setAllModulesDeviceName(deviceName, vsslModule.vsslSerial);
                            vsslModule.mcuSocket.sendSetDeviceName(VsslModule.PARTY_ZONE_NUMBER, deviceName);
                            // Posted after setAllModulesDeviceName, so the event carries the new
                            // name.
                            EventBus.getDefault().post(new Event_DeviceNameChanged(vsslModule.vsslSerial, vsslModule.deviceName));
                            FirebaseEvents.getInstance().logAnalyticEvent(FirebaseEvents.AnalyticEvent.RenamedUnit, VsslGlobalState.getInstance().applicationContext);
                        }
                    }
                }
            }
        }
    }

    public VsslModule.RealMap[] getPossibleDeviceInputs(VsslModule.VsslDeviceType deviceType) {
        if (deviceType == VsslModule.VsslDeviceType.A6) {
            return new VsslModule.RealMap[] {
                    VsslModule.RealMap.rm_local_1,
                    VsslModule.RealMap.rm_local_2,
                    VsslModule.RealMap.rm_local_3,
                    VsslModule.RealMap.rm_local_4,
                    VsslModule.RealMap.rm_local_5,
                    VsslModule.RealMap.rm_local_6,
                    VsslModule.RealMap.rm_bus_1,
                    VsslModule.RealMap.rm_bus_2
            };
        }
        else if (deviceType == VsslModule.VsslDeviceType.A3) {
            // any zone on the A3 can have an A3 named input. also, always allow the optical input
            return new VsslModule.RealMap[] {
                    VsslModule.RealMap.rm_local_1,
                    VsslModule.RealMap.rm_local_2,
                    VsslModule.RealMap.rm_local_3,
                    VsslModule.RealMap.rm_bus_1,
                    VsslModule.RealMap.rm_optical_in
            };
        }
        else if (deviceType == VsslModule.VsslDeviceType.A1) {
            // the A1 allows its local, optical and coax inputs
            return new VsslModule.RealMap[] {
                    VsslModule.RealMap.rm_local_1,
                    VsslModule.RealMap.rm_optical_in,
                    VsslModule.RealMap.rm_coax
            };
        } else {
            // Device types with no entry here have no inputs that can be named.
            return new VsslModule.RealMap[] {
            };
        }
    }

    /**
     * Check if a given device has an input that has been named
     * @param serialNumber serial number of the device to test
     * @return True if any of the device's possible inputs has a name. False otherwise.
     */
    public boolean deviceHasNamedInputs(String serialNumber) {
        boolean result = false;

        // Looks only at the first matching module, to get the device type. All modules of a serial
        // are assumed to share it.
        VsslModule module = getModuleFromSerialNumber(serialNumber);

        if (module != null) {
            VsslModule.RealMap[] allInputRouters = ModuleManager.getInstance().getPossibleDeviceInputs(module.deviceType);
            if ((allInputRouters != null) && (allInputRouters.length > 0)) {
                for (VsslModule.RealMap busRouter : allInputRouters) {
                    String externalName = getZoneLocalName(serialNumber, busRouter);
                    if ((externalName != null) && (externalName.length() > 0)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    private String getZoneLocalNameKey(String serialNumber, VsslModule.RealMap busRouter) {
        // The key is built from the router's numeric code, not from the enum name. For example,
        // serial "X" with a code of 3 gives the key "X - 3".
        String busRouterStr = String.valueOf(VsslModule.getRealMap(busRouter));
        return serialNumber + " - " + busRouterStr;
    }

    public void setZoneLocalName(String serialNumber, VsslModule.RealMap busRouter, String name) {
        zoneLocalName.put(getZoneLocalNameKey(serialNumber, busRouter), name);
    }

    public String getZoneLocalName(String serialNumber, VsslModule.RealMap router) {
        return zoneLocalName.get(getZoneLocalNameKey(serialNumber, router));
    }

    public List<NamedInput> getDeviceInputsThatHaveBeenNamed(VsslModule module) {
        List<NamedInput> availableInputs = new ArrayList<NamedInput>();

        VsslModule.RealMap[] allInputRouters = ModuleManager.getInstance().getPossibleDeviceInputs(module.deviceType);
        if ((allInputRouters != null) && (allInputRouters.length > 0)) {
            for (VsslModule.RealMap router : allInputRouters) {
                String externalName = getZoneLocalName(module.vsslSerial, router);
                if ((externalName != null) && (externalName.length() > 0)) {
                    availableInputs.add(new NamedInput(router, externalName, module.vsslSerial));
                }
            }

            // sort alphabetically by name
            Collections.sort(availableInputs, new Comparator<NamedInput>() {
                @Override
                public int compare(NamedInput input1, NamedInput input2) {
                    return input1.name.compareTo(input2.name);
                }
            });
        }

        return availableInputs;
    }

    /**
     * Runs only once the name is already null or empty, meaning the caller clears the name before
     * calling. Zones still routed to that input are then moved to rm_input_none.
     */
    public void clearModuleFromClearedRouterSetting(String serialNumber, VsslModule.RealMap router) {
        String existingName = getZoneLocalName(serialNumber, router);
        if(existingName == null || existingName.isEmpty()) {

            // for each module in the accessory, check if it is set to this router. if so, set it to
            //  rm_input_none. By defining a router as empty, it resets
            //  the accessory to not put it in the available sources list.
            for(VsslModule module : ModuleManager.getInstance().getDeviceModules(serialNumber, false, false)) {
                if(module.analogInputSource == router) {
                    // push rm_input_none to backing mcu instance
                    module.mcuSocket.sendSetRouter(module.portNumber, VsslModule.getRealMap(VsslModule.RealMap.rm_input_none));
                }
            }
        }
    }

    public void startModuleSearch() {
        keepSearchingForModules = true;
        // This thread repeats until stopModuleSearch is called, with no pause between sockets. The
        // pacing comes from how long the socket takes to construct.
        new Thread(new Runnable() { public void run() {
            while (keepSearchingForModules) {
                LibreDiscoverSocket broadcastSocket = new LibreDiscoverSocket(VsslGlobalState.getInstance().applicationContext);
                broadcastSocket.close();
            }
        }}).start();

        if(Utilities.ENABLE_API_SERVER_MONITOR) {
            new Thread(new Runnable() {
                public void run() {
                    while (keepSearchingForModules) {
                        VsslApiDiscoverSocket socket = new VsslApiDiscoverSocket(VsslGlobalState.getInstance().applicationContext);
                        socket.close();
                    }
                }
            }).start();
        }

        // Control4 and URC discovery each run once per call, not in a loop.
        if(VsslGlobalState.getInstance().shouldRunControl4Discovery) {
            runControl4Search();
        }

        if(VsslGlobalState.getInstance().shouldRunUrcDiscovery) {
            runUrcSearch();
        }
    }

    public void stopModuleSearch() {
        keepSearchingForModules = false;
    }

    public void runControl4Search() {
        new Thread(new Runnable() {
            public void run() {
                Control4DiscoverySocket control4BroadcastSocket=new Control4DiscoverySocket(VsslGlobalState.getInstance().applicationContext);
                control4BroadcastSocket.close();
            }
        }).start();
    }

    public void runUrcSearch() {
        new Thread(new Runnable() {
            public void run() {
                UrcDiscoverySocket broadcastSocket = new UrcDiscoverySocket(VsslGlobalState.getInstance().applicationContext);
                broadcastSocket.close();
            }
        }).start();
    }

    public void startModuleWatchdog() {
        // Registers for Event_PingTimeout. stopModuleWatchdog unregisters, so a second start
        // without a stop would register twice.
        EventBus.getDefault().register(this);

        keepModuleWatchdogRunning = true;
        new Thread(new Runnable() { public void run() {
            while (keepModuleWatchdogRunning) {
                // Iterates over a copy, because timeouts remove modules from the live list on the
                // main thread.
                for (VsslModule module: (ArrayList<VsslModule>) modules.clone()) {
                    // The object is created only for its side effect. A timeout is reported back
                    // as an Event_PingTimeout.
                    new BackgroundPing(module);
                }

                try { Thread.sleep(WATCHDOG_PERIOD_MILLIS); }
                catch (InterruptedException ex) {
                    Log.e("ModuleManager", "watchdog error " + ex.toString());
                }
            }
        }}).start();
    }

    public void stopModuleWatchdog() {
        EventBus.getDefault().unregister(this);

        keepModuleWatchdogRunning = false;
    }

    public void startDbCaching() {
        keepRecordingModuleCache = true;
        new Thread(new Runnable() { public void run() {
            while (keepRecordingModuleCache) {
                saveZoneDataToDb();

                try { Thread.sleep(DB_CACHE_PERIOD_MILLIS); }
                catch (InterruptedException ex) {
                    Log.e("ModuleManager dbCaching error: ", ex.toString());
                }
            }
        }}).start();
    }

    public void stopDbCaching() {
        keepRecordingModuleCache = false;
    }
}
