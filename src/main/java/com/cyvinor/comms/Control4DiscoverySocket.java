/*
 * Sends a NetBIOS name query to addresses .2 to .255 in the range formed by this device's own
 * address up to its last dot. When a reply carries the text "control4", it sets
 * VsslGlobalState.isControl4Visible. All the work runs inside the constructor on the calling
 * thread: it opens a socket, sends the queries, reads replies until 2 seconds pass without one or
 * close() has been called, then closes the socket. Nothing runs when the global state says
 * discovery should not run or the Wi-Fi check reports false.
 */
package com.cyvinor.comms;

import android.content.Context;
import android.util.Log;

import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.utilities.Utilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class Control4DiscoverySocket {
    private Context mContext;
    private static final int SOCKET_TIMEOUT_MILLIS = 2000;
    /**
     * The port is chosen once per process, because the field is static. A SocketException then
     * picks a new one for the next run.
     */
    private static int listenPort = Utilities.getRandomPort();
    private static final int NETBIOS_PORT = 137;
    /**
     * receive cuts longer datagrams to this size, and parsePacket is given packet.getLength()
     * rather than the buffer size.
     */
    private static final int MAX_UDP_DATAGRAM_LEN = 1500;

    /**
     * Set by close() and checked before each receive; the constructor resets it only on the path
     * that runs discovery.
     */
    private boolean isCancelled = false;

    public Control4DiscoverySocket(Context context) {
        mContext = context;
        if (!VsslGlobalState.getInstance().shouldRunDiscovery()) {
            return;
        }
        if (NetworkUtilities.checkWifiOnAndConnected(context)) {
            isCancelled = false;
            sendNetbiosQuery();
        }
    }

    public void close() {
        isCancelled = true;
    }

    private void scanSubnet(MulticastSocket socket, String myIpAddress) {
        InetAddress recipient;

        byte[] queryMsg = buildNetbiosQueryMsg();

        int lastDot = myIpAddress.lastIndexOf(".");
        String ipPrefix = myIpAddress.substring(0,lastDot+1) ;
        for (int octet = 2; octet <= 255; octet++) {
            try {
                String recipientIp = ipPrefix+octet;
                recipient = InetAddress.getByName(recipientIp);
                DatagramPacket request = new DatagramPacket(queryMsg, queryMsg.length, recipient, NETBIOS_PORT);
                socket.send(request);
            }
            catch (UnknownHostException e) {
                Log.w("Control4DiscoverySocket", "scanSubnet UnknownHostException: " + e.toString());
            }
            catch (IOException e) {
                Log.w("Control4DiscoverySocket", "scanSubnet IOException: " + e.toString());
            }
        }
    }

    private void sendNetbiosQuery() {
        MulticastSocket multicastSocket = null;
        try {
            // If binding to listenPort fails, the resulting SocketException skips the scan and all
            // replies, and a new port is picked for the next instance.
            multicastSocket = new MulticastSocket(listenPort);
            String myIpAddress = NetworkUtilities.getMyIpAddress(mContext);
            scanSubnet(multicastSocket, myIpAddress);

            boolean timedOut = false;
            while (!isCancelled && !timedOut) {
                byte[] inboundBuffer = new byte[MAX_UDP_DATAGRAM_LEN];
                DatagramPacket packet = new DatagramPacket(inboundBuffer, inboundBuffer.length);
                try {
                    // The 2-second limit applies to each receive, so the loop ends 2 seconds after
                    // the last reply; a steady stream of replies keeps it running.
                    multicastSocket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
                    multicastSocket.receive(packet);
                    String responderFullAddress = packet.getAddress().toString();
                    int index = responderFullAddress.indexOf("/");
                    String responderIp = responderFullAddress.substring(index + 1);
                    if (responderIp.equals(myIpAddress)) {
                        // ignore
                    } else {
                        parsePacket(inboundBuffer, packet.getLength(), responderIp);
                    }
                } catch (SocketTimeoutException e) {
                    timedOut = true;
                }
            }
        }
        catch (SocketException e) {
            // Caught before IOException because it is a subclass. Any socket error here, not only
            // a bind failure, picks a new random port.
            Log.w("Control4DiscoverySocket", "sendNetbiosQuery SocketException: " + e.toString());
            listenPort = Utilities.getRandomPort();
        }
        catch (IOException e) {
            // Other I/O errors, such as a failed receive, end discovery without changing the port.
            Log.w("Control4DiscoverySocket", "sendNetbiosQuery IOException: " + e.toString());
        }
        finally {
            if (multicastSocket != null) {
                multicastSocket.close();
            }
        }
    }

    byte[] buildNetbiosQueryMsg() {
        // The fixed bytes and the 30-byte loop fill the whole 50-byte array: 12 header bytes,
        // bytes 12 to 14, bytes 15 to 44 from the loop, and the last five at offsets 45 to 49.
        byte[] msg = new byte[50];

        msg[0] = 0;
        msg[1] = 0;

        msg[2] = 0;
        msg[3] = 0;

        msg[4] = 0;
        msg[5] = 1; // num questions

        msg[6] = 0;
        msg[7] = 0;

        msg[8] = 0;
        msg[9] = 0;

        msg[10] = 0;
        msg[11] = 0;

        //Question
        msg[12] = 32; // length

        msg[13] = 67;
        msg[14] = 75;

        int offset = 15;
        for (int i = 0; i < 30; i++) {
            msg[offset++] = 65;
        }
        msg[offset++] = 0;

        msg[offset++] = 0;

        msg[offset++] = 33;

        msg[offset++] = 0;
        msg[offset++] = 1;

        return msg;
    }

    private void parsePacket(byte[] data, int length,String responderIp) {

        String tail;
        // Both tests reduce to length > 123, so replies of 123 bytes or fewer are dropped before
        // any other check.
        if (length > 111 && length > 123) {
            tail = new String(data, 111, 12);
        }
        else {
            return;
        }

        // Bytes 161 to 176 are read only when the reply is longer than 177 bytes, then matched
        // without regard to case, so "CONTROL4" also counts. A match only ever sets the flag to
        // true; nothing here clears it.
        if (length > 177) {
            String stringFromBuffer = new String(data, 161, 16);
            stringFromBuffer = stringFromBuffer.toLowerCase();
            if (stringFromBuffer.contains("control4")) {
                VsslGlobalState.getInstance().isControl4Visible = true;
            }
        }
        else
            return;
    }
}
