/*
 * Checks the Libre, Control4 and URC reply parsers by calling their private parsePacket methods
 * directly, then checks that each discovery constructor releases its port. Each parser's result is
 * read from shared singletons: ModuleManager for Libre modules and the VsslGlobalState flags for
 * Control4 and URC.
 */
package com.cyvinor.comms;

import com.cyvinor.AppHost;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What the discovery sockets make of a reply. The phone's Wi-Fi is off, so constructing a socket sends nothing;
 * the replies go straight to its parser as its receive loop hands them over. The last case turns Wi-Fi on and runs
 * each discovery once.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRepliesTest {
    /**
     * Calls each method named parsePacket that the socket's own class declares; inherited ones are
     * not included. The arguments must match its parameters, or invoke throws
     * IllegalArgumentException.
     */
    private static void parse(Object socket, Object... args) throws Exception {
        for (Method m : socket.getClass().getDeclaredMethods()) {
            if (m.getName().equals("parsePacket")) {
                // parsePacket is private, so access is opened first.
                m.setAccessible(true);
                m.invoke(socket, args);
            }
        }
    }

    @Test
    public void aLibreReplyAddsAModuleOnlyForAVsslCastModel() throws Exception {
        LibreDiscoverSocket socket = new LibreDiscoverSocket(RuntimeEnvironment.getApplication());
        // The lines come from splitting on \n, so each keeps its \r. The name must come from
        // DeviceName, not ALT_DeviceName, and be trimmed to Kitchen.
        String vssl = "HTTP/1.1 200 OK\r\nALT_DeviceName:Wrong\r\nDeviceName: Kitchen \r\nCAST_MODEL:VSSL A3\r\n";
        // A lower-case cast_model line naming VSSL comes first, then CAST_MODEL names Chromecast;
        // no module may result.
        String chromecast = "HTTP/1.1 200 OK\r\nDeviceName:Den\r\ncast_model:VSSL\r\nCAST_MODEL:Chromecast\r\n";
        // A NOTIFY announcement, not a reply, even though it names a VSSL model.
        String notify = "NOTIFY * HTTP/1.1\r\nDeviceName:Hall\r\nCAST_MODEL:VSSL A1\r\n";
        parse(socket, vssl.split("\n"), "127.0.0.231");
        parse(socket, chromecast.split("\n"), "127.0.0.232");
        parse(socket, notify.split("\n"), "127.0.0.233");

        VsslModule module = ModuleManager.getInstance().getModule("127.0.0.231");
        // Closes the module's MCU and LUCI sockets before the checks.
        module.mcuSocket.close();
        module.luciSocket.close();
        assertEquals("Kitchen", module.name);
        assertNull(ModuleManager.getInstance().getModule("127.0.0.232"));
        assertNull(ModuleManager.getInstance().getModule("127.0.0.233"));
    }

    @Test
    public void aNodeStatusReplyShowsControl4OnlyInBytes161To176() throws Exception {
        Control4DiscoverySocket socket = new Control4DiscoverySocket(RuntimeEnvironment.getApplication());
        // CONTROL4 starts at offset 150, before the window in the test's name.
        byte[] early = new byte[200];
        System.arraycopy("CONTROL4".getBytes(), 0, early, 150, 8);
        parse(socket, early, early.length, "127.0.0.234");
        byte[] short_ = new byte[177];
        // A 177-byte reply with CONTROL4 starting at 161; the flag must still stay false.
        System.arraycopy("CONTROL4".getBytes(), 0, short_, 161, 8);
        parse(socket, short_, short_.length, "127.0.0.234");
        assertFalse(VsslGlobalState.getInstance().isControl4Visible);

        byte[] named = new byte[200];
        // C4-CONTROL4-EA1 fills bytes 161 to 175 of a 200-byte reply and sets the flag.
        System.arraycopy("C4-CONTROL4-EA1".getBytes(), 0, named, 161, 15);
        parse(socket, named, named.length, "127.0.0.234");
        assertTrue(VsslGlobalState.getInstance().isControl4Visible);
    }

    @Test
    public void aUrcReplyShowsAControllerWhenItNamesAnMrx() throws Exception {
        UrcDiscoverySocket socket = new UrcDiscoverySocket(RuntimeEnvironment.getApplication());
        // A URC reply naming another model leaves the flag false.
        byte[] other = "URC TRF-ZW1 v1.0".getBytes();
        parse(socket, other, other.length, "127.0.0.235");
        assertFalse(VsslGlobalState.getInstance().isUrcVisible);

        // A model name starting with MRX sets it.
        byte[] mrx = "URC MRX-20 v1.2".getBytes();
        parse(socket, mrx, mrx.length, "127.0.0.235");
        assertTrue(VsslGlobalState.getInstance().isUrcVisible);
    }

    @Test
    public void eachDiscoveryRunFreesItsPortForTheNext() throws Exception {
        // With Wi-Fi on, each constructor runs its discovery once.
        AppHost.setWifi(true);
        new LibreDiscoverSocket(RuntimeEnvironment.getApplication());
        // Binding the LUCI port right afterwards throws BindException if the Libre run still holds
        // it.
        new DatagramSocket(Utilities.VSSL_INBOUND_LUCI_PORT).close();
        new VsslApiDiscoverSocket(RuntimeEnvironment.getApplication());
        // The same port is checked after the VSSL API run.
        new DatagramSocket(Utilities.VSSL_INBOUND_LUCI_PORT).close();
        new Control4DiscoverySocket(RuntimeEnvironment.getApplication());
        new UrcDiscoverySocket(RuntimeEnvironment.getApplication());
        for (Class<?> c : new Class<?>[]{Control4DiscoverySocket.class, UrcDiscoverySocket.class}) {
            // listenPort is read with getInt(null), so it is a static field of each class; its
            // port must be free once the constructor returns.
            Field port = c.getDeclaredField("listenPort");
            port.setAccessible(true);
            new DatagramSocket(port.getInt(null)).close();
        }
    }
}
