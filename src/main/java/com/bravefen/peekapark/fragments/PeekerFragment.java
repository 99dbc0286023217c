/*
 * Gives the same analytics setup as PeekerDialogFragment and also builds on
 * SherlockDialogFragment: onCreate fetches the default tracker, and each onStart sends a view
 * named by the runtime class when a tracker exists.
 */
package com.bravefen.peekapark.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class PeekerFragment extends SherlockDialogFragment {
	protected GoogleAnalytics mAnalytics;

	protected Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAnalytics = GoogleAnalytics.getInstance(getActivity());
		mTracker = mAnalytics.getDefaultTracker();

	}

	@Override
	public void onStart() {
		super.onStart();
		if (mTracker != null) {
			mTracker.sendView(getClass().getName());

		}
	}
}
