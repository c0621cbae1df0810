// Stand-in for an amplifier (a device) that lets the app's code run in tests; it is not the device's firmware.
// One zone of the stand-in: its own loopback address, its state, and what it received.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Zone {
    public final int port;          // 1-6, or 7 (the A1's only zone and the A3/A6 party zone)
    public final String address;    // 127.0.0.2, 127.0.0.3, ...
    public volatile boolean silent;

    // State; written under the Amplifier's lock. Volumes by code: 0 standby, 1 left, 2 right, 3 master, 8 default-on.
    public String name;
    public int[] volume = new int[256];
    public int[] eq = new int[256];  // bands 1-7, 90..110
    public int mute, mono, eqOn, input, party, sourcePriority, groupMask, groupSlave, subCrossover;
    public int playState;            // 0 stopped, 1 playing, 2 paused
    public int libreSource;          // 1, 4, 24 = streaming
    public int wireless, netState;   // wireless 0 = streaming enabled
    public int irStudy, irTimeout, analogState;
    public String artist = "", track = "", coverArt = "";

    // What it received.
    public final List<byte[]> mcuReceived = Collections.synchronizedList(new ArrayList<byte[]>());
    public final List<String> luciReceived = Collections.synchronizedList(new ArrayList<String>());
    public volatile String fetchedUrl;
    public volatile byte[] fetched;

    final List<Link> mcuLinks = new CopyOnWriteArrayList<Link>();
    final List<Link> luciLinks = new CopyOnWriteArrayList<Link>();
    final List<Closeable> closers = new CopyOnWriteArrayList<Closeable>();
    DatagramSocket udp;              // discovery replies go out from the zone's own address

    Zone(int port, String address) {
        this.port = port;
        this.address = address;
        reset();
    }

    void reset() {
        name = "Zone " + port;
        Arrays.fill(volume, 0);
        volume[1] = 50;
        volume[2] = 50;
        volume[3] = 30;
        Arrays.fill(eq, 100);
        mute = mono = eqOn = input = party = sourcePriority = groupMask = groupSlave = subCrossover = 0;
        playState = libreSource = wireless = netState = irStudy = irTimeout = analogState = 0;
    }

    /** Closes its servers and connections; the zone stops answering. */
    void close() {
        for (Closeable c : closers)
            Amplifier.quietly(c);
        closers.clear();
        for (Link l : mcuLinks)
            l.close();
        for (Link l : luciLinks)
            l.close();
    }

    public String statusJson(Amplifier a) {
        return "{\"id\":" + port + ",\"ac\":" + playState + ",\"mc\":" + Amplifier.q(a.serial) + ",\"vol\":" + volume[3]
                + ",\"mt\":" + mute + ",\"pa\":" + party + ",\"rm\":" + input + ",\"ts\":" + a.ts + ",\"lb\":" + libreSource
                + ",\"tp\":" + a.type + ",\"wr\":" + wireless + ",\"as\":" + analogState + ",\"rg\":" + a.rg + "}";
    }

    public String eqJson(Amplifier a) {
        StringBuilder s = new StringBuilder("{\"mono\":" + mono + ",\"AiNm\":" + Amplifier.q(a.localNames.get(a.type == 1 ? 1 : port)));
        for (int band = 1; band <= 7; band++)
            s.append(",\"eq").append(band).append("\":").append(eq[band]);
        return s.append("}").toString();
    }

    public String enablesJson(Amplifier a) {
        return "{\"ECO\":1,\"eqsw\":" + eqOn + ",\"inSrc\":" + input + ",\"SP\":" + sourcePriority + ",\"BF1\":" + a.busFixed[1]
                + ",\"BF2\":" + a.busFixed[2] + ",\"Pwr\":" + a.powerState + ",\"Bvr\":\"1.0\",\"GRM\":" + groupMask
                + ",\"GRS\":" + groupSlave + ",\"fxv\":" + volume[0] + "}";
    }

    public String metadataJson() {
        return "{\"Window CONTENTS\":{\"Artist\":" + Amplifier.q(artist) + ",\"TrackName\":" + Amplifier.q(track)
                + ",\"CoverArtUrl\":" + Amplifier.q(coverArt) + "}}";
    }

    /** One TCP connection; each frame goes out in one write. */
    static class Link {
        final java.net.Socket socket;

        Link(java.net.Socket socket) {
            this.socket = socket;
        }

        synchronized void send(byte[] frame) {
            try {
                socket.getOutputStream().write(frame);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            Amplifier.quietly(socket);
        }
    }
}
