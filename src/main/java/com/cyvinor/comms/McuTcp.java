/*
 * Builds and reads command frames whose first three bytes are a command type byte, a command port
 * byte and a payload length byte, all held in the public buffer array. setMcuCommand turns a
 * McuCommand constant into the type and port bytes, and getMcuCommand turns those two bytes back
 * into a constant, falling back to UNKNOWN with a logged warning. setLength resizes the array to
 * the header plus the payload length and stores that length, and getLength reads it back as an
 * unsigned value from 0 to 255. getMcuCommandString gives a printable name for a constant, for log
 * messages. The four instance methods share the one buffer and each first requires it to hold at
 * least the three header bytes; setLength must come before any payload is written, because it
 * replaces the array.
 */
package com.cyvinor.comms;

import android.util.Log;

import com.cyvinor.utilities.Utilities;

/**
 * Holds one frame in a plain field with no locking, so an instance shared across threads needs
 * outside coordination.
 */
public class McuTcp {
    /**
     * Commands the frame codec knows. Most Get and Set constants that setMcuCommand encodes write
     * type byte 0x10, and each Event_ constant it encodes writes 0x00, often on the same port as
     * the matching Get: GetVolume is 0x10/0x06 and Event_Volume is 0x00/0x06. setMcuCommand,
     * getMcuCommand and getMcuCommandString each handle a different set of constants, so check all
     * three when adding a constant or relying on one.
     */
    public enum McuCommand {
        /**
         * Returned by getMcuCommand when the type and port bytes match no known pair;
         * setMcuCommand has no case for it, and getMcuCommandString gives its fallback string.
         */
        UNKNOWN,
        GetDeviceInfo,
        GetProductName,
        GetPortNum,
        SetRouter,
        Event_Router,
        GetRouter,
        SetVolume,
        GetVolume,
        Event_Volume,
        GetPlayState,
        Event_PlayState,
        SetLibreZoneName,
        GetLibreZoneName,
        SetPartyStatus,
        GetPartyStatus,
        Event_PartyStatus,
        SetEqValue,
        GetEqValue,
        Event_EqValue,
        GetMono,
        Event_GetMono,
        SetMono,
        SetMute,
        GetMute,
        Event_Mute,
        GetLibreZoneVersion,
        GetDeviceMac,
        SetZoneLocalName,
        GetZoneLocalName,
        Event_GetZoneLocalName,
        GetDeviceVersion,
        SetDeviceName,
        GetDeviceName,
        Event_GetDeviceName,
        SetClear,
        SetDeepSleepStart,
        SetDeepSleepEnd,
        SetBusOutput,
        GetBusOutput,
        Event_BusOutput,

        SetOffSet,
        GetOffSet,
        Event_Offset,
        SetLrOffSet,
        GetLrOffSet,

        SetWireless,
        GetWireless,
        Event_GetWireless,
        SetRegisteredStatus,
        GetRegisteredStatus,

        GetLibreSource,
        Event_LibreSource,
        SetFactoryDefault,

        SetEqValid,
        GetEqValid,
        Event_EqValid,

        GetDdmsSta,
        Event_DdmsSta,
        GetRealMap,
        Event_RealMap,
        SetDeviceReboot,
        SetDisOutput,
        GetDisOutput,
        Event_DisOutput,

        GetGoogleTos,
        SetEcoMode,
        GetEcoMode,
        SetWakeup,
        SetPlayState,
        GetOtwState,
        GetAnalogState,
        Event_AnalogState,
        SetAnalogStart,
        SetSourcePriority,
        GetSourcePriority,
        Event_GetSourcePriority,
        SetBusOutputVolFixed,
        GetBusOutputVolFixed,
        Event_GetBusOutputVolFixed,
        SetRoomGrouped,
        GetRoomGrouped,
        Event_GetRoomGrouped,
        GetPowerState,
        Event_GetPowerState,
        SetAutoPower,
        GetAutoPower,
        Event_GetAutoPower,
        SetFadeUrl,
        Event_FadeUrl,
        SetSubCrossover,
        GetSubCrossover,
        Event_GetSubCrossover,
        SetDarkMode,
        GetDarkMode,
        Event_GetDarkMode,
        SetIrStudyMode,
        GetIrStudyMode,
        Event_GetIrStudyMode,
        GetIrButton,
        Event_GetIrButton
    }

