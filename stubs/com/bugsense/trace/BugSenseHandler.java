// Stand-in for the BugSense crash-report SDK: logs the calls with android.util.Log, sends nothing.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
    private static final String TAG = "BugSense";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started");
    }

    public static void sendEvent(String event) {
        Log.i(TAG, "event " + event);
    }
}
