package com.cyvinor.comms;

import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import static org.junit.Assert.fail;

/** Frames as a device sends them, handed to a connection's reader as one read from the socket. */
final class Wire {
    private Wire() {
    }

    /** A module seen by discovery at this address; its sockets are closed, so only the reads given here reach it. */
    static VsslModule module(String ip) {
        // The manager keeps modules across tests, so each caller uses an address of its own.
        ModuleManager.getInstance().lSsdpDiscoverySawModule("Zone", ip);
        VsslModule module = ModuleManager.getInstance().getModule(ip);
        module.mcuSocket.close();
        module.luciSocket.close();
        return module;
    }

    /** MCU frame [type][cmd][len][payload]; payload items are byte values or ASCII text. */
    static byte[] mcu(int type, int cmd, Object... payload) {
        byte[] body = bytes(payload);
        // The length is one byte, so a body over 127 bytes reads negative as a signed byte, for
        // example 200 as 0xC8.
        return join(new byte[]{(byte) type, (byte) cmd, (byte) body.length}, body);
    }

    /** LUCI frame from a device: AA AA, type, 00, cmd, status, checksum, big-endian length, payload. */
    static byte[] luci(int cmd, String payload) {
        byte[] body = payload.getBytes();
        // The length goes high byte first: 300 bytes is written as 01 2C.
        return join(new byte[]{(byte) 0xAA, (byte) 0xAA, 2, 0, (byte) cmd, 1, 0, 0,
                (byte) (body.length >> 8), (byte) body.length}, body);
    }

    /** The connection (ModuleConnection or LuciConnection) reads these bytes as one read. */
    static void read(Object connection, byte[]... frames) throws Exception {
        // getDeclaredMethod looks only at the connection's own class, so messageSplitter must be
        // declared there, not inherited.
        Method splitter = connection.getClass().getDeclaredMethod("messageSplitter", byte[].class);
        splitter.setAccessible(true);
        // All frames are joined, so the reader sees them as a single read.
        splitter.invoke(connection, (Object) join(frames));
    }

    /** The device drops the app's link: the app opens it again, and only once. */
    static void dropAndExpectOneReconnect(ServerSocket device) throws Exception {
        // The first accept is the link opened on construction, and closing it is the drop.
        device.accept().close();
        try (Socket again = device.accept()) {
            // Set only after the reconnect is accepted; within 2 s a second connect fails the
            // test, and a timeout passes it.
            device.setSoTimeout(2000);
            try {
                device.accept().close();
                fail("a second connection");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] bytes(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            if (item instanceof String)
                out.write(((String) item).getBytes(), 0, ((String) item).length());
            else
                out.write((Integer) item);
        }
        return out.toByteArray();
    }
}
