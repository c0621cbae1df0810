/*
 * Empty event whose constructor sets nothing; only its type matters.
 */
package com.cyvinor.BroadcastEvents;

public class Event_StreamingEnabledChanged {
    public Event_StreamingEnabledChanged() {
    }
}
