package com.cyvinor.extensions;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.models.VsslGlobalState;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks whether the app is in the foreground: an activity resuming while in the background
 * brings it to the foreground, and onTrimMemory(TRIM_MEMORY_UI_HIDDEN) (all of the app's UI
 * hidden) sends it to the background. Each change goes to VsslGlobalState and is posted as
 * Event_ApplicationStateChanged. The state lives only in VsslGlobalState, so the extra handlers
 * Activity_Main registers on each creation see it already changed and do nothing.
 */
public class VsslLifeCycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Called from the activity's onResume, after its onStart has registered it on the EventBus,
     * so the resumed screen receives the event.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        VsslGlobalState globalState = VsslGlobalState.getInstance();
        // Cleared on destroy only if it still points to the destroyed activity, so a newer screen
        // is not lost.
        globalState.lastActivity = activity;

        // Only the first resume after going to the background posts an event; moving between
        // screens does not.
        if (!globalState.getIsAppInForeground()) {
            globalState.setIsAppInForeground(true);
            EventBus.getDefault().post(new Event_ApplicationStateChanged());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // An older activity destroyed after a newer one resumed leaves lastActivity alone.
        if (VsslGlobalState.getInstance().lastActivity == activity) {
            VsslGlobalState.getInstance().lastActivity = null;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        VsslGlobalState globalState = VsslGlobalState.getInstance();

        // The comparison is exact, so other trim levels never change the state, including those
        // also delivered while hidden.
        if (level == TRIM_MEMORY_UI_HIDDEN && globalState.getIsAppInForeground()) {
            globalState.setIsAppInForeground(false);
            EventBus.getDefault().post(new Event_ApplicationStateChanged());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
