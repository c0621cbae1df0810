/*
 * Holds the app-side state of one zone of a networked audio module and keeps it in step with JSON
 * messages from the device. setDeviceInfo is the entry point: each DeviceInfoCommand (Status,
 * Source, Eq, Enables) names one message layout, and its keys are copied into the public fields. A
 * missing key is only logged, so earlier values survive. Several steps use fields that an earlier
 * Status message set: the zone id, serial and device type become the keys when Source and Eq pass
 * input names to ModuleManager. Paired helpers translate between the enums and the numeric codes
 * used on the wire. The remaining methods derive display text, play and stream state, and group
 * membership from the stored fields, and changes are announced on the default EventBus.
 */
package com.cyvinor.models;

import android.content.Context;
import android.util.Log;

import com.cyvinor.BroadcastEvents.Event_EqValueChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleCountChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleVolume;
import com.cyvinor.R;
import com.cyvinor.comms.LuciConnection;
import com.cyvinor.comms.LuciInboundConnection;
import com.cyvinor.comms.ModuleConnection;
import com.cyvinor.database.Db_Registration;
import com.cyvinor.utilities.Utilities;

import java.util.Hashtable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in public, non-final fields, and this class has no synchronization, so a reader
 * sees whatever the last setDeviceInfo call or direct assignment left there.
 */
public class VsslModule {

    /**
     * luciSocket and mcuSocket are both created in the constructor from the same IP address;
     * luciInboundSocket is not assigned anywhere in this class.
     */
    public LuciConnection luciSocket;
    public ModuleConnection mcuSocket;
    public LuciInboundConnection luciInboundSocket;
    /**
     * Set once by the constructor, then used to build both connections and to tag each
     * Event_ModuleVolume that a Status message posts.
     */
    public String ipAddressString;

    /**
     * Copied from the Status key "ts" and narrowed to a byte, so values above 127 wrap negative.
     */
    public byte numberOfModulesThatNeedGoogleHomeSetup;

    public String versionString;

    // zone id reported by the module ("id")
    public byte portNumber;

    // module serial ("mc")
    public String vsslSerial;

    public boolean doesDbContainRegistration;
    public boolean hasCheckedDbForRegistration;

    public String name;

    // true when zone is "address 7" of this module
    public boolean isPartyZone;

    /**
     * Set from Status "pa": true when the narrowed value is 1 or byte 0xFF (a JSON 255 becomes -1
     * and matches), false for any other value such as 0 or 2.
     */
    public boolean isInParty;

    /**
     * From Status "vol", narrowed to a byte, so a JSON 200 is stored as -56; the same narrowed
     * value is posted in Event_ModuleVolume as soon as it is set.
     */
    public byte masterVolume;

    /**
     * Constants are matched to wire codes by the explicit switches in getLibreSource, not by
     * ordinal: DddmsSlave is code 12 although its ordinal is 11. Codes 11, 18 and 20 have no
     * constant.
     */
    public enum LibreSource {
        None,Airplay,Dmr,Dmp,Spotify,Usb,SdCard,Melon,vTuner,TuneIn,Miracast,DddmsSlave,MYSTERY_13,
        DdmsLineIn,LineIn,AppleDevice,DirectUrl,Bluetooth,Deezer,Tidal,Favorites,GCastForAudio,ExternalSource,MYSTERY_114,
        MYSTERY_111,MYSTERY_255
    }

    /**
     * Replaced from Status "lb"; any value other than None makes setDeviceInfo request the UI over
     * luciSocket, and isZoneStreaming reads it.
     */
    public LibreSource source = LibreSource.None;

    /**
     * Chooses which key layout setDeviceInfo parses; getDeviceInfoCommand gives each a number
     * (Status 8, Eq 9, Enables 10, Source 0).
     */
    public enum DeviceInfoCommand {
        Source, Status, Eq, Enables
    }

    /**
     * The getRealMap switches assign codes 0 to 17 in the same order as these declarations, e.g.
     * rm_libre_1 is 9 and rm_coax is 17; the codes come from those switches, not from ordinal().
     */
    public enum RealMap {
        rm_input_none,
        rm_bus_1,
        rm_bus_2,
        rm_local_1,
        rm_local_2,
        rm_local_3,
        rm_local_4,
        rm_local_5,
        rm_local_6,
        rm_libre_1,
        rm_libre_2,
        rm_libre_3,
        rm_libre_4,
        rm_libre_5,
        rm_libre_6,
        rm_libre_7,
        rm_optical_in,
        rm_coax
    }

    /**
     * Routing value from Status "rm", decoded by getRealMap(byte); a code outside 0..17 becomes
     * rm_input_none.
     */
    public RealMap realMap = RealMap.rm_input_none;

    /**
     * Keys "eq1" to "eq7" are filled by Eq messages. Each value is narrowed through byte before
     * boxing, so it lies in -128..127 (a JSON 250 is stored as -6). A band that never arrived
     * reads as 100 through getModuleEqValue.
     */
    public Hashtable<String, Integer> eq = new Hashtable<>();



    /**
     * Wire codes are 1, 3 and 6; the constructor assumes A6 until a Status message carries "tp".
     */
    public enum VsslDeviceType {A1, A3, A6}

    public enum GroupType {Party,Ddms,None}


    // group info...
    public byte groupMasterMask;
    /**
     * From Enables "GRS". isZoneGroupSlave treats 0 and byte 255 (-1) as not a slave and any other
     * value as a slave. groupMasterMask comes from "GRM" and is read as a bit set, where bit i
     * stands for zone index i.
     */
    public byte groupSlaveSourcePort;

    /**
     * True only when Status "wr" is exactly 0; any other value clears it.
     */
    public boolean isStreamingEnabled;
    /**
     * True when Status "as" is positive after narrowing, so 1..127 give true, while 0 and 128..255
     * (read as negative, e.g. 200 becomes -56) give false.
     */
    public boolean isAnalogPlaying;
    /**
     * True only when Status "rg" is 1.
     */
    public boolean isDeviceRegisteredWithVssl;

    /**
     * Wire codes: STREAMING_FIRST 0, ANALOG_FIRST 1; UNKNOWN encodes as -1 and is what any other
     * code decodes to.
     */
    public enum SourcePriority {STREAMING_FIRST,ANALOG_FIRST,UNKNOWN}

    /**
     * Wire codes: On 0, StandBy 1, DeepSleep 2; UNKNOWN encodes as -1 and is what any other code
     * decodes to.
     */
    public enum PowerState {On, StandBy, DeepSleep, UNKNOWN}

    /**
     * Zone id 7 marks the party zone. In setDeviceInfo it sets isPartyZone, triggers the
     * registration lookup, keeps "inSrc" out of analogInputSource and sends a wakeup when the zone
     * is not On; fromLocalNameChannel maps it to rm_local_1.
     */
    public static final byte PARTY_ZONE_NUMBER = 7;

