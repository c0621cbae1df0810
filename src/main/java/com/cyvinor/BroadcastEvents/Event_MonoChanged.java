/*
 * Event without fields; subscribers match on its class alone.
 */
package com.cyvinor.BroadcastEvents;

public class Event_MonoChanged {
    public Event_MonoChanged() {

    }
}
