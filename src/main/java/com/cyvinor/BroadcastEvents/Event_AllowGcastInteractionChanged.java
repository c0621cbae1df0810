/*
 * Empty event object with no fields; its class alone identifies the event.
 */
package com.cyvinor.BroadcastEvents;

public class Event_AllowGcastInteractionChanged {
    public Event_AllowGcastInteractionChanged() {

    }
}
