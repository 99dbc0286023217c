/*
 * Tells whether the device's locale country uses miles, by looking its country code up in a fixed
 * list.
 */
package com.galrino;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BravefenPlatformUtils {
	/** Countries that measure distances in miles: the United States, Liberia and Myanmar. */
	private static final List<String> IMPERIAL_COUNTRIES = Arrays.asList("US", "LR", "MM");

	public static boolean isDeviceImperialUnits(Context ctx) {
		Locale locale = ctx.getResources().getConfiguration().locale;
		// An empty country, as in a language-only locale, is not in the list, so it counts as
		// metric.
		return IMPERIAL_COUNTRIES.contains(locale.getCountry());
	}
}
