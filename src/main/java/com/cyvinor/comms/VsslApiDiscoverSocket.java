package com.cyvinor.comms;

import android.content.Context;
import android.util.Log;

import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.utilities.Utilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/***********************************************************************
 * Discovery of the Vssl API server. Sends out an SSDP M-SEARCH packet
 * and receives packets back from the Vssl devices on the network.
 ***********************************************************************/
public class VsslApiDiscoverSocket {

    /**
     * SSDP multicast group; M-SEARCH requests go to this address on LISTEN_PORT.
     */
    private static final String MULTICAST_ADDRESS = "239.255.255.250";
    private static final int LISTEN_PORT = 1900;
    private boolean isCancelled = false;
    private Context               mContext;

    //largest datagram we read
    private static final int MAX_UDP_DATAGRAM_LEN = 1500;

    /**
     * Discovery runs synchronously inside the constructor and blocks until the reply loop ends, so
     * it should not be constructed on the UI thread.
     */
    public VsslApiDiscoverSocket(Context c) {
        mContext = c;

        //check for permission to run
        if(VsslGlobalState.getInstance().shouldRunDiscovery()) {
            if(NetworkUtilities.checkWifiOnAndConnected(mContext)) {
                isCancelled = false;
                sendMSearch();
            }
        }

    }

    /**
     * stop listening for replies
     */
    public void close() {
        // Checked once per loop pass only, so a receive already in progress can still block up to
        // the 2250 ms timeout before the loop exits.
        isCancelled = true;
    }

    /***********************************************************************
     * Transmits a message, then listens for any packet sent back.
     *
     * These calls simulate the UPNP M-SEARCH broadcast, where we send out
     * a broadcast then listen briefly for all devices that decide to
     * respond.
     ***********************************************************************/
    private void sendMSearch() {
        Utilities.getRandomInboundPort(false);
        String msg = buildMSearchMsg();
        MulticastSocket multiSocket = null;

        try {
            InetAddress address = InetAddress.getByName(MULTICAST_ADDRESS);
            // Bound to the app's inbound port rather than 1900, so unicast replies addressed back
            // to the sender's port arrive on this socket.
            multiSocket = new MulticastSocket(Utilities.VSSL_INBOUND_LUCI_PORT);
            multiSocket.joinGroup(address);
            String myIpAddress = NetworkUtilities.getMyIpAddress(mContext);

            // Length is the char count, which matches the byte count only because the message is
            // plain ASCII.
            DatagramPacket dp = new DatagramPacket(msg.getBytes(), msg.length(), address, LISTEN_PORT);


            multiSocket.send(dp);

            boolean shouldExit = false;
            // Keeps reading replies until one full timeout passes with no packet, so each reply
            // extends the listening window.
            while(!isCancelled && !shouldExit) {

                byte[] buf = new byte[MAX_UDP_DATAGRAM_LEN];
                DatagramPacket recv = new DatagramPacket(buf, buf.length);

                try {
                    ModuleManager.getInstance();
                    int timeout = 2250; // milliseconds
                    multiSocket.setSoTimeout(timeout);

                    multiSocket.receive(recv);

                    String senderAddress = recv.getAddress().toString();
                    String ipAddress = senderAddress.substring(senderAddress.indexOf("/") + 1);
                    // Our own M-SEARCH comes back on the joined group, so packets from this device
                    // are ignored.
                    if(!ipAddress.equals(myIpAddress)) {
                        String lines[] = new String(buf, 0, recv.getLength()).split("\n");
                        parsePacket(lines, ipAddress);
                    }

                } catch (SocketTimeoutException e) {
                    shouldExit = true;
                }
            }

            multiSocket.leaveGroup(address);
        } catch (SocketException e){
            android.util.Log.w("VsslApiDiscoverSocket", e.toString());
            // A socket error here is typically the inbound port being taken, so another one is
            // chosen for the next attempt.
            Utilities.getRandomInboundPort(true);

        } catch (UnknownHostException e) {
            android.util.Log.w("VsslApiDiscoverSocket", e.toString());

        } catch (IOException e) {
            android.util.Log.w("VsslApiDiscoverSocket", e.toString());
        } finally {
            if (multiSocket != null) {
                multiSocket.close();
            }
        }

    }

    String buildMSearchMsg() {
        // SSDP uses CRLF line endings and a blank line to end the header; replies are split on
        // "\n" alone, so their lines may keep a trailing "\r".
        String string = "M-SEARCH * HTTP/1.1\r\n";       // Request line
        string += "MAN: \"ssdp:discover\"\r\n";            // required: string must be in quotes
        string += "MX: 5\r\n";                             // Maximum wait time in seconds
        string += "ST: vssl-api-server\r\n";               // Discovery Type
        string += "\r\n";
        return string;
    }

    /***********************************************************************
     * Decode a packet response to our one-time broadcast.
     * @param lines
     * @param ipAddress
     ***********************************************************************/
    private void parsePacket(String[] lines, String ipAddress) {

        // split always returns at least one element, even for an empty payload.
        Utilities.dbcRequire(lines.length > 0, "invalid packet");

        // Only success responses count; NOTIFY or other M-SEARCH requests on the group are
        // ignored.
        if ( lines[ 0 ].contains( "HTTP/1.1 200 OK" ) ) {
            parseMSearchPacket( lines, ipAddress );
        }
    }

    private void parseMSearchPacket( String [] lines, String ipAddress ) {

        ApiServerManager.getInstance( mContext ).apiDiscoverySawInterface(ipAddress);

    }

    /**
     * Matches the field name exactly and case-sensitively; the value keeps any leading space after
     * the colon. Returns "" when the field is absent.
     */
    private String parseFieldValue(String [] lines, String fieldName) {

        for(String s : lines) {
            //look at the right hand side of the colon
            int colonIndex = s.indexOf(':');
            if(colonIndex != -1) {
                if(s.substring(0, colonIndex).equals(fieldName)) {
                    //get substr off the right hand side of the colon.
                    return s.substring(colonIndex + 1);
                }
            }
        }

        return "";
    }
}
