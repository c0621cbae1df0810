/*
 * Empty event type; the constructor takes no arguments and stores nothing.
 */
package com.cyvinor.BroadcastEvents;

public class Event_ZoneNameChange {
    public Event_ZoneNameChange() {

    }
}
