/*
 * Holds an IP address and a seconds count; the constructor replaces the empty-string address
 * default.
 */
package com.cyvinor.BroadcastEvents;

public class Event_LuciCurrentTimeChanged {


    public String ipAddress = "";
    public int seconds;

    public Event_LuciCurrentTimeChanged(String ipAddress, int seconds) {
        this.ipAddress = ipAddress;
        this.seconds = seconds;
    }
}
