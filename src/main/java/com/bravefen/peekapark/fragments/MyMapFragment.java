/*
 * Draws a route on a Google map from the device's current position to the app's active parking
 * spot. Once the activity is created it turns on the my-location layer and asks the app for a
 * route-plan URL. The URL is fetched on a background AsyncTask and the body is posted back to the
 * UI thread, where the app parses it into points that become a red polyline. No route is requested
 * until the map already knows the device's position.
 */
package com.bravefen.peekapark.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bravefen.peekapark.PeekApp;
import com.galrino.Logger;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyMapFragment extends SupportMapFragment {
	PeekApp mApp;

	/**
	 * Active spot location in E6 microdegrees, set by planRouteFromCurrentLocation.
	 */
	GeoPoint mDestination;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mApp = (PeekApp) getActivity().getApplication();

		GoogleMap map = getMap();

		mOptions = new GoogleMapOptions();

		mOptions.mapType(GoogleMap.MAP_TYPE_SATELLITE).compassEnabled(false)
				.rotateGesturesEnabled(true).tiltGesturesEnabled(true);

		map.setMyLocationEnabled(true);

		map.setIndoorEnabled(true);

		planRouteFromCurrentLocation();

	}

	/**
	 * Both ends are turned into integer E6 points before the URL is built; if the map has no
	 * current fix yet, nothing is requested and no retry is scheduled here.
	 */
	public void planRouteFromCurrentLocation() {

		Location loc = mApp.getActiveSpot().getLocation();

		if (loc != null) {
			mDestination = locToE6(loc); // this is the active spot location;

			Location l = getMap().getMyLocation();

			if (l != null) {
				GeoPoint src = locToE6(l);
				String url = mApp.getGoogleRoutePlanUrl(src, mDestination);
				new HttpHandler().execute(url);
			}
		}

	}

	/**
	 * Runs on the UI thread. An empty or null point list leaves the map untouched; otherwise the
	 * line is added and the camera jumps to its first point at zoom level 13.
	 */
	public void handlePlanRoutJson(String json) {

		GoogleMap map = getMap();
		List<GeoPoint> points = mApp.parseGooglePlanRouteJson(json);

		if (points != null && points.size() > 0) {
			PolylineOptions polylineOptions = getPolylineOptions(points);
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
					polylineOptions.getPoints().get(0), 13);

			map.addPolyline(polylineOptions);
			map.moveCamera(update);
		}

	}

	private PolylineOptions getPolylineOptions(List<GeoPoint> points) {
		PolylineOptions ans = new PolylineOptions();
		ans.color(Color.RED);
		ans.width(5);
		for (GeoPoint p : points) {
			ans.add(E6ToLoc(p));
		}

		return ans;
	}

	/**
	 * Scales degrees by one million and truncates toward zero, so a latitude of 12.5 becomes
	 * 12500000 and a longitude of -0.25 becomes -250000.
	 */
	private GeoPoint locToE6(Location loc) {
		int locLatitute = (int) (loc.getLatitude() * 1E6);
		int locLongitute = (int) (loc.getLongitude() * 1E6);
		GeoPoint point = new GeoPoint(locLatitute, locLongitute);
		return point;
	}

	/**
	 * Reverses locToE6 by dividing by one million, so 12500000 gives back 12.5; digits dropped by
	 * the forward truncation are not restored.
	 */
	private LatLng E6ToLoc(GeoPoint point) {
		double locLatitute = point.getLatitudeE6() / 1E6;
		double locLongitute = point.getLongitudeE6() / 1E6;
		LatLng loc = new LatLng(locLatitute, locLongitute);
		return loc;
	}

	class HttpHandler extends AsyncTask<String, String, String> {

		/**
		 * A non-200 status is turned into an IOException so it takes the same logging path as
		 * network errors; in every failure case the result stays null and that null is still
		 * posted to handlePlanRoutJson.
		 */
		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			// A one-element array lets the anonymous Runnable, which can only capture final
			// locals, read the result assigned later in the try block.
			final String[] responseString = new String[1];
			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString[0] = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (Exception e) {
				Logger.i(getClass().getName(), e.toString());
			}

			// The post is skipped if the fragment was detached while the request ran. The activity
			// is read once, as the fragment may detach between a check and a second read.
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						handlePlanRoutJson(responseString[0]);

					}
				});
			}

			return responseString[0];
		}

	}

	GoogleMapOptions mOptions;
}
