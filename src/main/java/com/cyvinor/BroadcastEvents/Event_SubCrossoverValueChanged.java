/*
 * No fields or logic; the class type is the event's whole content.
 */
package com.cyvinor.BroadcastEvents;

public class Event_SubCrossoverValueChanged {
    public Event_SubCrossoverValueChanged() {

    }
}
