/*
 * Builds and reads LUCI frames held in a single byte array whose first ten bytes are a fixed
 * header and whose later bytes carry the command data. The setters write the remote id, command
 * type, command number, status and data length into their header slots, and the getters decode the
 * command number and length from the same slots. Static helpers turn wire codes into the enums for
 * commands, key codes, sources and play states, and turn those enums into display strings. Each
 * instance method checks, directly or through getLength, that the array holds at least the ten
 * header bytes. setLength may replace the array, so any data bytes must be written after it is
 * called.
 */
package com.cyvinor.comms;

import android.util.Log;

import com.cyvinor.utilities.Utilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The TCP comms frame format is:
 * Bytes 0 and 1:
 * 2 bytes corresponding to a specific remote entity to receive a command.
 * The often-used value of 0xAAAA targets the master of the entire system.
 * Byte 2:
 * LUCI command type
 * 1: GET, 2: SET
 * Byte 3:
 * first half of LUCI command (because commands can be 1 or 2 bytes long)
 * Byte 4:
 * second half of LUCI command. This byte can be unused (set to 0) for 1-byte commands
 * Byte 5:
 * Status byte used for error feedback. Not used in commands sent from phone.
 * 0 - Invalid or NA,
 * 1 - Success,
 * 2 - Generic error,
 * 3 - Device not ready for this specific command,
 * 4 - CRC error
 * Bytes 6 and 7:
 * Checksum. Used for verifying data integrity.
 * Bytes 8 and 9:
 * Length of byte array in ‘data’ series of bytes.
 * Bytes 10 onward:
 * Data series of bytes. The command’s arguments, if any. If the length specified in bytes 8-9 is 0, then the
 * data series is not included in theRC2 Frame structure. Multi-byte variables such as 16 or 32 bit numbers
 * sent to the RC2 as command arguments are expected in little-endian byte-order. The ASCII string UTF-8
 * encoded variables are expected to contain a NULL terminated string.
 * */
public class LuciTcp {
    /**
     * Header size in bytes, which is also the offset where the data series begins and the minimum
     * length every header accessor requires.
     */
    public static final int LUCI_FRAME_SIZE = 10;
    /**
     * Holds the whole frame. setLength can swap in a new, larger array, so callers must read this
     * field again after resizing rather than keep the old reference.
     */
    public byte[] buffer;

    public static final Double SOCKET_TIMEOUT_SECONDS = 2.0;
	/**
	 * A new array is all zeros, so the status reads as INVALID_OR_NA and the length as 0 until the
	 * setters run.
	 */
	public LuciTcp() {
		buffer = new byte[LUCI_FRAME_SIZE];
	}

	/**
	 * Wraps the given array directly, with no length check here. A short array is only rejected
	 * when a header accessor runs its size check.
	 */
	public LuciTcp(byte[] inBuffer) {
		buffer = inBuffer;
	}

	public static final int DEFAULT_LUCI_REMOTE_ID = 0xAAAA;
	public void setRemoteId() {
        Utilities.dbcRequire(buffer.length >= LUCI_FRAME_SIZE,
                "buffer is wrong size");
		// The id is stored low byte first, so 0xAAAA puts 0xAA at byte 0 and 0xAA at byte 1.
		buffer[0] = (byte) DEFAULT_LUCI_REMOTE_ID;
		buffer[1] = (byte) (DEFAULT_LUCI_REMOTE_ID >> 8);
	}

    /**
     * UNKNOWN has no wire value; only GET and SET can be written to byte 2.
     */
    public enum LuciCommandType {
		UNKNOWN, GET, SET
	}

	/**
	 * Writes 1 for GET or 2 for SET to byte 2. UNKNOWN fails the precondition check and writes
	 * nothing to byte 2.
	 */
	public void setCommandType(LuciCommandType luciCommandType) {
        Utilities.dbcRequire(buffer.length >= LUCI_FRAME_SIZE,
                "buffer is wrong size");

		switch (luciCommandType) {
		case GET:
			buffer[2] = 1;
			break;
		case SET:
			buffer[2] = 2;
			break;
        default:
            Utilities.dbcRequire(false, "We should not be here");
            break;
		}
	}

