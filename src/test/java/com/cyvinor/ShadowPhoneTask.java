package com.cyvinor;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's task: Robolectric's finishAffinity() marks only its own screen finished; this also notes the call, so
 * that the host (AppHost) ends every screen below it too, as a phone does.
 */
@Implements(Activity.class)
public class ShadowPhoneTask extends ShadowActivity {
    /** The screen called finishAffinity(): it and the screens below it end. */
    public boolean finishedAffinity;

    @Implementation
    @Override
    protected void finishAffinity() {
        super.finishAffinity();
        // Set after super's finish and never cleared; follow() reads it on every pass.
        finishedAffinity = true;
    }
}
