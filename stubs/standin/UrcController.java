// Stand-in for a URC controller (a device) that lets the app's code run in tests; it is not any device's firmware.
// UrcDiscoverySocket broadcasts 5-byte queries to 255.255.255.255:61510; any reply containing "mrx" marks a URC visible.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UrcController {
    public static final int URC_PORT = 61510;
    public final String address = "127.0.0.253";  // where replies come from; not the phone's own, whose packets the app drops
    private DatagramSocket listen, answer;

    public void start() throws IOException {
        // Broadcasts reach only a socket bound to the wildcard address.
        final DatagramSocket in = new DatagramSocket(null);
        in.setReuseAddress(true);
        in.bind(new InetSocketAddress(URC_PORT));
        final DatagramSocket out = new DatagramSocket(new InetSocketAddress(address, 0));
        listen = in;
        answer = out;
        final byte[] reply = "URC MRX-20 controller".getBytes(StandardCharsets.US_ASCII);
        Amplifier.thread(() -> {
            byte[] buf = new byte[1500];
            while (true) {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                in.receive(query);
                if (query.getLength() == 5 && buf[0] == 0x01 && buf[1] == 0x50 && buf[2] == (byte) 0xC3)
                    out.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            }
        });
    }

    public void stop() {
        if (listen != null)
            listen.close();
        if (answer != null)
            answer.close();
    }
}
