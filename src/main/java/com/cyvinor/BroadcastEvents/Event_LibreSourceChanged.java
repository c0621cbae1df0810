/*
 * Empty event object; its class alone tells subscribers what happened.
 */
package com.cyvinor.BroadcastEvents;

public class Event_LibreSourceChanged {
    public Event_LibreSourceChanged() {
}
}
