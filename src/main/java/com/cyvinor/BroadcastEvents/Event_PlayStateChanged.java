/*
 * Field-less event object; its class is the only information it gives.
 */
package com.cyvinor.BroadcastEvents;

public class Event_PlayStateChanged {
    public Event_PlayStateChanged() {
    }
}
