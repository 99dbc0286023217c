// Stand-in for Google Analytics v2's Tracker: logs each hit with android.util.Log, sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    static final String TAG = "Analytics";

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendView(String appScreen) {
        Log.i(TAG, "view " + appScreen);
    }
}
