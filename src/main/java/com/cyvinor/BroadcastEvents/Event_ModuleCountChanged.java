/*
 * Payload-free event; only the object's class carries meaning.
 */
package com.cyvinor.BroadcastEvents;

public class Event_ModuleCountChanged {
    public Event_ModuleCountChanged() {
    }
}
