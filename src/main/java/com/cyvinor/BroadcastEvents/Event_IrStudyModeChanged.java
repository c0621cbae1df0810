package com.cyvinor.BroadcastEvents;

/**
 * Raw channel, learning mode flag and timeout in minutes for the IR study mode.
 */
public class Event_IrStudyModeChanged {

    public byte channel;
    public byte isIrLearningModeEnabled;
    public byte timeoutMinutes;

    public Event_IrStudyModeChanged(byte channel, byte isIrLearningModeEnabled, byte timeoutMinutes) {
        this.channel = channel;
        this.isIrLearningModeEnabled = isIrLearningModeEnabled;
        this.timeoutMinutes = timeoutMinutes;
    }
}
