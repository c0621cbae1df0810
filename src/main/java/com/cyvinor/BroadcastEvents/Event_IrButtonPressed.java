/*
 * Carries a channel byte and a key byte, both stored exactly as given.
 */
package com.cyvinor.BroadcastEvents;

public class Event_IrButtonPressed {

    public Event_IrButtonPressed(byte ch, byte b) {
        channel = ch;
        key = b;
    }

    public byte channel;
    public byte key;
}
