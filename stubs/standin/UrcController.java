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
    public final String address;
    private DatagramSocket listen, answer;

    public UrcController() {
        this("127.0.0.253");
    }

    /** address: where replies come from; not the phone's own, whose packets the app drops. */
    public UrcController(String address) {
        this.address = address;
    }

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

    /** args: [address]; stops on SIGTERM or when stdin closes. */
    public static void main(String[] args) throws Exception {
        UrcController u = args.length > 0 ? new UrcController(args[0]) : new UrcController();
        u.start();
        System.out.println("standin urc ready: " + u.address + ", listening on *:" + URC_PORT);
        while (System.in.read() != -1) {
            // keep running until stdin closes
        }
        System.exit(0);
    }
}
