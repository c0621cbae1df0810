package com.cyvinor.comms;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Methods to determine network information/connectivity and network discovery.
 *
 *  <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
 *  <uses-permission android:name="android.permission.ACCESS_WIFI_STATE" />
 * */
public class NetworkUtilities {
    /**
     * Created eagerly; every method shown is static, so the instance carries no state.
     */
    private static NetworkUtilities ourInstance = new NetworkUtilities();

    public static NetworkUtilities getInstance() {
        return ourInstance;
    }

    private NetworkUtilities() {
    }

    /**
     * @return true if the phone is connected to network (must be WiFi)
     * */
    public static boolean checkWifiOnAndConnected(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) { // WiFi adapter is ON

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo.getNetworkId() == -1) {
                return false; // Not connected to an access point
            }
            return true; // Connected to an access point
        } else {
            return false; // WiFi adapter is OFF
        }
    }

    /** Find the current phone's address on the network.
     * @return dotted quad, decimal integer, IP address as a string */
    public static String getMyIpAddress(Context context) {
        String myDottedQuad = null;

        /* Don't query the IP if we're not attached to a network. */
        if (checkWifiOnAndConnected(context)) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();

            // Convert to a dotted quad, lowest byte first.
            myDottedQuad = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        }
        // Null when WiFi is off or not connected.
        return myDottedQuad;
    }

    // Obtain MAC address from a given IP address using /proc/net/arp table.
    public static String getMacAddressFromIpAddress(String receivedMcastIp) {
        String macAddress = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            // Stops reading at the first match, so a later row for the same IP is ignored.
            while ((macAddress == null) && (line = br.readLine()) != null) {
                // Columns are separated by runs of spaces; the header row fails the MAC pattern
                // and is skipped.
                String[] splitted = line.split(" +");

                if ((splitted != null) && (splitted.length >= 4)) {
                    String ip = splitted[0];
                    String mac = splitted[3];
                    // An incomplete entry shows an all-zero address, which is not the device's.
                    if (mac.matches("..:..:..:..:..:..") && !mac.equals("00:00:00:00:00:00")) {
                        if (ip.equalsIgnoreCase(receivedMcastIp)) {
                            macAddress = mac;
                        }
                    }
                }
            }
        } catch (FileNotFoundException exception) {
            Log.e("NetworkUtilities", "Could not read arp table: " + exception.getLocalizedMessage());
        } catch (IOException exception) {
            Log.e("NetworkUtilities", "IOException1: " + exception.getLocalizedMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException exception) {
                Log.e("NetworkUtilities", "IOException2: " + exception.getLocalizedMessage());
            }
        }
        return macAddress;
    }
}
