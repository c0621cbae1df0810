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

/**
 * Network discovery of URC controllers.
 *
 * Broadcasts UDP queries to port 61510 and listens for replies. A reply that
 * mentions an MR-X marks a URC as visible.
 * */
public class UrcDiscoverySocket {
    /**
     * Chosen once per process, so every instance listens on the same port until a run fails and
     * picks another.
     */
    private static int listenPort = Utilities.getRandomPort();
    private static final int DESTINATION_PORT = 61510;

    private static final int SOCKET_TIMEOUT_MILLIS = 2 * 1000;
    private static final int MAX_UDP_DATAGRAM_LEN = 1500;

    private boolean isCancelled = false;
    private Context mContext;

    /**
     * All work, including the blocking receive loop, runs inside the constructor on the calling
     * thread.
     */
    public UrcDiscoverySocket(Context context) {
        mContext = context;

        // Only run when discovery is due.
        if (!VsslGlobalState.getInstance().shouldRunDiscovery()) {
            return;
        }

        // If there is a network connection...
        if (NetworkUtilities.checkWifiOnAndConnected(mContext)) {
            isCancelled = false;
            startSocket();
        }
    }

    public void close(){
        // Only checked between receives, so a blocking receive still waits out its timeout first.
        isCancelled = true;
    }

    private void startSocket() {

        // Closed on every path, so the port is free for the next run.
        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket(listenPort);
            String myIpAddr = NetworkUtilities.getMyIpAddress(mContext);

            // Send a brief barrage of queries before listening
            sendQueries(socket);

            boolean socketTimedOut = false;
            while (!isCancelled && !socketTimedOut) {
                byte buffer[] = new byte[MAX_UDP_DATAGRAM_LEN];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                try {
                    // Stop listening once no reply arrives within the timeout.
                    socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
                    socket.receive(packet);

                    /* Keep only the part after the slash of InetAddress.toString(). */
                    String packetSenderAddress = packet.getAddress().toString();
                    int slash = packetSenderAddress.indexOf("/");
                    packetSenderAddress = packetSenderAddress.substring(slash + 1);

                    // Don't add ourselves.
                    if (!packetSenderAddress.equals(myIpAddr)) {
                        parsePacket(buffer, packet.getLength(), packetSenderAddress);
                    }
                } catch (SocketTimeoutException e) {
                    // Timed out
                    socketTimedOut = true;
                }
            }
        } catch (SocketException e) {
            Log.w("UrcDiscoverySocket", "startSocket SocketException: " + e.toString());

            // Get a different random port.
            listenPort = Utilities.getRandomPort();
        } catch (IOException e) {
            Log.w("UrcDiscoverySocket", "startSocket IOException: " + e.toString());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    void sendQueries(MulticastSocket msgSocket)
    {
        try {
            // Limited broadcast on the local segment only; routers do not forward it.
            InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");

            // Queries cover ids 0 to 254, two per id, so 510 datagrams go out.
            final int nQueriesToSend = 0xff;
            final int nQueryBufferSizeBytes = 5;

            byte buffer[] = new byte[nQueryBufferSizeBytes];
            buffer[0] = (byte) 0x01;
            buffer[1] = (byte) 0x50; // 'P'
            buffer[2] = (byte) 0xc3;

            // Send a broadcast message for each id...
            for (int nSubnetId = 0; nSubnetId < nQueriesToSend; nSubnetId++) {
                buffer[3] = (byte) nSubnetId;

                // The same buffer is reused for both packets; each is sent before byte 4 changes,
                // so each carries its own value.
                buffer[4] = (byte) 0x80;
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length, broadcastAddress, DESTINATION_PORT);
                msgSocket.send(packet);

                buffer[4] = (byte) 0x81;
                packet = new DatagramPacket(buffer, buffer.length, broadcastAddress, DESTINATION_PORT);
                msgSocket.send(packet);
            }
        } catch (UnknownHostException e) {
            Log.w("UrcDiscoverySocket", "startSocket UnknownHostException: " + e.toString());
        } catch (IOException e) {
            Log.w("UrcDiscoverySocket", "startSocket IOException: " + e.toString());
        }
    }

    private void parsePacket(byte[] message, int msgLength, String addressOrigin)
    {
        final String stringToCheck = "mrx";
        // Decodes only the received bytes with the default charset; the lowercase match means
        // "MRX" and "MrX" also count.
        String msgString = new String(message, 0, msgLength);
        msgString = msgString.toLowerCase();

        boolean isFoundMrx = msgString.contains(stringToCheck);

        if (isFoundMrx) {
            // Mark a URC as visible.
            VsslGlobalState.getInstance().isUrcVisible = true;
        }
    }
}
