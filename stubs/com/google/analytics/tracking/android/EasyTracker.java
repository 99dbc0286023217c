// Stand-in for Google Analytics v2's EasyTracker: logs activity starts and stops, sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {
    private static final EasyTracker sInstance = new EasyTracker();

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public void activityStart(Activity activity) {
        Log.i(Tracker.TAG, "start " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i(Tracker.TAG, "stop " + activity.getClass().getName());
    }
}
