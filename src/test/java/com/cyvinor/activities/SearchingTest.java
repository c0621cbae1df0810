/*
 * Starts the app with Wi-Fi off and no amplifier, without AppTestBase, and checks the searching
 * screen. It must say no devices were found and show the connect-to-Wi-Fi button, which turns
 * invisible once Wi-Fi comes on.
 */
package com.cyvinor.activities;

import android.content.Intent;
import android.view.View;

import com.cyvinor.AppHost;
import com.cyvinor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchingTest {
    @Test
    public void withNoAmplifierTheSearchingScreenShowsAndOffersWifiWhenItIsOff() throws Exception {
        AppHost host = new AppHost();
        // Off before launch, so the first search already finds no network.
        AppHost.setWifi(false);
        host.launch(new Intent(Intent.ACTION_MAIN));
        host.pump(1500);

        assertEquals(Activity_Searching.class, host.top().getClass());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.connectToWifiButton).getVisibility());
        assertTrue(host.screen().contains(host.top().getString(R.string.no_devices_found)));

        AppHost.setWifi(true);
        host.pump(1500);
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.connectToWifiButton).getVisibility());
    }
}
