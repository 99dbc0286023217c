// Stand-in for Google Analytics v2's GoogleAnalytics: hands out the one default tracker, which
// logs and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics sInstance = new GoogleAnalytics();
    private final Tracker mDefaultTracker = new Tracker();

    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    public Tracker getDefaultTracker() {
        return mDefaultTracker;
    }
}
