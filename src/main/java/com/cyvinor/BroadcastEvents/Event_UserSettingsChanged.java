/*
 * Empty event object; subscribers react to its class alone.
 */
package com.cyvinor.BroadcastEvents;

public class Event_UserSettingsChanged {
    public Event_UserSettingsChanged() {
    }
}