    /**
     * True only when Enables "eqsw" is 1.
     */
    public boolean isEqEnabled;
    /**
     * Inverted sense: true whenever Enables "ECO" is anything but 1, so 0 gives true and 1 gives
     * false.
     */
    public boolean isEcoEnabled;
    public boolean isAlwaysOnEnabled;
    /**
     * True only when Status "mt" is 1.
     */
    public boolean isMute;
    /**
     * True for any non-zero Eq "mono", e.g. 1 or 2.
     */
    public boolean isMono;
    /**
     * Both bus flags are true only when Enables "BF1" or "BF2" is exactly 1.
     */
    public boolean isBus1OutFixed;
    public boolean isBus2OutFixed;
    public boolean isDarkModeEnabled;
    public String deviceName;
    /**
     * From Source "dev"; firmwareVersion below comes from Source "ver" in the same message.
     */
    public String productName;
    public String firmwareVersion;
    /**
     * From Enables "Bvr", unlike firmwareVersion, which a Source message sets.
     */
    public String bootloaderVersion;
    /**
     * From Enables "fxv", narrowed to a byte.
     */
    public byte standbyVolume;
    public byte leftOffsetVolume;
    public byte rightOffsetVolume;

    /**
     * Names from Source "B1Nm" and "B2Nm"; each is also passed to ModuleManager under a RealMap
     * chosen by deviceType.
     */
    public String bus1InName;
    public String bus2InName;

    /**
     * From Eq "AiNm"; also published as the local name of this zone's channel unless this is the
     * party zone of a non-A1 device.
     */
    public String analogInputName;

    /**
     * Decoded from Source "B1Src" and "B2Src"; both stay rm_input_none from the constructor until
     * a Source message arrives.
     */
    public RealMap bus1OutSource;
    public RealMap bus2OutSource;

    /**
     * Expected to be JSON text holding a "Window CONTENTS" object. Both metadata getters parse it
     * afresh on every call, and null makes them return an empty string. It is not assigned in this
     * class.
     */
    public String songMetaData;

    public byte netState;

    public byte defaultOnVolume;

    public byte subCrossoverValue;
    /**
     * Decoded from Status "ac" by getDevicePlayState(byte); starts as Stopped.
     */
    public VsslPlayState playState;
    /**
     * From Enables "inSrc", but never updated on the party zone, where it keeps rm_input_none or
     * whatever was last assigned.
     */
    public RealMap analogInputSource;

    public VsslDeviceType deviceType;

    /**
     * Set true by the constructor; nothing in this class clears it.
     */
    public boolean isWaitingOnDeviceInfoChainMessages;
    /**
     * Set true once a Status message parses as a JSON object, even if some of its keys were
     * missing. A string that fails to parse leaves it unchanged.
     */
    public boolean haveReceivedStatusResponse;

    /**
     * From Enables "SP"; UNKNOWN until the first Enables message or when the code is not 0 or 1.
     */
    public SourcePriority sourcePriority;

    /**
     * From Enables "Pwr"; UNKNOWN until the first Enables message or when the code is not 0, 1 or
     * 2.
     */
    public PowerState powerState;


    /**
     * Fills defaults that hold until the first device messages arrive: no routed inputs, Stopped,
     * A6, and UNKNOWN priority and power. Both connections are built at once from ipAddress,
     * because the Status path of setDeviceInfo may call luciSocket and the Enables path may call
     * mcuSocket.
     */
    public VsslModule(String modName, String ipAddress) {
        name = modName;
        ipAddressString = ipAddress;
        bus1OutSource = RealMap.rm_input_none;
        bus2OutSource = RealMap.rm_input_none;
        isWaitingOnDeviceInfoChainMessages = true;
        deviceType = VsslDeviceType.A6;
        playState = VsslPlayState.Stopped;
        analogInputSource = RealMap.rm_input_none;
        sourcePriority = SourcePriority.UNKNOWN;
        powerState = PowerState.UNKNOWN;

        mcuSocket = new ModuleConnection(ipAddressString);
        luciSocket = new LuciConnection(ipAddressString);
    }

