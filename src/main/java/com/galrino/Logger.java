/*
 * Passes each message and its tag straight to Android's Log at the matching level: info, debug,
 * warning or error.
 */
package com.galrino;

import android.util.Log;

public class Logger {
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
