/*
 * Tests the LUCI link in two ways. A local ServerSocket plays the device, to check the bytes the
 * app writes and how it reopens a dropped link. Device frames are also handed straight to a
 * connection's reader through Wire.read, to check what ends up in the module and on the EventBus.
 * Each test uses a loopback address of its own, so one test's links never reach another's listener
 * or module. PlayStates collects the MB51 play states posted while it is registered, and each test
 * that registers it unregisters it as its last step.
 */
package com.cyvinor.comms;

import com.cyvinor.AppHost;
import com.cyvinor.BroadcastEvents.Event_LuciPlayStateChanged;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.cyvinor.comms.Wire.luci;
import static com.cyvinor.comms.Wire.mcu;
import static com.cyvinor.comms.Wire.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The LUCI link (TCP 7777): the app's frames and what it makes of a device's. */
@RunWith(RobolectricTestRunner.class)
public class LuciConnectionTest {
    @Test
    public void theAppSendsCommandAndLengthLittleEndian() throws Exception {
        // The Robolectric application is put into the global state before any connection is built,
        // because the connection is created with the global state already in place.
        VsslGlobalState.getInstance().applicationContext = RuntimeEnvironment.getApplication();
        AppHost.setWifi(true);  // the phone is 127.0.0.1
        // A backlog of 1 is enough, since only the single link the constructor opens is accepted
        // here.
        try (ServerSocket device = new ServerSocket(7777, 1, InetAddress.getByName("127.0.0.221"))) {
            // accept gives up after 10 s with SocketTimeoutException, so a connection that never
            // dials fails the test instead of hanging it.
            device.setSoTimeout(10000);
            // Nothing is sent after construction: the connection dials and writes its registration
            // frame by itself.
            LuciConnection connection = new LuciConnection("127.0.0.221");
            try (Socket socket = device.accept()) {
                socket.setSoTimeout(10000);
                byte[] register = new byte[19];
                // readFully blocks until all 19 bytes have arrived, or until the 10 s socket
                // timeout ends the wait.
                new DataInputStream(socket.getInputStream()).readFully(register);
                // MB3 SET with the phone's address: command 3 and length 9, each low byte first.
                assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xAA, 2, 3, 0, 0, 0, 0, 9, 0},
                        Arrays.copyOf(register, 10));
                // The payload starts right after the 10-byte header and holds the phone's address
                // as text.
                assertEquals("127.0.0.1", new String(register, 10, 9));
            } finally {
                // Closing in finally shuts the connection down even when an assertion above fails.
                connection.close();
            }
        }
    }

    @Test
    public void aSendWhileConnectingDoesNotWaitAndADroppedLinkIsOpenedOnceAgain() throws Exception {
        VsslGlobalState.getInstance().applicationContext = RuntimeEnvironment.getApplication();
        AppHost.setWifi(true);
        // A backlog of 5 leaves room for the first link, its reopened link, and any extra reopen
        // that dropAndExpectOneReconnect has to see in order to fail.
        try (ServerSocket device = new ServerSocket(7777, 5, InetAddress.getByName("127.0.0.224"))) {
            // The first accept may wait 15 s; dropAndExpectOneReconnect later lowers the timeout
            // to 2 s while it waits for a second reopen.
            device.setSoTimeout(15000);
            LuciConnection connection = new LuciConnection("127.0.0.224");
            try {
                // The send is made right after construction, before the device side has accepted
                // anything, and it must return within 2 s (2_000_000_000 ns) instead of blocking
                // until the link is up.
                long start = System.nanoTime();
                connection.send_mb42_getUi();
                assertTrue("the caller waited", System.nanoTime() - start < 2_000_000_000L);

                // The first accept is the link the constructor opened; dropping it must lead to
                // exactly one new connection.
                Wire.dropAndExpectOneReconnect(device);
            } finally {
                connection.close();
            }
        }
    }

    public static class PlayStates {
        final List<LuciTcp.MB51_PlayState> seen = new ArrayList<>();

        @Subscribe
        public void on(Event_LuciPlayStateChanged event) {
            seen.add(event.playState);
        }
    }

    @Test
    public void metadataIsKeptOnlyWhileTheZoneStreams() throws Exception {
        VsslModule module = Wire.module("127.0.0.222");
        // A Status reply comes first, so the module learns it is port 2 and can match the later
        // [port, source] frames.
        read(module.mcuSocket, mcu(0x10, 0x00, 8, "{\"id\":2,\"mc\":\"SN222\",\"tp\":3,\"wr\":0,\"lb\":0}"));
        PlayStates states = new PlayStates();
        EventBus.getDefault().register(states);

        // Libre sources 1 AirPlay, 4 Spotify and 24 Cast stream: the device's MB42 metadata is kept. Its length,
        // over 255 bytes, comes high byte first; an MB51 play state follows in the same read.
        for (int source : new int[]{1, 4, 24}) {
            // Event 0x2A sets port 2's streaming source to the looped value. It has to arrive
            // before the LUCI frames, since metadata is kept or dropped according to the source in
            // force at that moment.
            read(module.mcuSocket, mcu(0x00, 0x2A, 2, source));
            // The cover URL is padded with the source number up to 300 characters, which pushes
            // the JSON past 255 bytes so the length's high byte is non-zero.
            StringBuilder art = new StringBuilder("http://127.0.0.222/cover");
            while (art.length() < 300)
                art.append(source);
            String metadata = "{\"Window CONTENTS\":{\"Artist\":\"A\",\"TrackName\":\"T" + source + "\",\"CoverArtUrl\":\"" + art + "\"}}";
            // Both LUCI frames arrive in one read, so the reader must use the MB42 length to find
            // where the MB51 frame starts.
            read(module.luciSocket, luci(42, metadata), luci(51, "2"));
            assertEquals("source " + source, metadata, module.songMetaData);
        }
        // There is one PAUSED for each of the three sources, from the payload "2" of each MB51.
        assertEquals(Arrays.asList(LuciTcp.MB51_PlayState.PAUSED, LuciTcp.MB51_PlayState.PAUSED,
                LuciTcp.MB51_PlayState.PAUSED), states.seen);

        // Source 2 (DMR) does not: the old metadata is cleared and a new MB42 is not kept.
        read(module.mcuSocket, mcu(0x00, 0x2A, 2, 2));
        // Switching to source 2 clears the stored metadata on its own, before any new MB42
        // arrives.
        assertEquals("", module.songMetaData);
        read(module.luciSocket, luci(42, "{\"Window CONTENTS\":{\"TrackName\":\"Other\"}}"));
        // The MB42 that comes under source 2 is not stored, so the field stays empty instead of
        // holding "Other".
        assertEquals("", module.songMetaData);
        EventBus.getDefault().unregister(states);
    }

    @Test
    public void framesCutAcrossReadsAreKeptForTheNextRead() throws Exception {
        VsslModule module = Wire.module("127.0.0.223");
        read(module.mcuSocket, mcu(0x10, 0x00, 8, "{\"id\":2,\"mc\":\"SN223\",\"tp\":3,\"wr\":0,\"lb\":1}"));
        PlayStates states = new PlayStates();
        EventBus.getDefault().register(states);

        // The reads end inside the MB42 payload and inside the MB51 header.
        String metadata = "{\"Window CONTENTS\":{\"Artist\":\"A\",\"TrackName\":\"Cut\"}}";
        // The two frames are joined into one byte run and then cut into three reads. The MB51
        // frame is 11 bytes (10 of header plus "2"), so the last 6 bytes are its header bytes 5 to
        // 9 and the payload. The first cut, at byte 20, falls 10 bytes into the MB42 payload.
        byte[] frames = Wire.join(luci(42, metadata), luci(51, "2"));
        read(module.luciSocket, Arrays.copyOf(frames, 20));
        read(module.luciSocket, Arrays.copyOfRange(frames, 20, frames.length - 6));
        read(module.luciSocket, Arrays.copyOfRange(frames, frames.length - 6, frames.length));

        // songMetaData is only set from a complete MB42, so equality here shows the reader joined
        // the pieces.
        assertEquals(metadata, module.songMetaData);
        // A single PAUSED shows the MB51 was parsed once, after its last piece arrived.
        assertEquals(Arrays.asList(LuciTcp.MB51_PlayState.PAUSED), states.seen);
        EventBus.getDefault().unregister(states);
    }
}