    //-----------------------------------------------------------------------------------------------
    public void setDeviceInfo(VsslModule.DeviceInfoCommand deviceInfoCmd, String sourceJson) {

        // Parses sourceJson in the layout that deviceInfoCmd names and copies each known key into
        // its field. Every key has its own try/catch, so a missing or mistyped key only logs a
        // warning and leaves that field at its previous value; only text that is not a JSON object
        // skips the whole message. Integer keys are narrowed with (byte), so wire values above 127
        // wrap negative before any comparison or lookup.
        Utilities.dbcRequire(sourceJson != null && sourceJson.length() > 0, "passed an empty json string");

        JSONObject json;
        switch (deviceInfoCmd) {
            case Status:

                if (sourceJson != null) {
                    try {
                        json = new JSONObject(sourceJson);

                        try {
                            // Read first because both party-zone checks below compare against it.
                            // If "id" is absent, portNumber keeps its prior value, which is 0 on a
                            // fresh object.
                            portNumber = (byte) json.getInt("id");
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'id' field not in json: " + e.toString());
                        }

                        // isPartyZone is only ever set here and never cleared, so once a zone
                        // reports id 7 it stays marked as the party zone.
                        if (portNumber == PARTY_ZONE_NUMBER) {
                            isPartyZone = true;
                        }

                        try {
                            // Narrowing matters for the Problem code: a JSON 255 becomes -1 and
                            // decodes to Problem, while 100 decodes to Disabled.
                            playState = getDevicePlayState((byte) json.getInt("ac"));
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'ac' field not in json: " + e.toString());
                        }

                        try {
                            // Must be read before the registration lookup below, and it is the
                            // serial that later Source and Eq messages use as the ModuleManager
                            // key.
                            vsslSerial = json.getString("mc");
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'mc' field not in json: " + e.toString());
                        }

                        if (portNumber == PARTY_ZONE_NUMBER) {
                            // The lookup uses the serial just stored; if "mc" was missing, it uses
                            // whatever serial an earlier message left.
                            Db_Registration.getRegistration(vsslSerial);
                        }

                        try {
                            masterVolume = (byte) json.getInt("vol");

                            // Posted only when "vol" is present, because it sits inside that key's
                            // try; a message without "vol" posts no volume event.
                            EventBus.getDefault().post(new Event_ModuleVolume(ipAddressString, masterVolume));

                        } catch (JSONException e) {
                            Log.w("VsslModule", "'vol' field not in json: " + e.toString());
                        }

                        try {
                            isMute = (byte) json.getInt("mt") == 1;
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'mt' field not in json: " + e.toString());
                        }

                        try {
                            byte inParty = (byte) json.getInt("pa");
                            // Example: "pa" 1 gives true, 255 narrows to -1 (0xFF) and gives true,
                            // and 0 gives false.
                            isInParty = inParty == 1 || inParty == (byte) 0xFF;
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'pa' field not in json: " + e.toString());
                        }

                        try {
                            realMap = getRealMap((byte) json.getInt("rm"));
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'rm' field not in json: " + e.toString());
                        }

                        try {
                            numberOfModulesThatNeedGoogleHomeSetup = (byte) json.getInt("ts");
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'ts' field not in json: " + e.toString());
                        }

                        try {
                            // Passed as an int without byte narrowing, so 255 reaches the switch
                            // intact and maps to MYSTERY_255, and 111 and 114 keep their codes.
                            this.source = getLibreSource(json.getInt("lb"));
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'lb' field not in json: " + e.toString());
                        }

                        // Tested after this message's "lb" has been applied; if "lb" was missing,
                        // the old source decides whether to request the UI.
                        if (this.source != LibreSource.None) {
                            luciSocket.send_mb42_getUi();
                        }

                        try {
                            // An unknown "tp" code falls back to A6 through the default branch of
                            // getVsslDeviceType(int).
                            deviceType = getVsslDeviceType(json.getInt("tp"));
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'tp' field not in json: " + e.toString());
                        }

                        try {
                            // Example: "wr" 0 gives true and 1 gives false.
                            isStreamingEnabled = (byte) json.getInt("wr") == 0;
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'wr' field not in json: " + e.toString());
                        }

                        try {
                            isAnalogPlaying = (byte) json.getInt("as") > 0;
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'as' field not in json: " + e.toString());
                        }

                        try {
                            isDeviceRegisteredWithVssl = (byte) json.getInt("rg") == 1;
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'rg' field not in json: " + e.toString());
                        }

                        haveReceivedStatusResponse = true;

                        // Posted once per parsed Status message, after every field has been
                        // stored, so listeners read the updated values.
                        EventBus.getDefault().post(new Event_ModuleCountChanged());

                        // Runs last, so it sees this module fully updated by the message.
                        Utilities.checkLaunchUrlAgainstIp(this);

                    } catch (JSONException e) {
                        Log.w("VsslModule", "Problem with sourceJson: " + e.toString());
                    }
                }
                break;

            case Source:

                if (sourceJson != null) {
                    try {
                        json = new JSONObject(sourceJson);

                        try {
                            // Example: "B1Src" 16 decodes to rm_optical_in and 2 to rm_bus_2.
                            bus1OutSource = getRealMap((byte) json.getInt("B1Src"));
                        } catch (JSONException e) {
                            Log.w("setDeviceInfo", "'B1Src' field not in json: " + e.toString());
                        }

                        try {
                            bus2OutSource = getRealMap((byte) json.getInt("B2Src"));
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'B2Src' field not in json: " + e.toString());
                        }

                        try {
                            bus1InName = json.getString("B1Nm");
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'B1Nm' field not in json: " + e.toString());
                        }

                        // These names are stored under the serial and device type from earlier
                        // Status messages. A1 stores bus 1's name under rm_optical_in and bus 2's
                        // under rm_coax, A3 uses rm_bus_1 and rm_optical_in, and A6 uses rm_bus_1
                        // and rm_bus_2. The call runs even when "B1Nm" was missing, and then it
                        // passes the earlier bus1InName.
                        if (this.deviceType == VsslDeviceType.A1) {
                            ModuleManager.getInstance().setZoneLocalName(this.vsslSerial, RealMap.rm_optical_in, bus1InName);
                        } else {
                            ModuleManager.getInstance().setZoneLocalName(this.vsslSerial, RealMap.rm_bus_1, bus1InName);
                        }

                        try {
                            bus2InName = json.getString("B2Nm");
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'B2Nm' field not in json: " + e.toString());
                        }

                        // All three device types have a branch here, so the final else runs only
                        // when deviceType is null.
                        if (this.deviceType == VsslDeviceType.A6) {
                            ModuleManager.getInstance().setZoneLocalName(this.vsslSerial, RealMap.rm_bus_2, bus2InName);
                        } else if (this.deviceType == VsslDeviceType.A3) {
                            ModuleManager.getInstance().setZoneLocalName(this.vsslSerial, RealMap.rm_optical_in, bus2InName);
                        } else if (this.deviceType == VsslDeviceType.A1) {
                            ModuleManager.getInstance().setZoneLocalName(this.vsslSerial, RealMap.rm_coax, bus2InName);
                        } else {
                            Utilities.dbcRequire(false, "Have not yet implemented this device type");
                        }

                        try {
                            productName = json.getString("dev");
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'dev' field not in json: " + e.toString());
                        }

                        try {
                            firmwareVersion = json.getString("ver");
                        } catch (JSONException e) {
                            Log.w("VsslModule", "'ver' field not in json: " + e.toString());
                        }

                    } catch (JSONException e) {
                        Log.w("VsslModule", "Problem with sourceJson: " + e.toString());
                    }
                }

                break;

            case Eq:

                try {
                    json = new JSONObject(sourceJson);

                    try {
                        // Any non-zero "mono" sets mono, e.g. 1 gives true.
                        isMono = (byte) json.getInt("mono") != 0;
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'mono' field not in json: " + e.toString());
                    }

                    try {
                        analogInputName = json.getString("AiNm");
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'AiNm' field not in json: " + e.toString());
                    }

                    // The condition skips only the party zone of a non-A1 device. Other zones map
                    // their id through fromLocalNameChannel, e.g. zone 3 to rm_local_3. An A1
                    // party zone (id 7) maps to rm_local_1, which toLocalNameChannel sends as
                    // channel 1 for A1.
                    if (this.portNumber != PARTY_ZONE_NUMBER || (this.portNumber == PARTY_ZONE_NUMBER && this.deviceType == VsslDeviceType.A1)) {
                        RealMap localName = fromLocalNameChannel(this.portNumber);
                        ModuleManager.getInstance().setZoneLocalName(this.vsslSerial, localName, this.analogInputName);
                    }

                    try {
                        // Each band is narrowed through byte and then widened back to int, so a
                        // JSON 250 is stored as -6 and 5 stays 5. A missing band keeps its earlier
                        // entry.
                        eq.put("eq1", (int) (byte) json.getInt("eq1"));
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'eq1' field not in json: " + e.toString());
                    }

                    try {
                        eq.put("eq2", (int) (byte) json.getInt("eq2"));
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'eq2' field not in json: " + e.toString());
                    }

                    try {
                        eq.put("eq3", (int) (byte) json.getInt("eq3"));
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'eq3' field not in json: " + e.toString());
                    }

                    try {
                        eq.put("eq4", (int) (byte) json.getInt("eq4"));
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'eq4' field not in json: " + e.toString());
                    }

                    try {
                        eq.put("eq5", (int) (byte) json.getInt("eq5"));
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'eq5' field not in json: " + e.toString());
                    }

                    try {
                        eq.put("eq6", (int) (byte) json.getInt("eq6"));
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'eq6' field not in json: " + e.toString());
                    }

                    try {
                        eq.put("eq7", (int) (byte) json.getInt("eq7"));
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'eq7' field not in json: " + e.toString());
                    }

                    // Posted once after all seven bands, even when some were missing, and tagged
                    // with the serial and zone id stored by Status.
                    EventBus.getDefault().post(new Event_EqValueChanged(vsslSerial, portNumber));

                } catch (JSONException e) {
                    Log.w("VsslModule", "Problem with sourceJson: " + e.toString());
                }

                break;

            case Enables:
                JSONObject enabledJson;
                try {
                    enabledJson = new JSONObject(sourceJson);

                    try {
                        // Example: "ECO" 0 sets isEcoEnabled true, and "ECO" 1 sets it false.
                        isEcoEnabled = (byte) enabledJson.getInt("ECO") != 1;
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'ECO' field not in json: " + e.toString());
                    }

                    try {
                        isEqEnabled = (byte) enabledJson.getInt("eqsw") == 1;
                        // Posted only when "eqsw" is present, since it sits inside that key's try
                        // block.
                        EventBus.getDefault().post(new Event_EqValueChanged(vsslSerial, portNumber));
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'eqsw' field not in json: " + e.toString());
                    }

                    try {
                        // Read and narrowed before the party-zone test, so a missing "inSrc" logs
                        // a warning on every zone, the party zone included.
                        byte inSrcI = (byte) enabledJson.getInt("inSrc");
                        if (this.portNumber != PARTY_ZONE_NUMBER) {
                            // do not set this on the party zone
                            analogInputSource = getRealMap(inSrcI);
                        }
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'inSrc' field not in json: " + e.toString());
                    }

                    try {
                        // Example: "SP" 0 gives STREAMING_FIRST and 1 gives ANALOG_FIRST; 2 gives
                        // UNKNOWN, and the check below receives false.
                        sourcePriority = getSourcePriority((byte) enabledJson.getInt("SP"));
                        Utilities.dbcRequire(sourcePriority != SourcePriority.UNKNOWN, "Invalid Source Priority");
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'SP' field not in json: " + e.toString());
                    }

                    try {
                        isBus1OutFixed = (byte) enabledJson.getInt("BF1") == 1;
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'BF1' field not in json: " + e.toString());
                    }

                    try {
                        isBus2OutFixed = (byte) enabledJson.getInt("BF2") == 1;
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'BF2' field not in json: " + e.toString());
                    }

                    try {
                        powerState = getPowerState((byte) enabledJson.getInt("Pwr"));
                        Utilities.dbcRequire(powerState != PowerState.UNKNOWN, "Invalid Power State");
                        // Any state other than On triggers a wakeup, but only on the party zone;
                        // other zones just record the state.
                        if (powerState != PowerState.On && this.portNumber == PARTY_ZONE_NUMBER) {
                            mcuSocket.sendWakeupDevice();
                        }
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'Pwr' field not in json: " + e.toString());
                    }

                    try {
                        bootloaderVersion = enabledJson.getString("Bvr");
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'Bvr' field not in json: " + e.toString());
                    }

                    try {
                        // Stored as a raw byte; isZoneInGroup and getGroupMasterCount read its
                        // bits 0 to 7.
                        groupMasterMask = (byte) enabledJson.getInt("GRM");
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'GRM' field not in json: " + e.toString());
                    }

                    try {
                        // Example: "GRS" 255 is stored as -1, and that, like 0, makes
                        // isZoneGroupSlave return false.
                        groupSlaveSourcePort = (byte) enabledJson.getInt("GRS");
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'GRS' field not in json: " + e.toString());
                    }

                    try {
                        // Narrowed to a byte like the other volumes, so 128..255 are stored
                        // negative.
                        standbyVolume = (byte) enabledJson.getInt("fxv");
                    } catch (JSONException e) {
                        Log.w("VsslModule", "'fxv' field not in json: " + e.toString());
                    }

                } catch (JSONException e) {
                    Log.w("VsslModule", "Problem with enabledJson: " + e.toString());
                }

                break;

            default:
                break;
        }

    }

