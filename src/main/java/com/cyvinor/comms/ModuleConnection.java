/*
 * Keeps a TCP connection to one module host on MCU_PORT, builds outgoing MCU command frames, and
 * turns incoming bytes back into frames that update the shared VsslModule model and post EventBus
 * events. The constructor starts an asynchronous connect; on success handleConnectCompleted
 * installs data, closed and end callbacks and starts the device-info interrogation, while a failed
 * connect or a dropped socket goes through reConnect, which waits SLEEP_BEFORE_RECONNECT_MILLIS
 * and connects again until close() clears keepGoing. Incoming chunks pass through messageSplitter,
 * which carries cut-off frames over in partialFrame, and then handleMessage, which routes each
 * frame by command to one parse method. Every parser looks up its module in ModuleManager by host
 * and drops the frame when none is registered; many also drop frames whose port byte differs from
 * the module's portNumber.
 */
package com.cyvinor.comms;

import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.cyvinor.BroadcastEvents.Event_AnalogPlayingChanged;
import com.cyvinor.BroadcastEvents.Event_AutoPowerChanged;
import com.cyvinor.BroadcastEvents.Event_BusOutputChanged;
import com.cyvinor.BroadcastEvents.Event_BusOutputFixedChanged;
import com.cyvinor.BroadcastEvents.Event_DarkModeChanged;
import com.cyvinor.BroadcastEvents.Event_DeviceNameChanged;
import com.cyvinor.BroadcastEvents.Event_EqValueChanged;
import com.cyvinor.BroadcastEvents.Event_IrButtonPressed;
import com.cyvinor.BroadcastEvents.Event_IrStudyModeChanged;
import com.cyvinor.BroadcastEvents.Event_LibreSourceChanged;
import com.cyvinor.BroadcastEvents.Event_ModuleVolume;
import com.cyvinor.BroadcastEvents.Event_MonoChanged;
import com.cyvinor.BroadcastEvents.Event_MuteChanged;
import com.cyvinor.BroadcastEvents.Event_PartyZoneMembershipChanged;
import com.cyvinor.BroadcastEvents.Event_PingTimeout;
import com.cyvinor.BroadcastEvents.Event_PlayStateChanged;
import com.cyvinor.BroadcastEvents.Event_RealMapChanged;
import com.cyvinor.BroadcastEvents.Event_RouterEvent;
import com.cyvinor.BroadcastEvents.Event_StreamingEnabledChanged;
import com.cyvinor.BroadcastEvents.Event_SubCrossoverValueChanged;
import com.cyvinor.BroadcastEvents.Event_ZoneAnalogInputNameChange;
import com.cyvinor.BroadcastEvents.Event_ZoneGroupChanged;
import com.cyvinor.BroadcastEvents.Event_ZonePriorityChanged;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import static com.cyvinor.utilities.Utilities.dbcRequire;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

///////////////////////////////////////////////////////////////////////////////

public class ModuleConnection
{
	/**
	 * Each connect, including every reconnect, targets this TCP port on the host given to the
	 * constructor.
	 */
	private static final int MCU_PORT = 50002;
	/**
	 * One delay serves two places: reConnect waits this long before connecting again, and
	 * sendData's retry thread sleeps this long before trying a send once more.
	 */
	private static final int SLEEP_BEFORE_RECONNECT_MILLIS = 5000;
	/**
	 * With the threshold at 2, the first failure leaves the counter at 1 and posts nothing, and
	 * the second brings it to 2 and posts Event_PingTimeout.
	 */
	private final int MAX_PING_FAILURES_BEFORE_ACTION = 2;
	/**
	 * Only rememberPingFailure raises this counter and only clearPingFailures resets it; it is
	 * public, so other code can also read or set it directly.
	 */
	public int pingFailures;
	/**
	 * Besides being the connect address, the host is the key every parse method passes to
	 * ModuleManager.getModule, so frames arriving here only ever update the module registered
	 * under this host.
	 */
	private String host;
	/**
	 * Set once by the constructor and cleared only by close(); reConnect, the delayed connect and
	 * handleConnectCompleted all check it, which is what ends the retry loop.
	 */
	private boolean keepGoing;
	/** Set while a connect is under way or waiting to start, so that only one runs at a time. */
	private boolean connecting;
	/**
	 * Null from the start of each connect until a connect succeeds; sendData treats null as "not
	 * connected" and starts a reconnect instead of writing.
	 */
	private AsyncSocket mySocket;
	/** The start of a frame that the last read cut off; the next read completes it. */
	private byte[] partialFrame = new byte[0];


	///////////////////////////////////////////////////////////////////////////////

	public ModuleConnection(String host)
	{
		this.host = host;
		this.keepGoing = true;

		// The connect completes later on the async server, so a send made right after construction
		// finds mySocket still null and takes sendData's reconnect-and-retry path.
		this.connect();
	}


	///////////////////////////////////////////////////////////////////////////////

	public void close()
	{
		// keepGoing is cleared before the socket is closed, so the closed callback that the close
		// fires reaches reConnect with keepGoing false and starts no new connect.
		this.keepGoing = false;

		if (mySocket == null)
			return;

		mySocket.close();
	}


	///////////////////////////////////////////////////////////////////////////////

