/*
 * Pairs a serial number with a device name; both are public fields set at construction.
 */
package com.cyvinor.BroadcastEvents;

public class Event_DeviceNameChanged {
    public String serialNumber;
    public String deviceName;

    public Event_DeviceNameChanged(String ser, String name) {
        serialNumber = ser;
        deviceName = name;
    }
}
