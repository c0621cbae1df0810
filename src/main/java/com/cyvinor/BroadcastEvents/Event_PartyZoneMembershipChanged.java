/*
 * Keeps the given serial number in a private field set only by the constructor.
 */
package com.cyvinor.BroadcastEvents;

public class Event_PartyZoneMembershipChanged {

    private String serialNumber;

    public Event_PartyZoneMembershipChanged(String s) {
        serialNumber = s;
    }
}
