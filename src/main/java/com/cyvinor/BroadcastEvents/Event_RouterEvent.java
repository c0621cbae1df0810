/*
 * No-data event; subscribers distinguish it only by its class.
 */
package com.cyvinor.BroadcastEvents;

public class Event_RouterEvent {
    public Event_RouterEvent() {
    }
}
