/*
 * Empty event type with a no-op constructor and no payload.
 */
package com.cyvinor.BroadcastEvents;

public class Event_RealMapChanged {

    public Event_RealMapChanged() {}

}
