package com.cyvinor.main;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cyvinor.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Puts zone 2 on a streaming input that is playing and gives it an artist, title and cover art. It
 * then waits for the row to show "artist - title" and for the cover view to hold a bitmap, whose
 * 16-pixel width ties it to the file the zone serves.
 */
public class MetadataTest extends AppTestBase {
    @Test
    public void theZoneShowsTitleArtistAndCoverArtFromLuci() {
        // realMap code 9 is the one ModuleConnectionTest maps to rm_libre_1, the zone's streaming
        // input.
        amp.setRealMap(2, 9);
        amp.setLibreSource(2, 1);   // AirPlay
        amp.setPlayState(2, 1);
        amp.setMetadata(2, "The Artist", "The Song", "coverart.jpg");
        assertTrue(host.pumpUntil(() -> host.screen().contains("[zoneName] Zone 2\n[songNameTextView] The Artist - The Song\n"), 10000));
        // Both conditions are checked in one poll, so the view exists before its drawable is cast.
        assertTrue(host.pumpUntil(() -> !host.find("coverArtImageView").isEmpty()
                && ((ImageView) host.view("coverArtImageView", 0)).getDrawable() instanceof BitmapDrawable, 10000));
        // the 16x16 image that the zone serves at http://127.0.0.3/coverart.jpg
        assertEquals(16, ((BitmapDrawable) ((ImageView) host.view("coverArtImageView", 0)).getDrawable()).getBitmap().getWidth());
    }
}
