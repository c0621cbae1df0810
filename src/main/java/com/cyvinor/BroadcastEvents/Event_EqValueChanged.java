/*
 * Names a device serial and a port number; Activity_AdvancedEq reloads all its EQ bars when one
 * arrives.
 */
package com.cyvinor.BroadcastEvents;

public class Event_EqValueChanged {
    public Event_EqValueChanged(String vsslSerial, int portNum) {
        serialNumber = vsslSerial;
        portNumber = portNum;
    }

    public String serialNumber;
    public int portNumber;
}
