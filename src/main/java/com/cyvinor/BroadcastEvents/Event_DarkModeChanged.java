/*
 * Holds one serial number string, assigned in the constructor, as its payload.
 */
package com.cyvinor.BroadcastEvents;

public class Event_DarkModeChanged {
    public String serialNumber;

    public Event_DarkModeChanged(String ser) {
        serialNumber = ser;
    }
}
