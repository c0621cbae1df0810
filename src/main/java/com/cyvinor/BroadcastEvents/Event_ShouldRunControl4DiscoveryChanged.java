/*
 * Event object with no fields; its type alone is the signal.
 */
package com.cyvinor.BroadcastEvents;

public class Event_ShouldRunControl4DiscoveryChanged {
    public Event_ShouldRunControl4DiscoveryChanged() {
    }
}
