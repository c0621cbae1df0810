/*
 * Tests the MCU link. Most tests feed device frames through Wire.read into a module at a loopback
 * address of its own and then check the module's fields. Two tests instead listen on port 50002 to
 * check what the app writes and how it reopens a dropped link. Each feeding test sends a Status
 * reply from status first, so the module knows it is port 2 before zone frames arrive, because
 * those frames carry the port as their first payload byte. status lets a test choose the port,
 * serial and pa value, and fixes the other JSON keys such as vol 40.
 */
package com.cyvinor.comms;

import com.cyvinor.models.VsslModule;
import com.cyvinor.models.VsslModule.RealMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static com.cyvinor.comms.Wire.mcu;
import static com.cyvinor.comms.Wire.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the MCU link (TCP 50002) makes of a device's frames. Each test has a module at an address of its own. */
@RunWith(RobolectricTestRunner.class)
public class ModuleConnectionTest {
    /** The Status reply to GetDeviceInfo 8: `10 00 n [8, JSON]`. */
    private static byte[] status(int port, String serial, int party) {
        // The byte 8 comes first and the JSON follows as ASCII text; mcu writes the payload length
        // into the third byte.
        return mcu(0x10, 0x00, 8, "{\"id\":" + port + ",\"ac\":0,\"mc\":\"" + serial + "\",\"vol\":40,\"mt\":0,\"pa\":" + party
                + ",\"rm\":3,\"ts\":0,\"lb\":0,\"tp\":3,\"wr\":0,\"as\":0,\"rg\":1}");
    }

    @Test
    public void aStatusReplyLongerThan127BytesFillsTheModule() throws Exception {
        VsslModule module = Wire.module("127.0.0.211");
        // The 35-character serial makes the reply longer than 130 bytes, so its length byte is
        // above 127.
        byte[] reply = status(2, "VSSL-A3-SERIAL-NUMBER-0000000000211", 255);
        assertTrue(reply.length > 3 + 127);  // its length byte reads negative as a signed byte

        // The module's fields below can only be filled if the reader takes that length byte as
        // unsigned, in the range 0 to 255.
        read(module.mcuSocket, reply);

        assertTrue(module.haveReceivedStatusResponse);
        assertEquals(2, module.portNumber);
        assertEquals("VSSL-A3-SERIAL-NUMBER-0000000000211", module.vsslSerial);
        assertEquals(VsslModule.VsslDeviceType.A3, module.deviceType);
        assertTrue("wr 0 is streaming enabled", module.isStreamingEnabled);
        assertTrue("pa 255 is in the party", module.isInParty);
        assertTrue("rg 1 is registered", module.isDeviceRegisteredWithVssl);
    }

    @Test
    public void volumeCodesInOneReadEachSetTheirOwnField() throws Exception {
        VsslModule module = Wire.module("127.0.0.212");
        read(module.mcuSocket, status(2, "SN212", 0));

        // Replies (0x10) and events (0x00) alike: [port, volume, code].
        read(module.mcuSocket, mcu(0x10, 0x06, 2, 11, 0), mcu(0x00, 0x06, 2, 22, 1), mcu(0x00, 0x06, 2, 33, 2),
                mcu(0x00, 0x06, 2, 44, 3), mcu(0x10, 0x06, 2, 55, 8));

        // Codes 0, 1, 2, 3 and 8 go to standby, left offset, right offset, master and default-on
        // volume. Because the values 11 to 55 are all different, no frame wrote another code's
        // field.
        assertEquals(11, module.standbyVolume);
        assertEquals(22, module.leftOffsetVolume);
        assertEquals(33, module.rightOffsetVolume);
        assertEquals(44, module.masterVolume);
        assertEquals(55, module.defaultOnVolume);
    }

    @Test
    public void aFrameForAnotherPortLeavesThisModuleAlone() throws Exception {
        VsslModule module = Wire.module("127.0.0.213");
        read(module.mcuSocket, status(2, "SN213", 0));

        // The device reports its other zones on this link too.
        read(module.mcuSocket, mcu(0x00, 0x12, 3, 1), mcu(0x00, 0x06, 3, 77, 3));
        // The port 3 frames are skipped: mute stays false, and master volume keeps the 40 from the
        // Status reply's vol.
        assertFalse(module.isMute);
        assertEquals(40, module.masterVolume);

        // The same mute frame addressed to port 2 does apply, which shows the skip was decided by
        // port and not by command.
        read(module.mcuSocket, mcu(0x00, 0x12, 2, 1));
        assertTrue(module.isMute);
    }

