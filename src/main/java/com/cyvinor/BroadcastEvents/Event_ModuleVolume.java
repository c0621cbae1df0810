/*
 * Carries a host string and a byte volume level, both set at construction.
 */
package com.cyvinor.BroadcastEvents;

public class Event_ModuleVolume {

    public String host;
    public byte volume;

    public Event_ModuleVolume(String host, byte volume) {
        this.host = host;
        this.volume = volume;
    }
}
