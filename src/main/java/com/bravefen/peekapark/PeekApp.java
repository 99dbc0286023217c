/*
 * Application object shared by every component in the process. It holds the active spot and a
 * location helper, both set up in onCreate, so the location methods depend on onCreate having run.
 * It builds walking-route request URLs and decodes the route polyline from the JSON reply into
 * GeoPoints. It keeps first-run, one-shot-event and map preferences in one SharedPreferences file,
 * and sends a single analytics event per install.
 */
package com.bravefen.peekapark;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.os.Looper;
import android.provider.Settings;

import com.bravefen.peekapark.R;
import com.bravefen.peekapark.activities.NavigationActivity;
import com.bravefen.peekapark.data.Spot;
import com.bravefen.peekapark.data.SpotsProvider;
import com.bravefen.peekapark.location.IGetMyLocationListener;
import com.bravefen.peekapark.location.MyLocation;
import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.maps.GeoPoint;
import com.placer.client.Placer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeekApp extends Application {

	public final static String TAG = "peekapark";
	 // consts
	public final static String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public final static boolean isHockeyEnaled = false;
	public final static boolean isBugSenseEnaled = true;
	public final static boolean isPlacerEnaled = true;
	public final static boolean isPlacerSetting = false;

	/**
	 * Set by openNavigateToSpot just before NavigationActivity starts, so that activity can read
	 * it through getActiveSpot.
	 */
	private Spot mActiveSpot;
	/**
	 * Assigned in onCreate; every location wrapper below dereferences it.
	 */
	private MyLocation mMyLocation;
	

	
	
	/**
	 * Name of the one preferences file that every preference method here reads and writes.
	 */
	public final String PREFS_NAME = "Peek_A_Park";

	// Analytics
	public  static void sendTrackingEvent(Context c, String category, String action,
			String label, long value) {
		// The default tracker can be null; in that case the event is reported to BugSense instead
		// of being lost.
		Tracker t=GoogleAnalytics.getInstance(c).getDefaultTracker();
		if (t!=null){
			t.sendEvent(category, action, label, value);
		}
		else {
			BugSenseHandler.sendEvent("Analytics tracker was null. category="+category+" action="+action+" label="+label);
		}
	}

	

	@Override
	public void onCreate() {
		super.onCreate();

		if (isPlacerEnaled){
			Placer.activate(this, "YOUR_PLACER_APP_KEY");
		}
		
		Context c = this.getApplicationContext();
		// Obtained once here so getCurrentLocation, the listener methods and isGPSEnabled share
		// one instance.
		mMyLocation = MyLocation.getInstace(c);
	}

	public void setActiveSpot(Spot s) {
		mActiveSpot = s;
	}

	public Spot getActiveSpot() {
		return mActiveSpot;
	}

	/*
	 * Utils
	 */

	public String getGoogleRoutePlanUrl(GeoPoint src, GeoPoint dst) {
		// GeoPoint stores microdegrees as ints, so dividing by 1E6 gives decimal degrees; for
		// example, 32123456 becomes 32.123456.
		double srcLat = src.getLatitudeE6() / 1E6;
		double srcLng = src.getLongitudeE6() / 1E6;

		double dstLat = dst.getLatitudeE6() / 1E6;
		double dstLng = dst.getLongitudeE6() / 1E6;

		// The base URL comes from a string resource, and the query adds origin and destination as
		// "lat,lng", walking mode and the sensor flag.
		String ans = this.getString(R.string.google_direction_api);
		ans += "?origin=" + srcLat + "," + srcLng;
		ans += "&destination=" + dstLat + "," + dstLng;
		ans += "&mode=walking";

		ans += "&sensor=true";
		return ans;

	}

	/**
	 * Only the first route's overview_polyline is used. Any exception is swallowed: missing keys
	 * give an empty list, and a decode that fails midway returns the points already added, because
	 * decodePoly fills this same list.
	 */
	public List<GeoPoint> parseGooglePlanRouteJson(String json) {
		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		try {
			JSONObject jO = new JSONObject(json);
			JSONArray routesA = jO.getJSONArray("routes");
			JSONObject route = routesA.getJSONObject(0);

			JSONObject overview_polyline = route
					.getJSONObject("overview_polyline");
			String overviewPolyline = overview_polyline.getString("points");
			poly = decodePoly(poly, overviewPolyline);
		} catch (Exception e) {

		}
		return poly;
	}

	/**
	 * Decodes the standard encoded-polyline format. Each value is a run of characters minus 63,
	 * read in 5-bit chunks with the lowest chunk first, and 0x20 marks that more chunks follow.
	 * Values are deltas added to the running lat and lng. For example, "_p~iF" gives chunks 0, 17,
	 * 31, 10, 7, so result 7700000, halved to 3850000, which is 38.5 degrees.
	 */
	private List<GeoPoint> decodePoly(List<GeoPoint> poly, String encoded) {

		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// The loop does not check index against len, so a truncated string throws
				// StringIndexOutOfBoundsException.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The lowest bit carries the sign: an odd result maps to ~(result>>1). For example, 3
			// becomes -2 and 1 becomes -1.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// The decoded units are 1E-5 degrees, so dividing by 1E5 and multiplying by 1E6 scales
			// them by ten into GeoPoint microdegrees; 3850000 becomes 38500000.
			GeoPoint p = new GeoPoint((int) (lat / 1E5 * 1E6),
					(int) (lng / 1E5 * 1E6));
			poly.add(p);
		}

		return poly;
	}

	public void openNavigateToSpot(final Context c, int spotId) {
		Intent i = new Intent(c, NavigationActivity.class);
		SpotsProvider spotsProvider = SpotsProvider.getInstace(c);
		Spot s = spotsProvider.getSpot(spotId);
		// An unknown id does nothing; otherwise the active spot is set before the activity starts
		// so it is ready when read.
		if (s != null) {
			setActiveSpot(s);
			i.putExtra(Spot.SPOT_ID, spotId);
			c.startActivity(i);
		}
	}

	/**
	 * Returns -1 only while no version is stored. That first call stores the current versionCode
	 * but still returns -1, and later calls return the stored code, which this method never
	 * changes.
	 */
	public int getLastInstalledVersionCode() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		int retValue = settings.getInt("lastVersion", -1);
		if (retValue == -1) {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("lastVersion", pInfo.versionCode);
				editor.commit();

			} catch (PackageManager.NameNotFoundException e) {
				// When the lookup fails nothing is stored, so the next call returns -1 again.
				e.printStackTrace();
			}
		}

		return retValue;
	}

	private void setSingleTimeEventsSent() {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor e = pref.edit();
		// Marker value 1; isSingleTimeEventsSent treats any other value, including the missing
		// default 0, as not sent.
		e.putInt("OneShotEventsVersion", 1);
		e.commit();	
	}

	private boolean isSingleTimeEventsSent() {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		return pref.getInt("OneShotEventsVersion", 0) == 1;
	}

	/**
	 * Each constant's toString is the preference key it is stored under.
	 */
	public enum MAP_PREFS {
		ZOOM_LEVEL("MAP_PREF_ZOOM_LEVEL");

		private final String text;

		private MAP_PREFS(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

	}

	public void setMapPreference(MAP_PREFS p, float value) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor e = pref.edit();
		e.putFloat(p.toString(), value);
		e.commit();
	}

	public float getFloatMapPreference(MAP_PREFS pref) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Returns 0 when the key was never written, so callers cannot tell unset from a stored 0.
		return settings.getFloat(pref.toString(), 0);
	}

	public void getCurrentLocation(Looper looper, LocationListener l,
			String provider) {
		mMyLocation.reqeustSingleLocation(l, looper, provider);
	}

	public void registerLocationListener(IGetMyLocationListener listener) {
		// Registration failures are only printed, so the caller is not told the listener was not
		// added.
		try {
			mMyLocation.registerListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unregisterLocationListener(IGetMyLocationListener listener) {
		mMyLocation.unregisterListener(listener);
	}

	public boolean isGPSEnabled() {
		return mMyLocation.isGPSEnable();
	}
	
	/**
	 * Runs from the broadcast receiver and from every BaseActivity onStart, but logs the event
	 * only once because the flag is written right after it. Clearing the preferences would send it
	 * again.
	 */
	public void reportInfoIfNeeded(Context c){
		if (isSingleTimeEventsSent() == false) {

			PackageManager pm = c.getPackageManager();
			pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			// send anon-id
			Map<String, String> articleParams = new HashMap<String, String>();

			// ANDROID_ID is sent as the anonymous_id parameter.
			String user = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			articleParams.put("anonymous_id", user);
			FlurryAgent.logEvent("UserWasPlaced", articleParams);
			setSingleTimeEventsSent();
		}
	}


	
}
