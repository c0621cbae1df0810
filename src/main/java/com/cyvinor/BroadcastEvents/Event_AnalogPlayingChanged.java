/*
 * Event object holding one host string, set once by its constructor.
 */
package com.cyvinor.BroadcastEvents;

public class Event_AnalogPlayingChanged {
    public String host;

    public Event_AnalogPlayingChanged(String h) {
        host = h;
    }
}
