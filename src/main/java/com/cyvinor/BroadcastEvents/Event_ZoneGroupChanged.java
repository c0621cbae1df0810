/*
 * Event with no data beyond the identity of its own class.
 */
package com.cyvinor.BroadcastEvents;

public class Event_ZoneGroupChanged {
    public Event_ZoneGroupChanged() {

    }
}
