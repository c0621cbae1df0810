// Stand-in for an amplifier (a device) that lets the app's code run in tests; it is not the device's firmware.
// Written from what the app's code sends and parses: SSDP discovery (UDP 1800/1900), the MCU link (TCP 50002),
// the LUCI link (TCP 7777), cover art (HTTP 80) and the API interface (HTTP 8000 /api/dongle).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Amplifier {
    public static final int MCU_PORT = 50002, LUCI_PORT = 7777, HTTP_PORT = 80, API_PORT = 8000;
    public static final int LIBRE_SSDP_PORT = 1800, API_SSDP_PORT = 1900;
    static final String SSDP_GROUP = "239.255.255.250";
    static final String PLAY_DIRECT = "PLAYITEM:DIRECT:";

    public final String model;   // A1, A3 or A6
    public final int type;       // Status "tp": 1, 3 or 6
    public final String serial;  // Status "mc", the same on every zone
    public final List<Zone> zones = new ArrayList<Zone>();

    // Device-wide state; written under this object's lock. Tests may set rg and ts before the app asks for Status.
    public volatile int rg = 1, ts = 0;
    public String deviceName;
    public int autoPower, darkMode, powerState;  // powerState: 0 on, 1 standby, 2 deep sleep
    public int[] busSrc = new int[256], busFixed = new int[256];
    public final Map<Integer, String> localNames = new HashMap<Integer, String>();
    /** Commands that get no reply: wakeup, factory default, reboot, registered, libre zone name. */
    public final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());
    /** Discovery searches (M-SEARCH on 1800 and 1900) received. */
    public final AtomicInteger searches = new AtomicInteger();
    /** The API interface's settings, by the flat keys that the app PATCHes. */
    public final Map<String, String> api = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private final List<Closeable> closers = new CopyOnWriteArrayList<Closeable>();
    private volatile boolean running;

    public Amplifier(String model) {
        this(model, "SN" + model + "0001", 2);
    }

    /** Zones get 127.0.0.firstOctet, 127.0.0.(firstOctet+1), ...; never 127.0.0.1, the phone's own address. */
    public Amplifier(String model, String serial, int firstOctet) {
        this.model = model;
        this.type = Integer.parseInt(model.substring(1));
        this.serial = serial;
        int[] ports = type == 1 ? new int[]{7} : type == 3 ? new int[]{1, 2, 3, 7} : new int[]{1, 2, 3, 4, 5, 6, 7};
        for (int i = 0; i < ports.length; i++)
            zones.add(new Zone(ports[i], "127.0.0." + (firstOctet + i)));
        reset();
        String[][] apiDefaults = {{"hostname", "standin-" + serial}, {"dnsAddress", "127.0.0.1"},
                {"ethAdapterName", "eth0"}, {"isEthDhcp", "true"}, {"ethAddress", zones.get(0).address},
                {"ethNetmask", "255.0.0.0"}, {"ethGatewayAddress", "127.0.0.1"}, {"wifiAdapterName", "wlan0"},
                {"wifiSsid", "standin"}, {"wifiPassword", ""}, {"wifiKeyMgmt", "WPA-PSK"}, {"isWifiDhcp", "true"},
                {"wifiAddress", ""}, {"wifiNetmask", ""}, {"wifiGatewayAddress", ""}};
        for (String[] kv : apiDefaults)
            api.put(kv[0], kv[1]);
    }

    synchronized void reset() {
        deviceName = "Test Amp";
        autoPower = darkMode = powerState = 0;
        Arrays.fill(busSrc, 0);
        Arrays.fill(busFixed, 0);
        localNames.clear();
        for (int ch : new int[]{1, 2, 3, 4, 5, 6, 10, 11, 12, 13})
            localNames.put(ch, "Input " + ch);
        for (Zone z : zones)
            z.reset();
    }

    public Zone zone(int port) {
        for (Zone z : zones)
            if (z.port == port)
                return z;
        return null;
    }

    public void start() throws IOException {
        running = true;
        for (Zone z : zones)
            open(z);
        ssdp(LIBRE_SSDP_PORT);
        ssdp(API_SSDP_PORT);
    }

    public void stop() {
        running = false;
        for (Closeable c : closers)
            quietly(c);
        for (Zone z : zones) {
            z.close();
            if (z.silent)
                unreachable(z, false);
        }
    }

    /**
     * A silent zone closes its sockets and skips discovery; its address is also made unreachable
     * (a local "unreachable" route), because a closed loopback address still answers the app's ping.
     */
    public void setZoneSilent(int port, boolean silent) throws IOException {
        Zone z = zone(port);
        if (z.silent == silent)
            return;
        z.silent = silent;
        if (silent) {
            z.close();
            unreachable(z, true);
        } else {
            unreachable(z, false);
            open(z);
        }
    }

    private static void unreachable(Zone z, boolean on) {
        try {
            new ProcessBuilder("ip", "route", on ? "add" : "del", "unreachable", z.address + "/32", "table", "local")
                    .inheritIO().start().waitFor();
        } catch (Exception e) {
            System.err.println("standin: ip route: " + e);
        }
    }

    // ---- servers of one zone ----

    private void open(final Zone z) throws IOException {
        z.udp = new DatagramSocket(new InetSocketAddress(z.address, 0));
        z.closers.add(z.udp);
        listen(z, MCU_PORT, (l, in) -> serveMcu(z, l, in));
        listen(z, LUCI_PORT, (l, in) -> serveLuci(z, l, in));
        final byte[] png = png();
        final HttpServer art = HttpServer.create(new InetSocketAddress(z.address, HTTP_PORT), 0);
        art.createContext("/", ex -> respond(ex, "image/png", png));
        art.start();
        z.closers.add(() -> art.stop(0));
        if (z == zones.get(0)) {
            final HttpServer apiServer = HttpServer.create(new InetSocketAddress(z.address, API_PORT), 0);
            apiServer.createContext("/api/dongle", this::serveApi);
            apiServer.start();
            z.closers.add(() -> apiServer.stop(0));
        }
    }

    interface Session {
        void serve(Zone.Link link, DataInputStream in) throws IOException;
    }

    private void listen(final Zone z, int port, final Session session) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(z.address, port));
        z.closers.add(server);
        thread(() -> {
            while (true) {
                final Socket s = server.accept();
                s.setTcpNoDelay(true);
                thread(() -> {
                    try {
                        session.serve(new Zone.Link(s), new DataInputStream(s.getInputStream()));
                    } finally {
                        s.close();
                    }
                });
            }
        });
    }

    // ---- MCU link: frames [type][cmd][len][payload] ----

    private void serveMcu(Zone z, Zone.Link l, DataInputStream in) throws IOException {
        z.mcuLinks.add(l);
        try {
            while (true) {
                byte[] frame = new byte[3];
                in.readFully(frame);
                frame = Arrays.copyOf(frame, 3 + (frame[2] & 0xff));
                in.readFully(frame, 3, frame.length - 3);
                onMcu(z, l, frame);
            }
        } finally {
            z.mcuLinks.remove(l);
        }
    }

    synchronized void onMcu(Zone z, Zone.Link from, byte[] f) {
        z.mcuReceived.add(f);
        int cmd = f[1] & 0xff;
        byte[] p = Arrays.copyOfRange(f, 3, f.length);
        int a = p.length > 0 ? p[0] & 0xff : 0, b = p.length > 1 ? p[1] & 0xff : 0, c = p.length > 2 ? p[2] & 0xff : 0;
        // Most commands name a zone by its port in the first byte; others fall back to the zone that was asked.
        Zone t = zone(a) != null ? zone(a) : z;
        switch (cmd) {
            case 0x00: // GetDeviceInfo: 8 Status, 0 Source, 10 Enables, 9 Eq
                String json = a == 8 ? z.statusJson(this) : a == 9 ? z.eqJson(this) : a == 10 ? z.enablesJson(this) : sourceJson();
                from.send(frame(0x10, 0x00, cat(bytes(a), json)));
                break;
            case 0x05: t.volume[c] = b; event(0x06, t.port, b, c); break;          // [port, vol, code]
            case 0x06: reply(from, 0x06, t.port, t.volume[b], b); break;            // [port, code]
            case 0x11: t.mute = b; event(0x12, t.port, b); break;
            case 0x0F: t.mono = b; event(0x10, t.port, b); break;
            case 0x10: reply(from, 0x10, t.port, t.mono); break;
            case 0x0D: t.eq[b] = c; event(0x0E, t.port, b, c); break;               // [port, band, value]
            case 0x2D: t.eqOn = b; event(0x2E, t.port, b); break;
            case 0x03: t.input = b; event(0x04, t.port, b); break;
            case 0x04: reply(from, 0x04, t.port, t.input); break;
            case 0x0B: t.party = b; event(0x0C, t.port, b); break;
            case 0x0C: reply(from, 0x0C, t.port, t.party); break;
            case 0x3D: playState(t, b == 0 ? 1 : b == 1 ? 0 : 2); break;           // 0 resume, 1 stop, 2 pause
            case 0x07: reply(from, 0x07, t.port, t.playState); break;
            case 0x2A: reply(from, 0x2A, t.port, t.libreSource); break;
            case 0x47: t.sourcePriority = b; event(0x48, t.port, b); break;
            case 0x48: reply(from, 0x48, t.port, t.sourcePriority); break;
            case 0x25: t.wireless = b; event(0x26, t.port, b, t.netState); break;  // 0 enable, 1 disable
            case 0x26: reply(from, 0x26, t.port, t.wireless, t.netState); break;
            case 0x4B: group(a, b); break;                                          // [master or FF, target]
            case 0x4C: reply(from, 0x4C, t.port, t.groupMask, t.groupSlave); break;
            case 0x1D: busSrc[a] = b; event(0x1E, a, b); break;                     // [bus, source]
            case 0x1E: reply(from, 0x1E, a, busSrc[a]); break;
            case 0x49: busFixed[a] = b; event(0x4A, a, b); break;
            case 0x4A: reply(from, 0x4A, a, busFixed[a]); break;
            case 0x4F: autoPower = b; event(0x50, 7, b); break;
            case 0x50: reply(from, 0x50, 7, autoPower); break;
            case 0x59: darkMode = b; event(0x5A, 7, b); break;
            case 0x5A: reply(from, 0x5A, 7, darkMode); break;
            case 0x57: t.subCrossover = c; event(0x58, t.port, c); break;          // the event has no reserved byte
            case 0x58: reply(from, 0x58, t.port, 0, t.subCrossover); break;
            case 0x18:
                deviceName = text(p, 1);
                broadcast(frame(0x00, 0x19, cat(bytes(7), deviceName)));
                break;
            case 0x19: from.send(frame(0x10, 0x19, cat(bytes(7), deviceName))); break;
            case 0x15:
                localNames.put(a, text(p, 1));
                broadcast(frame(0x00, 0x16, cat(bytes(a), localNames.get(a))));
                break;
            case 0x5B: t.irStudy = b; t.irTimeout = c; event(0x5C, t.port, b, c); break;
            case 0x38: reply(from, 0x38, 7, ts); break;
            case 0x4E: reply(from, 0x4E, 7, powerState); break;
            case 0x42: reply(from, 0x42, t.port, t.analogState); break;
            case 0x55: // SetFadeUrl: [zone 0 = all, volume, "PLAYITEM:DIRECT:" + url]
                String item = text(p, 2);
                fetch(t, item.startsWith(PLAY_DIRECT) ? item.substring(PLAY_DIRECT.length()) : item);
                break;
            case 0x3B: recorded.add("wakeup"); powerState = 0; break;
            case 0x2B: recorded.add("factory default"); reset(); break;
            case 0x33: recorded.add("reboot"); break;
            case 0x27: recorded.add("registered " + b); rg = b; break;
            case 0x09: t.name = text(p, 1); recorded.add("libre zone name " + a + " " + t.name); break;
            default: recorded.add("unknown MCU command " + cmd);
        }
    }

    String sourceJson() {
        // B2Nm names bus 2 on A6, optical on A3 and coax on A1 (channels 11, 12, 11).
        return "{\"B1Src\":" + busSrc[1] + ",\"B2Src\":" + busSrc[2] + ",\"B1Nm\":" + q(localNames.get(10))
                + ",\"B2Nm\":" + q(localNames.get(type == 3 ? 12 : 11)) + ",\"dev\":" + q(model) + ",\"ver\":\"1.0.0\"}";
    }

    private void group(int master, int target) {
        Zone tz = zone(target);
        if (tz == null)
            return;
        Zone old = zone(tz.groupSlave);
        if (old != null) {
            old.groupMask &= ~(1 << target);
            event(0x4C, old.port, old.groupMask, old.groupSlave);
        }
        Zone m = zone(master);
        tz.groupSlave = m != null && m != tz ? master : 0;
        if (tz.groupSlave != 0) {
            m.groupMask |= 1 << target;  // the master's mask holds its slaves only
            event(0x4C, m.port, m.groupMask, m.groupSlave);
        }
        event(0x4C, tz.port, tz.groupMask, tz.groupSlave);
    }

    private void reply(Zone.Link to, int cmd, int... payload) {
        to.send(frame(0x10, cmd, bytes(payload)));
    }

    /** Events go to every MCU connection of the device; the app's parsers pick theirs by the port byte. */
    private void event(int cmd, int... payload) {
        broadcast(frame(0x00, cmd, bytes(payload)));
    }

    private void broadcast(byte[] frame) {
        for (Zone z : zones)
            for (Zone.Link l : z.mcuLinks)
                l.send(frame);
    }

    // ---- things a test can make the device do ----

    /** state: 0 stopped, 1 playing, 2 paused; told on the MCU link and as LUCI MB51. */
    public synchronized void setPlayState(int port, int state) {
        playState(zone(port), state);
    }

    private void playState(Zone t, int state) {
        t.playState = state;
        event(0x07, t.port, state);
        String mb51 = state == 1 ? "0" : state == 0 ? "1" : "2";  // LUCI: 0 playing, 1 stopped, 2 paused
        for (Zone.Link l : t.luciLinks)
            l.send(luci(51, mb51));
    }

    public synchronized void setLibreSource(int port, int source) {
        zone(port).libreSource = source;
        event(0x2A, port, source);
    }

    public synchronized void setMetadata(int port, String artist, String track, String coverArtUrl) {
        Zone z = zone(port);
        z.artist = artist;
        z.track = track;
        z.coverArt = coverArtUrl;
        for (Zone.Link l : z.luciLinks)
            l.send(luci(42, z.metadataJson()));
    }

    public synchronized void setRealMap(int channel, int input) {
        event(0x32, channel, input);
    }

    public synchronized void pressIrButton(int port, int code) {
        event(0x5E, port, code);
    }

    // ---- LUCI link: header AA AA, type, command (2), status, checksum (2), length (2), payload ----

    private void serveLuci(Zone z, Zone.Link l, DataInputStream in) throws IOException {
        z.luciLinks.add(l);
        try {
            while (true) {
                byte[] h = new byte[10];
                in.readFully(h);
                // From the app, command and length are little-endian.
                byte[] data = new byte[(h[8] & 0xff) | (h[9] & 0xff) << 8];
                in.readFully(data);
                onLuci(z, l, (h[3] & 0xff) | (h[4] & 0xff) << 8, new String(data, StandardCharsets.UTF_8));
            }
        } finally {
            z.luciLinks.remove(l);
        }
    }

    synchronized void onLuci(Zone z, Zone.Link from, int cmd, String data) {
        z.luciReceived.add("MB" + cmd + (data.isEmpty() ? "" : " " + data));
        switch (cmd) {
            case 3: // registration; the app answers it with MB42
                from.send(luci(3, ""));
                break;
            case 42:
                from.send(luci(42, z.metadataJson()));
                break;
            case 40: // PLAY PAUSE STOP RESUME NEXT PREV, or KEY:param
                String key = data.split(":")[0];
                if (key.equals("PLAY") || key.equals("RESUME") || key.equals("NEXT") || key.equals("PREV"))
                    playState(z, 1);
                else if (key.equals("PAUSE"))
                    playState(z, 2);
                else if (key.equals("STOP"))
                    playState(z, 0);
                break;
            case 41: // the zone plays the item, and tells so
                if (data.startsWith(PLAY_DIRECT)) {
                    fetch(z, data.substring(PLAY_DIRECT.length()));
                    playState(z, 1);
                }
                break;
            case 90:
                z.name = data;
                break;
        }
    }

    /** To the app: [3] = 0, [4] = command, length big-endian. */
    static byte[] luci(int cmd, String data) {
        byte[] d = data.getBytes(StandardCharsets.UTF_8);
        byte[] f = Arrays.copyOf(new byte[]{(byte) 0xAA, (byte) 0xAA, 2, 0, (byte) cmd, 1, 0, 0,
                (byte) (d.length >> 8), (byte) d.length}, 10 + d.length);
        System.arraycopy(d, 0, f, 10, d.length);
        return f;
    }

    /** Plays a url like the device does: fetches it (the phone's web server) and keeps the bytes. */
    private void fetch(final Zone z, final String url) {
        thread(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream()) {
                z.fetched = readAll(in);
                z.fetchedUrl = url;
            }
        });
    }

    // ---- discovery ----

    private void ssdp(final int port) throws IOException {
        final MulticastSocket socket = new MulticastSocket(port);
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName(SSDP_GROUP), 0), NetworkInterface.getByName("lo"));
        closers.add(socket);
        thread(() -> {
            byte[] buf = new byte[1500];
            while (running) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                if (!new String(buf, 0, in.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH"))
                    continue;
                searches.incrementAndGet();
                for (Zone z : zones) {
                    // Every zone answers the search on 1800; the API interface (first zone) answers on 1900.
                    if (z.silent || (port == API_SSDP_PORT && z != zones.get(0)))
                        continue;
                    byte[] reply = ssdpReply(z, port).getBytes(StandardCharsets.UTF_8);
                    try {
                        z.udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                    } catch (IOException e) {
                        // the zone went silent meanwhile
                    }
                }
            }
        });
    }

    private String ssdpReply(Zone z, int port) {
        // The app splits on "\n", reads "Key:value" at line start and trims the value.
        return "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n"
                + (port == LIBRE_SSDP_PORT ? "ST: urn:schemas-upnp-org:device:DDMSServer:1\r\n"
                : "ST: vssl-api-server\r\nLOCATION: http://" + z.address + ":" + API_PORT + "/api/dongle\r\n")
                + "DeviceName:" + z.name + "\r\nCAST_MODEL:VSSL\r\n\r\n";
    }

    // ---- HTTP: cover art and the API interface ----

    private void serveApi(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("GET")) {  // PATCH (or a POST with X-HTTP-Method-Override: PATCH)
            Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))")
                    .matcher(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            while (m.find())
                api.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        }
        respond(ex, "application/json", apiJson().getBytes(StandardCharsets.UTF_8));
    }

    public String apiJson() {
        return "{\"hostname\":" + q(api.get("hostname")) + ",\"dns\":" + q(api.get("dnsAddress")) + ",\"cpuId\":" + q(serial)
                + ",\"wifi\":" + apiInterface("Wifi", "wifi") + ",\"ethernet\":" + apiInterface("Eth", "eth")
                + ",\"wifi_config\":{\"ssid\":" + q(api.get("wifiSsid")) + ",\"psk\":" + q(api.get("wifiPassword"))
                + ",\"key_mgmt\":" + q(api.get("wifiKeyMgmt")) + "}}";
    }

    private String apiInterface(String dhcp, String p) {
        return "{\"isDhcp\":" + api.get("is" + dhcp + "Dhcp") + ",\"address\":" + q(api.get(p + "Address"))
                + ",\"netmask\":" + q(api.get(p + "Netmask")) + ",\"gateway\":" + q(api.get(p + "GatewayAddress"))
                + ",\"name\":" + q(api.get(p + "AdapterName")) + "}";
    }

    private static void respond(HttpExchange ex, String mime, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** A 16x16 PNG made here, cover-art sized enough for the app's blur (it samples by 4). */
    static byte[] png() throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        for (int row = 0; row < 16; row++) {
            z.write(0);  // filter 0, then 16 RGB pixels
            for (int x = 0; x < 16; x++)
                z.write(new byte[]{(byte) 0x80, 0x40, (byte) 0xC0});
        }
        z.close();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(o, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(o, "IDAT", pixels.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- helpers ----

    static byte[] frame(int type, int cmd, byte[] payload) {
        byte[] f = Arrays.copyOf(new byte[]{(byte) type, (byte) cmd, (byte) payload.length}, 3 + payload.length);
        System.arraycopy(payload, 0, f, 3, payload.length);
        return f;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    static byte[] cat(byte[] head, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] r = Arrays.copyOf(head, head.length + t.length);
        System.arraycopy(t, 0, r, head.length, t.length);
        return r;
    }

    static String text(byte[] p, int from) {
        return p.length > from ? new String(p, from, p.length - from, StandardCharsets.UTF_8) : "";
    }

    static String q(String s) {
        return s == null ? "\"\"" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            o.write(buf, 0, n);
        return o.toByteArray();
    }

    interface IoTask {
        void run() throws IOException;
    }

    /** Runs on a daemon thread; an IOException (mostly a closed socket) ends it quietly. */
    static void thread(final IoTask task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // closed
            }
        }, "standin");
        t.setDaemon(true);
        t.start();
    }

    static void quietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** args: A1|A3|A6 [serial] [first octet]; runs until it is killed. */
    public static void main(String[] args) throws Exception {
        final Amplifier a = new Amplifier(args.length > 0 ? args[0] : "A3", args.length > 1 ? args[1] : "SN" + (args.length > 0 ? args[0] : "A3") + "0001",
                args.length > 2 ? Integer.parseInt(args[2]) : 2);
        a.start();
        Runtime.getRuntime().addShutdownHook(new Thread(a::stop));
        StringBuilder s = new StringBuilder("standin " + a.model + " " + a.serial + " ready:");
        for (Zone z : a.zones)
            s.append(" ").append(z.port).append("@").append(z.address);
        System.out.println(s);
        Thread.sleep(Long.MAX_VALUE); // runs until it is killed
    }
}
