// Stand-in for a Control4 controller (a device) that lets the app's code run in tests; it is not any device's firmware.
// Answers the NetBIOS node-status query that Control4DiscoverySocket sends to every x.y.z.2-255 of the phone's /24
// on UDP 137. The app only checks that the reply is longer than 177 bytes and that bytes 161..176 contain "control4".
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Control4Controller {
    public static final int NETBIOS_PORT = 137;
    public final String address = "127.0.0.254";  // one the app queries, on the phone's /24 and not the phone's own
    private DatagramSocket socket;

    public void start() throws IOException {
        final DatagramSocket s = new DatagramSocket(new InetSocketAddress(address, NETBIOS_PORT));
        socket = s;
        Amplifier.thread(() -> {
            byte[] buf = new byte[1500];
            while (true) {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                s.receive(query);
                byte[] reply = reply(Arrays.copyOf(buf, query.getLength()));
                s.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            }
        });
    }

    /** The query's header and question, answer flags set, padded to 200 bytes, the name at 161. */
    static byte[] reply(byte[] query) {
        // A real NetBIOS node-status reply carries a name table; this one echoes the query and
        // pads it.
        byte[] r = Arrays.copyOf(query, 200);
        r[2] = (byte) 0x84;  // response, authoritative
        r[5] = 0;            // no questions
        r[7] = 1;            // one answer
        byte[] name = "CONTROL4-CTRL  ".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, r, 161, name.length);
        return r;
    }

    public void stop() {
        if (socket != null)
            socket.close();
    }
}