    @Test
    public void framesCutAcrossReadsAreKeptForTheNextRead() throws Exception {
        VsslModule module = Wire.module("127.0.0.216");
        read(module.mcuSocket, status(2, "SN216", 0));

        // Volume, mute and mono frames; the reads end inside the volume payload and inside the mute header.
        byte[] frames = Wire.join(mcu(0x00, 0x06, 2, 55, 3), mcu(0x00, 0x12, 2, 1), mcu(0x00, 0x10, 2, 1));
        // Each frame is a 3-byte header plus its payload, so the volume frame is 6 bytes. The
        // first read (bytes 0 to 3) stops after its port byte. The second read (bytes 4 to 7)
        // carries 55 and 3, then the first two header bytes of the 4-byte mute frame.
        read(module.mcuSocket, Arrays.copyOf(frames, 4));
        read(module.mcuSocket, Arrays.copyOfRange(frames, 4, 8));
        read(module.mcuSocket, Arrays.copyOfRange(frames, 8, frames.length));

        // All three fields being set shows that the leftover bytes of each read were carried into
        // the next one.
        assertEquals(55, module.masterVolume);
        assertTrue(module.isMute);
        assertTrue(module.isMono);
    }

    @Test
    public void aNameIsSentWithTheLengthOfItsBytes() throws Exception {
        try (ServerSocket device = new ServerSocket(50002, 5, InetAddress.getByName("127.0.0.217"))) {
            device.setSoTimeout(10000);
            ModuleConnection connection = new ModuleConnection("127.0.0.217");
            try (Socket socket = device.accept()) {
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                in.readFully(new byte[4]);  // the Status request that opens the link
                // With a UTF-8 default charset, "Küche" is 6 bytes for 5 characters, because ü
                // takes two bytes.
                byte[] name = "K\u00fcche".getBytes();

                connection.sendSetDeviceName((byte) 7, "K\u00fcche");

                // Exactly 4 plus the name's byte count is read. A frame sized by characters
                // instead would come up short, and the read would wait out its 10 s timeout.
                byte[] frame = new byte[4 + name.length];
                in.readFully(frame);
                // The header is 0x10, 0x18 and a length that counts the device index 7 plus the
                // name bytes, so 1 + 6 = 7 under UTF-8.
                assertArrayEquals(Wire.join(new byte[]{0x10, 0x18, (byte) (1 + name.length), 7}, name), frame);
            } finally {
                connection.close();
            }
        }
    }

    @Test
    public void aSendWhileConnectingDoesNotWaitAndADroppedLinkIsOpenedOnceAgain() throws Exception {
        try (ServerSocket device = new ServerSocket(50002, 5, InetAddress.getByName("127.0.0.218"))) {
            device.setSoTimeout(15000);
            // Opening the link sends the Status request. This test does not read it and only
            // counts connections.
            ModuleConnection connection = new ModuleConnection("127.0.0.218");
            try {
                // The send is made before the device side accepts, and it must return within 2 s
                // (2_000_000_000 ns).
                long start = System.nanoTime();
                connection.sendGetDeviceName();
                assertTrue("the caller waited", System.nanoTime() - start < 2_000_000_000L);

                // The first accept is the link the constructor opened; dropping it must lead to
                // exactly one new connection.
                Wire.dropAndExpectOneReconnect(device);
            } finally {
                connection.close();
            }
        }
    }

    @Test
    public void realMapAndRouterNameTheInputByItsCode() throws Exception {
        VsslModule module = Wire.module("127.0.0.215");
        read(module.mcuSocket, status(2, "SN215", 0));

        // In one read, command 0x32 with code 16 sets realMap and command 0x04 with code 9 sets
        // analogInputSource, both for port 2.
        read(module.mcuSocket, mcu(0x00, 0x32, 2, 16), mcu(0x00, 0x04, 2, 9));

        // Both fields take the same RealMap codes: 16 is rm_optical_in and 9 is rm_libre_1.
        assertEquals(RealMap.rm_optical_in, module.realMap);
        assertEquals(RealMap.rm_libre_1, module.analogInputSource);
    }
}
