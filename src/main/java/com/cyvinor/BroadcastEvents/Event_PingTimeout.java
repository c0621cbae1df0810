/*
 * Event carrying one host string passed to its constructor.
 */
package com.cyvinor.BroadcastEvents;

public class Event_PingTimeout {

    public String host;

    public Event_PingTimeout(String host) {
        this.host = host;
    }
}
