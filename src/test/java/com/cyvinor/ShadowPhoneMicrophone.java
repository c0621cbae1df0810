package com.cyvinor;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's microphone: Robolectric's MediaRecorder writes nothing, so while it records this writes what a
 * phone's recorder would into the output file the app asked for: an AMR file ("#!AMR\n", then one 32-byte
 * frame of quiet sound for each 20 ms recorded). Its loudest sample is what the room holds: heard, silence until set.
 */
@Implements(MediaRecorder.class)
public class ShadowPhoneMicrophone extends ShadowMediaRecorder {
    /** The loudest sample (0-32767) that the microphone hears, as the room around the phone makes it. */
    public static volatile int heard;
    /**
     * Wall-clock time at start(), one value per recorder.
     */
    private long startedAt;

    @Implementation
    protected int getMaxAmplitude() {
        // Returns the same value on every call until heard is set again; volatile makes a change
        // seen across threads.
        return heard;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // Without an output path, nothing is written.
        if (getOutputPath() == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            byte[] frame = new byte[32];
            frame[0] = 0x3C;  // 12.2 kbit/s frame header
            // One frame for each started 20 ms after the 6-byte header. For example, 45 ms gives 3
            // frames and 1 s gives 50.
            for (long ms = 0; ms < System.currentTimeMillis() - startedAt; ms += 20) {
                out.write(frame);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
