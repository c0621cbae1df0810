/*
 * Keeps a TCP connection on port 7777 to one LUCI host through the default AsyncServer,
 * reconnecting 5 s after a failure, close or end until close() is called. Once connected it
 * registers by sending this device's IP, and an MB3 frame from the host triggers an MB42 UI
 * request. Incoming bytes are cut into frames by messageSplitter, which carries a cut-off frame
 * over in partialFrame. handleMessage turns MB42, MB49 and MB51 frames into module metadata and
 * EventBus events. The public send methods build a LuciTcp header plus a string payload and pass
 * it to sendData, which retries once after 5 s when no socket is held.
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
import com.cyvinor.BroadcastEvents.Event_LuciCurrentTimeChanged;
import com.cyvinor.BroadcastEvents.Event_LuciPlayStateChanged;
import com.cyvinor.BroadcastEvents.Event_LuciSongMetaDataChanged;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class LuciConnection {

    private static final int LUCI_PORT = 7777;
    private static final int SLEEP_BEFORE_RECONNECT_MILLIS = 5 * 1000;

    private AsyncSocket mySocket;
    /**
     * Used as the connect address, in log text, as the ModuleManager key and as the source in
     * posted events.
     */
    private String host;
    /**
     * Cleared only by close(); reConnect and its delayed task both check it, and
     * handleConnectCompleted closes a socket whose connect finishes after it was cleared.
     */
    private boolean keepGoing;
    /** Set while a connect is under way or waiting to start, so that only one runs at a time. */
    private boolean connecting;
    /** The start of a frame that the last read cut off; the next read completes it. */
    private byte[] partialFrame = new byte[0];

    public LuciConnection(String host) {

        this.host = host;
        this.keepGoing = true;
        // The connect completes on the AsyncServer, so the constructor returns before a socket
        // exists.
        connect();
    }

    public void close() {
        // If the socket's closed callback runs after this, its reConnect finds keepGoing false and
        // schedules nothing.
        keepGoing = false;
        if (mySocket != null) {
            mySocket.close();
        }
    }

    private void connect() {

        connecting = true;
        // Cleared so sendData treats the link as down until the new socket arrives; partialFrame
        // is emptied so leftover bytes from the old stream are not joined to the new one.
        mySocket = null;
        partialFrame = new byte[0];

        InetSocketAddress socketAddress = new InetSocketAddress(host, LUCI_PORT);

        AsyncServer.getDefault().connectSocket(socketAddress, new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket mySocket) {
                handleConnectCompleted(ex, mySocket);
            }
        });

    }
    /**
     * Has the async server connect again after 5 s, so the calling thread does not wait; does
     * nothing while a connect is under way or waiting.
     */
    private synchronized void reConnect() {

        // Example: a failed connect clears connecting in handleConnectCompleted and calls here,
        // which sets it again and posts one timer; a sendData call in the next 5 s finds it set
        // and adds no second timer.
        if (keepGoing && !connecting) {
            connecting = true;
            AsyncServer.getDefault().postDelayed(new Runnable() {
                public void run() {
                    if (keepGoing) {
                        connect();
                    }
                }
            }, SLEEP_BEFORE_RECONNECT_MILLIS);
        }
    }


    private void handleConnectCompleted(Exception ex, AsyncSocket mySocket) {

        // Cleared before the error check so the reConnect below is allowed to schedule the next
        // attempt.
        connecting = false;
        if (ex != null) {
            Log.e("LuciConnection", host + " SocketProblem: " + ex.toString());

            reConnect();

            return;
        }

        // A connect that completes after close() is not kept.
        if (!keepGoing) {
            // Here mySocket is the callback's new socket, which shadows the field.
            mySocket.close();
            return;
        }

        this.mySocket = mySocket;

        mySocket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                // TCP reads arrive in pieces that need not match frame boundaries, so framing is
                // left to messageSplitter.
                messageSplitter(bb.getAllByteArray());
            }
        });

        // Both the closed and end callbacks call reConnect; the second finds the first's
        // reconnect waiting and starts none.
        mySocket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    Log.w("LuciConnection", host + " Socket closed exception: " + ex.toString());
                }

                reConnect();
            }
        });

        mySocket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    Log.w("LuciConnection", host + " EndCallback exception: " + ex.toString());
                }

                reConnect();
            }
        });

        //register.
        send_mb3_registerAsync();

    }

    private void sendData(String data) {
        sendData(data.getBytes());
    }

    private void sendData(final byte[] dataBytes) {

        // The field is null until the first connect succeeds and again from each connect() call
        // until its socket arrives.
        if (mySocket == null) {
            //This means the socket has become disconnected; reconnect (unless a connect is under
            //way) and retry the send once.

            Log.e("LuciConnection", "Trying to send when socket is null data: " + Utilities.byteArrayToHex(dataBytes));

            reConnect();
            // The retry waits as long as a reconnect's delay, then sends only if a socket arrived
            // by then; the data is otherwise dropped.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(SLEEP_BEFORE_RECONNECT_MILLIS);
                        // The field is read again after the sleep, so a socket set by a reconnect
                        // in the meantime gets the data.
                        if (mySocket != null) {
                            createSendTask(dataBytes);
                        } else {
                            Log.e("LuciConnection", "Resend data failed");
                        }

                    } catch (InterruptedException e) {
                        Log.e("LuciConnection", "Trying to re-send data after reconnecting socket problem: " + e.toString());
                    }
                }
            }).start();

            return;
        }

        createSendTask(dataBytes);

    }


    private void createSendTask(final byte[] dataBytes) {


        // Wrap the payload so the inner runnable can reach it.
        final LuciTcp msg = new LuciTcp(dataBytes);
        // Copied to a local so the writer thread keeps this socket even if connect() later sets
        // the field to null.
        final AsyncSocket socket = mySocket;

        if (socket != null) {
            new Thread(new Runnable() {
                public void run() {
                    Util.writeAll(socket, msg.buffer, new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            // Write errors are only logged; the data is not sent again.
                            if (ex != null) {
                                Log.w("LuciConnection", "WriteAll completed exception: " + ex.toString());
                            }
                        }
                    });
                }
            }).start();
        } else {
            Utilities.dbcRequire(false, "Cancelling send as the socket is null");
        }
    }

    /**
     * Splits one read into frames of a 10-byte header plus a payload whose length is read at
     * offset 8. Example: 25 bytes holding payloads of 3 and 2 give frames of 13 and 12 bytes.
     * A frame that the read cuts off is kept and completed by the next read.
     */
    private void messageSplitter(byte[] buffer) {

        final int HEADER_LEN = 10;

        // Putting the carried-over bytes first lets a frame split over two reads be parsed whole:
        // with payload length 8, a 15-byte read is carried entirely, and a following 5-byte read
        // gives 20 bytes, one 18-byte frame and 2 bytes carried again.
        byte[] joined = Arrays.copyOf(partialFrame, partialFrame.length + buffer.length);
        System.arraycopy(buffer, 0, joined, partialFrame.length, buffer.length);
        buffer = joined;
        partialFrame = new byte[0];

        int msgStart = 0;
        int payloadLength = 0;
        try {
            // Fewer than 10 remaining bytes cannot hold a header, so they are carried over without
            // reading a length.
            while (msgStart + HEADER_LEN <= buffer.length) {

                payloadLength = LuciTcp.getIntFromBytes(buffer, msgStart + 8);
                // A frame running past the read waits, with its header, for the next read.
                if (payloadLength < 0 || payloadLength > buffer.length - msgStart - HEADER_LEN) {
                    Log.w("LuciConnection", host + " Incomplete message, payload length " + payloadLength);
                    break;
                }
                int msgEnd = msgStart + HEADER_LEN + payloadLength;

                byte[] msg = Arrays.copyOfRange(buffer, msgStart, msgEnd);
                LuciTcp luciTcpMsg = new LuciTcp(msg);

                handleMessage(luciTcpMsg);

                msgStart = msgEnd;  //set up for the next iteration of the loop.

            }
            // Keeps whatever the loop did not consume, or nothing when every byte formed a frame.
            partialFrame = Arrays.copyOfRange(buffer, msgStart, buffer.length);
        } catch (ArrayIndexOutOfBoundsException e) {
            // partialFrame was emptied above and is not refilled here, so the rest of this buffer
            // is dropped.
            Log.e("LuciConnection", "Problem parsing a multipart message. buffer hex: 0x" + Utilities.byteArrayToHex(buffer));

        }
    }


    private void handleMessage(LuciTcp luciTcpMsg) {

        // Commands other than the four cases below fall through the switch and are ignored.
        LuciTcp.LuciCommand command = luciTcpMsg.getLuciCommand(false);

        switch (command) {

            case MB3_REGISTER_ASYNC:
                // Answering MB3 with an MB42 request asks for metadata right after registration,
                // without any caller asking.
                send_mb42_getUi();
                break;

            case MB42_GET_UI:
                handle_mb42_getUi(host, luciTcpMsg);
                break;

            case MB49_CURRENT_TIME:
                handle_mb49_currentTime(host, luciTcpMsg);
                break;

            case MB51_CURRENT_PLAY_STATUS:
                handle_mb51_currentPlayStatus(host, luciTcpMsg);
                break;

        }

    }


    /*******************************************
     * Send TCP commands
     *******************************************/

    private void send_mb3_registerAsync() {
        LuciTcp msg = new LuciTcp();
        msg.setRemoteId();
        msg.setCommandType(LuciTcp.LuciCommandType.SET);
        msg.setCommand(LuciTcp.LuciCommand.MB3_REGISTER_ASYNC);
        msg.setCommandStatus(LuciTcp.LuciCommandStatus.INVALID_OR_NA);


        String addressString = NetworkUtilities.getMyIpAddress(VsslGlobalState.getInstance().applicationContext);
        // With no local IP nothing is sent, so no MB3 frame and no automatic MB42 request follow
        // on this connection.
        if (addressString != null) {
            byte[] stringBytes = addressString.getBytes();

            // The payload is copied after the 10-byte header.
            msg.setLength(stringBytes.length);
            System.arraycopy(stringBytes, 0, msg.buffer, LuciTcp.LUCI_FRAME_SIZE, stringBytes.length);

            sendData(msg.buffer);
        }

    }

    public void send_mb90_setDeviceName(String deviceName) {

        LuciTcp msg = new LuciTcp();
        msg.setRemoteId();
        msg.setCommandType(LuciTcp.LuciCommandType.SET);
        msg.setCommand(LuciTcp.LuciCommand.MB90_SET_DEVICE_NAME);
        msg.setCommandStatus(LuciTcp.LuciCommandStatus.INVALID_OR_NA);

        byte[] deviceNameBytes = deviceName.getBytes();

        // Same layout as registration: the length goes in the header and the name bytes start at
        // LUCI_FRAME_SIZE.
        msg.setLength(deviceNameBytes.length);
        System.arraycopy(deviceNameBytes, 0, msg.buffer, LuciTcp.LUCI_FRAME_SIZE, deviceNameBytes.length);

        sendData(msg.buffer);

    }


    public void send_mb40_playControlCommand(LuciTcp.MB40_PlayControlKeyCode keyCode, String param) {

        LuciTcp msg = new LuciTcp();
        String command = LuciTcp.getPlayControlKeyCodeString(keyCode);

        // param must not be null; an empty param sends the key code string alone, otherwise code,
        // colon and param, so key string K with "5" gives "K:5".
        if (param.length() > 0)
            command = command + ":" + param;

        msg.setRemoteId();
        msg.setCommandType(LuciTcp.LuciCommandType.SET);
        msg.setCommand(LuciTcp.LuciCommand.MB40_PLAY_CONTROL);
        msg.setCommandStatus(LuciTcp.LuciCommandStatus.INVALID_OR_NA);

        byte[] commandBytes = command.getBytes();
        msg.setLength(commandBytes.length);
        System.arraycopy(commandBytes, 0, msg.buffer, LuciTcp.LUCI_FRAME_SIZE, commandBytes.length);


        sendData(msg.buffer);

    }


    public void send_mb41_browseControlCommand(LuciTcp.MB41_BrowseControlKeyCode keyCode, String param) {

        LuciTcp msg = new LuciTcp();
        String command = LuciTcp.getBrowseControlKeyCodeString(keyCode);

        // Same payload rule as the play control command.
        if (param.length() > 0)
            command = command + ":" + param;

        msg.setRemoteId();
        msg.setCommandType(LuciTcp.LuciCommandType.SET);
        msg.setCommand(LuciTcp.LuciCommand.MB41_BROWSE_CONTROL);
        msg.setCommandStatus(LuciTcp.LuciCommandStatus.INVALID_OR_NA);

        byte[] commandBytes = command.getBytes();
        msg.setLength(commandBytes.length);
        System.arraycopy(commandBytes, 0, msg.buffer, LuciTcp.LUCI_FRAME_SIZE, commandBytes.length);

        sendData(msg.buffer);

    }


    /**
     * Sent as a GET with an empty payload; the reply goes to handle_mb42_getUi. It is also sent on
     * each MB3 frame received.
     */
    public void send_mb42_getUi() {

        LuciTcp msg = new LuciTcp();
        msg.setRemoteId();
        msg.setCommandType(LuciTcp.LuciCommandType.GET);
        msg.setCommand(LuciTcp.LuciCommand.MB42_GET_UI);
        msg.setCommandStatus(LuciTcp.LuciCommandStatus.INVALID_OR_NA);

        msg.setLength(0);

        sendData(msg.buffer);

    }



    /*******************************************
     * Process incoming TCP commands
     *******************************************/


    private void handle_mb51_currentPlayStatus(String host, LuciTcp msg) {


        int length = msg.getLength();
        // The play state is one character, which getPlayState maps to an MB51_PlayState.
        Utilities.dbcRequire(length == 1, "Invalid play state MB51");
        byte[] newByteArray = new byte[length];
        System.arraycopy(msg.buffer, LuciTcp.LUCI_FRAME_SIZE, newByteArray, 0, length);

        String payload = new String(newByteArray);
        LuciTcp.MB51_PlayState playState = LuciTcp.getPlayState(payload);

        EventBus.getDefault().post(new Event_LuciPlayStateChanged(host, playState));
    }


    private void handle_mb49_currentTime(String host, LuciTcp msg) {
        int length = msg.getLength();

        byte[] newByteArray = new byte[length];
        System.arraycopy(msg.buffer, LuciTcp.LUCI_FRAME_SIZE, newByteArray, 0, length);

        String payload = new String(newByteArray);
        int  seconds;
        try {
            // The payload is a decimal number divided by 1000 with integer division, so "125900"
            // gives 125; surrounding whitespace is trimmed, and text that does not parse drops the
            // message without an event.
            seconds = Integer.parseInt(payload.trim()) / 1000;
        } catch (NumberFormatException e) {
            Log.w("LuciConnection", host + " Invalid current time MB49: " + e.toString());
            return;
        }

        EventBus.getDefault().post(new Event_LuciCurrentTimeChanged(host, seconds));
    }

    private void handle_mb42_getUi(String host, LuciTcp msg) {

        int length = msg.getLength();

        byte[] newByteArray = new byte[length];
        System.arraycopy(msg.buffer, LuciTcp.LUCI_FRAME_SIZE, newByteArray, 0, length);

        String metaData = new String(newByteArray);

        VsslModule speaker = ModuleManager.getInstance().getModule(host);
        // Metadata from an unknown host, or for a module whose zone is not streaming, is discarded
        // and no event is posted.
        if (speaker != null && speaker.isZoneStreaming()) {
            speaker.songMetaData = metaData;
            EventBus.getDefault().post(new Event_LuciSongMetaDataChanged(host, speaker.songMetaData));
        }

    }


}
