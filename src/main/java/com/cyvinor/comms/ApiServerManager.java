/*
 * Keeps, for each device address, the last JSON body fetched by HTTP GET from port 8000, and
 * answers field lookups from those stored bodies. An address enters the map through
 * apiDiscoverySawInterface, whose Api_get_dongle task stores a non-empty reply and posts
 * Event_ApiInterfaceCountChanged. The watchdog thread then refetches each stored address every 4
 * seconds, and a failed fetch drops the address and posts the same event. The getters parse the
 * stored text on each call and never touch the network. sendNetworkSettingsToDevice goes the other
 * way: it builds a JSON body from its arguments and sends it by PATCH to the same URL.
 */
package com.cyvinor.comms;

import android.content.Context;
import android.util.Log;

import com.cyvinor.BroadcastEvents.Event_ApiInterfaceCountChanged;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single eagerly created instance is shared by all callers through getInstance, so its map and
 * watchdog flag are process-wide.
 */
public class ApiServerManager {
    private static ApiServerManager ourInstance = new ApiServerManager();
    private Context myContext;

    /**
     * Each call replaces the stored context, so the Wi-Fi check in getInterfaceData uses the
     * context from the most recent call; the returned instance is always the same one.
     */
    public static ApiServerManager getInstance(Context context) {
        ourInstance.myContext = context;
        return ourInstance;
    }
    private ApiServerManager() {}

    /**
     * Holds only the most recently started fetch task; starting another replaces the reference and
     * leaves any task already running to finish on its own.
     */
    private Api_get_dongle getDongle;

    /**
     * Value is the raw response body. A key is added only after a successful non-empty fetch and
     * removed when a fetch throws IOException, so the key set tracks interfaces that last
     * answered. Fetch tasks and the watchdog use it from different threads.
     */
    public ConcurrentHashMap<String, String> serverIpMap = new ConcurrentHashMap<String, String>();

    /**
     * Volatile because the watchdog thread reads it while start and stop are called from other
     * threads; without it the loop might not see a stop.
     */
    private volatile boolean keepModuleWatchdogRunning = false;

    private String getUrlString(String ipAddress) {
        return "http://"+ipAddress+":8000/api/dongle";
    }

    /**
     * Only unknown addresses are fetched here; addresses already in the map are left to the
     * watchdog, so repeated discovery of the same device starts nothing. Two calls before the
     * first fetch finishes can both start a fetch, but the second reply then matches the stored
     * body and posts no event.
     */
    public void apiDiscoverySawInterface(String ipAddress) {
        if (!serverIpMap.containsKey(ipAddress)) {
            getInterfaceData(ipAddress);
        }
    }

    /**
     * Starts an asynchronous GET and returns at once; the map changes only when the task finishes.
     * When checkWifiOnAndConnected reports false nothing is started and the map is left as it is,
     * so stored addresses are not dropped just because the check failed.
     */
    private void getInterfaceData(String ipAddress) {
        if (!NetworkUtilities.checkWifiOnAndConnected(myContext)) return;
        getDongle = new Api_get_dongle();
        getDongle.execute(ipAddress);
    }