    /**
     * High-level LUCI commands that the app uses.
     * Not all supported commands are defined.
     */
    public enum LuciCommand {
        /**
         * Returned by getLuciCommand for any command number it does not recognise. It has no wire
         * value of its own.
         */
        UNKNOWN,
        MB3_REGISTER_ASYNC,
        MB6_HOST_VERSION_INFORMATION,
        MB10_NEW_UPDATE_PLAYBACK_SOURCE,
        MB40_PLAY_CONTROL,
        MB41_BROWSE_CONTROL,
        MB42_GET_UI,
        MB49_CURRENT_TIME,
        MB50_CURRENT_SOURCE,
        MB51_CURRENT_PLAY_STATUS,
        MB52_PLAY_LIST_CONTROL_COMMANDS,
        MB54_IS_PLAY_STATUS,
        MB64_VOLUME_CONTROL,
        MB66_FIRMWARE_UPDATE_PROGRESS,
        MB70_APP_CONTROL,
        MB90_SET_DEVICE_NAME,
        MB112_TUNNEL_DATA,
        MB223_FIRMWARE_UPDATE,
        MB224_CAST_IS_ENABLED
    }

	/**
	 * Only six commands can be encoded here. Any other value fails the check, and if that check
	 * returns, commandInt stays 0 and both command bytes are written as zero.
	 */
	public void setCommand(LuciCommand luciCommand) {
        Utilities.dbcRequire(buffer.length >= LUCI_FRAME_SIZE, "buffer is wrong size");

        /* Infamous LUCI byte order problems. These are specifically for shorts. */
		final int byteA = 0;
		// The two offsets put the low byte of the command at byte 3 and the high byte at byte 4.
		final int byteB = 1;

		int commandInt = 0;
		switch (luciCommand) {
            case MB3_REGISTER_ASYNC:
                commandInt = 3;
                break;
            case MB40_PLAY_CONTROL:
                commandInt = 40;
                break;
            case MB41_BROWSE_CONTROL:
                commandInt = 41;
                break;
            case MB42_GET_UI:
                commandInt = 42;
                break;
            case MB50_CURRENT_SOURCE:
                commandInt = 50;
                break;
            case MB90_SET_DEVICE_NAME:
                commandInt = 90;
                break;
            default:
                Utilities.dbcRequire(false, "We should not be here");
                break;
		}

		// Example: MB90_SET_DEVICE_NAME gives byte 3 = 0x5A and byte 4 = 0x00. Every number used
		// here is below 256, so byte 4 is always zero.
		buffer[3 + byteA] = (byte) (commandInt);
		buffer[3 + byteB] = (byte) (commandInt >> 8);
	}

    /**
     * The ordinal of each constant equals its status byte value, from 0 for INVALID_OR_NA to 4 for
     * CRC_ERROR.
     */
    public enum LuciCommandStatus {
        INVALID_OR_NA,
        SUCCESS,
        GENERIC_ERROR,
        DEVICE_NOT_READY_FOR_SPECIFIC_COMMAND,
        CRC_ERROR
    }
	public void setCommandStatus(LuciCommandStatus luciCommandStatus) {
        Utilities.dbcRequire(buffer.length >= LUCI_FRAME_SIZE, "buffer is wrong size");
        int statusInt;

		switch (luciCommandStatus) {
            case INVALID_OR_NA:
                statusInt = 0;
                break;
			case SUCCESS:
                statusInt = 1;
                break;
			case GENERIC_ERROR:
                statusInt = 2;
				break;
			case DEVICE_NOT_READY_FOR_SPECIFIC_COMMAND:
                statusInt = 3;
				break;
			case CRC_ERROR:
                statusInt = 4;
                break;
            default:
                Utilities.dbcRequire(false, "We should not be here");
                // This assignment keeps statusInt definitely assigned for the compiler if the
                // check returns.
                statusInt = 0;
                break;
		}

		buffer[5] = (byte) statusInt;
	}