    //-----------------------------------------------------------------------------------------------
    public static byte getSourcePriority(SourcePriority sp) {
        // Encodes a priority for the wire: STREAMING_FIRST 0, ANALOG_FIRST 1, anything else -1. It
        // is the inverse of getSourcePriority(byte) for the two known values.
        byte sourcePriority;
        switch (sp) {
            case STREAMING_FIRST:
                sourcePriority = 0;
                break;
            case ANALOG_FIRST:
                sourcePriority = 1;
                break;
            default:
                sourcePriority = -1;
                break;
        }

        return sourcePriority;
    }

    //-----------------------------------------------------------------------------------------------
    public static SourcePriority getSourcePriority(byte sp) {
        // Decodes the wire code: 0 gives STREAMING_FIRST, 1 gives ANALOG_FIRST, and every other
        // byte, -1 included, gives UNKNOWN.
        SourcePriority sourcePriority;
        switch (sp) {
            case 0:
                sourcePriority = SourcePriority.STREAMING_FIRST;
                break;
            case 1:
                sourcePriority = SourcePriority.ANALOG_FIRST;
                break;
            default:
                sourcePriority = SourcePriority.UNKNOWN;
                break;
        }

        return sourcePriority;
    }

    //-----------------------------------------------------------------------------------------------
    public static byte getPowerState(PowerState state) {
        // Encodes a power state: On 0, StandBy 1, DeepSleep 2, and UNKNOWN -1.
        byte powerState;
        switch (state) {
            case On:
                powerState = 0;
                break;
            case StandBy:
                powerState = 1;
                break;
            case DeepSleep:
                powerState = 2;
                break;
            default:
                powerState = -1;
                break;
        }

        return powerState;
    }

    //-----------------------------------------------------------------------------------------------
    public static PowerState getPowerState(byte state) {
        // Decodes 0, 1 and 2 to On, StandBy and DeepSleep; any other byte gives UNKNOWN, which the
        // Enables branch reports through dbcRequire.
        PowerState powerState;
        switch (state) {
            case 0:
                powerState = PowerState.On;
                break;
            case 1:
                powerState = PowerState.StandBy;
                break;
            case 2:
                powerState = PowerState.DeepSleep;
                break;
            default:
                powerState = PowerState.UNKNOWN;
                break;
        }

        return powerState;
    }

