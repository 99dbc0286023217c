/*
 * Points a compass view at the app's active parking spot and shows the distance to it, updating
 * both from location fixes the app delivers. onResume registers the fragment with the app as a
 * location listener and onPause unregisters it, so fixes arrive only while it is resumed. Each fix
 * is stored, moved into the compass and measured against the spot's location.
 */
package com.bravefen.peekapark.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bravefen.peekapark.PeekApp;
import com.bravefen.peekapark.R;
import com.bravefen.peekapark.location.IGetMyLocationListener;
import com.galrino.BravefenPlatformUtils;
import com.galrino.GeoUtils;
import com.galrino.ui.CompassView;

public class CompassFragment extends SherlockFragment implements
		IGetMyLocationListener {

	/**
	 * Fixed id returned by getListenerId, the same for every instance, so registering and
	 * unregistering refer to one listener.
	 */
	private static String serialId = "2f297730-913f-11e2-9e96-0800200c9a66";

	private PeekApp mApp;
	private CompassView mCompassView;
	private TextView mDistanceView;
	private Location mLastLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();

		mApp = (PeekApp) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_compass, container,
				false);
		mCompassView = (CompassView) fragView
				.findViewById(R.id.compass_compassview);
		mDistanceView = (TextView) fragView.findViewById(R.id.compass_distance);

		// Without an active spot the compass has no destination and shows no name.
		if (mApp.getActiveSpot() == null)
			return fragView;
		mCompassView.setDestination(mApp.getActiveSpot().getLocation());
		mCompassView.setCurrentLocation(mApp.getActiveSpot().getLocation());

		TextView tv = (TextView) fragView
				.findViewById(R.id.compass_destination_name);
		tv.setText(mApp.getActiveSpot().getNameWithAddress());

		return fragView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mApp.registerLocationListener(this);
	}

	@Override
	public void onPause() {
		mApp.unregisterLocationListener(this);
		super.onPause();
	}

	/**
	 * Measures straight-line metres from the last fix to the active spot with Location.distanceTo
	 * and formats them in imperial or metric units as the device setting says. It does nothing
	 * before the view exists or without an active spot, and callers must have set mLastLocation
	 * first.
	 */
	private void updateDistance() {
		if (mDistanceView != null && mApp.getActiveSpot() != null) {

			float d = mLastLocation.distanceTo(mApp.getActiveSpot()
					.getLocation());
			String distance;

			if (BravefenPlatformUtils.isDeviceImperialUnits(getActivity())) {
				distance = GeoUtils.formatLengthStringImperial(d);

			} else {
				distance = GeoUtils.formatLengthStringMetric(d);
			}

			mDistanceView.setText(String.format(
					getActivity().getString(R.string.distance), distance));
		}
	}

	/**
	 * A null fix is stored but not drawn, and fixes that arrive before onCreateView has run are
	 * kept without touching the view.
	 */
	@Override
	public void onLocationUpdate(Location location) {

		mLastLocation = location;
		if (mCompassView != null && mLastLocation != null) {
			mCompassView.setCurrentLocation(mLastLocation);
			updateDistance();
		}
	}

	@Override
	public String getListenerId() {
		return serialId;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
