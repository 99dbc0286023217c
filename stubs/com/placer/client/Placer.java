// Stand-in for the Placer location-ads SDK: logs the calls with android.util.Log, sends nothing.
package com.placer.client;

import android.content.Context;
import android.util.Log;

public class Placer {
    private static final String TAG = "Placer";

    public static void activate(Context context, String appKey) {
        Log.i(TAG, "activated");
    }

    public static void activate(Context context) {
        Log.i(TAG, "activated");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }
}