	//FIXME - Figure out why the command byte order is inconsistent.
	public LuciCommand getLuciCommand(boolean swapByteOrder) {
        // Treats b1 as the byte that must be zero and b2 as the command number. Without a swap,
        // that means byte 3 must be zero and byte 4 must hold the number. A frame written by
        // setCommand(MB42_GET_UI) has byte 3 = 42 and byte 4 = 0. It decodes as UNKNOWN with
        // swapByteOrder false and as MB42_GET_UI with swapByteOrder true.
        Utilities.dbcRequire(buffer.length >= LUCI_FRAME_SIZE, "buffer is wrong size");

        byte b1 = buffer[3];
        byte b2 = buffer[4];
        if (swapByteOrder) {
            b1 = buffer[4];
            b2 = buffer[3];
        }
        // Only command numbers below 256 are recognised. Any nonzero high byte falls straight
        // through to UNKNOWN.
        if (b1 == 0) {
            switch(b2) {
                case 3:
                    return LuciCommand.MB3_REGISTER_ASYNC;
                case 6:
                    return LuciCommand.MB6_HOST_VERSION_INFORMATION;
                case 10:
                    return LuciCommand.MB10_NEW_UPDATE_PLAYBACK_SOURCE;
                case 40:
                    return LuciCommand.MB40_PLAY_CONTROL;
                case 41:
                    return LuciCommand.MB41_BROWSE_CONTROL;
                case 42:
                    return LuciCommand.MB42_GET_UI;
                case 49:
                    return LuciCommand.MB49_CURRENT_TIME;
                case 50:
                    return LuciCommand.MB50_CURRENT_SOURCE;
                case 51:
                    return LuciCommand.MB51_CURRENT_PLAY_STATUS;
                case 52:
                    return LuciCommand.MB52_PLAY_LIST_CONTROL_COMMANDS;
                case 54:
                    return LuciCommand.MB54_IS_PLAY_STATUS;
                case 64:
                    return LuciCommand.MB64_VOLUME_CONTROL;
                case 66:
                    return LuciCommand.MB66_FIRMWARE_UPDATE_PROGRESS;
                case 70:
                    return LuciCommand.MB70_APP_CONTROL;
                case 90:
                    return LuciCommand.MB90_SET_DEVICE_NAME;
                case 112:
                    return LuciCommand.MB112_TUNNEL_DATA;
                // Java bytes are signed, so 223 and 224 arrive as -33 and -32. Casting the case
                // labels to byte makes them match those negative values.
                case (byte)223:
                    return LuciCommand.MB223_FIRMWARE_UPDATE;
                case (byte)224:
                    return LuciCommand.MB224_CAST_IS_ENABLED;
                default:
                    break;
            }
        }
        // The log always prints byte 3 then byte 4, whatever the swap flag, with no zero padding.
        // Negative bytes are sign-extended, so bytes 0xDF and 0x00 print as "ffffffdf0".
        Log.w("LuciTcp", "getLuciCommand: unhandled command 0x" + Integer.toHexString(buffer[3]) +
                Integer.toHexString(buffer[4]) + " msg: 0x" + Utilities.byteArrayToHex(buffer));
        return LuciCommand.UNKNOWN;
	}

    /**
     * Each listed constant returns its own enum name. UNKNOWN reaches the default branch, which
     * logs a warning and returns the fallback string.
     */
    public static String getLuciCommandString(LuciCommand command) {
        switch (command) {
            case MB3_REGISTER_ASYNC:
                return "MB3_REGISTER_ASYNC";
            case MB40_PLAY_CONTROL:
                return "MB40_PLAY_CONTROL";
            case MB41_BROWSE_CONTROL:
                return "MB41_BROWSE_CONTROL";
            case MB42_GET_UI:
                return "MB42_GET_UI";
            case MB50_CURRENT_SOURCE:
                return "MB50_CURRENT_SOURCE";
            case MB90_SET_DEVICE_NAME:
                return "MB90_SET_DEVICE_NAME";
            case MB6_HOST_VERSION_INFORMATION:
                return "MB6_HOST_VERSION_INFORMATION";
            case MB10_NEW_UPDATE_PLAYBACK_SOURCE:
                return "MB10_NEW_UPDATE_PLAYBACK_SOURCE";
            case MB49_CURRENT_TIME:
                return "MB49_CURRENT_TIME";
            case MB51_CURRENT_PLAY_STATUS:
                return "MB51_CURRENT_PLAY_STATUS";
            case MB52_PLAY_LIST_CONTROL_COMMANDS:
                return "MB52_PLAY_LIST_CONTROL_COMMANDS";
            case MB54_IS_PLAY_STATUS:
                return "MB54_IS_PLAY_STATUS";
            case MB64_VOLUME_CONTROL:
                return "MB64_VOLUME_CONTROL";
            case MB66_FIRMWARE_UPDATE_PROGRESS:
                return "MB66_FIRMWARE_UPDATE_PROGRESS";
            case MB70_APP_CONTROL:
                return "MB70_APP_CONTROL";
            case MB112_TUNNEL_DATA:
                return "MB112_TUNNEL_DATA";
            case MB223_FIRMWARE_UPDATE:
                return "MB223_FIRMWARE_UPDATE";
            case MB224_CAST_IS_ENABLED:
                return "MB224_CAST_IS_ENABLED";
            default:
                Log.w("LuciTcp", "getLuciCommand: UNKNOWN LuciCommand");
                return "UNKOWN";
        }
    }

