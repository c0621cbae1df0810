package com.cyvinor.cloud;

import com.cyvinor.AppTestBase;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.io.IOException;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BackgroundTest extends AppTestBase {
    /**
     * The app's web server listens on port 8080; a refused connection means it has stopped.
     */
    private static boolean webServerAnswers() {
        try (Socket s = new Socket("127.0.0.1", 8080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private String zones() {
        return "products/" + amp.serial + "/zones";
    }

    @Test
    public void inTheBackgroundTheAppStopsItsWorkAndResumesItWhenBack() {
        assertTrue(webServerAnswers());

        // A short switch to another app: the zones come back.
        host.toBackground();
        // A 500 ms absence counts as short; the zones must return within 20 s.
        host.pump(500);
        host.toForeground();
        assertTrue(host.screen(), host.pumpUntil(this::started, 20000));

        // A longer one: discovery, the web server and the reports stop.
        host.toBackground();
        host.pump(4000);  // the searches under way end
        // The reports are cleared here, so any new entry would show they kept running.
        FirebaseDatabase.getInstance().getReference(zones()).removeValue();
        // The search count must not grow during the next 6 s in the background.
        int searches = amp.searches.get();
        host.pump(6000);
        assertEquals(searches, amp.searches.get());
        assertFalse(webServerAnswers());
        assertNull(ZoneReportTest.read(zones()));

        host.toForeground();
        assertTrue(host.screen(), host.pumpUntil(this::started, 20000));
        assertTrue(webServerAnswers());
        // Waits for all four zones; a timeout is caught by the assertion after it.
        host.pumpUntil(() -> ZoneReportTest.read(zones()) != null && ZoneReportTest.read(zones()).size() == 4, 10000);
        assertEquals(4, ZoneReportTest.read(zones()).size());  // each zone reports again, as it comes back
    }
}
