/*
 * Runs a TCP listener for modules connecting back to this device, on VSSL_INBOUND_LUCI_PORT, after
 * getRandomInboundPort(false) is called. Each accepted socket is matched by its remote IP against
 * ModuleManager. A known module gets a new LuciInboundConnection, and sockets from unknown hosts
 * are closed at once.
 */
package com.cyvinor.comms;

import android.util.Log;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.ListenCallback;
import com.cyvinor.models.ModuleManager;
import com.cyvinor.models.VsslModule;
import com.cyvinor.utilities.Utilities;

import java.net.Socket;

public class LuciNotificationSocketManager {

    /**
     * Accepts inbound LUCI sockets and hands those from known modules to a LuciInboundConnection.
     */

    private ListenCallback listenCallback = new ListenCallback() {


        public void onAccepted(AsyncSocket socket) {

            // The remote IP string is the key for the module lookup, the same form discovery
            // passes on as a module address.
            String host = ((Socket) ((AsyncNetworkSocket) socket).getSocket()).getInetAddress().getHostAddress();

            VsslModule module = ModuleManager.getInstance().getModule(host);
            if (module != null) {
                // Closing the earlier connection first leaves each module holding at most one
                // inbound socket.
                if (module.luciInboundSocket != null) {
                    module.luciInboundSocket.close();
                }
                module.luciInboundSocket = new LuciInboundConnection(socket, host);
                Log.v("LuciNotificationSocketManager", "LUCI inbound socket connected module: " + module.name + " ip: " + host);
            } else {
                socket.close();
                Log.v("LuciNotificationSocketManager", "LUCI inbound socket from UNKNOWN host:  ip: " + host + " CLOSING...");
            }

        }

        public void onListening(AsyncServerSocket socket) {
            Log.v("LuciNotificationSocketManager", "Server listening on port " + socket.getLocalPort());
        }

        public void onCompleted(Exception ex) {
            Log.v("LuciNotificationSocketManager", "Server socket closed");
        }
    };

    public LuciNotificationSocketManager() {

        Utilities.getRandomInboundPort(false);

        // The listener runs on the default AsyncServer, the same one LuciConnection uses.
        AsyncServer.getDefault().listen(null, Utilities.VSSL_INBOUND_LUCI_PORT, listenCallback);
    }

    public void stop() {
        // Stops the default AsyncServer itself, which LuciConnection also uses for its connects
        // and reconnect timers, not only this listener.
        AsyncServer.getDefault().stop();
    }


}
