/*
 * Event object carrying a device serial number string from its constructor.
 */
package com.cyvinor.BroadcastEvents;

public class Event_AutoPowerChanged {

    public String serialNumber;

    public Event_AutoPowerChanged(String ser) {
        serialNumber = ser;
    }
}
