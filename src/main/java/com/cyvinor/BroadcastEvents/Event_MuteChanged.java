/*
 * Empty event whose inline constructor does nothing; the type is the message.
 */
package com.cyvinor.BroadcastEvents;

public class Event_MuteChanged {
    public Event_MuteChanged(){}
}
