/*
 * No-field event object; nothing beyond its type reaches subscribers.
 */
package com.cyvinor.BroadcastEvents;

public class Event_BusOutputFixedChanged {
    public Event_BusOutputFixedChanged() {

    }
}
