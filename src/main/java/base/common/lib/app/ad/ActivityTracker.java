/*
 * Tracks the foreground activity: a resume stores it, a pause clears it and the other callbacks do
 * nothing, so currentActivity is null whenever no tracked activity is resumed.
 */
package base.common.lib.app.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the resumed activity, through the lifecycle callbacks that XSBusi.init registers.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak so that holding it never keeps a finished activity alive; readers must check both the
     * field and get() for null.
     */
    public static WeakReference<Activity> currentActivity;

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the one held, so a late pause from an old
        // activity doesn't erase a newer one that has already resumed.
        if (currentActivity != null && currentActivity.get() == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