	/**
	 * A positive length allocates a new array of ten plus length bytes and copies only the header
	 * into it. Any data already past the header is therefore dropped and must be written
	 * afterwards. A zero or negative length keeps the current array and only rewrites bytes 8 and
	 * 9.
	 */
	public void setLength(int length) {
		Utilities.dbcRequire(buffer.length >= LUCI_FRAME_SIZE,
				"buffer was not allocated correctly");

        if (length > 0) {
            // Resize the buffer if given a length.
            byte[] newBuffer = new byte[LUCI_FRAME_SIZE + length];
            // Copies only the header, not the old data bytes.
            System.arraycopy(buffer, 0, newBuffer, 0, LUCI_FRAME_SIZE);
            buffer = newBuffer;
        }

		// Length starts at byte 8 (the LSB), data starts at byte 10
        buffer[8] = (byte) (length & 0xFF);
        // Example: a length of 300 (0x012C) gives byte 8 = 0x2C and byte 9 = 0x01. Bits above 16
        // do not fit in the header, although the array is still sized in full.
        buffer[9] = (byte) ((length >> 8) & 0xFF);
	}

	/**
	 * Reads the length through getIntFromBytes, which takes byte 8 as the high byte and byte 9 as
	 * the low byte. Bytes 0x00 and 0x05 give 5.
	 */
	public int getLength() {
        Utilities.dbcRequire(buffer.length >= LUCI_FRAME_SIZE, "buffer is wrong size");
		return getIntFromBytes(buffer, 8);
	}

	/**
	 * Puts two zero bytes ahead of b[pos] and b[pos + 1], then reads all four as a big-endian int.
	 * The result is an unsigned value from 0 to 65535. Example: bytes 0x01 and 0x2C give 300. pos
	 * + 1 must be a valid index into b.
	 */
	public static int getIntFromBytes(byte[] b, int pos) {
		ByteBuffer myBuffer = ByteBuffer.allocateDirect(4);
		myBuffer.order(ByteOrder.BIG_ENDIAN);
		// Putting zeros in the two high bytes stops a byte at or above 0x80 from making the result
		// negative.
		myBuffer.put((byte) 0);
		myBuffer.put((byte) 0);

		myBuffer.put(b[pos + 0]);
		myBuffer.put(b[pos + 1]);

		myBuffer.flip();
		return myBuffer.getInt();
	}

	/**
	 * Copies getLength() bytes starting at offset ten and decodes them with the platform default
	 * charset. The array must hold at least ten plus that many bytes, or arraycopy throws
	 * IndexOutOfBoundsException. A terminating NUL counted in the length stays in the returned
	 * string.
	 */
	public String getDataAscii() {
		int extra = getLength();
		byte[] extraData = new byte[extra];
		System.arraycopy(buffer, LUCI_FRAME_SIZE, extraData, 0, extra);
		return new String(extraData);
	}

    /**
     * Used for the MB40 Luci command. Controls playback.
     * */
    public enum MB40_PlayControlKeyCode {
        PLAY, PAUSE, STOP, RESUME, NEXT, PREV, MUTE, UNMUTE,
        SEEK, REPEAT, SHUFFLE, TOGGLEFAV, SHUFFLETOGGLE, REPEATTOGGLE,
        FFSTART, FFRELEASE, FRSTART, FRRELEASE
    }

