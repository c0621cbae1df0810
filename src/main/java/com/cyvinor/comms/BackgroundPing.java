/*
 * Checks whether a module answers at the IP level and records the result on its mcuSocket, either
 * clearing its ping failures or adding one. The constructor does this on a new thread, so creating
 * an instance starts one check and returns at once. sendPing can also be called directly and
 * blocks for up to ModuleManager.PING_TIMEOUT_MILLIS. The address string is packed into an int and
 * unpacked into bytes before the reachability test.
 */
package com.cyvinor.comms;

import android.app.Activity;
import android.util.Log;

import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.models.VsslModule;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class BackgroundPing {

    public BackgroundPing(final VsslModule module) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The global state's last activity is the context for the Wi-Fi check; with no
                // activity no check runs and nothing is recorded. Without Wi-Fi a failure is
                // recorded without trying to reach the module.
                Activity context = VsslGlobalState.getInstance().lastActivity;
                if (context == null) {
                    Log.e("BackgroundPing", "Could not get context");
                } else if (NetworkUtilities.checkWifiOnAndConnected(context)) {
                    BackgroundPing.sendPing(module);
                } else {
                    Log.d("BackgroundPing", "Event_PingTimeout because wifi not available: " + module.ipAddressString);
                    module.mcuSocket.rememberPingFailure();
                }
            }
        }).start();
    }

    public static void sendPing(VsslModule module) {
        if (module == null) {
            Log.e("BackgroundPing", "Socket is null");
            return;
        }
        InetAddress inetAddress = getInetAddressFromString(module.ipAddressString);
        if (inetAddress == null) {
            Log.e("BackgroundPing", "Could not get InetAddress");
        } else {
            try {
                if (inetAddress.isReachable(ModuleManager.PING_TIMEOUT_MILLIS)) {
                    module.mcuSocket.clearPingFailures();
                } else {
                    Log.i("BackgroundPing", "Event_PingTimeout from: " + module.ipAddressString);
                    module.mcuSocket.rememberPingFailure();
                }
            } catch (IOException e) {
                // An I/O error is only logged, so neither a failure nor a success is recorded for
                // that attempt.
                Log.w("BackgroundPing", "exception: " + e.toString());
            }
        }
    }

    private static InetAddress getInetAddressFromString(String inp) {
        return intToInetAddress(ipStringToInt(inp));
    }

    /**********************************************
     *  INTERNET ADDRESS UTILITY
     */
    private static int ipStringToInt(String ipString){
        int ip = 0;
        String[] ipAddressInArray = ipString.split("\\.");

        if(ipAddressInArray.length != 4) {
            return 0;
        }

        int item0;
        int item1;
        int item2;
        int item3;
        try {
            item0 = Integer.parseInt(ipAddressInArray[3]);
            item0 = item0 << 8;
            item1 = Integer.parseInt(ipAddressInArray[2]);
            item1 = (item0 + item1) << 8;
            item2 = Integer.parseInt(ipAddressInArray[1]);
            item2 = (item1 + item2) << 8;
            item3 = Integer.parseInt(ipAddressInArray[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
        ip = item2 + item3;

        return ip;
    }
    private static InetAddress intToInetAddress(int ipAddress){
        // Takes the lowest byte first, which undoes the packing above, so 335653056 returns
        // 192.168.1.20. Masking with 0xFF after each shift keeps every byte right even when the
        // int is negative, as it is when the last part is 128 or more.
        byte[] ipByte = {
                (byte)(ipAddress & 0xFF),
                (byte)(ipAddress >> 8 & 0xFF),
                (byte)(ipAddress >> 16 & 0xFF),
                (byte)(ipAddress >> 24 & 0xFF)};
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(ipByte);
        } catch (UnknownHostException e) {
            return null;
        }
        return inetAddress;
    }

}
