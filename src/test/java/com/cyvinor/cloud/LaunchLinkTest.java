package com.cyvinor.cloud;

import android.content.Intent;
import android.net.Uri;

import com.cyvinor.AppTestBase;
import com.cyvinor.activities.Activity_ZoneSettings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchLinkTest extends AppTestBase {
    @Override
    protected Intent launchIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("cyvinor://open?ip_address=127.0.0.3"));
    }

    @Override
    protected boolean started() {
        // The launch counts as done once zone settings are on top.
        return host.top() instanceof Activity_ZoneSettings;
    }

    @Test
    public void aLinkWithAnIpAddressOpensThatZonesSettings() {
        assertEquals(Activity_ZoneSettings.class, host.top().getClass());
        assertTrue(host.screen(), host.screen().contains("[toolbar_title] Zone 2"));
    }
}
