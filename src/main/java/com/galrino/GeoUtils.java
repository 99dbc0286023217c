package com.galrino;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for GPS functions.
 */
public class GeoUtils {

	private static final String TAG = "Bravefen";
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * One request at a time: each bravefenGetLocation call overwrites these fields, replacing any
	 * earlier request's listener, list and lock.
	 */
	private static volatile List<Location> sUsableLocations;
	private static Timer sTimer;
	private static List<LocationListener> sLocationListeners;
	private static onBravefenLocationFound sListener;
	private static Semaphore mutex;

	/**
	 * Converts a given number of meters to a human readable string. The text
	 * will be in feet or miles according to the length of the given amount
	 * of meters.
	 * 
	 * @param meters
	 *            Number of meters to convert.
	 * @return The String value of the length in miles if it is at least one
	 *         mile, or in feet otherwise.
	 */
	public static String formatLengthStringImperial(float meters) {
		// 3.28084 feet per metre and 5280 feet per mile. For example, 2000 m gives 6561.7 ft,
		// printed as "1.2 Miles", and 100 m prints as "328.1 Feet".
		double lengthUnits = 3.28084 * meters;
		String unitsName;

		if( lengthUnits >= 5280 ) {
			lengthUnits /= 5280;
			unitsName = "Miles";
		} else {
			unitsName = "Feet";
		}

		// Uses the default locale, so the decimal separator may be a comma.
		return String.format(Locale.getDefault(), "%.01f %s", lengthUnits, unitsName);
	}

	/**
	 * Converts a given number of meters to a human readable string. The text
	 * will be in meters or kilometers according to the length of the given
	 * amount of meters.
	 * 
	 * @param meters
	 *            Number of meters to convert.
	 * @return The String value of the meters in kilometers if the given meters
	 *         is at least 1000 meters, or in meters otherwise.
	 */
	public static String formatLengthStringMetricHeb(float meters) {
		float lengthUnits = meters;
		String unitsName;

		// For example, 1500 gives "1.5 Kilometers" and 999 gives "999.0 Meters".
		if( lengthUnits >= 1000 ) {
			lengthUnits /= 1000f;
			unitsName = "Kilometers";
		} else {
			unitsName = "Meters";
		}

		return String.format(Locale.getDefault(), "%.01f %s", lengthUnits,
				unitsName);
	}

	/**
	 * Converts a given number of meters to a human readable string. The text
	 * will be in meters or kilometers according to the length of the given
	 * amount of meters.
	 * 
	 * @param meters
	 *            Number of meters to convert.
	 * @return The String value of the meters in kilometers if the given meters
	 *         is at least 1000 meters, or in meters otherwise.
	 */
	public static String formatLengthStringMetric(float meters) {
		float lengthUnits = meters;
		String unitsName;

		// For example, 1500 gives "1.5 Kilometers" and 999 gives "999.0 Meters".
		if( lengthUnits >= 1000 ) {
			lengthUnits /= 1000f;
			unitsName = "Kilometers";
		} else {
			unitsName = "Meters";
		}

		return String.format(Locale.getDefault(), "%.01f %s", lengthUnits,
				unitsName);
	}

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if( location == null ) {
			// No new location is never better
			return false;
		}

