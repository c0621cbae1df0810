/*
 * Wraps a socket that a module opened to this device and logs errors reported when it closes or
 * ends. Data reaching messageSplitter is discarded, so nothing received here is parsed or acted
 * on. Unlike LuciConnection, a closed socket is not reopened.
 */
package com.cyvinor.comms;

import android.util.Log;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

public class LuciInboundConnection {

    private AsyncSocket mySocket;
    private String host;

    /**
     * The callbacks are set at once, so data arriving on the accepted socket goes to
     * messageSplitter from the start.
     */
    public LuciInboundConnection(AsyncSocket socket, String host) {

        this.mySocket = socket; // inbound socket
        this.host = host; // host starting inbound socket

        mySocket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                messageSplitter(bb.getAllByteArray());
            }
        });

        mySocket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    Log.w("LuciInboundConnection", host + " Socket closed exception: " + ex.toString());
                }
            }
        });

        mySocket.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null) {
                    Log.w("LuciInboundConnection", host + " EndCallback exception: " + ex.toString());
                }
            }
        });



    }


    /**
     * Closing does not clear the module's luciInboundSocket field, which still refers to this
     * object.
     */
    public void close() {
        if (mySocket != null) {
            mySocket.close();
        }
    }

    private void messageSplitter(byte[] buffer) {

        // Inbound messages are not handled.
    }


    private void handleMessage(LuciTcp luciTcpMsg) {

        LuciTcp.LuciCommand command = luciTcpMsg.getLuciCommand(false);
        // Logs only the command name and the frame size.
        Log.d("LuciInboundConnection", "\t\tReceived " + LuciTcp.getLuciCommandString(command) + " (" + luciTcpMsg.buffer.length + " bytes) from " + host);

    }





}