    //-----------------------------------------------------------------------------------------------
    public int getDeviceInfoCommand(DeviceInfoCommand deviceInfoCmd) {
        // Maps a message kind to its command number: Status 8, Eq 9, Enables 10. Source and the
        // fallback both return 0, so a 0 result alone does not say which one applied.
        int retValue;

        switch (deviceInfoCmd) {
            case Status:
                retValue = 8;
                break;

            case Eq:
                retValue = 9;
                break;

            case Enables:
                retValue = 10;
                break;

            case Source:
                retValue = 0;
                break;

            default:
                retValue = 0;
                Utilities.dbcRequire(false, "Invalid DeviceInfoCommand");
                break;
        }

        return retValue;
    }

    //-----------------------------------------------------------------------------------------------
    public enum VsslSetPlayState {Resume, Stop, Pause}

    //-----------------------------------------------------------------------------------------------
    public byte getVsslSetPlayState(VsslSetPlayState vaps) {
        // Codes for requesting a play state: Resume 0, Stop 1, Pause 2. They differ from the
        // reported-state codes of getDevicePlayState, where 1 means Playing rather than Stop.
        byte vssl_playStates;

        switch (vaps) {
            case Pause:
                vssl_playStates = 2;
                break;

            case Resume:
                vssl_playStates = 0;
                break;

            case Stop:
                vssl_playStates = 1;
                break;

            default:
                vssl_playStates = 0;
                Utilities.dbcRequire(false, "Invalid VsslSetPlayState");
                break;
        }

        return vssl_playStates;
    }

    //-----------------------------------------------------------------------------------------------
    public VsslSetPlayState getVsslSetPlayState(byte vssl_playStates) {
        // Inverse of the encoder above for 0, 1 and 2; any other byte reports through dbcRequire
        // and yields Stop.
        VsslSetPlayState vaps;

        switch (vssl_playStates) {
            case 2:
                vaps = VsslSetPlayState.Pause;
                break;

            case 0:
                vaps = VsslSetPlayState.Resume;
                break;

            case 1:
                vaps = VsslSetPlayState.Stop;
                break;

            default:
                vaps = VsslSetPlayState.Stop;
                Utilities.dbcRequire(false, "Invalid VsslSetPlayState");
                break;
        }

        return vaps;
    }

    /**
     * States a zone reports in Status "ac": Stopped 0, Playing 1, Paused 2, Disabled 100, Problem
     * -1.
     */
    public enum VsslPlayState {Stopped, Playing, Paused, Disabled, Problem}

    //-----------------------------------------------------------------------------------------------
    public byte getDevicePlayState(VsslPlayState vaps) {
        // Encodes a reported play state. Problem is -1, which as an unsigned wire byte is 255, and
        // Disabled is 100.
        byte vssl_playStates;

        switch (vaps) {
            case Stopped:
                vssl_playStates = 0;
                break;

            case Playing:
                vssl_playStates = 1;
                break;

            case Paused:
                vssl_playStates = 2;
                break;

            case Disabled:
                vssl_playStates = 100;
                break;

            case Problem:
                vssl_playStates = -1;
                break;

            default:
                vssl_playStates = 0;
                Utilities.dbcRequire(false, "Invalid VsslPlayState");
                break;
        }

        return vssl_playStates;
    }

    //-----------------------------------------------------------------------------------------------
    public VsslPlayState getDevicePlayState(byte vssl_playStates) {
        // Decodes Status "ac" after byte narrowing, so a JSON 255 arrives as -1 and matches
        // Problem. An unlisted code such as 3 reports through dbcRequire and yields Stopped.
        VsslPlayState vaps;

        switch (vssl_playStates) {
            case 0:
                vaps = VsslPlayState.Stopped;
                break;

            case 100:
                vaps = VsslPlayState.Disabled;
                break;

            case 1:
                vaps = VsslPlayState.Playing;
                break;

            case 2:
                vaps = VsslPlayState.Paused;
                break;

            case -1:
                vaps = VsslPlayState.Problem;
                break;

            default:
                vaps = VsslPlayState.Stopped;
                Utilities.dbcRequire(false, "Invalid VsslPlayState");
                break;
        }

        return vaps;
    }

    public enum DdmsStatus {Master, Slave}

    //-----------------------------------------------------------------------------------------------
    public int getDdmsStatus(DdmsStatus state) {
        // Returns the int code for a group role: Master 77, Slave 83, and 0 only on the fallback
        // path.
        int ddmsStatus;

        switch (state) {
            case Master:
                ddmsStatus = 77;
                break;

            case Slave:
                ddmsStatus = 83;
                break;

            default:
                ddmsStatus = 0;
                Utilities.dbcRequire(false, "Invalid DdmsStatus");
                break;
        }

        return ddmsStatus;
    }

    //-----------------------------------------------------------------------------------------------
    public static int getVsslDeviceType(VsslDeviceType type) {
        // The code is the digit in the constant's name (A6 6, A3 3, A1 1).
        // getVsslDeviceTypeModuleCount reuses the same number as a module count.
        int deviceType;
        switch (type) {
            case A6:
                deviceType = 6;

                break;
            case A3:
                deviceType = 3;

                break;
            case A1:
                deviceType = 1;

                break;
            default:
                deviceType = 0;
                Utilities.dbcRequire(false, "Invalid VsslDeviceType");
                break;
        }

        return deviceType;
    }

    //-----------------------------------------------------------------------------------------------
    public static VsslDeviceType getVsslDeviceType(int type) {
        // Decodes "tp": 1, 3 and 6 map to A1, A3 and A6. Any other value reports through
        // dbcRequire and yields A6, the same default the constructor uses.
        VsslDeviceType deviceType;
        switch (type) {
            case 1:
                deviceType = VsslDeviceType.A1;

                break;
            case 3:
                deviceType = VsslDeviceType.A3;

                break;
            case 6:
                deviceType = VsslDeviceType.A6;

                break;

            default:
                deviceType = VsslDeviceType.A6;
                Utilities.dbcRequire(false, "Invalid VsslDeviceType");
                break;
        }

        return deviceType;
    }

    //-----------------------------------------------------------------------------------------------

    public String getVsslDeviceTypeString(VsslDeviceType vsslDeviceType) {
        // Display label with a dot, e.g. A3 gives "A.3"; the fallback gives "unknown".
        String vsslDeviceTypeString;
        switch (vsslDeviceType) {
            case A6:
                vsslDeviceTypeString = "A.6";
                break;

            case A3:
                vsslDeviceTypeString = "A.3";
                break;

            case A1:
                vsslDeviceTypeString = "A.1";
                break;
            default:
                vsslDeviceTypeString = "unknown";
                Utilities.dbcRequire(false, "Invalid VsslDeviceType");
                break;
        }
        return vsslDeviceTypeString;
    }


    //-----------------------------------------------------------------------------------------------
    public static int getVsslDeviceTypeModuleCount(VsslDeviceType vsslDeviceType) {
        // Returns the type code as the module count, so A6 gives 6, A3 gives 3 and A1 gives 1; the
        // two meanings are tied together through this call.
        return getVsslDeviceType(vsslDeviceType);
    }

