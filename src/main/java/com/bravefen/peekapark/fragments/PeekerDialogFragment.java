/*
 * Base for the app's dialog fragments: onCreate fetches the shared default analytics tracker, and
 * each onStart reports a screen view named by the runtime subclass, skipped when no tracker was
 * returned. Subclasses use mTracker to send events.
 */
package com.bravefen.peekapark.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class PeekerDialogFragment extends SherlockDialogFragment {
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
