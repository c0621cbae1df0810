/*
 * Payload-free event object identified solely by its class.
 */
package com.cyvinor.BroadcastEvents;

public class Event_SpotifyLoginChanged {

    public Event_SpotifyLoginChanged() {

    }
}
