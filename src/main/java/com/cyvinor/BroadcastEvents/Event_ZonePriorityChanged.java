/*
 * No-payload event object; its class is the whole message.
 */
package com.cyvinor.BroadcastEvents;

public class Event_ZonePriorityChanged {
    public Event_ZonePriorityChanged() {

    }
}