    /**
     * Returns the enum constant's own name for every key code.
     */
    public static String getPlayControlKeyCodeString(LuciTcp.MB40_PlayControlKeyCode keyCode) {
        switch (keyCode) {
            case PLAY:
                return "PLAY";
            case PAUSE:
                return "PAUSE";
            case STOP:
                return "STOP";
            case RESUME:
                return "RESUME";
            case NEXT:
                return "NEXT";
            case PREV:
                return "PREV";
            case MUTE:
                return "MUTE";
            case UNMUTE:
                return "UNMUTE";
            case SEEK:
                return "SEEK";
            case REPEAT:
                return "REPEAT";
            case SHUFFLE:
                return "SHUFFLE";
            case TOGGLEFAV:
                return "TOGGLEFAV";
            case SHUFFLETOGGLE:
                return "SHUFFLETOGGLE";
            case REPEATTOGGLE:
                return "REPEATTOGGLE";
            case FFSTART:
                return "FFSTART";
            case FFRELEASE:
                return "FFRELEASE";
            case FRSTART:
                return "FRSTART";
            case FRRELEASE:
                return "FRRELEASE";
            default:
                // We should never hit this point, because the switch handles all enumeration cases,
                // even though the Java compiler does not recognize it.
                Utilities.dbcRequire(false, "Why didn't we match a playControl key code?");
                return "unknown key code";
        }
    }

    /**
     * Used for the MB41 Luci command. Controls the current browse state.
     * */
    public enum MB41_BrowseControlKeyCode {
        ENTER, BACK, UP, DOWN, ONE_TOUCH, SCROLL_UP, SCROLL_DOWN, SELECT_ITEM, PLAY_ITEM, GET_UI
    }

    /**
     * Unlike the play control strings, several of these drop the underscore: ONE_TOUCH gives
     * "ONETOUCH" and GET_UI gives "GETUI".
     */
    public static String getBrowseControlKeyCodeString(LuciTcp.MB41_BrowseControlKeyCode keyCode) {
        switch (keyCode) {
            case ENTER:
                return "ENTER";
            case BACK:
                return "BACK";
            case UP:
                return "UP";
            case DOWN:
                return "DOWN";
            case ONE_TOUCH:
                return "ONETOUCH";
            case SCROLL_UP:
                return "SCROLLUP";
            case SCROLL_DOWN:
                return "SCROLLDOWN";
            case SELECT_ITEM:
                return "SELECTITEM";
            case PLAY_ITEM:
                return "PLAYITEM";
            case GET_UI:
                return "GETUI";
            default:
                // We should never hit this point, because the switch handles all enumeration cases,
                // even though the Java compiler does not recognize it.
                Utilities.dbcRequire(false, "Why didn't we match a browseControl key code?");
                return "unknown key code";
        }
    }

    /**
     * Used for the MB50 Luci command.
     * */
    public enum MB50_CurrentSource {
        /**
         * The ordinals do not follow the wire codes, because the codes skip values. Use
         * getCurrentSource to convert, not the ordinal.
         */
        UNKNOWN_SOURCE,
        AIRPLAY, DMR, DMP, SPOTIFY, USB, SD_CARD,
        MELON, V_TUNER, TUNE_IN, MIRACAST, DDMS_SLAVE,
        LINE_IN, APPLE_DEVICE, DIRECT_URL, BLUETOOTH, DEEZER,
        TIDAL, FAVORITES, GOOGLE_CAST, EXTERNAL_SOURCE
    }

