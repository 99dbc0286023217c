/*
 * Finds a device location per request and reports it through onBravefenLocationFound, pairing the
 * final choice with the Looper given to the constructor. bravefenGetLocation first collects fresh
 * last-known fixes and reports the best at once; with none, it registers a listener per enabled
 * provider and starts a timer. Whichever comes first, the last listener answering or the timer
 * firing, runs handleTimeout under the semaphore, which reports the best collected fix and clears
 * the request state. That state is static, so every instance shares it and a new request replaces
 * the previous one.
 */
package com.galrino;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for GPS functions.
 */
public class LocationUtils {

	/**
	 * Only handed to handleBravefenBestLocationFound; location updates are requested without it.
	 */
	Looper mLooper;
	
	public LocationUtils(Looper looper) {
		mLooper = looper;
	}
	
	private static final String TAG = "Bravefen";
	/**
	 * Becomes null in clean, which marks the request finished for later callbacks and the timer.
	 */
	private static volatile List<Location> sUsableLocations;
	private static Timer sTimer;
	private static List<LocationListener> sLocationListeners;
	private static onBravefenLocationFound sListener;
	/**
	 * One permit, recreated per request, serializing the timer thread with location callbacks.
	 */
	private static Semaphore mutex;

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
	public void bravefenGetLocation(final Context ctx, long freshTolerance, long timeout
			, onBravefenLocationFound listener) {
		sListener = listener;
		mutex = new Semaphore(1);
		sUsableLocations = getUsableLocations(ctx, freshTolerance);
		// Null only when the manager lists no providers at all.
		if( sUsableLocations == null ) {
			sListener.handleBravefenLocationNotFound();
		} else if( sUsableLocations.size() > 0 ) {
			Location location = getBestLocation(sUsableLocations);
			sListener.handleBravefenBestLocationFound(location, mLooper);
		} else {
			// The timer exists before listeners register, since a fast onLocationChanged cancels
			// it.
			sTimer = new Timer();
			getCurrentLocation(ctx, sUsableLocations);
			sTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// An interruption is swallowed and the task continues.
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

	/**
	 * The null check makes a second call a no-op after clean has run.
	 */
	private void handleTimeout(Context ctx) {
		if( sUsableLocations != null ) {
			Location location = getBestLocation(sUsableLocations);
			if( location != null ) {
				sListener.handleBravefenBestLocationFound(location, mLooper);
			} else {
				sListener.handleBravefenLocationNotFound();
			}
			clean(ctx);
		}
	}

	private Location getBestLocation(List<Location> locations) {
		if( locations == null || locations.size() == 0 ) {
			return null;
		}
		Location ans = locations.get(0);
		for( int i = 1; i < locations.size(); i++ ) {
			Location l = locations.get(i);
			// Pairwise scan: the kept fix changes only when a later one beats it, so list order
			// can affect the result.
			if( GeoUtils.isBetterLocation(l, ans) ) {
				ans = l;
			}
		}
		Logger.i(TAG,"got location from " + ans.getProvider());
		return ans;
	}

	private List<Location> getUsableLocations(Context ctx, long freshTolerance) {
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
						// With freshTolerance 60000, a fix 30 s old is kept and one 90 s old is
						// dropped.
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

	/**
	 * With no enabled non-passive provider no listener is added, and the timer later reports not
	 * found from the empty list.
	 */
	private void getCurrentLocation(Context ctx, List<Location> locations) {
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.
				LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		for( String provider : providers ) {
			if( locationManager.isProviderEnabled(provider) && !provider.equals(
					LocationManager.PASSIVE_PROVIDER) ) {
				LocationListener locationListener = getNewListener(ctx);
				// Zero time and distance ask for updates as often as the provider gives them.
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
	}

	private LocationListener getNewListener(final Context ctx) {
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
				// A fix arriving after the request finished is ignored.
				if( sUsableLocations != null ) {
					sUsableLocations.add(location);
					// Each listener unregisters after its first fix, so every provider contributes
					// at most one.
					locationManager.removeUpdates(this);
					if( sLocationListeners != null ) {
						sLocationListeners.remove(this);
					}
					// Once every provider has answered, report the best one without waiting for the timer
					if( sLocationListeners == null || sLocationListeners.size() == 0 ) {
						handleTimeout(ctx);
						sTimer.cancel();
						sTimer.purge();
					} else {
						sListener.handleBravefenLocationFound(location);
					}
				}
				mutex.release();
			}
		};
		sLocationListeners.add(l);
		return l;
	}

	private void clean(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.
				LOCATION_SERVICE);
		if( sLocationListeners != null ) {
			for( LocationListener l : sLocationListeners ) {
				locationManager.removeUpdates(l);
			}
		}
		sLocationListeners = null;
		sUsableLocations = null;
	}

	/**
	 * Method to decode polyline points.
	 */
	public List<GeoPoint> decodePoly(List<GeoPoint> poly, String encoded) {

		// A string ending mid-value makes charAt throw.
		int len = encoded.length();
		int index = 0, shift, b;
		int lat = 0, result;
		int lng = 0, dlng, dlat;

		while( index < len ) {
			// calculating the latitude.
			shift = 0;
			result = 0;
			do {
				// Each character minus 63 is a 6-bit chunk: low 5 bits are data, bit 0x20 means
				// more chunks follow.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while( b >= 0x20 );
			// Zigzag sign: result 4 gives 2, result 3 gives ~1 = -2.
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

			// Values are in 1e-5 degrees; 3779000 becomes 37.79 degrees, then 37790000
			// microdegrees for GeoPoint.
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
	public List<GeoPoint> parseGooglePlanRouteJson(String json) {
		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		// Any failure is swallowed; points decoded before it stay in the returned list.
		try {
			JSONObject jObject = new JSONObject(json);
			JSONArray jRoutes = jObject.getJSONArray("routes");
			JSONObject jPoly = jRoutes.getJSONObject(0).getJSONObject("overview_polyline");
			String polyString = jPoly.getString("points");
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

		void handleBravefenBestLocationFound(Location location, Looper looper);
	}
}
