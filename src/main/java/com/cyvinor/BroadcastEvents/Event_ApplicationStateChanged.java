/*
 * Empty event; Activity_AdvancedEq returns to the home screen when it receives one.
 */
package com.cyvinor.BroadcastEvents;

public class Event_ApplicationStateChanged {
    public Event_ApplicationStateChanged() {

    }
}