    /**
     * Example: 0x13 gives BLUETOOTH. The codes 0, 0x0b, 0x0d, 0x0f, 0x12, 0x14, and anything above
     * 0x19, give UNKNOWN_SOURCE.
     */
    public static MB50_CurrentSource getCurrentSource(int sourceCode) {
        // Source codes are not sequential; unlisted codes map to UNKNOWN_SOURCE.
        MB50_CurrentSource source;
        switch(sourceCode) {
            case 0x01:
                source = MB50_CurrentSource.AIRPLAY;
                break;
            case 0x02:
                source = MB50_CurrentSource.DMR;
                break;
            case 0x03:
                source = MB50_CurrentSource.DMP;
                break;
            case 0x04:
                source = MB50_CurrentSource.SPOTIFY;
                break;
            case 0x05:
                source = MB50_CurrentSource.USB;
                break;
            case 0x06:
                source = MB50_CurrentSource.SD_CARD;
                break;
            case 0x07:
                source = MB50_CurrentSource.MELON;
                break;
            case 0x08:
                source = MB50_CurrentSource.V_TUNER;
                break;
            case 0x09:
                source = MB50_CurrentSource.TUNE_IN;
                break;
            case 0x0a:
                source = MB50_CurrentSource.MIRACAST;
                break;
            case 0x0c:
                source = MB50_CurrentSource.DDMS_SLAVE;
                break;
            case 0x0e:
                source = MB50_CurrentSource.LINE_IN;
                break;
            case 0x10:
                source = MB50_CurrentSource.APPLE_DEVICE;
                break;
            case 0x11:
                source = MB50_CurrentSource.DIRECT_URL;
                break;
            case 0x13:
                source = MB50_CurrentSource.BLUETOOTH;
                break;
            case 0x15:
                source = MB50_CurrentSource.DEEZER;
                break;
            case 0x16:
                source = MB50_CurrentSource.TIDAL;
                break;
            case 0x17:
                source = MB50_CurrentSource.FAVORITES;
                break;
            case 0x18:
                source = MB50_CurrentSource.GOOGLE_CAST;
                break;
            case 0x19:
                source = MB50_CurrentSource.EXTERNAL_SOURCE;
                break;
            default:
                source = MB50_CurrentSource.UNKNOWN_SOURCE;
                break;
        }
        return source;
    }

    /**
     * Used for the MB51 Luci command.
     * */
    public enum MB51_PlayState {
        /**
         * UNKNOWN occupies ordinal 0, so each wire code is one less than its constant's ordinal:
         * code 0 is PLAYING, which has ordinal 1.
         */
        UNKNOWN, PLAYING, STOPPED, PAUSED, CONNECTING, RECEIVING, BUFFERING
    }

    /**
     * Maps byte codes 0 to 5 onto the play states. Any other byte fails the check and, if that
     * check returns, yields UNKNOWN.
     */
    public static MB51_PlayState getPlayState(byte code) {
        MB51_PlayState playState;
        switch (code) {
            case 0x00:
                playState = MB51_PlayState.PLAYING;
                break;
            case 0x01:
                playState = MB51_PlayState.STOPPED;
                break;
            case 0x02:
                playState = MB51_PlayState.PAUSED;
                break;
            case 0x03:
                playState = MB51_PlayState.CONNECTING;
                break;
            case 0x04:
                playState = MB51_PlayState.RECEIVING;
                break;
            case 0x05:
                playState = MB51_PlayState.BUFFERING;
                break;
            default:
                Utilities.dbcRequire(false, "We should not get here");
                playState = MB51_PlayState.UNKNOWN;
                break;
        }

        return playState;
    }

    /**
     * UNKNOWN is not listed, so passing it fails the check before the fallback string is returned.
     */
    public static String getPlayStateString(MB51_PlayState state) {
        switch (state) {
            case PLAYING:
                return "PLAYING";
            case STOPPED:
                return "STOPPED";
            case PAUSED:
                return "PAUSED";
            case CONNECTING:
                return "CONNECTING";
            case RECEIVING:
                return "RECEIVING";
            case BUFFERING:
                return "BUFFERING";
            default:
                Utilities.dbcRequire(false, "We should not get here");
                return "UNKNOWN PLAY STATE";
        }
    }

    /**
     * Matches only the exact strings "0" through "5". Strings such as "01" or " 1" go to the
     * default branch, and a null code throws NullPointerException from the string switch.
     */
    public static MB51_PlayState getPlayState(String code) {
        MB51_PlayState playState;
        switch (code) {
            case "0":
                playState = MB51_PlayState.PLAYING;
                break;
            case "1":
                playState = MB51_PlayState.STOPPED;
                break;
            case "2":
                playState = MB51_PlayState.PAUSED;
                break;
            case "3":
                playState = MB51_PlayState.CONNECTING;
                break;
            case "4":
                playState = MB51_PlayState.RECEIVING;
                break;
            case "5":
                playState = MB51_PlayState.BUFFERING;
                break;
            default:
                Utilities.dbcRequire(false, "We should not get here");
                playState = MB51_PlayState.UNKNOWN;
                break;
        }

        return playState;
    }
}