    /**
     * Selects which volume value an MCU request addresses; the codes come from the two
     * getMcuVolumeOffset methods below.
     */
    public enum McuVolumeOffset {Standby, Left, Right, Both, DefaultOn, UNKNOWN}

    /**
     * Codes: Standby 0, Left 1, Right 2, Both 3, DefaultOn 8. UNKNOWN has no code and falls to the
     * default, which returns 0.
     */
    public int getMcuVolumeOffset(McuVolumeOffset mcuVolumeOffset) {
        int voloffset;

        switch (mcuVolumeOffset) {
            case Standby:
                voloffset = 0;
                break;

            case Left:
                voloffset = 1;
                break;

            case Right:
                voloffset = 2;
                break;

            case Both:
                voloffset = 3;
                break;

            case DefaultOn:
                voloffset = 8;
                break;

            default:
                voloffset = 0;
                Utilities.dbcRequire(false, "Invalid McuVolumeOffset");
                break;
        }

        return voloffset;
    }

    /**
     * Inverse of the encoder above: 0, 1, 2, 3 and 8 decode, while 4 to 7 and anything else give
     * UNKNOWN, and the value is reported through dbcRequire.
     */
    public McuVolumeOffset getMcuVolumeOffset(byte value) {
        McuVolumeOffset mcuVolumeOffset;
        switch (value) {
            case 0:
                mcuVolumeOffset = McuVolumeOffset.Standby;
                break;
            case 1:
                mcuVolumeOffset = McuVolumeOffset.Left;
                break;
            case 2:
                mcuVolumeOffset = McuVolumeOffset.Right;
                break;
            case 3:
                mcuVolumeOffset = McuVolumeOffset.Both;
                break;
            case 8:
                mcuVolumeOffset = McuVolumeOffset.DefaultOn;
                break;
            default:
                mcuVolumeOffset = McuVolumeOffset.UNKNOWN;
                Utilities.dbcRequire(false, "Invalid McuVolumeOffset value: " + value);
                break;
        }

        return mcuVolumeOffset;
    }

    //-----------------------------------------------------------------------------------------------
    public static byte getRealMap(RealMap map) {
        // Static encoder from RealMap to its wire byte, e.g. rm_local_1 gives 3 and rm_optical_in
        // gives 16; every constant has a case.
        byte realMap;

        switch (map) {

            case rm_input_none:
                realMap = 0;
                break;

            case rm_bus_1:
                realMap = 1;
                break;

            case rm_bus_2:
                realMap = 2;
                break;

            case rm_local_1:
                realMap = 3;
                break;

            case rm_local_2:
                realMap = 4;
                break;

            case rm_local_3:
                realMap = 5;
                break;

            case rm_local_4:
                realMap = 6;
                break;

            case rm_local_5:
                realMap = 7;
                break;

            case rm_local_6:
                realMap = 8;
                break;

            case rm_libre_1:
                realMap = 9;
                break;

            case rm_libre_2:
                realMap = 10;
                break;

            case rm_libre_3:
                realMap = 11;
                break;

            case rm_libre_4:
                realMap = 12;
                break;

            case rm_libre_5:
                realMap = 13;
                break;

            case rm_libre_6:
                realMap = 14;
                break;

            case rm_libre_7:
                realMap = 15;
                break;

            case rm_optical_in:
                realMap = 16;
                break;

            case rm_coax:
                realMap = 17;
                break;

            default:
                Utilities.dbcRequire(false, "Invalid RealMap");
                realMap = 0;
                break;
        }

        return realMap;
    }

    //-----------------------------------------------------------------------------------------------
    public RealMap getRealMap(byte realMap) {
        // Instance decoder for the same codes. setDeviceInfo uses it for "rm", "B1Src", "B2Src"
        // and "inSrc". A value outside 0..17 reports through dbcRequire and gives rm_input_none.
        RealMap rm;

        switch (realMap) {

            case 0:
                rm = RealMap.rm_input_none;
                break;

            case 1:
                rm = RealMap.rm_bus_1;
                break;

            case 2:
                rm = RealMap.rm_bus_2;
                break;

            case 3:
                rm = RealMap.rm_local_1;
                break;

            case 4:
                rm = RealMap.rm_local_2;
                break;

            case 5:
                rm = RealMap.rm_local_3;
                break;

            case 6:
                rm = RealMap.rm_local_4;
                break;

            case 7:
                rm = RealMap.rm_local_5;
                break;

            case 8:
                rm = RealMap.rm_local_6;
                break;

            case 9:
                rm = RealMap.rm_libre_1;
                break;

            case 10:
                rm = RealMap.rm_libre_2;
                break;

            case 11:
                rm = RealMap.rm_libre_3;
                break;

            case 12:
                rm = RealMap.rm_libre_4;
                break;

            case 13:
                rm = RealMap.rm_libre_5;
                break;

            case 14:
                rm = RealMap.rm_libre_6;
                break;

            case 15:
                rm = RealMap.rm_libre_7;
                break;

            case 16:
                rm = RealMap.rm_optical_in;
                break;

            case 17:
                rm = RealMap.rm_coax;
                break;

            default:
                rm = RealMap.rm_input_none;
                Utilities.dbcRequire(false, "Invalid RealMap");
                break;
        }

        return rm;
    }

    //---------------------------------------------------------------------------------

    public static String getRealMapName(RealMap map, Context c) {
        // Looks up a localized label through c, so c must be non-null for every branch. The
        // returned text comes from string resources, not from the names that setZoneLocalName
        // stores.
        switch (map) {

            case rm_input_none:
                return c.getResources().getString(R.string.router_input_none_string);

            case rm_bus_1:
                return c.getResources().getString(R.string.router_input_bus1_string);

            case rm_bus_2:
                return c.getResources().getString(R.string.router_input_bus2_string);

            // The local inputs reuse the libre string resources, so rm_local_n and rm_libre_n show
            // the same label.
            case rm_local_1:
                return c.getResources().getString(R.string.router_input_libre1_string);

            case rm_local_2:
                return c.getResources().getString(R.string.router_input_libre2_string);

            case rm_local_3:
                return c.getResources().getString(R.string.router_input_libre3_string);

            case rm_local_4:
                return c.getResources().getString(R.string.router_input_libre4_string);

            case rm_local_5:
                return c.getResources().getString(R.string.router_input_libre5_string);

            case rm_local_6:
                return c.getResources().getString(R.string.router_input_libre6_string);

            case rm_libre_1:
                return c.getResources().getString(R.string.router_input_libre1_string);

            case rm_libre_2:
                return c.getResources().getString(R.string.router_input_libre2_string);

            case rm_libre_3:
                return c.getResources().getString(R.string.router_input_libre3_string);

            case rm_libre_4:
                return c.getResources().getString(R.string.router_input_libre4_string);

            case rm_libre_5:
                return c.getResources().getString(R.string.router_input_libre5_string);

            case rm_libre_6:
                return c.getResources().getString(R.string.router_input_libre6_string);

            case rm_libre_7:
                return c.getResources().getString(R.string.router_input_libre7_string);

            case rm_optical_in:
                return c.getResources().getString(R.string.router_input_optical_in_string);

            case rm_coax:
                return c.getResources().getString(R.string.router_input_coax_in_string);

            default:
                Utilities.dbcRequire(false, "Invalid RealMap");
                return c.getResources().getString(R.string.router_input_none_string);
        }
    }

