package com.cyvinor.BroadcastEvents;

/**
 * Raw channel, key count and key bytes for the IR study mode.
 */
public class Event_IrStudyModeChanged {

    public byte channel;
    public byte keyCount;
    public byte key;

    public Event_IrStudyModeChanged(byte channel, byte keyCount, byte key) {
        this.channel = channel;
        this.keyCount = keyCount;
        this.key = key;
    }
}