    public final static int MCU_FRAME_SIZE = 3;  // minimum frame size: command type, command port and length bytes
    /**
     * The whole frame: index 0 is the command type, index 1 the command port, index 2 the payload
     * length, and any payload starts at index 3. It is public and setLength replaces it, so a
     * reference taken before setLength no longer sees writes made afterwards.
     */
    public byte[] buffer;

    /**
     * Starts with a header-only frame of three zero bytes. The type and port pair 0x00/0x00
     * matches no test in getMcuCommand, so a fresh instance decodes as UNKNOWN until setMcuCommand
     * runs.
     */
    public McuTcp() {
        buffer = new byte[MCU_FRAME_SIZE];
    }

    /**
     * Wraps the given array as is, with no copy, so the caller and this object see each other's
     * writes until setLength swaps in a new array. An array shorter than three bytes is accepted
     * here and only meets the size requirement in the other methods; a null array fails there with
     * a NullPointerException when buffer.length is read.
     */
    public McuTcp(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Encodes cmd into buffer[0] and buffer[1] and leaves the length byte and payload untouched,
     * so it can be called before or after setLength. For example, SetVolume writes 0x10 and then
     * 0x05.
     */
    public void setMcuCommand(McuCommand cmd) {
        Utilities.dbcRequire(buffer.length >= MCU_FRAME_SIZE, "buffer is wrong size");

        // Both bytes start at zero, so a command that falls to the default case leaves a 0x00/0x00
        // header if Utilities.dbcRequire returns rather than stopping.
        byte cmdType = 0;
        byte cmdPort = 0;

        // A null cmd throws a NullPointerException here, before any byte is written, because a
        // Java switch on an enum reads its ordinal.
        switch (cmd) {
            case GetDeviceInfo:
                cmdType = 0x10;
                cmdPort = 0x00;
                break;

            case GetPortNum:
                cmdType = 0x10;
                cmdPort = 0x02;
                break;

            case SetRouter:
                cmdType = 0x10;
                cmdPort = 0x03;
                break;

            case Event_Router:
                cmdType = 0;
                cmdPort = 0x04;
                break;

            case GetRouter:
                cmdType = 0;
                cmdPort = 0x04;
                break;

            // A Set and a Get of the same setting often sit on adjacent ports with the Set one
            // lower, as here with SetVolume on 0x05 and GetVolume on 0x06.
            case SetVolume:
                cmdType = 0x10;
                cmdPort = 0x05;
                break;

            case GetVolume:
                cmdType = 0x10;
                cmdPort = 0x06;
                break;

            // The event reuses the Get port 0x06 and differs only in the type byte, 0x00 instead
            // of 0x10, which is how getMcuCommand tells the two apart.
            case Event_Volume:
                cmdType = 0;
                cmdPort = 0x06;
                break;

            case GetPlayState:
                cmdType = 0x10;
                cmdPort = 0x07;
                break;

            case Event_PlayState:
                cmdType = 0;
                cmdPort = 0x07;
                break;

            case SetPartyStatus:
                cmdType = 0x10;
                cmdPort = 0x0B;
                break;

            case GetPartyStatus:
                cmdType = 0x10;
                cmdPort = 0x0C;
                break;

            case Event_PartyStatus:
                cmdType = 0;
                cmdPort = 0x0C;
                break;

            case SetEqValue:
                cmdType = 0x10;
                cmdPort = 0x0D;
                break;

            case GetEqValue:
                cmdType = 0x10;
                cmdPort = 0x0E;
                break;

            // GetMono is on 0x10 and SetMono on 0x0F, so the case order here does not follow port
            // order; the switch matches on the constant, so the order has no effect.
            case GetMono:
                cmdType = 0x10;
                cmdPort = 0x10;
                break;

            case Event_GetMono:
                cmdType = 0x00;
                cmdPort = 0x10;
                break;

            case SetMono:
                cmdType = 0x10;
                cmdPort = 0x0F;
                break;

            case SetMute:
                cmdType = 0x10;
                cmdPort = 0x11;
                break;

            case SetZoneLocalName:
                cmdType = 0x10;
                cmdPort = 0x15;
                break;

            case GetZoneLocalName:
                cmdType = 0x10;
                cmdPort = 0x16;
                break;

            case Event_GetZoneLocalName:
                cmdType = 0x00;
                cmdPort = 0x16;
                break;

            case SetDeviceName:
                cmdType = 0x10;
                cmdPort = 0x18;
                break;

            case GetDeviceName:
                cmdType = 0x10;
                cmdPort = 0x19;
                break;

            case SetLibreZoneName:
                cmdType = 0x10;
                cmdPort = 0x09;
                break;

            case SetBusOutput:
                cmdType = 0x10;
                cmdPort = 0x1D;
                break;

            case GetBusOutput:
                cmdType = 0x10;
                cmdPort = 0x1E;
                break;

            case Event_BusOutput:
                cmdType = 0x00;
                cmdPort = 0x1E;
                break;

            case Event_Offset:
                cmdType = 0x00;
                cmdPort = 0x22;
                break;

            case SetWireless:
                cmdType = 0x10;
                cmdPort = 0x25;
                break;

            case GetWireless:
                cmdType = 0x10;
                cmdPort = 0x26;
                break;

            case Event_GetWireless:
                cmdType = 0x00;
                cmdPort = 0x26;
                break;

            case SetRegisteredStatus:
                cmdType = 0x10;
                cmdPort = 0x27;
                break;

            case GetRegisteredStatus:
                cmdType = 0x10;
                cmdPort = 0x28;
                break;

            case GetLibreSource:
                cmdType = 0x10;
                cmdPort = 0x2A;
                break;

            case SetFactoryDefault:
                cmdType = 0x10;
                cmdPort = 0x2B;
                break;


            case SetEqValid:
                cmdType = 0x10;
                cmdPort = 0x2D;
                break;

            case GetEqValid:
                cmdType = 0x10;
                cmdPort = 0x2E;
                break;

            case Event_EqValid:
                cmdType = 0x00;
                cmdPort = 0x2E;
                break;

            // GetRealMap has no Set case here, and Event_RealMap at 0x00/0x32 is decoded by
            // getMcuCommand but has no case in this switch.
            case GetRealMap:
                cmdType = 0x10;
                cmdPort = 0x32;
                break;

            case SetDeviceReboot:
                cmdType = 0x10;
                cmdPort = 0x33;
                break;

            case Event_DisOutput:
                cmdType = 0x00;
                cmdPort = 0x36;
                break;

            case GetGoogleTos:
                cmdType = 0x10;
                cmdPort = 0x38;
                break;

            case GetEcoMode:
                cmdType = 0x10;
                cmdPort = 0x3A;
                break;

            case SetPlayState:
                cmdType = 0x10;
                cmdPort = 0x3D;
                break;

            case GetOtwState:
                cmdType = 0x10;
                cmdPort = 0x3E;
                break;

            case GetAnalogState:
                cmdType = 0x10;
                cmdPort = 0x42;
                break;

            case Event_AnalogState:
                cmdType = 0x00;
                cmdPort = 0x42;
                break;

            case SetAnalogStart:
                cmdType = 0x10;
                cmdPort = 0x43;
                break;

            // These three follow the usual layout: the Set on 0x47, and the Get and its event
            // sharing 0x48 with type bytes 0x10 and 0x00.
            case SetSourcePriority:
                cmdType = 0x10;
                cmdPort = 0x47;
                break;
            case GetSourcePriority:
                cmdType = 0x10;
                cmdPort = 0x48;
                break;
            case Event_GetSourcePriority:
                cmdType = 0x00;
                cmdPort = 0x48;
                break;

            case SetWakeup:
                cmdType = 0x10;
                cmdPort = 0x3B;
                break;

            case SetBusOutputVolFixed:
                cmdType = 0x10;
                cmdPort = 0x49;
                break;
            case GetBusOutputVolFixed:
                cmdType = 0x10;
                cmdPort = 0x4A;
                break;
            case Event_GetBusOutputVolFixed:
                cmdType = 0x00;
                cmdPort = 0x4A;
                break;
            case SetRoomGrouped:
                cmdType = 0x10;
                cmdPort = 0x4B;
                break;
            case GetRoomGrouped:
                cmdType = 0x10;
                cmdPort = 0x4C;
                break;
            case Event_GetRoomGrouped:
                cmdType = 0x00;
                cmdPort = 0x4C;
                break;

            case GetPowerState:
                cmdType = 0x10;
                cmdPort = 0x4E;
                break;
            case Event_GetPowerState:
                cmdType = 0x00;
                cmdPort = 0x4E;
                break;


            case SetAutoPower:
                cmdType = 0x10;
                cmdPort = 0x4F;
                break;

            case GetAutoPower:
                cmdType = 0x10;
                cmdPort = 0x50;
                break;
            case Event_GetAutoPower:
                cmdType = 0x00;
                cmdPort = 0x50;
                break;
            
            case SetFadeUrl:
                cmdType = 0x10;
                cmdPort = 0x55;
                break;
            // Unlike the other events here, this one does not share a Get port. It sits at 0x56,
            // one above SetFadeUrl's 0x55.
            case Event_FadeUrl:
                cmdType = 0x00;
                cmdPort = 0x56;
                break;

            case SetSubCrossover:
                cmdType = 0x10;
                cmdPort = 0x57;
                break;
            case GetSubCrossover:
                cmdType = 0x10;
                cmdPort = 0x58;
                break;
            case Event_GetSubCrossover:
                cmdType = 0x00;
                cmdPort = 0x58;
                break;
            case SetDarkMode:
                cmdType = 0x10;
                cmdPort = 0x59;
                break;
            case GetDarkMode:
                cmdType = 0x10;
                cmdPort = 0x5A;
                break;
            case Event_GetDarkMode:
                cmdType = 0x00;
                cmdPort = 0x5A;
                break;
            case SetIrStudyMode:
                cmdType = 0x10;
                cmdPort = 0x5B;
                break;
            case GetIrStudyMode:
                cmdType = 0x10;
                cmdPort = 0x5C;
                break;
            case Event_GetIrStudyMode:
                cmdType = 0x00;
                cmdPort = 0x5C;
                break;
            case GetIrButton:
                cmdType = 0x10;
                cmdPort = 0x5E;
                break;
            case Event_GetIrButton:
                cmdType = 0x00;
                cmdPort = 0x5E;
                break;

            default:
                // Reached by UNKNOWN and by each constant with no case above, for example GetMute,
                // which getMcuCommand can decode from 0x10/0x12 but which this method cannot
                // encode.
                Utilities.dbcRequire(false, "unhandled command type");
        }
        // Only the two header bytes are written; buffer[2] keeps whatever setLength or the wrapped
        // array put there.
        buffer[0] = cmdType;
        buffer[1] = cmdPort;
    }

    /**
     * Decodes the header by testing type and port together in one if-else chain and returning the
     * first match. A pair is recognised only if it has a test in this chain, so a new command
     * needs a test here as well as a case in setMcuCommand, or its frames decode as UNKNOWN. For
     * example, type 0x00 with port 0x06 returns Event_Volume, while 0x10 with port 0x06 returns
     * GetVolume.
     */
    public McuCommand getMcuCommand() {
        // Guards the reads of indexes 0 and 1; the length byte is not used for decoding, only
        // printed in the warning below.
        Utilities.dbcRequire(buffer.length >= MCU_FRAME_SIZE, "buffer is wrong size");

        if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x02)
            return McuCommand.GetPortNum;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x00)
            return McuCommand.GetDeviceInfo;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x03)
            return McuCommand.SetRouter;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x04)
            return McuCommand.Event_Router;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x04)
            return McuCommand.GetRouter;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x05)
            return McuCommand.SetVolume;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x06)
            return McuCommand.Event_Volume;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x06)
            return McuCommand.GetVolume;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x06)
            return McuCommand.GetVolume;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x07)
            return McuCommand.GetPlayState;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x07)
            return McuCommand.Event_PlayState;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x09)
            return McuCommand.SetLibreZoneName;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x0B)
            return McuCommand.SetPartyStatus;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x0C)
            return McuCommand.GetPartyStatus;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x0C)
            return McuCommand.Event_PartyStatus;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x0D)
            return McuCommand.SetEqValue;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x0D)
            return McuCommand.SetEqValue;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x0E)
            return McuCommand.Event_EqValue;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x0E)
            return McuCommand.GetEqValue;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x0F))
            return McuCommand.SetMono;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x10))
            return McuCommand.GetMono;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x10))
            return McuCommand.Event_GetMono;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x11))
            return McuCommand.SetMute;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x12))
            return McuCommand.GetMute;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x12))
            return McuCommand.Event_Mute;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x15))
            return McuCommand.SetZoneLocalName;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x16))
            return McuCommand.GetZoneLocalName;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x16))
            return McuCommand.Event_GetZoneLocalName;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x17)
            return McuCommand.GetDeviceVersion;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x18)
            return McuCommand.SetDeviceName;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x19)
            return McuCommand.GetDeviceName;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x19)
            return McuCommand.Event_GetDeviceName;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x1D)
            return McuCommand.SetBusOutput;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x1D)
            return McuCommand.SetBusOutput;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x1E)
            return McuCommand.Event_BusOutput;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x1E)
            return McuCommand.GetBusOutput;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x22)
            return McuCommand.Event_Offset;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x25)
            return McuCommand.SetWireless;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x26)
            return McuCommand.Event_GetWireless;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x26)
            return McuCommand.GetWireless;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x27)
            return McuCommand.SetRegisteredStatus;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x28)
            return McuCommand.GetRegisteredStatus;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x2A)
            return McuCommand.GetLibreSource;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x2A)
            return McuCommand.Event_LibreSource;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x2B)
            return McuCommand.SetFactoryDefault;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x2D)
            return McuCommand.SetEqValid;
        else if (buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x2E)
            return McuCommand.GetEqValid;
        else if (buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x2E)
            return McuCommand.Event_EqValid;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x30))
            return McuCommand.Event_DdmsSta;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x32))
            return McuCommand.Event_RealMap;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x32))
            return McuCommand.GetRealMap;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x33))
            return McuCommand.SetDeviceReboot;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x36))
            return McuCommand.Event_DisOutput;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x38))
            return McuCommand.GetGoogleTos;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x3A))
            return McuCommand.GetEcoMode;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x3B))
            return McuCommand.SetWakeup;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x3D))
            return McuCommand.SetPlayState;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x3E))
            return McuCommand.GetOtwState;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x42))
            return McuCommand.Event_AnalogState;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x42))
            return McuCommand.GetAnalogState;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x43))
            return McuCommand.SetAnalogStart;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x47))
            return McuCommand.SetSourcePriority;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x48))
            return McuCommand.GetSourcePriority;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x48))
            return McuCommand.Event_GetSourcePriority;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x49))
            return McuCommand.SetBusOutputVolFixed;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x4A))
            return McuCommand.GetBusOutputVolFixed;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x4A))
            return McuCommand.Event_GetBusOutputVolFixed;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x4B))
            return McuCommand.SetRoomGrouped;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x4C))
            return McuCommand.GetRoomGrouped;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x4C))
            return McuCommand.Event_GetRoomGrouped;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x4E))
            return McuCommand.GetPowerState;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x4E))
            return McuCommand.Event_GetPowerState;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x4F))
            return McuCommand.SetAutoPower;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x50))
            return McuCommand.GetAutoPower;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x50))
            return McuCommand.Event_GetAutoPower;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x55))
            return McuCommand.SetFadeUrl;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x56))
            return McuCommand.Event_FadeUrl;
            
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x57))
            return McuCommand.SetSubCrossover;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x58))
            return McuCommand.GetSubCrossover;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x58))
            return McuCommand.Event_GetSubCrossover;

        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x59))
            return McuCommand.SetDarkMode;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x5A))
            return McuCommand.GetDarkMode;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x5A))
            return McuCommand.Event_GetDarkMode;

        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x5B))
            return McuCommand.SetIrStudyMode;
        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x5C))
            return McuCommand.GetIrStudyMode;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x5C))
            return McuCommand.Event_GetIrStudyMode;

        else if ((buffer[0] == (byte) 0x10 && buffer[1] == (byte) 0x5E))
            return McuCommand.GetIrButton;
        else if ((buffer[0] == (byte) 0x00 && buffer[1] == (byte) 0x5E))
            return McuCommand.Event_GetIrButton;

        // Reached only when no test matched. Integer.toHexString widens each signed byte to int
        // and the two header bytes are joined with no padding, so port 0x05 prints as 5 and a byte
        // of 0x80 or above prints with a leading run of f digits. The whole frame follows,
        // rendered by ModuleConnection.byteArrayToHex.
        Log.w("McuTcp", "getMcuCommand: unhandled command 0x" + Integer.toHexString(buffer[0]) + Integer.toHexString(buffer[1]) + " msg: 0x" + ModuleConnection.byteArrayToHex(buffer));
        // Callers get UNKNOWN rather than an exception, so they must check for it before acting on
        // the frame.
        return McuCommand.UNKNOWN;
    }

    /**
     * Maps a constant to a name for log messages. Most names equal the constant name, but some
     * differ: Event_PlayState gives PlayStateEvent, GetEqValue gives GetEq, Event_Mute gives
     * Event_MuteChanged, SetBusOutput gives SetBusOutPut and SetAnalogStart gives SetAnalogState.
     * Search logs for the returned text rather than the constant name.
     */
    public static String getMcuCommandString(McuCommand cmd) {
        // As in setMcuCommand, a null cmd throws a NullPointerException at the switch instead of
        // reaching the default branch.
        switch(cmd) {
        case GetDeviceInfo:
            return "GetDeviceInfo";
        case GetPortNum:
            return "GetPortNum";
        case SetRouter:
            return "SetRouter";
        case Event_Router:
            return "Event_Router";
        case GetRouter:
            return "GetRouter";
        case SetVolume:
            return "SetVolume";
        case Event_Volume:
            return "Event_Volume";
        case GetVolume:
            return "GetVolume";
        case GetPlayState:
            return "GetPlayState";
        case Event_PlayState:
            return "PlayStateEvent";
        case SetLibreZoneName:
            return "SetLibreZoneName";
        case SetPartyStatus:
            return "SetPartyStatus";
        case GetPartyStatus:
            return "GetPartyStatus";
        case Event_PartyStatus:
            return "Event_PartyStatus";
        case SetEqValue:
            return "SetEqValue";
        case GetEqValue:
            return "GetEq";
        case Event_EqValue:
            return "Event_EqValue";
        case GetMono:
            return "GetMono";
        case Event_GetMono:
            return "Event_GetMono";
        case SetMono:
            return "SetMono";
        case SetMute:
            return "SetMute";
        case GetMute:
            return "GetMute";
        case Event_Mute:
            return "Event_MuteChanged";
        case SetZoneLocalName:
            return "SetZoneLocalName";
        case GetZoneLocalName:
            return "GetZoneLocalName";
        case Event_GetZoneLocalName:
            return "Event_GetZoneLocalName";
        case GetDeviceVersion:
            return "GetDeviceVersion";
        case SetDeviceName:
            return "SetDeviceName";
        case GetDeviceName:
            return "GetDeviceName";
        case Event_GetDeviceName:
            return "Event_GetDeviceName";
        case SetBusOutput:
            return "SetBusOutPut";
        case GetBusOutput:
            return "GetBusOutput";
        case Event_BusOutput:
            return "Event_BusOutput";
        case Event_Offset:
            return "Event_Offset";
        case SetWireless:
            return "SetWireless";
        case Event_GetWireless:
            return "Event_GetWireless";
        case GetWireless:
            return "GetWireless";
        case SetRegisteredStatus:
            return "SetRegisteredStatus";
        case GetRegisteredStatus:
            return "GetRegisteredStatus";
        case GetLibreSource:
            return "GetLibreSource";
        case SetFactoryDefault:
            return "SetFactoryDefault";
        case Event_LibreSource:
            return "Event_LibreSource";

        case GetRealMap:
            return "GetRealMap";
        case GetEqValid:
            return "GetEqValid";
        case Event_EqValid:
            return "Event_EqValid";
        case Event_DdmsSta:
            return "Event_DdmsSta";
        case Event_RealMap:
            return "Event_RealMap";

        case SetDeviceReboot:
            return "SetDeviceReboot";
        case Event_DisOutput:
            return "Event_DisOutput";

        case GetGoogleTos:
            return "GetGoogleTos";
        case GetEcoMode:
            return "GetEcoMode";
        case SetPlayState:
            return "SetPlayState";
        case GetOtwState:
            return "GetOtwState";

        case GetAnalogState:
            return "GetAnalogState";
        case SetEqValid:
            return "SetEqValid";
        // The bracketed numbers on these cases equal the decimal value of the port byte that
        // setMcuCommand writes: 59 is 0x3B for SetWakeup, 66 is 0x42 for Event_AnalogState and 67
        // is 0x43 for SetAnalogStart.
        case SetWakeup:                     /* 59 */
            return "SetWakeup";
        case Event_AnalogState:             /* 66 */
            return "Event_AnalogState";
        case SetAnalogStart:                /* 67 */
            return "SetAnalogState";
        case SetSourcePriority:             /* 71 */            
            return "SetSourcePriority";
        case GetSourcePriority:             /* 72 */            
            return "GetSourcePriority";
        case Event_GetSourcePriority:       
            return "Event_GetSourcePriority";
        case SetBusOutputVolFixed:           /* 73 */            
            return "SetBusOutputVolFixed";
        case GetBusOutputVolFixed:            /* 74 */
            return "GetBusOutputVolFixed";
        case Event_GetBusOutputVolFixed:
            return "Event_GetBusOutputVolFixed";
        case SetRoomGrouped:
            return "SetRoomGrouped";
        case GetRoomGrouped:            /* 76 */
            return "GetRoomGrouped";
        case Event_GetRoomGrouped:
            return "Event_GetRoomGrouped";
        case GetPowerState:          /* 78 */            
            return "GetPowerState";
        // Shares 78, port 0x4E, with GetPowerState, because the event and the Get differ only in
        // the type byte.
        case Event_GetPowerState:          /* 78 */            
            return "Event_GetPowerState";
        case SetAutoPower:          /* 79 */
            return "SetAutoPower";
        case GetAutoPower: {
            return "GetAutoPower";
        }
        case Event_GetAutoPower:
            return "Event_GetAutoPower";
        // 85 and 86 are the ports 0x55 and 0x56 that setMcuCommand writes for SetFadeUrl and
        // Event_FadeUrl.
        case SetFadeUrl:                /* 85 */
            return "SetFadeUrl";
        case Event_FadeUrl:              /* 86 */
            return "Event_FadeUrl";

        // Braced cases like this one only add a block scope. Each returns at once, so none falls
        // through to the next label.
        case SetSubCrossover: {
            return "SetSubCrossover";
        }
        case GetSubCrossover: {
            return "GetSubCrossover";
        }
        case Event_GetSubCrossover: {
            return "Event_GetSubCrossover";
        }
        case SetDarkMode: {
            return "SetDarkMode";
        }
        case GetDarkMode: {
            return "GetDarkMode";
        }
        case Event_GetDarkMode: {
            return "Event_GetDarkMode";
        }
        case SetIrStudyMode: {
            return "SetIrStudyMode";
        }
        case GetIrStudyMode: {
            return "GetIrStudyMode";
        }
        case Event_GetIrStudyMode: {
            return "Event_GetIrStudyMode";
        }
        case GetIrButton: {
            return "GetIrButton";
        }
        case Event_GetIrButton: {
            return "Event_GetIrButton";
        }

        // Reached by UNKNOWN and by each constant without a case above; the warning does not say
        // which constant it was.
        default:
            Log.w("McuTcp", "getMcuCommandString: unknown McuCommand");
            break;
        }
        // Fallback returned after the warning. Every path in this method returns a string literal,
        // so it never returns null.
        return "UNKOWN";
    }

    //// Length ////

    public void setLength(byte length) {
        // Sets the payload length and, when it is positive, replaces buffer with a new array of
        // length plus three bytes. Only the three header bytes are copied, so any payload written
        // earlier is lost; write the payload after this call. For example, setLength((byte) 4) on
        // a three-byte frame gives a seven-byte array with buffer[2] = 4 and indexes 3 to 6
        // zeroed.
        Utilities.dbcRequire(buffer.length >= MCU_FRAME_SIZE, "buffer was not allocated correctly");
        // With a length of zero the array keeps its current size, so an existing payload stays in
        // place and only the length byte changes.
        if (length > 0) {
            // The byte is promoted to int before MCU_FRAME_SIZE is added, so the sum cannot wrap;
            // the largest positive byte, 127, gives an array of 130.
            byte[] temp = new byte[length + MCU_FRAME_SIZE];
            // Copies the type, port and old length bytes; the old length at index 2 is overwritten
            // just below.
            System.arraycopy(buffer, 0, temp, 0, MCU_FRAME_SIZE);
            buffer = temp;
        }

        // Written after any reallocation, so it lands in the array that buffer now refers to.
        buffer[2] = length;
    }

    // returns length as int because byte is signed so if length is really supposed to be
    // unsigned then just returning a byte would not work correctly
    public int getLength() {
        // Reads index 2 and returns a value from 0 to 255. A stored 0x05 is non-negative and comes
        // back as 5 from the first branch; a stored 0xC8 is -56 as a Java byte, so it fails that
        // test and goes to Utilities.getUnsignedByte.
        Utilities.dbcRequire(buffer.length >= MCU_FRAME_SIZE, "buffer is wrong size");

        // if length is non-negative then it's the same as a signed byte
        if(buffer[2] >= 0)
            return buffer[2];

        // length is > 127 so is interpreted as negative
        // use getUnsignedByte so that it can be casted correctly to an integer
        return Utilities.getUnsignedByte(buffer[2]);
    }
}