    //-----------------------------------------------------------------------------------------------
    public static byte toLocalNameChannel(RealMap map, VsslDeviceType deviceType) {

        // A1 has its own numbering: rm_coax 11, rm_optical_in 10 and rm_local_1 1. Other types use
        // 1..6 for the locals, 10 and 11 for the buses, 12 for optical and 13 for coax.
        // fromLocalNameChannel decodes the non-A1 numbers, so A1's 10 and 11 decode there as
        // rm_bus_1 and rm_bus_2.
        if (deviceType == VsslDeviceType.A1) {
            byte servicePortNumber;
            switch (map) {
                case rm_coax:
                    servicePortNumber = 11;
                    break;

                case rm_optical_in:
                    servicePortNumber = 10;
                    break;

                // use libre 1 as main zone name
                case rm_local_1:
                    servicePortNumber = 1;
                    break;

                default:
                    servicePortNumber = 0;
                    Utilities.dbcRequire(false, "Invalid router");
                    break;
            }

            return servicePortNumber;
        } else {
            byte servicePortNumber;
            switch (map) {
                case rm_local_1:
                    servicePortNumber = 1;
                    break;

                case rm_local_2:
                    servicePortNumber = 2;
                    break;

                case rm_local_3:
                    servicePortNumber = 3;
                    break;

                case rm_local_4:
                    servicePortNumber = 4;
                    break;

                case rm_local_5:
                    servicePortNumber = 5;
                    break;

                case rm_local_6:
                    servicePortNumber = 6;
                    break;

                case rm_bus_1:
                    servicePortNumber = 10;
                    break;

                case rm_bus_2:
                    servicePortNumber = 11;
                    break;

                case rm_optical_in:
                    servicePortNumber = 12;
                    break;

                case rm_coax:
                    servicePortNumber = 13;
                    break;

                default:
                    servicePortNumber = 0;
                    Utilities.dbcRequire(false, "Invalid router");
                    break;
            }

            return servicePortNumber;
        }
    }

    //-----------------------------------------------------------------------------------------------
    public static RealMap fromLocalNameChannel(byte localNameChannel)

    {
        // Decodes a channel number to a RealMap. 1 to 6 give the locals, 7 (the party zone) gives
        // rm_local_1, and 10 to 13 give bus 1, bus 2, optical and coax. Any other number, e.g. 0,
        // 8 or 9, gives rm_input_none without a dbcRequire call.
        RealMap map;

        switch (localNameChannel) {
            case 1:
                map = RealMap.rm_local_1;
                break;

            case 2:
                map = RealMap.rm_local_2;
                break;

            case 3:
                map = RealMap.rm_local_3;
                break;

            case 4:
                map = RealMap.rm_local_4;
                break;

            case 5:
                map = RealMap.rm_local_5;
                break;

            case 6:
                map = RealMap.rm_local_6;
                break;

            // party zone
            case PARTY_ZONE_NUMBER:
                map = RealMap.rm_local_1;
                break;

            case 10:
                map = RealMap.rm_bus_1;
                break;

            case 11:
                map = RealMap.rm_bus_2;
                break;

            case 12:
                map = RealMap.rm_optical_in;
                break;

            case 13:
                map = RealMap.rm_coax;
                break;

            default:
                map = RealMap.rm_input_none;
                break;
        }

        return map;
    }


    //-----------------------------------------------------------------------------------------------
    public int getLibreSource(LibreSource libreSource) {
        // Encodes a source to its wire code, e.g. Spotify 4 and GCastForAudio 24. The MYSTERY_
        // constants return the number in their names.
        int library;

        switch (libreSource) {
            case None:
                library = 0;
                break;

            case Airplay:
                library = 1;
                break;

            case Dmr:
                library = 2;
                break;

            case Dmp:
                library = 3;
                break;

            case Spotify:
                library = 4;
                break;

            case Usb:
                library = 5;
                break;

            case SdCard:
                library = 6;
                break;

            case Melon:
                library = 7;
                break;

            case vTuner:
                library = 8;
                break;

            case TuneIn:
                library = 9;
                break;

            case Miracast:
                library = 10;
                break;

            case DddmsSlave:
                library = 12;
                break;

            case MYSTERY_13:
                library = 13;
                break;

            case DdmsLineIn:
                library = 14;
                break;

            case LineIn:
                library = 15;
                break;

            case AppleDevice:
                library = 16;
                break;

            case DirectUrl:
                library = 17;
                break;

            case Bluetooth:
                library = 19;
                break;

            case Deezer:
                library = 21;
                break;

            case Tidal:
                library = 22;
                break;

            case Favorites:
                library = 23;
                break;

            case GCastForAudio:
                library = 24;
                break;

            case ExternalSource:
                library = 25;
                break;

            case MYSTERY_111:
                library = 111;
                break;

            case MYSTERY_114:
                library = 114;
                break;

            case MYSTERY_255:
                library = 255;
                break;

            default:
                library = 0;
                Utilities.dbcRequire(false, "Invalid LibreSource");
                break;
        }

        return library;
    }

