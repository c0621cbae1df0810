/*
 * Finds devices on the local network with an SSDP M-SEARCH. If discovery is enabled and Wi-Fi is
 * connected, the constructor runs the whole search on the calling thread, so construction returns
 * only after replies stop. sendMSearch multicasts the request and reads replies until one receive
 * times out. It hands each reply from another host to parsePacket, which keeps "HTTP/1.1 200 OK"
 * replies. parseMSearchPacket then reports those whose CAST_MODEL contains VSSL to ModuleManager,
 * with their name and address.
 */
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

public class LibreDiscoverSocket {

    private Context mContext;
    /**
     * Set by close() and read by the receive loop only between receives, so a receive already
     * waiting still runs to its 2250 ms timeout.
     */
    private boolean isCancelled = false;
    private static final String MULTICAST_ADDRESS = "239.255.255.250";
    private static final int LISTEN_PORT = 1800;
    private static final int MAX_UDP_DATAGRAM_LEN = 1500;


    public LibreDiscoverSocket(Context context) {

        mContext = context;

        if (!VsslGlobalState.getInstance().shouldRunDiscovery())
            return;

        if (NetworkUtilities.checkWifiOnAndConnected(mContext)) {

            isCancelled = false;

            // Discovery is polled once per construction.
            sendMSearch();
        }
    }

    public void close() {
        isCancelled = true;
    }

    private void sendMSearch() {

        Utilities.getRandomInboundPort(false);
        String msearchString = buildMSearchMsg();
        MulticastSocket socket = null;
        InetAddress groupAddress;

        try {

            /**
             * Join the multicast group on the inbound port, send the M-SEARCH message and
             * collect the replies until a receive times out or discovery is cancelled.
             */

            groupAddress = InetAddress.getByName(MULTICAST_ADDRESS);
            // Replies come back to the port the request was sent from, so this socket's port,
            // VSSL_INBOUND_LUCI_PORT, is where they are read.
            socket = new MulticastSocket(Utilities.VSSL_INBOUND_LUCI_PORT);
            socket.joinGroup(groupAddress);
            // Used to drop this device's own packets, since a multicast request can be looped back
            // to its sender.
            final String myAddress = NetworkUtilities.getMyIpAddress(mContext);

            DatagramPacket responsePacket;

            // send request
            socket.send(new DatagramPacket(msearchString.getBytes(), msearchString.length(), groupAddress, LISTEN_PORT));


            boolean timedOut = false;

            while (!isCancelled && !timedOut) {

                byte[] buf = new byte[MAX_UDP_DATAGRAM_LEN];
                responsePacket = new DatagramPacket(buf, buf.length);

                try {
                    ModuleManager.getInstance();
                    // Each receive waits up to 2250 ms, so the window restarts with every reply:
                    // replies at 1 s and 3 s followed by silence end the loop at about 5.25 s.
                    socket.setSoTimeout(2250);
                    socket.receive(responsePacket); // get response

                    String thisAddress = responsePacket.getAddress().toString();
                    // InetAddress.toString() gives "hostname/literal", where the hostname may be
                    // empty; the part after the slash is the bare IP, the form compared with
                    // myAddress and passed on as the module address.
                    thisAddress = thisAddress.substring(thisAddress.indexOf("/") + 1);

                    if (!thisAddress.equals(myAddress)) {
                        String packetTxt = new String(buf, 0, responsePacket.getLength());
                        // Lines still end in \r because only \n is split on; values are trimmed
                        // later, and the status text stays findable in the first line.
                        String[] parts = packetTxt.split("\n");
                        parsePacket(parts, thisAddress);
                    }
                } catch (SocketTimeoutException e) {
                    timedOut = true;
                }
            }

            // Skipped when an exception leaves the try block early; closing the socket below
            // drops the membership then.
            socket.leaveGroup(groupAddress);


        } catch (SocketException e) {
            Log.w("LibreDiscoverSocket", e.toString());
            // A SocketException, which includes failing to bind the port, also calls
            // getRandomInboundPort(true); the other errors are only logged.
            Utilities.getRandomInboundPort(true);
        } catch (UnknownHostException e) {
            Log.w("LibreDiscoverSocket", e.toString());
        } catch (IOException e) {
            Log.w("LibreDiscoverSocket", e.toString());
        } finally {
            if (socket != null) {
                // Runs on every path, including after a timeout or an error, so the port is
                // released once the search ends.
                socket.close();
            }
        }
    }


    /**
     * Builds the request with CRLF line endings and a blank line closing the headers; MX 10 lets
     * devices delay replies up to 10 s, though the loop stops after any 2250 ms of silence.
     */
    String buildMSearchMsg() {

        String msearchString = "M-SEARCH * HTTP/1.1\r\n";
        msearchString += "MX: 10\r\n";
        msearchString += "ST: urn:schemas-upnp-org:device:DDMSServer:1\r\n";
        msearchString += "MAN: \"ssdp:discover\"\r\n";
        msearchString += "\r\n";

        return msearchString;

    }


    private void parsePacket(String[] parts, String address) {
        // String.split returns at least one element, even for an empty packet, so this holds for
        // every packet received.
        Utilities.dbcRequire(parts.length > 0, "invalid packet");

        if (parts[0].contains("HTTP/1.1 200 OK")) {
            parseMSearchPacket(parts, address);
        }
    }

    /**
     * Only devices reporting a VSSL CAST_MODEL are passed on to the module manager.
     */

    private void parseMSearchPacket(String[] parts, String address) {
        // A missing key yields "", so a reply without CAST_MODEL is never passed on.
        String name = parseFieldValue(parts, "DeviceName").trim();
        String model = parseFieldValue(parts, "CAST_MODEL").trim();

        if (model.contains("VSSL"))
            ModuleManager.getInstance().lSsdpDiscoverySawModule(name, address);
    }


    /**
     * Returns the text after the first colon of the first line whose key matches exactly, case
     * included; "DeviceName: Kitchen" gives " Kitchen", which callers trim.
     */
    private String parseFieldValue(String[] lines, String key) {
        // Properties are of this form: key:value
        for (String s : lines) {
            int i = s.indexOf(':');
            if (i != -1 && s.substring(0, i).equals(key))
                return s.substring(i + 1);
        }

        return "";
    }

}
