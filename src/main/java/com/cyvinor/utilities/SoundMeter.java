package com.cyvinor.utilities;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the microphone level through a MediaRecorder that records to /dev/null, as SoundRecorder
 * does for files.
 */
public class SoundMeter {

    /**
     * Null whenever not recording; stop and getAmplitude check this.
     */
    private MediaRecorder mRecorder = null;

    /**
     * On failure the recorder is released and getAmplitude returns 0.
     */
    public void start() {
        mRecorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order (source, format, encoder, file) before prepare, or
            // it throws IllegalStateException.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile("/dev/null");
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.w("SoundMeter", "could not start mRecorder: " + e.toString());
            // Release frees the microphone even though start failed.
            mRecorder.release();
            mRecorder = null;
        }
    }

    public void stop() {
        if (mRecorder != null) {
            try {
                // stop throws a RuntimeException when no valid audio was captured, for example
                // right after start. Release still follows.
                mRecorder.stop();
            } catch (RuntimeException e) {
                Log.w("SoundMeter", "could not stop mRecorder: " + e.toString());
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Loudest level since the previous call, in dB relative to an amplitude of 1: 0 for silence up
     * to about 90 for a full-scale 16-bit sample. Returns 0 when not recording.
     */
    public double getAmplitude() {
        if (mRecorder == null) {
            return 0;
        }
        // getMaxAmplitude returns 0 on its first call and resets its peak on each call.
        int amplitude = mRecorder.getMaxAmplitude();
        // Example: 32767 gives about 90.3 and 1 gives 0. log10 of 0 would be negative infinity,
        // hence the guard.
        return amplitude > 0 ? 20 * Math.log10(amplitude) : 0;
    }
}