		if( currentBestLocation == null ) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// TWO_MINUTES is in milliseconds, the same unit as Location.getTime().
		boolean isSignificantlyNewer = timeDelta > GeoUtils.TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -GeoUtils.TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		if( isSignificantlyNewer ) {
			return true;
		// If the new location is more than two minutes older, it must be worse
		} else if( isSignificantlyOlder ) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// A loss of more than 200 m of accuracy is only accepted when the new fix is significantly
		// newer.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if( isMoreAccurate ) {
			return true;
		} else if( isNewer && !isLessAccurate ) {
			return true;
		} else if( isNewer && !isSignificantlyLessAccurate && isFromSameProvider ) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
		if( provider1 == null ) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Gets a location and reports results using {@link onBravefenLocationFound}.
	 * Results are considered good if they are from a provider that returned the last location
	 * not older than the given time. If no location found, tries to get it from the different
	 * providers listening for new locations and allows no more than the given timeout.
	 * @param ctx
	 * @param freshTolerance
	 * @param timeout
	 * @param listener
	 */
	public static void bravefenGetLocation(final Context ctx, long freshTolerance, long timeout
			, onBravefenLocationFound listener) {
		sListener = listener;
		// The lock orders the timeout task against location callbacks. Together with the null
		// check in handleTimeout, this makes the final result reported at most once.
		mutex = new Semaphore(1);
		sUsableLocations = getUsableLocations(ctx, freshTolerance);
		// null means no providers exist at all. An empty list means no enabled provider had a fix
		// younger than freshTolerance, which starts live updates.
		if( sUsableLocations == null ) {
			sListener.handleBravefenLocationNotFound();
		} else if( sUsableLocations.size() > 0 ) {
			Location location = getBestLocation(sUsableLocations);
			sListener.handleBravefenBestLocationFound(location);
		} else {
			sTimer = new Timer();
			// If no enabled non-passive provider exists, no listener is registered and only the
			// timer reports, as not found, after timeout ms.
			getCurrentLocation(ctx, sUsableLocations);
			sTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						mutex.acquire();
					} catch (Exception e) {
					}
					handleTimeout(ctx);
					mutex.release();
					// The request has ended, so the timer's thread ends too.
					sTimer.cancel();
				}
			}, timeout);
		}
	}

	private static void handleTimeout(Context ctx) {
		// null means the result was already reported and clean() ran, so a late timer or callback
		// does nothing.
		if( sUsableLocations != null ) {
			Location location = getBestLocation(sUsableLocations);
			if( location != null ) {
				sListener.handleBravefenBestLocationFound(location);
			} else {
				sListener.handleBravefenLocationNotFound();
			}
			clean(ctx);
		}
	}

	private static Location getBestLocation(List<Location> locations) {
		if( locations == null || locations.size() == 0 ) {
			return null;
		}
		// A later entry replaces the current one only when isBetterLocation returns true, so ties
		// keep the earlier entry.
		Location ans = locations.get(0);
		for( int i = 1; i < locations.size(); i++ ) {
			Location l = locations.get(i);
			if( isBetterLocation(l, ans) ) {
				ans = l;
			}
		}
		Logger.i(TAG,"got location from " + ans.getProvider());
		return ans;
	}

	private static List<Location> getUsableLocations(Context ctx, long freshTolerance) {
		List<Location> usableLocations = null;
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.
				LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		if( providers == null || providers.size() == 0 ) {
			Logger.w(TAG, "no location providers found");
		} else {
			usableLocations = new ArrayList<Location>();
			double time = new Date().getTime();
			for( String provider : providers ) {
				try {
					if( locationManager.isProviderEnabled(provider) ) {
						Location location = locationManager.getLastKnownLocation(provider);
						// Both times are in milliseconds. For example, a freshTolerance of 60000
						// keeps only fixes less than a minute old.
						if( location != null && time - location.getTime() < freshTolerance ) {
							usableLocations.add(location);
						}
					}
				} catch (IllegalArgumentException e) {
					Logger.d(TAG, "provider " + provider + " cannot be accessed");
				}
			}
		}
		return usableLocations;
	}

	private static void getCurrentLocation(Context ctx, List<Location> locations) {
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.
				LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		for( String provider : providers ) {
			if( locationManager.isProviderEnabled(provider) && !provider.equals(
					LocationManager.PASSIVE_PROVIDER) ) {
				LocationListener locationListener = getNewListener(ctx);
				// Zero minimum time and distance take the first fix at once. Each listener
				// unregisters itself after that fix.
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
	}

	private static LocationListener getNewListener(final Context ctx) {
		if( sLocationListeners == null ) {
			sLocationListeners = new ArrayList<LocationListener>();
		}
		LocationListener l = new LocationListener() {

			LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.
					LOCATION_SERVICE);

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				try {
					mutex.acquire();
				} catch (InterruptedException e) {
				}
				if( sUsableLocations != null ) {
					sUsableLocations.add(location);
					locationManager.removeUpdates(this);
					sLocationListeners.remove(this);
					// Once every provider has answered, report the best one without waiting for the timer
					if( sLocationListeners.size() == 0 ) {
						handleTimeout(ctx);
						// The final result was just reported, so the pending timeout task is
						// cancelled.
						sTimer.cancel();
						sTimer.purge();
					} else {
						// Fixes that arrive before the last provider answers are reported as they
						// come. The final choice goes through handleBravefenBestLocationFound.
						sListener.handleBravefenLocationFound(location);
					}
				}
				mutex.release();
			}
		};
		sLocationListeners.add(l);
		return l;
	}

	private static void clean(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.
				LOCATION_SERVICE);
		if( sLocationListeners != null ) {
			for( LocationListener l : sLocationListeners ) {
				locationManager.removeUpdates(l);
			}
		}
		// Nulling these marks the request finished for any late timer or callback.
		sLocationListeners = null;
		sUsableLocations = null;
	}

	/**
	 * Get last known location from the given context.
	 * 
	 * @param ctx
	 *            .
	 * @return Last known location from the given context.
	 */
	public static Location getLastKNownLocation(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.
				LOCATION_SERVICE);
		Location l1 = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location l2 = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Either fix may be null. The GPS fix is returned when it is better or equal, and null is
		// returned only when both are null.
		if( isBetterLocation(l2, l1) ) {
			return l2;
		}
		return l1;
	}

	/**
	 * Method to decode polyline points.
	 */
	public static List<GeoPoint> decodePoly(List<GeoPoint> poly, String encoded) {

		// Decodes the encoded polyline format: 5-bit chunks offset by 63, with bit 0x20 marking
		// that another chunk follows. Each pair is a delta from the previous point.
		int len = encoded.length();
		int index = 0, shift, b;
		int lat = 0, result;
		int lng = 0, dlng, dlat;

		while( index < len ) {
			// calculating the latitude.
			shift = 0;
			result = 0;
			do {
				// Truncated input throws StringIndexOutOfBoundsException. Points added before that
				// remain in poly.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while( b >= 0x20 );
			// The low bit carries the sign. For example, result 4 gives +2 and result 3 gives -2.
			dlat = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			lat += dlat;

			// Calculating the longitude.
			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while( b >= 0x20 );
			dlng = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			lng += dlng;

			// Values are in 1e-5 degrees and GeoPoint takes microdegrees. For example, lat 3812345
			// is 38.12345°, which becomes 38123450.
			GeoPoint p = new GeoPoint((int) (lat / 1E5 * 1E6),
					(int) (lng / 1E5 * 1E6));
			poly.add(p);
		}
		return poly;
	}

	/**
	 * Parses the google plain route json for polyline of the route.
	 * 
	 * @param json
	 *            .
	 * @return The route parsed from the json.
	 */
	public static List<GeoPoint> parseGooglePlanRouteJson(String json) {
		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		try {
			JSONObject jObject = new JSONObject(json);
			JSONArray jRoutes = jObject.getJSONArray("routes");
			// Only the first route's overview polyline is used.
			JSONObject jPoly = jRoutes.getJSONObject(0).getJSONObject("overview_polyline");
			String polyString = jPoly.getString("points");
			// Any failure is swallowed. The result is then empty, or holds the points decoded
			// before the failure.
			decodePoly(poly, polyString);
		} catch (Exception e) {
		}
		return poly;
	}

	/** 
	 * Interface for a class that can handle a location that was found
	 */
	public interface onBravefenLocationFound {
		void handleBravefenLocationFound(Location location);

		void handleBravefenLocationNotFound();

		void handleBravefenBestLocationFound(Location location);
	}
}