	private void connect()
	{
		// Marking the connect as under way here also covers direct calls from the constructor, so
		// a reConnect triggered while this attempt is pending returns at once.
		connecting = true;
		mySocket = null;
		// A new socket starts a new byte stream, so leftover bytes of a frame from the old socket
		// must not be joined to the first bytes of the new one.
		partialFrame = new byte[0];
		// The outcome, success or failure, arrives only through the callback, which hands both the
		// exception and the socket to handleConnectCompleted.
		AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, MCU_PORT),
				new ConnectCallback()
				{
					@Override
					public void onConnectCompleted(Exception e, AsyncSocket socket)
					{
						handleConnectCompleted(e, socket);
					}
				});
	}


	///////////////////////////////////////////////////////////////////////////////

	private synchronized void reConnect()
	{
		// After close() has run, no reconnect is ever started, so closing ends the retry loop;
		// while a connect is under way or waiting, no second one starts.
		if (!this.keepGoing || this.connecting)
			return;

		// The flag stays set through the whole delay and the following connect;
		// handleConnectCompleted clears it when the attempt finishes.
		this.connecting = true;
		// The async server connects again after the delay, so no calling thread waits for it.
		AsyncServer.getDefault().postDelayed(new Runnable()
		{
			public void run()
			{
				// close() may run during the delay; checking again here keeps a closed connection
				// from being reopened.
				if (keepGoing)
					connect();
			}
		}, SLEEP_BEFORE_RECONNECT_MILLIS);
	}

	///////////////////////////////////////////////////////////////////////////////

	private void handleConnectCompleted(Exception e, AsyncSocket socket)
	{
		// Cleared before the error check so that the reConnect in the failure path is not blocked
		// by this attempt's own flag.
		connecting = false;
		if (e != null)
		{
			Log.w("ModuleConnection", this.host + " SocketProblem: " + e.toString());
			reConnect();
			return;
		}

		// A connect that completes after close() is not kept.
		if (!keepGoing)
		{
			socket.close();
			return;
		}

		// Stored only after the keepGoing check, so a closed connection never gets a live socket
		// back.
		mySocket = socket;

		// Each chunk the socket delivers is flattened to a byte array and passed to
		// messageSplitter; chunks may hold several frames or part of one.
		socket.setDataCallback(new DataCallback()
		{
			public void onDataAvailable(DataEmitter emitter, ByteBufferList bb)
			{
				messageSplitter(bb.getAllByteArray());
			}
		});

		// Both the closed and end callbacks call reConnect; the second finds the first's reconnect
		// waiting and starts none.
		mySocket.setClosedCallback(new CompletedCallback()
		{
			@Override
			public void onCompleted(Exception e)
			{
				if (e != null)
					Log.w("ModuleConnection", host + " Exception: " + e.toString());

				reConnect();
			}
		});

		mySocket.setEndCallback(new CompletedCallback()
		{
			@Override
			public void onCompleted(Exception e)
			{
				if (e != null)
					Log.w("ModuleConnection", host + " Exception: " + e.toString());

				reConnect();
			}
		});

		// The interrogation starts with a Status device-info request; parseGetDeviceInfo then
		// chains the remaining requests while the module is waiting on them.
		sendModuleInterrogation();
	}

	///////////////////////////////////////////////////////////////////////////////

	private void sendData(String data)
	{
		// Encodes with the platform default charset and then follows the same path as raw frame
		// bytes.
		this.sendData(data.getBytes());
	}

	/**
	 * Callers pass a whole frame built in McuTcp.buffer; the bytes are wrapped again in a new
	 * McuTcp by createSendTask before writing.
	 */
	private void sendData(final byte[] dataToSend)
	{
		// With no socket yet, a reconnect is started unless one is under way, and the data is
		// retried once after the reconnect delay; if the socket is still missing then, the data is
		// dropped and an error is logged.
		if (mySocket == null)
		{
			// Attempt a reconnect
			reConnect();

			// Wait-a-while then attempt to re-send the data
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// mySocket is read again after the sleep, so the retry succeeds only if a
						// reconnect finished within that one delay; there is no second retry.
						Thread.sleep(SLEEP_BEFORE_RECONNECT_MILLIS);
						if (mySocket != null)
							createSendTask(dataToSend);
						else
							Log.e("ModuleConnection", "Resend data failed");
					} catch (InterruptedException e)
					{
						Log.e("ModuleConnection", "Trying to re-send data after reconnecting socket problem: " + e.toString());
					}
				}
			});
			t.start();
		}
		else
			createSendTask(dataToSend);
	}

	/**
	 * Writes one frame on its own thread; the write outcome is only logged, so callers get no
	 * failure signal and nothing is resent on error.
	 */
	private void createSendTask(byte[] dataToSend)
	{
		final McuTcp msg = new McuTcp(dataToSend);
		// The socket is captured once, so a later reconnect that replaces mySocket cannot redirect
		// or null out this write midway.
		final AsyncSocket socket = mySocket;

		if (socket == null)
		{
			dbcRequire(false, "Cancelling send as the socket is null");
			return;
		}

		// Each send starts a new thread, so two sends made close together carry no ordering
		// guarantee beyond what writeAll on the shared socket gives.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				Util.writeAll(socket, msg.buffer, new CompletedCallback()
				{
					@Override
					public void onCompleted(Exception e)
					{
						if (e != null)
							Log.w("ModuleConnection", "Exception: " + e.toString());

						// Nothing to do here
					}
				});
			}
		});
		t.start();
	}


	///////////////////////////////////////////////////////////////////////////////
	// When TCP packets get sent to us, they are not aligned in any way with
	// message boundaries.  So we need to chop the stream of data into actual
	// messages before we can use them.
	///////////////////////////////////////////////////////////////////////////////

	private void messageSplitter(byte[] socketDataBytes)
	{
		// Frames are laid out as a header of MCU_FRAME_SIZE bytes whose byte at offset 2 is the
		// payload length, followed by that many payload bytes.
		byte[] msgBytes;
		// Example with a 3-byte header: 2 saved bytes plus a 6-byte chunk give 8 bytes; a first
		// length byte of 2 ends that frame at 5; the next header at 5..7 says length 1, so its end
		// 9 passes 8 and bytes 5..7 are saved.
		int fromIndex = 0;
		int toIndex;

		// A frame that the last read cut off is completed by this one.
		byte[] joined = Arrays.copyOf(partialFrame, partialFrame.length + socketDataBytes.length);
		// Appending the new chunk after the saved bytes keeps stream order, so a header split
		// across two reads is read whole.
		System.arraycopy(socketDataBytes, 0, joined, partialFrame.length, socketDataBytes.length);
		socketDataBytes = joined;
		// Cleared before the loop so that, if handleMessage throws, the same bytes are not joined
		// again on the next read.
		partialFrame = new byte[0];

		// 3 is the size of the packet header.
		while (fromIndex + McuTcp.MCU_FRAME_SIZE <= socketDataBytes.length)
		{
			// Get message length
			int len = Utilities.getUnsignedByte(socketDataBytes[fromIndex + 2]);

			// Set toIndex
			toIndex = fromIndex + McuTcp.MCU_FRAME_SIZE + len;
			// A frame cut off at the end of this chunk waits for the next chunk.
			if (toIndex > socketDataBytes.length)
			{
				// Only logs; the bytes are not dropped but kept in partialFrame after the loop.
				Log.w("ModuleConnection", this.host + " Incomplete message, length: " + len);
				break;
			}

			// Chop chop.
			msgBytes = Arrays.copyOfRange(socketDataBytes, fromIndex, toIndex);

			// Send out the stink.
			handleMessage(new McuTcp(msgBytes));

			// Magikal loop continuer
			fromIndex = toIndex;
		}
		// Whatever follows the last complete frame is kept: a cut-off frame, a lone part of a
		// header, or nothing when the chunk ended on a frame boundary.
		partialFrame = Arrays.copyOfRange(socketDataBytes, fromIndex, socketDataBytes.length);
	}


	///////////////////////////////////////////////////////////////////////////////

	public void rememberPingFailure()
	{
		// The timeout event is posted on every failure from the second one on until
		// clearPingFailures resets the counter.
		this.pingFailures++;

		if (this.pingFailures >= MAX_PING_FAILURES_BEFORE_ACTION)
			EventBus.getDefault().post(new Event_PingTimeout(this.host));
	}

	/**
	 * Called when a ping succeeds elsewhere; after this the next failure counts as the first again
	 * and posts nothing.
	 */
	public void clearPingFailures()
	{
		this.pingFailures = 0;
	}


	///////////////////////////////////////////////////////////////////////////////

	public void sendModuleInterrogation()
	{
		// We have just connected to the module.
		// Send any messages to re-establish the state of the module.
		sendGetDeviceInfo(VsslModule.DeviceInfoCommand.Status);
	}

	/**
	 * Every send method builds a frame the same way: a new McuTcp, a command, a payload length,
	 * then payload bytes from buffer index 3 onward, with the port or device byte first.
	 */
	public void sendGetLibreSource(byte portNumber)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetLibreSource);
		msg.setLength((byte) 1);
		msg.buffer[3] = portNumber;
		sendData(msg.buffer);
	}

	public void sendGetSourcePriority(byte portNumber)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetSourcePriority);
		msg.setLength((byte) 1);
		msg.buffer[3] = portNumber;
		sendData(msg.buffer);
	}

	/**
	 * The enum is turned into its wire byte by VsslModule.getSourcePriority;
	 * parseGetSourcePriority uses the byte overload to turn replies of 0 or 1 back into the enum.
	 */
	public void sendSetSourcePriority(byte portNumber, VsslModule.SourcePriority priority)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetSourcePriority);
		msg.setLength((byte) 2);
		msg.buffer[3] = portNumber;
		msg.buffer[4] = VsslModule.getSourcePriority(priority);
		sendData(msg.buffer);
	}

	/**
	 * Sent with device byte 7; parseGetDeviceInfo requests it only for A1 and A3 modules whose
	 * portNumber is 7.
	 */
	public void sendGetAutoPower()
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetAutoPower);
		msg.setLength((byte) 1);
		msg.buffer[3] = 7;
		sendData(msg.buffer);
	}

	public void sendSetAutoPower(boolean enable)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetAutoPower);
		msg.setLength((byte) 2);
		msg.buffer[3] = 7;
		// Booleans travel as 0x01 for true and 0x00 for false, the same values the auto-power
		// reply parser checks for.
		msg.buffer[4] = enable ? (byte) 0x01 : (byte) 0x00;
		sendData(msg.buffer);
	}

	/**
	 * Uses device byte 7 like auto power; parseGetDeviceInfo requests dark mode only from an A1 at
	 * port 7.
	 */
	public void sendGetDarkMode()
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetDarkMode);
		msg.setLength((byte) 1);
		msg.buffer[3] = 7;
		sendData(msg.buffer);
	}

	public void sendSetDarkMode(boolean enable)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetDarkMode);
		msg.setLength((byte) 2);
		msg.buffer[3] = 7;
		msg.buffer[4] = enable ? (byte) 0x01 : (byte) 0x00;
		sendData(msg.buffer);
	}

	public void sendGetRoomGrouped(byte portNumber)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetRoomGrouped);
		msg.setLength((byte) 1);
		msg.buffer[3] = portNumber;
		sendData(msg.buffer);
	}

	/**
	 * The reply is parsed by parseGetBusOutputFixed, which copies both bus flags to every module
	 * of the same serial.
	 */
	public void sendSetBusOutputVolumeFixed(byte bus, boolean isFixedLevel)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetBusOutputVolFixed);
		msg.setLength((byte) 2);
		msg.buffer[3] = bus;
		msg.buffer[4] = isFixedLevel ? (byte) 0x01 : (byte) 0x00;
		sendData(msg.buffer);
	}

	public void sendGetPartyStatus(byte portNumber)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetPartyStatus);
		msg.setLength((byte) 1);
		msg.buffer[3] = portNumber;
		sendData(msg.buffer);
	}

	/**
	 * The party flag uses 1 for member and 0 for not, matching the values parseGetPartyStatus
	 * accepts.
	 */
	public void sendSetPartyStatus(byte assignedPortNumber, boolean partyStatus)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetPartyStatus);
		msg.setLength((byte) 2);
		msg.buffer[3] = assignedPortNumber;
		msg.buffer[4] = partyStatus ? (byte) 0x01 : (byte) 0x00;
		sendData(msg.buffer);
	}


	public void sendGetRouter(byte deviceId)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetRouter);
		msg.setLength((byte) 1);
		msg.buffer[3] = deviceId;
		sendData(msg.buffer);
	}

	/**
	 * The reply is read back by parseGetRouter into the module's analogInputSource through
	 * getRealMap.
	 */
	public void sendSetRouter(byte deviceId, byte source)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetRouter);
		msg.setLength((byte) 2);
		msg.buffer[3] = deviceId;
		msg.buffer[4] = source;
		sendData(msg.buffer);
	}

	public void sendSetRoomGrouped(byte slaveSrcAssignedPortNumber, byte srcType)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetRoomGrouped);
		msg.setLength((byte) 2);
		msg.buffer[3] = slaveSrcAssignedPortNumber;
		msg.buffer[4] = srcType;
		sendData(msg.buffer);
	}

	/**
	 * The wire flag is inverted: enable sends 0x00 and disable sends 0x01, matching
	 * parseGetWireless, which treats 0x00 as streaming enabled.
	 */
	public void sendSetWireless(byte anaChannel, boolean enable)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetWireless);
		msg.setLength((byte) 2);
		msg.buffer[3] = anaChannel;
		msg.buffer[4] = !enable ? (byte) 0x01 : (byte) 0x00;
		sendData(msg.buffer);
	}

	/**
	 * Payload is the device id then the name bytes from index 4; for the name "Den" the length
	 * byte is 3 + 1 = 4.
	 */
	public void sendSetLibreZoneName(byte deviceId, String name)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetLibreZoneName);
		// The length byte is the encoded name's byte count plus the id byte.
		msg.setLength((byte) (name.getBytes().length + 1));
		msg.buffer[3] = deviceId;
		byte[] nameBytes = name.getBytes();
		System.arraycopy(nameBytes, 0, msg.buffer, 4, nameBytes.length);
		sendData(msg.buffer);
	}

	/**
	 * Same layout as the zone-name frame: the port byte, then the encoded name, with the length
	 * counting both.
	 */
	public void sendSetDeviceName(byte devicePortNumber, String name)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetDeviceName);
		msg.setLength((byte) (name.getBytes().length + 1));
		msg.buffer[3] = devicePortNumber;
		byte[] nameBytes = name.getBytes();
		System.arraycopy(nameBytes, 0, msg.buffer, 4, nameBytes.length);
		sendData(msg.buffer);
	}

	public void sendSetMono(byte devicePortNumber, boolean isMono)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetMono);
		msg.setLength((byte) 2);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = isMono ? (byte) 0x01 : (byte) 0x00;
		sendData(msg.buffer);
	}

	/**
	 * Toggles EQ as a whole; the reply or event lands in parseGetEqValid, which sets isEqEnabled
	 * and posts Event_EqValueChanged.
	 */
	public void sendSetEqEnable(byte devicePortNumber, boolean isEnabled)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetEqValid);
		msg.setLength((byte) 2);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = isEnabled ? (byte) 0x01 : (byte) 0x00;
		sendData(msg.buffer);
	}

	/**
	 * parseGetEqValue accepts properties 1 to 7 and values 90 to 110 and stores them under the key
	 * "eq" plus the property number.
	 */
	public void sendSetEqValue(byte devicePortNumber, byte eqProperty, byte eqValue)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetEqValue);
		msg.setLength((byte) 3);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = eqProperty;
		msg.buffer[5] = eqValue;
		sendData(msg.buffer);
	}

	/**
	 * Sends a fixed two-byte payload with no caller input.
	 */
	public void sendSetFactoryReset()
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetFactoryDefault);
		msg.setLength((byte) 2);
		msg.buffer[3] = 8;
		msg.buffer[4] = 0;
		sendData(msg.buffer);
	}

	/**
	 * The second payload byte is always 1; only the port varies.
	 */
	public void sendRestartDevice(byte devicePortNumber)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetDeviceReboot);
		msg.setLength((byte) 2);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = 1;
		sendData(msg.buffer);
	}

	/**
	 * Payload order is port, channel, volume; the reply read by parseGetVolume carries the volume
	 * at index 4 and the channel at index 5.
	 */
	public void sendSetVolume(byte devicePortNumber, byte leftRightChannelNumber, byte volume)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetVolume);
		msg.setLength((byte) 3);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = leftRightChannelNumber;
		msg.buffer[5] = volume;
		sendData(msg.buffer);
	}

	/**
	 * The same three fields come back, in the same order, in parseGetIrMode, which forwards them
	 * unchanged in Event_IrStudyModeChanged.
	 */
	public void sendSetIrMode(byte devicePortNumber, byte enableStudyMode, byte timeout)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetIrStudyMode);
		msg.setLength((byte) 3);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = enableStudyMode;
		msg.buffer[5] = timeout;
		sendData(msg.buffer);
	}

	/**
	 * The source byte is the raw value parseGetBusOutput later passes through getRealMap, where
	 * replies are expected in the range 0 to 8.
	 */
	public void sendSetBusOutput(byte whichBus, byte source)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetBusOutput);
		msg.setLength((byte) 2);
		msg.buffer[3] = whichBus;
		msg.buffer[4] = source;
		sendData(msg.buffer);
	}

	public void sendGetPlayState(byte devicePortNumber)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetPlayState);
		msg.setLength((byte) 1);
		msg.buffer[3] = devicePortNumber;
		sendData(msg.buffer);
	}

	public void sendGetAnalogState(byte a1ChannelToCheck)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetAnalogState);
		msg.setLength((byte) 1);
		msg.buffer[3] = a1ChannelToCheck;
		sendData(msg.buffer);
	}

	/**
	 * The channel byte comes from VsslModule.toLocalNameChannel; parseGetZoneLocalName reverses it
	 * with fromLocalNameChannel, so the two must stay in step.
	 */
	public void sendSetZoneLocalName(VsslModule.RealMap channel, String name, VsslModule.VsslDeviceType deviceType)
	{
		// build the local name message
		McuTcp msg = new McuTcp();
		byte[] nameBytes = name.getBytes();
		msg.setMcuCommand(McuTcp.McuCommand.SetZoneLocalName);
		msg.setLength((byte) (nameBytes.length + 1));
		msg.buffer[3] = VsslModule.toLocalNameChannel(channel, deviceType);
		System.arraycopy(nameBytes, 0, msg.buffer, 4, nameBytes.length);

		sendData(msg.buffer);
	}

	public void sendSetFadeUrl(VsslModule.VsslDeviceType deviceType, byte currentZoneIndex, byte tonesSource, String toneUrl)
	{
		// Don't send to standby unless the device is an A1
		boolean isStandby = (currentZoneIndex == 7);
		// Zone index 7 is treated as standby, and for any device type other than A1 the call
		// returns without sending anything.
		if (isStandby && (deviceType != VsslModule.VsslDeviceType.A1))
			return;

		McuTcp msg = new McuTcp();
		String mcuUrl = "PLAYITEM:DIRECT:" + toneUrl;
		msg.setMcuCommand(McuTcp.McuCommand.SetFadeUrl);
		// The length counts the zone byte, the source byte and the prefixed URL: for toneUrl
		// "x.mp3" the URL is 16 + 5 = 21 characters, giving 23.
		msg.setLength((byte) (mcuUrl.length() + 2));
		msg.buffer[3] = currentZoneIndex;
		msg.buffer[4] = tonesSource;
		byte[] urlBytes = mcuUrl.getBytes();
		// The URL starts at index 5 because indices 3 and 4 hold the zone index and tone source.
		System.arraycopy(urlBytes, 0, msg.buffer, 5, urlBytes.length);
		sendData(msg.buffer);
	}

	public void sendGetWireless(byte devicePortNumber)
	{
		// build the streaming message
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetWireless);
		msg.setLength((byte) 1);
		msg.buffer[3] = devicePortNumber;
		sendData(msg.buffer);
	}

	/**
	 * Used with each channel byte from getMcuVolumeOffset, so one call per volume kind the module
	 * tracks.
	 */
	public void sendGetVolume(byte devicePortNumber, byte leftRightChannelNumber)
	{
		// build the get volume
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetVolume);
		msg.setLength((byte) 2);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = leftRightChannelNumber;
		sendData(msg.buffer);
	}

	public void sendGetMono(byte devicePortNumber)
	{
		// build the GetMono message
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetMono);
		msg.setLength((byte) 1);
		msg.buffer[3] = devicePortNumber;
		sendData(msg.buffer);
	}

	public void sendSetPlayState(byte devicePortNumber, byte playState)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetPlayState);
		msg.setLength((byte) 2);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = playState;
		sendData(msg.buffer);
	}

	/**
	 * Registration travels as 0x01 or 0x00, written through an if rather than the conditional
	 * expression used elsewhere.
	 */
	public void sendSetRegister(byte devicePortNumber, boolean isRegistered)
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetRegisteredStatus);
		msg.setLength((byte) 2);
		msg.buffer[3] = devicePortNumber;
		if (isRegistered)
			msg.buffer[4] = 0x01;
		else
			msg.buffer[4] = 0x00;
		sendData(msg.buffer);
	}

	public void sendGetDeviceName()
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetDeviceName);
		msg.setLength((byte) 1);
		msg.buffer[3] = 7; // The system device is always 7
		sendData(msg.buffer);
	}

	public void sendWakeupDevice()
	{
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetWakeup);
		msg.setLength((byte) 1);
		msg.buffer[3] = 7; // The system device is always 7
		sendData(msg.buffer);
	}

	public void sendSetMute(byte devicePortNumber, boolean isMuted)
	{
		// build the mute message
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetMute);
		msg.setLength((byte) 2);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = (byte) (isMuted ? 0x01 : 0x00);
		sendData(msg.buffer);
	}

	public void sendGetGoogleTos()
	{
		// build the get Google TOS message
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetGoogleTos);
		msg.setLength((byte) 1);
		msg.buffer[3] = 7; // The system device is always 7
		sendData(msg.buffer);
	}

	public void sendGetPowerState()
	{
		// build the get power state message
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetPowerState);
		msg.setLength((byte) 1);
		msg.buffer[3] = 7; // The system device is always 7
		sendData(msg.buffer);
	}


	/**
	 * The request carries a zero reserved byte after the port, so its length is 2 rather than 1.
	 */
	public void sendGetSubCrossover(byte devicePortNumber)
	{
		// build the get sub crossover message
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetSubCrossover);
		msg.setLength((byte) 2);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = 0; // reserved
		sendData(msg.buffer);
	}

	/**
	 * The selector bytes here (Source 0, Status 8, Eq 9, Enables 10) must match the reverse switch
	 * in parseGetDeviceInfo, or replies are filed under the wrong command.
	 */
	public void sendGetDeviceInfo(VsslModule.DeviceInfoCommand deviceInfoCommand)
	{
		// MCU byte for each device info request
		byte valueToSend;
		switch (deviceInfoCommand)
		{
			case Source:
				valueToSend = 0;
				break;
			case Status:
				valueToSend = 8;
				break;
			case Eq:
				valueToSend = 9;
				break;
			case Enables:
				valueToSend = 10;
				break;
			default:
				// dbcRequire is followed by return, so nothing is sent for an unmapped command.
				dbcRequire(false, "unhandled DeviceInfoCommand");
				return;
		}

		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.GetDeviceInfo);
		msg.setLength((byte) 1);
		msg.buffer[3] = valueToSend;
		sendData(msg.buffer);
	}

	/**
	 * Payload is port, a zero reserved byte, then the frequency, which parseGetSubCrossover reads
	 * back from index 5.
	 */
	public void sendSetSubCrossover(byte devicePortNumber, byte frequencyValue)
	{
		// build the set sub crossover message
		McuTcp msg = new McuTcp();
		msg.setMcuCommand(McuTcp.McuCommand.SetSubCrossover);
		msg.setLength((byte) 3);
		msg.buffer[3] = devicePortNumber;
		msg.buffer[4] = 0; // reserved
		msg.buffer[5] = frequencyValue;
		sendData(msg.buffer);
	}

	///////////////////////////////////////////////////////////////////////////////

	private void handleMessage(McuTcp response)
	{
		// Each reply to a Get request and its unsolicited Event counterpart share one parser, so
		// state is updated the same way whichever side started the exchange.
		McuTcp.McuCommand mcuCommand = response.getMcuCommand();
		// Commands not listed in this switch fall through with no action, so an unknown frame is
		// dropped silently.
		switch (mcuCommand)
		{
			case GetPortNum:
				parseGetPortNumber(response);
				break;

			case GetAutoPower:
			case Event_GetAutoPower:
				parseGetAutoPower(response);
				break;

			case GetDarkMode:
			case Event_GetDarkMode:
				parseGetDarkMode(response);
				break;

			case GetAnalogState:
			case Event_AnalogState:
				parseGetAnalogState(response);
				break;


			case GetEqValue:
			case Event_EqValue:
				parseGetEqValue(response);
				break;

			case GetEqValid:
			case Event_EqValid:
				parseGetEqValid(response);
				break;

			case GetBusOutputVolFixed:
			case Event_GetBusOutputVolFixed:
				parseGetBusOutputFixed(response);
				break;

			case GetRoomGrouped:
			case Event_GetRoomGrouped:
				parseGetRoomGrouped(response);
				break;

			case GetSourcePriority:
			case Event_GetSourcePriority:
				parseGetSourcePriority(response);
				break;

			case GetPartyStatus:
			case Event_PartyStatus:
				parseGetPartyStatus(response);
				break;

			case GetPowerState:
			case Event_GetPowerState:
				parseGetPowerState(response);
				break;

			case GetBusOutput:
			case Event_BusOutput:
				parseGetBusOutput(response);
				break;

			case GetMono:
			case Event_GetMono:
				parseGetMono(response);
				break;

			case GetRealMap:
			case Event_RealMap:
				parseGetRealMap(response);
				break;


			case Event_Router:
			case GetRouter:
				parseGetRouter(response);
				break;


			case GetPlayState:
			case Event_PlayState:
				parseGetPlayState(response);
				break;

			case GetLibreSource:
			case Event_LibreSource:
				parseGetLibreSource(response);
				break;

			case GetWireless:
			case Event_GetWireless:
				parseGetWireless(response);
				break;

			case Event_Volume:
			case GetVolume:
				parseGetVolume(response);
				break;

			case Event_Mute:
			case GetMute:
				parseGetMute(response);
				break;


			case GetDeviceInfo:
				parseGetDeviceInfo(response);
				break;

			case GetDeviceName:
			case Event_GetDeviceName:
				parseGetDeviceName(response);
				break;

			case GetZoneLocalName:
			case Event_GetZoneLocalName:
				parseGetZoneLocalName(response);
				break;

			case Event_FadeUrl:
				parseEventFadeUrl(response);
				break;

			case GetGoogleTos:
				parseGetGoogleTos(response);
				break;
			case GetSubCrossover:
				parseGetSubCrossover(response);
				break;
			// The event form goes to its own parser because it carries no reserved byte and has a
			// payload length of 2 instead of 3.
			case Event_GetSubCrossover:
				parseGetSubCrossoverEvent_bug(response);
				break;
			case GetIrStudyMode:
			case Event_GetIrStudyMode:
				parseGetIrMode(response);
				break;
			case Event_GetIrButton:
			case GetIrButton:
				parseGetIrButton(response);
				break;
		}
	}

	/**
	 * Formats each byte as two lowercase hex digits; for example bytes 0x0A and 0xFF give "0aff",
	 * since %02x formats a byte in its own width.
	 */
	public static String byteArrayToHex(byte[] a)
	{
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}


	///////////////////////////////////////////////////////////////////////////////

	private void parseGetVolume(McuTcp msg)
	{
		// Like every parser, the module is looked up by host on each frame, so a module removed
		// from ModuleManager simply stops receiving updates.
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		byte value;
		byte portNumber;
		byte leftRight;

		// make sure count is valid
		int count = msg.getLength();

		dbcRequire(count == 3, "Invalid length");

		// validate port number
		portNumber = msg.buffer[3];

		// Replies for another port on the same connection are ignored, so only this module's
		// fields change.
		if (portNumber != module.portNumber)
			return;

		// get volume
		value = msg.buffer[4];
		dbcRequire(value <= 100, "Invalid volume: " + value);

		// get left/right
		leftRight = msg.buffer[5];
		dbcRequire((leftRight >= 0 && leftRight <= 8), "Invalid leftRight value");

		// The channel byte picks which volume field is set; whichever field it is,
		// Event_ModuleVolume carries the raw value.
		VsslModule.McuVolumeOffset mcuVolumeOffset = module.getMcuVolumeOffset(leftRight);
		switch (mcuVolumeOffset)
		{
			case Standby:
				module.standbyVolume = value;
				break;
			case Left:
				module.leftOffsetVolume = value;
				break;
			case Right:
				module.rightOffsetVolume = value;
				break;
			case Both:
				module.masterVolume = value;
				break;
			case DefaultOn:
				module.defaultOnVolume = value;
				break;
			default:
				dbcRequire(false, "Invalid volume offset");
				break;

		}

		// fire off event_volumeControl
		EventBus.getDefault().post(new Event_ModuleVolume(module.ipAddressString, value));
	}


	///////////////////////////////////////////////////////////////////////////////

	private void parseGetMute(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length");

		byte portNumber = response.buffer[3];
		if (portNumber != module.portNumber)
			return;
		byte mute = response.buffer[4];
		dbcRequire(mute == 0 || mute == 1, "Invalid mute");

		// Only 1 counts as muted; any other byte that passes the check leaves the module unmuted.
		module.isMute = (mute == 1);

		EventBus.getDefault().post(new Event_MuteChanged());
	}

	///////////////////////////////////////////////////////////////////////////////

	private void parseGetMono(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length");

		byte portNumber = response.buffer[3];
		if (portNumber != module.portNumber)
			return;
		byte mono = response.buffer[4];
		dbcRequire(mono == 0 || mono == 1, "Invalid mono");
		// Mono follows the same 0 or 1 rule as mute and posts Event_MonoChanged so listeners
		// reread isMono.
		module.isMono = (mono == 1);
		EventBus.getDefault().post(new Event_MonoChanged());
	}

	///////////////////////////////////////////////////////////////////////////////

	private void parseGetAutoPower(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		dbcRequire(response.getLength() == 2, "Invalid length");
		byte assignedPortNumber = response.buffer[3];
		byte isAutoPowerEnabled = response.buffer[4];
		dbcRequire(isAutoPowerEnabled == 0 || isAutoPowerEnabled == 1, "Invalid isAutoPowerEnabled");

		// The flag is copied to each module getDeviceModules returns for this serial, so the whole
		// device shows one auto-power state no matter which port answered.
		ArrayList<VsslModule> deviceModules = ModuleManager.getInstance().getDeviceModules(module.vsslSerial, false, true);
		for (VsslModule moduleToCheck : deviceModules)
		{
			moduleToCheck.isAlwaysOnEnabled = (isAutoPowerEnabled == 1);
		}
		EventBus.getDefault().post(new Event_AutoPowerChanged(module.vsslSerial));
	}

	private void parseGetDarkMode(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		// Unlike auto power, a frame of the wrong length is dropped here before any field is read.
		if (response.getLength() != 2)
			return;

		byte assignedPort = response.buffer[3];
		byte darkModeEnabled = response.buffer[4];
		dbcRequire(darkModeEnabled == 0 || darkModeEnabled == 1, "Invalid parseGetDarkMode");

		ArrayList<VsslModule> deviceModules = ModuleManager.getInstance().getDeviceModules(module.vsslSerial, false, true);
		for (VsslModule moduleToCheck : deviceModules)
		{
			moduleToCheck.isDarkModeEnabled = (darkModeEnabled == 1);
		}
		EventBus.getDefault().post(new Event_DarkModeChanged(module.vsslSerial));
	}

	///////////////////////////////////////////////////////////////////////////////

	private void parseGetEqValue(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 3, "Invalid length");

		byte portNumber = response.buffer[3];
		if (portNumber != module.portNumber)
			return;
		// validate property - 7 max values
		byte property = response.buffer[4];
		dbcRequire(property >= 1 && property <= 7, "Invalid property");

		// validate eq value
		byte eqValue = response.buffer[5];
		// Stored under "eq" plus the property, so property 3 with value 100 sets key "eq3" to 100.
		dbcRequire(eqValue >= 90 && eqValue <= 110, "Invalid eq value");

		// update and save eq value
		module.eq.put("eq" + property, new Integer(eqValue));

		// fire off event_EqValue
		EventBus.getDefault().post(new Event_EqValueChanged(module.vsslSerial, module.portNumber));
	}


	///////////////////////////////////////////////////////////////////////////////

	private void parseGetEqValid(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length");

		byte portNumber = response.buffer[3];
		if (portNumber != module.portNumber)
			return;

		// validate eq flag
		byte eqValidFlag = response.buffer[4];
		dbcRequire(eqValidFlag == 0 || eqValidFlag == 1, "Invalid eqValidFlag value");

		// update and save eq valid state
		module.isEqEnabled = (eqValidFlag == 1);

		// fire off event_EqValue
		EventBus.getDefault().post(new Event_EqValueChanged(module.vsslSerial, module.portNumber));
	}

	private void parseGetSourcePriority(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length");


		byte portNumber = response.buffer[3];
		if (portNumber != module.portNumber)
			return;

		// validate source priority
		byte priority = response.buffer[4];
		dbcRequire((priority == 0 || priority == 1), "Invalid priority value");
		// The raw byte is converted with the byte overload of getSourcePriority, the inverse of
		// the one used when sending.
		module.sourcePriority = VsslModule.getSourcePriority(priority);

		// Notify anyone that might want to know
		EventBus.getDefault().post(new Event_ZonePriorityChanged());
	}

	///////////////////////////////////////////////////////////////////////////////

	private void parseGetPartyStatus(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length");

		byte portNumber = response.buffer[3];
		if (portNumber != module.portNumber)
			return;

		byte partyZone = response.buffer[4];
		dbcRequire(partyZone == 0 || partyZone == 1, "Invalid party status");

		module.isInParty = (partyZone == 1);

		EventBus.getDefault().post(new Event_PartyZoneMembershipChanged(module.vsslSerial));
	}

	private void parseGetPlayState(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length");

		byte portNumberToCheck = response.buffer[3];
		if (portNumberToCheck != module.portNumber)
			return;

		byte playState = response.buffer[4];
		dbcRequire(playState == 0 || playState == 1 || playState == 2, "Invalid playState value");

		// play state is for this module
		module.playState = module.getDevicePlayState(playState);
		EventBus.getDefault().post(new Event_PlayStateChanged());

		// A play-state change also requests the source for the same port, so parseGetLibreSource
		// runs next and refreshes source and metadata.
		this.sendGetLibreSource(portNumberToCheck);
	}

	private void parseGetBusOutputFixed(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length");

		byte bus = response.buffer[3];
		byte isFixed = response.buffer[4];
		dbcRequire(isFixed == 0 || isFixed == 1, "Invalid isFixed value");

		// Any bus value other than 1 updates bus 2.
		if (bus == 1)
			module.isBus1OutFixed = (isFixed == 1);
		else
			module.isBus2OutFixed = (isFixed == 1);

		// Make sure we set all devices with this new information
		ModuleManager.getInstance().setAllModulesDeviceBusOutputFixed(module.vsslSerial, module.isBus1OutFixed, module.isBus2OutFixed);
		// Both flags are pushed to every module of the serial first, so listeners of
		// Event_BusOutputFixedChanged see a consistent state.
		EventBus.getDefault().post(new Event_BusOutputFixedChanged());
	}

	private void parseGetRoomGrouped(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		dbcRequire(response.getLength() == 3, "Invalid length");
		byte portNumber = response.buffer[3];
		if (portNumber != module.portNumber)
			return;

		// The mask and slave source port are stored as raw bytes without range checks.
		module.groupMasterMask = response.buffer[4];
		module.groupSlaveSourcePort = response.buffer[5];

		EventBus.getDefault().post(new Event_ZoneGroupChanged());
	}

	private void parseGetLibreSource(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length");

		byte portNumberToCheck = response.buffer[3];
		if (portNumberToCheck == module.portNumber)
		{
			// The source byte is mapped through getLibreSource before the streaming check, which
			// depends on it.
			module.source = module.getLibreSource(response.buffer[4]);
			// A non-streaming source clears songMetaData; a streaming one asks the module's
			// luciSocket via send_mb42_getUi.
			if (!module.isZoneStreaming())
				module.songMetaData = "";
			else // Streaming
				module.luciSocket.send_mb42_getUi();
			EventBus.getDefault().post(new Event_LibreSourceChanged());
		}
	}

	private void parseGetWireless(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;
		int count = response.getLength();
		dbcRequire(count == 3, "Invalid length");

		// The port byte here picks a module of the same serial rather than filtering against this
		// module's port.
		byte portNumberToCheck = response.buffer[3];

		if (module.vsslSerial != null)
		{
			VsslModule streamingModule = ModuleManager.getInstance().getModule(module.vsslSerial, portNumberToCheck);
			if (streamingModule != null)
			{
				byte streamingEnabledFlag = response.buffer[4];
				byte netState = response.buffer[5];

				// Inverted flag: 0x00 means streaming is enabled, pairing with sendSetWireless.
				streamingModule.isStreamingEnabled = (streamingEnabledFlag == 0x00);
				streamingModule.netState = netState;
				EventBus.getDefault().post(new Event_StreamingEnabledChanged());
			}
		}
	}


	///////////////////////////////////////////////////////////////////////////////

	private void parseGetAnalogState(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length");

		byte portNumberToCheck = response.buffer[3];
		if (portNumberToCheck != module.portNumber)
			return;

		byte analogState = response.buffer[4];
		// The byte is signed, so only 1 to 127 count as playing; 0 and bytes 0x80 to 0xFF leave
		// isAnalogPlaying false.
		module.isAnalogPlaying = analogState > 0;

		EventBus.getDefault().post(new Event_AnalogPlayingChanged(this.host));
	}

	private void parseGetPortNumber(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		if (response.getLength() < 1)
			return;

		// This sets the portNumber that many other parsers compare against, so a wrong value here
		// makes them ignore this module's frames.
		module.portNumber = response.buffer[3];
	}

	///////////////////////////////////////////////////////////////////////////////

	private void parseGetBusOutput(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		dbcRequire(response.getLength() == 2, "Invalid length");

		byte bus = response.buffer[3];
		// Bus 1 and bus 2 each hold a RealMap source obtained from the raw byte through
		// getRealMap.
		dbcRequire(bus == 1 || bus == 2, "Invalid bus number");
		byte source = response.buffer[4];
		dbcRequire(source >= 0 && source <= 8, "Invalid bus src");

		if (bus == 1)
			module.bus1OutSource = module.getRealMap(source);
		else
			module.bus2OutSource = module.getRealMap(source);

		// Make sure we set all devices with this new information
		ModuleManager.getInstance().setAllModulesDeviceBusOutputSettings(module.vsslSerial, module.bus1OutSource, module.bus2OutSource);
		// Both bus sources are copied to every module of the serial before the event is posted.
		EventBus.getDefault().post(new Event_BusOutputChanged());
	}


	private void parseGetRealMap(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		if (response.getLength() < 2)
			return;

		// Validate Analog Channel
		byte channel = response.buffer[3];
		// Channels 1 to 7 are expected; a frame for a channel other than this module's port is
		// then ignored.
		dbcRequire(channel >= 1 && channel <= 7, "Invalid channel");
		if (channel != module.portNumber)
			return;

		// Validate Input
		byte input = response.buffer[4];
		dbcRequire(input >= 0 && channel <= 15, "Invalid input");

		module.realMap = module.getRealMap(input);
		EventBus.getDefault().post(new Event_RealMapChanged());
	}

	private void parseGetRouter(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		if (response.getLength() < 2)
			return;

		// validate device
		byte deviceId = response.buffer[3];
		dbcRequire(deviceId >= 1 && deviceId <= 7, "Invalid channel");
		if (deviceId != module.portNumber)
			return;

		// get input value
		byte input = response.buffer[4];
		dbcRequire((input >= 0 && (deviceId) <= 15), "Invalid input");

		// The router reply fills analogInputSource, while the real-map reply fills realMap, both
		// through getRealMap.
		module.analogInputSource = module.getRealMap(input);
		EventBus.getDefault().post(new Event_RouterEvent());
	}


	private void parseEventFadeUrl(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		if (response.getLength() < 3)
			return;

		// The fade-URL event changes no state; its three bytes are only logged.
		Log.d("ModuleConnection", "currentZoneIndex: " + response.buffer[3] + " toneSource: " + response.buffer[4] + " toneClients: " + response.buffer[5]);
	}

	///////////////////////////////////////////////////////////////////////////////

	private void parseGetDeviceInfo(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		// Ensure info isn't empty
		int receivedDataLength = response.getLength();
		// An empty payload has no selector byte, so the frame is dropped before index 3 is read.
		if (receivedDataLength == 0)
			return;

		VsslModule.DeviceInfoCommand deviceInfoCommand;
		byte deviceInfoSelector = response.buffer[3];
		// The reverse of the mapping in sendGetDeviceInfo; an unmapped selector falls back to
		// Source after dbcRequire.
		switch (deviceInfoSelector)
		{
			case 0:
				deviceInfoCommand = VsslModule.DeviceInfoCommand.Source;
				break;
			case 8:
				deviceInfoCommand = VsslModule.DeviceInfoCommand.Status;
				break;
			case 9:
				deviceInfoCommand = VsslModule.DeviceInfoCommand.Eq;
				break;
			case 10:
				deviceInfoCommand = VsslModule.DeviceInfoCommand.Enables;
				break;
			default:
				dbcRequire(false, "Unhandled DeviceInfoCommand");
				deviceInfoCommand = VsslModule.DeviceInfoCommand.Source;
		}

		int msgReceivedOffset = 4;
		// Everything after the selector byte is the info text: with a 3-byte header and length 5
		// the frame is 8 bytes and 5 + 3 - 4 = 4 bytes are copied from index 4.
		int infoBytesLength = (receivedDataLength + McuTcp.MCU_FRAME_SIZE - msgReceivedOffset);
		byte[] msgInfoBytes = new byte[infoBytesLength];

		System.arraycopy(response.buffer, msgReceivedOffset, msgInfoBytes, 0, infoBytesLength);

		// The bytes are decoded with the platform default charset into the text setDeviceInfo
		// stores for that command.
		module.setDeviceInfo(deviceInfoCommand, new String(msgInfoBytes));

		// Invoke requests to load the next command if on device boot
		if (module.isWaitingOnDeviceInfoChainMessages)
		{
			// While the chain flag is set, each reply requests the next kind in the order Status,
			// Source, Enables, Eq; each request goes out only after the previous reply arrives.
			if (deviceInfoCommand == VsslModule.DeviceInfoCommand.Status)
			{
				sendGetDeviceInfo(VsslModule.DeviceInfoCommand.Source);
				return;
			}

			if (deviceInfoCommand == VsslModule.DeviceInfoCommand.Source)
			{
				sendGetDeviceInfo(VsslModule.DeviceInfoCommand.Enables);
				return;
			}

			if (deviceInfoCommand == VsslModule.DeviceInfoCommand.Enables)
			{
				sendGetDeviceInfo(VsslModule.DeviceInfoCommand.Eq);
				return;
			}

			if (deviceInfoCommand == VsslModule.DeviceInfoCommand.Eq)
			{
				// Clearing the flag ends the chain, so later device-info replies update state
				// without sending further requests.
				module.isWaitingOnDeviceInfoChainMessages = false; // done

				// Only the master device has auto power.
				if ((module.deviceType == VsslModule.VsslDeviceType.A1
						|| module.deviceType == VsslModule.VsslDeviceType.A3)
						&& module.portNumber == 7)
					module.mcuSocket.sendGetAutoPower();

				if (module.deviceType == VsslModule.VsslDeviceType.A1 && module.portNumber == 7)
					module.mcuSocket.sendGetDarkMode();

				// The enum overload of getMcuVolumeOffset yields the channel byte that the byte
				// overload maps back to a field in parseGetVolume.
				module.mcuSocket.sendGetVolume(module.portNumber, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.DefaultOn));
				module.mcuSocket.sendGetVolume(module.portNumber, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Left));
				module.mcuSocket.sendGetVolume(module.portNumber, (byte) module.getMcuVolumeOffset(VsslModule.McuVolumeOffset.Right));
				if (module.deviceType == VsslModule.VsslDeviceType.A1)
					module.mcuSocket.sendGetSubCrossover(module.portNumber);
				// Only the module at port 7 asks for the device name, which parseGetDeviceName
				// then copies to every module of the serial.
				if (module.portNumber == 7)
					module.mcuSocket.sendGetDeviceName();
			}
		}
	}

	private void parseGetZoneLocalName(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int receivedDataLength = response.getLength();
		if (receivedDataLength < 1)
			return;
		byte assignedPort = response.buffer[3];
		int msgOffset = 4;
		// The name is everything after the port byte: a length byte of 6 gives 6 + 3 - 4 = 5 name
		// bytes from index 4.
		int infoBytesLength = (receivedDataLength + McuTcp.MCU_FRAME_SIZE - msgOffset);
		byte[] msgInfoBytes = new byte[infoBytesLength];

		System.arraycopy(response.buffer, msgOffset, msgInfoBytes, 0, infoBytesLength);
		String zoneLocalName = new String(msgInfoBytes);
		// The port byte is turned back into a channel with fromLocalNameChannel, the inverse of
		// the conversion in sendSetZoneLocalName.
		VsslModule.RealMap channelToSet = VsslModule.fromLocalNameChannel(assignedPort);
		ModuleManager.getInstance().setZoneLocalName(module.vsslSerial, channelToSet, zoneLocalName);
		EventBus.getDefault().post(new Event_ZoneAnalogInputNameChange());
	}

	private void parseGetDeviceName(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);

		if (module == null)
			return;

		int receivedDataLength = response.getLength();
		// Frames with a length below 3 are logged and dropped, so a stored name always has at
		// least two bytes.
		if (receivedDataLength < 3)
		{
			Log.e("ModuleConnection", "parseGetDeviceName msg with invalid length: " + receivedDataLength);
			return;
		}

		byte assignedPort = response.buffer[3];

		int msgOffset = 4;
		int infoBytesLength = (receivedDataLength + McuTcp.MCU_FRAME_SIZE - msgOffset);
		byte[] msgInfoBytes = new byte[infoBytesLength];

		System.arraycopy(response.buffer, msgOffset, msgInfoBytes, 0, infoBytesLength);
		module.deviceName = new String(msgInfoBytes);
		// The name is set on this module and then on every module of the same serial before
		// listeners are told.
		ModuleManager.getInstance().setAllModulesDeviceName(module.deviceName, module.vsslSerial);
		EventBus.getDefault().post(new Event_DeviceNameChanged(module.vsslSerial, module.deviceName));
	}

	private void parseGetGoogleTos(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length: " + count);

		byte portNumberFromActualMcuWhichWeDontUse = response.buffer[3];
		byte numberOfModulesWhichNeedToSetUpGoogleHome = response.buffer[4];

		// The count is written only to modules whose serial matches this module's
		// case-insensitively; no event is posted, so readers must poll the field.
		ArrayList<VsslModule> deviceModules = ModuleManager.getInstance().getDeviceModules(module.vsslSerial, false, true);
		for (VsslModule moduleToCheck : deviceModules)
			if (module.vsslSerial.compareToIgnoreCase(moduleToCheck.vsslSerial) == 0)
				moduleToCheck.numberOfModulesThatNeedGoogleHomeSetup = numberOfModulesWhichNeedToSetUpGoogleHome;
	}

	private void parseGetPowerState(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length: " + count);

		byte portNumberFromActualMcuWhichWeDontUse = response.buffer[3];
		byte powerStateToSet = response.buffer[4];

		// Power state is spread to matching-serial modules through VsslModule.getPowerState; like
		// the terms-of-service reply, no event follows.
		ArrayList<VsslModule> deviceModules = ModuleManager.getInstance().getDeviceModules(module.vsslSerial, false, true);
		for (VsslModule moduleToCheck : deviceModules)
			if (module.vsslSerial.compareToIgnoreCase(moduleToCheck.vsslSerial) == 0)
				moduleToCheck.powerState = VsslModule.getPowerState(powerStateToSet);
	}

	private void parseGetSubCrossover(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 3, "Invalid length: " + count);

		byte portNumberThatRequestedData = response.buffer[3];
		byte reserved = response.buffer[4];
		byte crossoverValue = response.buffer[5];

		// The value is stored only for this module's port, but the event is posted even when the
		// port differs.
		if (portNumberThatRequestedData == module.portNumber)
			module.subCrossoverValue = crossoverValue;

		EventBus.getDefault().post(new Event_SubCrossoverValueChanged());
	}

	private void parseGetSubCrossoverEvent_bug(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		// The event form is two bytes, port and value, with no reserved byte between them.
		dbcRequire(count == 2, "Invalid length: " + count);

		byte portNumberThatRequestedData = response.buffer[3];
		byte crossoverValue = response.buffer[4];

		if (portNumberThatRequestedData == module.portNumber)
			module.subCrossoverValue = crossoverValue;

		EventBus.getDefault().post(new Event_SubCrossoverValueChanged());
	}

	private void parseGetIrMode(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 3, "Invalid length: " + count);

		byte portNumber = response.buffer[3];
		byte isIrLearningModeEnabled = response.buffer[4];
		byte timeoutMinutes = response.buffer[5];

		// IR study mode is not stored on the module; the three raw bytes are forwarded so
		// listeners keep that state themselves.
		EventBus.getDefault().post(new Event_IrStudyModeChanged(portNumber, isIrLearningModeEnabled, timeoutMinutes));
	}

	private void parseGetIrButton(McuTcp response)
	{
		VsslModule module = ModuleManager.getInstance().getModule(this.host);
		if (module == null)
			return;

		int count = response.getLength();
		dbcRequire(count == 2, "Invalid length: " + count);

		byte portNumber = response.buffer[3];
		byte irCode = response.buffer[4];

		// The IR code is passed on raw with its port; the module lookup above only decides whether
		// the event is posted.
		EventBus.getDefault().post(new Event_IrButtonPressed(portNumber, irCode));
	}


}
