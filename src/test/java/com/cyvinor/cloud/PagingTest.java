/*
 * Pages one zone. The parrot button opens the zone list, and holding a zone's row records.
 * Releasing the row makes that zone fetch the recording from the app's web server.
 */
package com.cyvinor.cloud;

import com.cyvinor.AppTestBase;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PagingTest extends AppTestBase {
    @Test
    public void holdingAZoneRecordsAPageAndReleasingSendsIt() {
        host.tap("parrotButton", 0);
        host.answerPermissionRequest(true);  // the first time, the app asks for the microphone
        assertTrue(host.screen(), host.screen().contains("[rowName] All Zones"));

        // true presses the row and false releases it; recording lasts as long as the press.
        host.touch("Zone 2", 0, true);
        host.pump(1500);
        assertTrue(host.screen(), host.screen().contains("[rowName] Recording Zone 2"));
        host.touch("Zone 2", 0, false);

        assertTrue(host.pumpUntil(() -> amp.zone(2).fetchedUrl != null, 5000));
        String url = amp.zone(2).fetchedUrl;
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8080/\\d+_parrot\\.3gp"));
        byte[] page = amp.zone(2).fetched;
        // The bound is the 6-byte header checked below plus 25 AMR frames of 32 bytes, each frame
        // 20 ms.
        assertTrue(page.length > 6 + 32 * 25);  // over half a second of sound
        assertTrue(new String(page, 0, 6, StandardCharsets.US_ASCII).equals("#!AMR\n"));
        assertFalse(host.screen(), host.screen().contains("[rowName]"));
        // Only the held zone is paged.
        assertTrue(amp.zone(1).fetched == null && amp.zone(3).fetched == null);
    }
}
