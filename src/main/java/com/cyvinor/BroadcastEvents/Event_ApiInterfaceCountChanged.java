/*
 * Field-less event object; receivers can learn only its type.
 */
package com.cyvinor.BroadcastEvents;

public class Event_ApiInterfaceCountChanged {
    public Event_ApiInterfaceCountChanged() {
    }
}
