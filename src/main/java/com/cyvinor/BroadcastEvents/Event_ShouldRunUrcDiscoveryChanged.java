/*
 * Carries nothing; the class itself is the entire notification.
 */
package com.cyvinor.BroadcastEvents;

public class Event_ShouldRunUrcDiscoveryChanged {

    public Event_ShouldRunUrcDiscoveryChanged() {
    }

}