    //-----------------------------------------------------------------------------------------------
    public LibreSource getLibreSource(int libraryValue) {
        // Decodes Status "lb" as an int, so 255 is matched directly. Unlisted codes such as 11, 18
        // or 20 report through dbcRequire and yield MYSTERY_114 rather than None, so they still
        // count as a non-None source.
        LibreSource libreSource;

        switch (libraryValue) {
            case 0:
                libreSource = LibreSource.None;
                break;

            case 1:
                libreSource = LibreSource.Airplay;
                break;

            case 2:
                libreSource = LibreSource.Dmr;
                break;

            case 3:
                libreSource = LibreSource.Dmp;
                break;

            case 4:
                libreSource = LibreSource.Spotify;
                break;

            case 5:
                libreSource = LibreSource.Usb;
                break;

            case 6:
                libreSource = LibreSource.SdCard;
                break;

            case 7:
                libreSource = LibreSource.Melon;
                break;

            case 8:
                libreSource = LibreSource.vTuner;
                break;

            case 9:
                libreSource = LibreSource.TuneIn;
                break;

            case 10:
                libreSource = LibreSource.Miracast;
                break;

            case 12:
                libreSource = LibreSource.DddmsSlave;
                break;

            case 13:
                libreSource = LibreSource.MYSTERY_13;
                break;

            case 14:
                libreSource = LibreSource.DdmsLineIn;
                break;

            case 15:
                libreSource = LibreSource.LineIn;
                break;

            case 16:
                libreSource = LibreSource.AppleDevice;
                break;

            case 17:
                libreSource = LibreSource.DirectUrl;
                break;

            case 19:
                libreSource = LibreSource.Bluetooth;
                break;

            case 21:
                libreSource = LibreSource.Deezer;
                break;

            case 22:
                libreSource = LibreSource.Tidal;
                break;

            case 23:
                libreSource = LibreSource.Favorites;
                break;

            case 24:
                libreSource = LibreSource.GCastForAudio;
                break;

            case 25:
                libreSource = LibreSource.ExternalSource;
                break;

            case 111:
                libreSource = LibreSource.MYSTERY_111;
                break;

            case 114:
                libreSource = LibreSource.MYSTERY_114;
                break;

            case 255:
                libreSource = LibreSource.MYSTERY_255;
                break;

            default:
                libreSource = LibreSource.MYSTERY_114;
                Utilities.dbcRequire(false, "Invalid LibreSource");
                break;
        }

        return libreSource;
    }

    //-----------------------------------------------------------------------------------------------
    public int getModuleEqValue(String eqKey) {
        // Returns the stored band, or 100 when Eq never supplied that key. eqKey must be non-null,
        // because Hashtable.containsKey throws NullPointerException on a null key.
        int eqValue;
        if (this.eq.containsKey(eqKey)) {
            eqValue = this.eq.get(eqKey);
        } else {
            eqValue = 100;
        }

        return eqValue;
    }

    //-----------------------------------------------------------------------------------------------
    public String getCoverArtFromMetaData() {
        // Returns "CoverArtUrl" from the "Window CONTENTS" object of songMetaData. It returns an
        // empty string when songMetaData is null, is not a JSON object, or lacks either key.
        JSONObject json;
        JSONObject windowContentsJson;

        String coverArtLink = "";
        if (songMetaData != null) {
            try {
                json = new JSONObject(songMetaData);

                try {
                    windowContentsJson = json.getJSONObject("Window CONTENTS");
                } catch (JSONException e) {
                    windowContentsJson = null;
                    Log.w("getCoverArtFromMetaData", "'Window CONTENTS' field not in json: " + e.toString());
                }

                if (windowContentsJson != null) {
                    try {
                        coverArtLink = windowContentsJson.getString("CoverArtUrl");
                    } catch (JSONException e) {
                        Log.w("getCoverArtFromMetaData", "'CoverArtUrl' field not in json: " + e.toString());
                    }
                }

            } catch (JSONException e) {
                Log.w("getCoverArtFromMetaData", "Problem with sourceJson: " + e.toString());
            }
        }

        return coverArtLink;
    }

    //-----------------------------------------------------------------------------------------------
    public String getSongTitleFromMetaData() {
        // Builds a display title from "Artist" and "TrackName" inside "Window CONTENTS". Any
        // missing piece is treated as an empty string, and null or unparsable metadata returns "".
        JSONObject json;
        JSONObject windowContentsJson;

        String artistName = "";
        String trackName = "";
        String songName = "";

        if (songMetaData != null) {
            try {
                json = new JSONObject(songMetaData);

                try {
                    windowContentsJson = json.getJSONObject("Window CONTENTS");
                } catch (JSONException e) {
                    windowContentsJson = null;
                    Log.w("getCoverArtFromMetaData", "'Window CONTENTS' field not in json: " + e.toString());
                }

                if (windowContentsJson != null) {
                    try {
                        artistName = windowContentsJson.getString("Artist");
                    } catch (JSONException e) {
                        Log.w("getCoverArtFromMetaData", "'Artist' field not in json: " + e.toString());
                    }

                    try {
                        trackName = windowContentsJson.getString("TrackName");
                    } catch (JSONException e) {
                        Log.w("getCoverArtFromMetaData", "'TrackName' field not in json: " + e.toString());
                    }
                }

                // Example: artist "A" and track "T" give "A - T"; only "T" gives "T"; only "A"
                // gives "A"; both empty leave "".
                if (artistName.length() > 0 || trackName.length() > 0) {
                    if (artistName.length() == 0) {
                        songName = trackName;
                    } else if (trackName.length() == 0) {
                        songName = artistName;
                    } else {
                        songName = artistName + " - " + trackName;
                    }
                }

            } catch (JSONException e) {
                Log.w("getCoverArtFromMetaData", "Problem with sourceJson: " + e.toString());
            }
        }

        return songName;
    }

    //-----------------------------------------------------------------------------------------------
    public boolean isZonePlaying() {
        // Paused counts as playing here, so only Stopped, Disabled and Problem return false.
        return this.playState == VsslModule.VsslPlayState.Playing
                || this.playState == VsslModule.VsslPlayState.Paused;
    }

    //-----------------------------------------------------------------------------------------------
    public boolean isZoneStreaming() {
        // Only Airplay, Spotify and GCastForAudio count as streaming; every other source,
        // including MYSTERY_ codes, returns false.
        return this.source == LibreSource.Airplay
                || this.source == LibreSource.Spotify
                || this.source == LibreSource.GCastForAudio;
    }

    //-----------------------------------------------------------------------------------------------
    public boolean isZoneGroupSlave() {
        // Example: "GRS" 3 makes this zone a slave, while 0 or 255 (stored as -1) do not.
        return groupSlaveSourcePort != (byte) 255 && groupSlaveSourcePort != 0;
    }

    //-----------------------------------------------------------------------------------------------
    public boolean isZoneInGroup(byte index) {
        // A slave is never reported as holding any zone. Otherwise index i tests bit i of
        // groupMasterMask; e.g. mask 0x05 holds zones 0 and 2, so index 2 builds mask 0x04 and
        // returns true.
        if (!isZoneGroupSlave()) {
            int zoneMask = 0x01 << index;
            if ((groupMasterMask & zoneMask) == zoneMask) {
                return true;
            }
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------------
    public int getGroupMasterCount() {

        // Returns 0 for a slave; otherwise it counts the set bits of groupMasterMask.
        if (isZoneGroupSlave()) {
            return 0;
        } else {
            int groupCount = 0;
            // Tests bits 0 to 7. The byte is sign-extended before the AND, but each mask has a
            // single bit at or below bit 7, so only bit i is tested; e.g. 0x85 counts bits 0, 2
            // and 7 and gives 3.
            for (int i = 0; i <= 7; i++) {
                int zoneMask = 0x01 << i;
                if ((groupMasterMask & zoneMask) == zoneMask) {
                    groupCount++;
                }
            }
            return groupCount;
        }
    }

}
