package com.cyvinor;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's Wi-Fi, one for every context (an activity's WifiManager is its own instance): when it is on, the
 * phone is connected with the address 127.0.0.1, as a phone joins its known network when Wi-Fi is turned on.
 */
@Implements(WifiManager.class)
public class ShadowPhoneWifi extends ShadowWifiManager {
    /**
     * Static, so the application's WifiManager and each activity's share one state. It stays off
     * until set.
     */
    private static boolean enabled;

    @Implementation
    protected boolean setWifiEnabled(boolean on) {
        enabled = on;
        // Always reports success.
        return true;
    }

    @Implementation
    protected boolean isWifiEnabled() {
        return enabled;
    }

    @Implementation
    protected WifiInfo getConnectionInfo() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(info).setNetworkId(enabled ? 1 : -1);
        return info;
    }
}
