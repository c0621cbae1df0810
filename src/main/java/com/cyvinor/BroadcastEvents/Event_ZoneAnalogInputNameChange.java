/*
 * Field-less event; delivering an instance conveys only its type.
 */
package com.cyvinor.BroadcastEvents;

public class Event_ZoneAnalogInputNameChange {
    public Event_ZoneAnalogInputNameChange() {

    }
}