    /**
     * Each call starts a new thread, so calling it twice without a stop runs two loops that both
     * refetch every stored address. A loop pass only starts fetches; the thread never waits for
     * them to finish.
     */
    public void startApiInterfaceWatchdog() {
        keepModuleWatchdogRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One pass starts a fetch for each stored address and then sleeps; an empty map
                // just sleeps. A stop takes effect at the next check, so the thread can run up to
                // about 4 seconds after stopApiInterfaceWatchdog.
                while (keepModuleWatchdogRunning) {
                    // This iterates the live key set while fetch tasks put and remove keys on
                    // other threads; the concurrent map allows that.
                    Set<String> mySet = serverIpMap.keySet();
                    for (String ipAddress : mySet) {
                        getInterfaceData(ipAddress);
                    }
                    try {
                        // With 3-second connect and read limits on each fetch, a device that
                        // accepts but answers slowly can be fetched again before its previous
                        // attempt has failed.
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged and the loop goes on, so interrupting the
                        // thread does not stop it; only the flag does.
                        Log.e("ApiServerManager", "module watchdog error: "+e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Only clears the flag; fetches already started still finish and may still change the map and
     * post events.
     */
    public void stopApiInterfaceWatchdog() {
        keepModuleWatchdogRunning = false;
    }

    /**
     * Like the other getters, this parses the stored body on each call. It returns "" when the
     * address has no entry, the body is empty or not valid JSON, or the field is missing; the
     * inner catch keeps a missing field apart from unparseable data in the log.
     */
    public String getHostname(String ipAddress) {
        String hostname = "";
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                try {
                    hostname = job.getString("hostname");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'hostname' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return hostname;
    }

    /**
     * Same pattern as getHostname for the top-level "dns" field; "" covers no entry, no data and
     * no field alike.
     */
    public String getDns(String ipAddress) {
        String dns = "";
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                try {
                    dns = job.getString("dns");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'dns' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return dns;
    }

    /**
     * Reads isDhcp from the nested "wifi" object when isWifi is true and from "ethernet"
     * otherwise; for example, a body with "ethernet":{"isDhcp":true} and isWifi false gives true.
     * Any missing level or unreadable value leaves the default false, so false alone does not show
     * that the device reported static addressing.
     */
    public Boolean getConfigureIpIsDhcp(String ipAddress, Boolean isWifi) {
        Boolean dataIsDhcp = false;
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                String keyName = isWifi ? "wifi" : "ethernet";
                try {
                    // The nested object is taken as text and parsed again below. A missing outer
                    // key and a missing inner field land in the same catch, whose log names the
                    // outer key even when only the inner field was absent.
                    String str = job.getString(keyName);

                    JSONObject myJob = new JSONObject(str);
                    dataIsDhcp = myJob.getBoolean("isDhcp");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'"+keyName+"' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return dataIsDhcp;
    }

    /**
     * Same two-level lookup as getConfigureIpIsDhcp, returning the "address" field of the chosen
     * interface object, or "" when any level is missing.
     */
    public String getIp(String ipAddress, Boolean isWifi) {
        String ip = "";
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                String keyName = isWifi ? "wifi" : "ethernet";
                try {
                    String str = job.getString(keyName);

                    JSONObject myJob = new JSONObject(str);
                    ip = myJob.getString("address");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'"+keyName+"' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return ip;
    }

    /**
     * Same two-level lookup, returning the "netmask" field of the "wifi" or "ethernet" object, or
     * "" when any level is missing.
     */
    public String getNetmask(String ipAddress, Boolean isWifi) {
        String netmask = "";
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                String keyName = isWifi ? "wifi" : "ethernet";
                try {
                    String str = job.getString(keyName);

                    JSONObject myJob = new JSONObject(str);
                    netmask = myJob.getString("netmask");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'"+keyName+"' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return netmask;
    }

    /**
     * Same two-level lookup, returning the "gateway" field of the chosen interface object, or ""
     * when any level is missing.
     */
    public String getGateway(String ipAddress, Boolean isWifi) {
        String gateway = "";
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                String keyName = isWifi ? "wifi" : "ethernet";
                try {
                    String str = job.getString(keyName);

                    JSONObject myJob = new JSONObject(str);
                    gateway = myJob.getString("gateway");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'"+keyName+"' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return gateway;
    }

    /**
     * Same two-level lookup, returning the "name" field of the chosen interface object, or "" when
     * any level is missing.
     */
    public String getAdapterName(String ipAddress, Boolean isWifi) {
        String adapterName = "";
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                String keyName = isWifi ? "wifi" : "ethernet";
                try {
                    String str = job.getString(keyName);

                    JSONObject myJob = new JSONObject(str);
                    adapterName = myJob.getString("name");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'"+keyName+"' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return adapterName;
    }

    /**
     * Reads "ssid" from the nested "wifi_config" object; unlike the interface getters it has no
     * wifi/ethernet choice. Returns "" when any level is missing.
     */
    public String getSsid(String ipAddress) {
        String ssid = "";
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                try {
                    String str = job.getString("wifi_config");

                    JSONObject myJob = new JSONObject(str);
                    ssid = myJob.getString("ssid");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'wifi_config' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return ssid;
    }

    /**
     * Returns the stored "psk" value from "wifi_config" unchanged, or "" when any level is
     * missing.
     */
    public String getPassword(String ipAddress) {
        String password = "";
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                try {
                    String str = job.getString("wifi_config");

                    JSONObject myJob = new JSONObject(str);
                    password = myJob.getString("psk");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'wifi_config' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return password;
    }

    /**
     * Returns the "key_mgmt" field of "wifi_config", or "" when any level is missing.
     */
    public String getWifiSecurity(String ipAddress) {
        String security = "";
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                try {
                    String str = job.getString("wifi_config");

                    JSONObject myJob = new JSONObject(str);
                    security = myJob.getString("key_mgmt");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'wifi_config' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return security;
    }

    /**
     * Returns the "cpuId" field.
     */
    public String getCpuId(String ipAddress) {
        String cpuId = "";
        String jsonString = serverIpMap.get(ipAddress);
        if (jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject job = new JSONObject(jsonString);
                try {
                    cpuId = job.getString("cpuId");
                } catch (JSONException e) {
                    Log.w("ApiServerManager", "'cpuId' field not in json: " + e.toString());
                }
            } catch (JSONException e) {
                Log.w("ApiServerManager", "Problem with data: " + e.toString());
            }
        }
        return cpuId;
    }

    /**
     * Sends the given settings to the device at ipAddress and returns before it answers. The
     * stored body is not updated here, so the getters show the old values until a later fetch
     * brings new ones.
     */
    public void sendNetworkSettingsToDevice(final String ipAddress,
                                            final String hostname,
                                            final String dnsAddress,
                                            String ethAdapterName,
                                            Boolean isEthDhcp,
                                            final String ethAddress,
                                            final String ethNetmask,
                                            final String ethGatewayAddress,
                                            String wifiAdapterName,
                                            String wifiSsid,
                                            String wifiPassword,
                                            String wifiKeyMgmt,
                                            Boolean isWifiDhcp,
                                            final String wifiAddress,
                                            final String wifiNetmask,
                                            final String wifiGatewayAddress) {
        try {
            // The body is flat: interface values use prefixed keys such as "ethAddress" rather
            // than the nested "ethernet" object that the getters read.
            final JSONObject job = new JSONObject();
            // JSONObject.put drops the mapping for a null value, so any null argument leaves its
            // key out and the device receives only the non-null settings.
            job.put("hostname", hostname);
            job.put("dnsAddress", dnsAddress);
            job.put("ethAdapterName", ethAdapterName);
            job.put("isEthDhcp", isEthDhcp);
            job.put("ethAddress", ethAddress);
            job.put("ethNetmask", ethNetmask);
            job.put("ethGatewayAddress", ethGatewayAddress);
            job.put("wifiAdapterName", wifiAdapterName);
            job.put("wifiSsid", wifiSsid);
            job.put("wifiPassword", wifiPassword);
            job.put("wifiKeyMgmt", wifiKeyMgmt);
            job.put("isWifiDhcp", isWifiDhcp);
            job.put("wifiAddress", wifiAddress);
            job.put("wifiNetmask", wifiNetmask);
            job.put("wifiGatewayAddress", wifiGatewayAddress);
            // Arguments are passed in the order the task's doInBackground expects: the address
            // first, the body second.
            Api_patch_dongle patcher = new Api_patch_dongle();
            patcher.execute(ipAddress, job.toString());
        } catch (Exception e) {
            // Any failure while building the body ends here, nothing is sent, and the caller is
            // not told.
            Log.e("ApiServerManager","Problem creating json");
        }
    }

    /**
     * Inner, non-static class so it can use the enclosing manager's getUrlString and serverIpMap;
     * each instance serves one execute call.
     */
    public class Api_get_dongle extends AsyncTask<String, Void, String> {
        public static final String REQUEST_METHOD = "GET";
        public static final int READ_TIMEOUT_MILLIS = 3000;
        public static final int CONNECTION_TIMEOUT_MILLIS = 3000;

        /**
         * Set in doInBackground and read in onPostExecute, so the finishing step knows which map
         * entry the reply belongs to.
         */
        private String ipAddress = "";

        /**
         * Returns the reply body with line breaks removed, or null on any IOException. On failure
         * it also removes the address and posts Event_ApiInterfaceCountChanged from the background
         * thread.
         */
        protected String doInBackground(String... vars) {
            ipAddress = vars[0];
            String urlString = getUrlString(ipAddress);
            String result = null;
            String inputLine;
            HttpURLConnection connection = null;
            try {
                URL myUrl = new URL(urlString);
                connection =
                        (HttpURLConnection) myUrl.openConnection();
                connection.setRequestMethod(REQUEST_METHOD);
                // The read limit applies separately from the connect limit, so a device that
                // accepts the connection but sends nothing fails after the 3-second read limit.
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
                connection.connect();
                InputStreamReader streamReader = new
                        InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line endings, so the stored body is the lines joined without
                // separators; JSON still parses because raw line breaks can only occur between
                // tokens.
                while((inputLine = reader.readLine()) != null){
                    stringBuilder.append(inputLine);
                }
                reader.close();
                streamReader.close();
                result = stringBuilder.toString();
            }
            catch(IOException e){
                Log.e("ApiServerManager","problem getting dongle data: "+e);
                // Removing the key drops the address from watchdog passes until discovery reports
                // it again. An HTTP error status also gets here because getInputStream throws for
                // it. The event is posted even when the address was not yet in the map, for
                // example when the first fetch after discovery fails.
                serverIpMap.remove(ipAddress);
                EventBus.getDefault().post(new Event_ApiInterfaceCountChanged());
                result = null;
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }


        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null (failed) or empty reply changes nothing, so an empty reply leaves any older
            // body in place. Only a body that differs from the stored one is written and
            // announced, so an unchanged device posts no event on each watchdog pass.
            if (result != null && result.length() > 0) {
                String storedJson = serverIpMap.get(ipAddress);
                // The comparison keeps case, so a rename that only changes letter case replaces
                // the stored body too.
                if (storedJson == null ||
                    storedJson.compareTo(result) != 0) {
                    serverIpMap.put(ipAddress, result);
                    EventBus.getDefault().post(new Event_ApiInterfaceCountChanged());
                }
            }
        }
    }


    /**
     * Sends a JSON body to the device. Unlike the GET task it never touches serverIpMap or posts
     * events, so a failed send is only logged.
     */
    public class Api_patch_dongle extends AsyncTask<String, Void, String> {
        public static final String REQUEST_METHOD = "PATCH";
        public static final int READ_TIMEOUT_MILLIS = 3000;
        public static final int CONNECTION_TIMEOUT_MILLIS = 3000;

        private String ipAddress = "";
        private String json = "";

        /**
         * Expects the address in vars[0] and the JSON text in vars[1]; returns the reply body, or
         * null on IOException.
         */
        protected String doInBackground(String... vars) {
            ipAddress = vars[0];
            json = vars[1];
            String urlString = getUrlString(ipAddress);
            String result = null;
            String inputLine;
            HttpURLConnection connection = null;
            try {
                URL myUrl = new URL(urlString);
                connection =
                        (HttpURLConnection) myUrl.openConnection();
                connection.setRequestMethod(REQUEST_METHOD);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);

                // for PATCH
                connection.setRequestProperty("X-HTTP-Method-Override", REQUEST_METHOD);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("charset", "utf-8");

                // The body is written before the response is requested; reading getInputStream
                // below throws for an HTTP error status, which ends in the catch.
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                // Sent as UTF-8, as the charset header says, so non-ASCII characters (for example
                // in an SSID or password) arrive whole.
                outputStream.write(json.getBytes("UTF-8"));
                outputStream.flush();
                outputStream.close();

                connection.connect();

                InputStreamReader streamReader = new
                        InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();
                while((inputLine = reader.readLine()) != null){
                    stringBuilder.append(inputLine);
                }
                reader.close();
                streamReader.close();
                result = stringBuilder.toString();
            }
            catch(IOException e){
                // Nothing else happens on failure: the stored body and the map stay as they were
                // and no event is posted.
                Log.e("ApiServerManager","problem PATCHing dongle data: "+e);
                result = null;
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }


        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                result.length();
            }
        }
    }
}
