/*
 * Event with no payload; the class type is the whole message.
 */
package com.cyvinor.BroadcastEvents;

public class Event_BusOutputChanged {
    public Event_BusOutputChanged() {

    }
}
