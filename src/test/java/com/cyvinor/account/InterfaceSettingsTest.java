/*
 * Opens the hub's interface screen from the hub list, checks the network values read from it,
 * edits three fields and saves. Saving needs a restart confirmation and returns to the hub list.
 * The interface's API then holds the new hostname, DNS address and password, and the untouched
 * SSID is sent as it was read.
 */
package com.cyvinor.account;

import com.cyvinor.AppTestBase;
import com.cyvinor.activities.Activity_ChooseHub;
import com.cyvinor.activities.Activity_VsslInterface;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InterfaceSettingsTest extends AppTestBase {
    {
        // Stored credentials from an earlier login, so the app starts signed in.
        PreviousLogin.store("gus@example.com", "pass1");
    }

    @Test
    public void theInterfacesNetworkSettingsAreReadAndSaved() {
        host.menu("nav_settings");
        host.tap("Hub", 0);
        assertTrue(host.pumpUntil(() -> host.find("rightChevronImage").size() == 1, 8000));
        host.tap("rightChevronImage", 0);
        assertTrue(host.top() instanceof Activity_VsslInterface);
        String screen = host.screen();
        for (String shown : new String[]{"[rowData] standin-SNA30001", "[rowData] 127.0.0.2", "[rowData] 127.0.0.1", "[rowData] standin"}) {
            assertTrue(screen, screen.contains(shown));
        }

        // The rowData indexes follow the screen's row order: 0 is the hostname, 2 the DNS address
        // and 5 the Wi-Fi password, as the assertions below confirm.
        host.type("rowData", 0, "den-hub");
        host.type("rowData", 2, "127.0.0.9");
        // A non-ASCII character checks that the password reaches the interface unchanged.
        host.type("rowData", 5, "caf\u00e9-2024");
        host.tap("saveButton", 0);
        host.tap("okButton", 0);  // confirms the interface's restart
        assertTrue(host.top() instanceof Activity_ChooseHub);
        // The API write happens after the screen closes, so the test pumps until the new hostname
        // arrives.
        assertTrue(host.pumpUntil(() -> "den-hub".equals(amp.api.get("hostname")), 5000));
        assertEquals("127.0.0.9", amp.api.get("dnsAddress"));
        assertEquals("standin", amp.api.get("wifiSsid"));
        assertEquals("caf\u00e9-2024", amp.api.get("wifiPassword"));
        assertTrue(host.pumpUntil(() -> host.find("den-hub").size() == 1, 8000));  // read again by GET
    }
}
