// Stand-in for the Facebook SDK's Settings: logs the install ping with android.util.Log, sends
// nothing.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class Settings {
    public static void publishInstallAsync(Context context, String applicationId) {
        Log.i("Facebook", "install " + applicationId);
    }
}
