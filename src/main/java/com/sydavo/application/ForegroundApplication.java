/*
 * Keeps a process-wide count of started activities: onActivityStarted adds one, onActivityStopped
 * subtracts one, and isForeground() is true while the count is above zero. The other lifecycle
 * callbacks do nothing.
 */
package com.sydavo.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app's Application: counts the app's activities that are shown, so that
 * isForeground() tells whether the user sees the app.
 */
public class ForegroundApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so isForeground() needs no Application reference. It stays balanced only while every
     * start is matched by a stop.
     */
    private static int sStartedActivities = 0;

    public static boolean isForeground() {
        return sStartedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reset before the callbacks are registered, so this instance counts from zero.
        sStartedActivities = 0;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sStartedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        sStartedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
