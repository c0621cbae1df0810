package com.cyvinor.utilities;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class SoundRecorder {

    private MediaRecorder mRecorder = null;

    /**
     * Records mic audio as 3GPP with AMR narrowband to fileName. The setters run in the order
     * MediaRecorder requires: source, format, encoder, file. Returns false when prepare or start
     * fails, after releasing the recorder.
     */
    public boolean start(String fileName) {

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(fileName);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.w("SoundRecorder", "IOException: " + Log.getStackTraceString(e));
            mRecorder.release();
            mRecorder = null;
            return false;
        } catch (SecurityException e) {
            Log.w("SoundRecorder", "SecurityException: " + Log.getStackTraceString(e));
            mRecorder.release();
            mRecorder = null;
            return false;
        }

        try {
            mRecorder.start();
            return true;
        } catch (IllegalStateException e) {
            Log.w("SoundRecorder", "IllegalStateException: " + Log.getStackTraceString(e));
            mRecorder.release();
            mRecorder = null;
            return false;
        } catch (SecurityException e) {
            Log.w("SoundRecorder", "SecurityException: " + Log.getStackTraceString(e));
            mRecorder.release();
            mRecorder = null;
            return false;
        }
    }

    /**
     * The recorder is released and nulled even when stop throws, so a later stop does nothing.
     */
    public void stop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (IllegalStateException e){
                Log.w("SoundRecorder", "could not stop mRecorder: " + e.toString());
            } catch (RuntimeException runtimeException) {
                Log.w("SoundRecorder", "could not stop mRecorder2: " + runtimeException.toString());
            }
            mRecorder.release();
            mRecorder = null;
        }
    }
}
