/*
 * Base for the app's activities, setting up per-activity analytics and crash reporting. onCreate
 * reads the device ANDROID_ID and starts BugSense and Placer with it. onStart starts a Flurry
 * session under that id and triggers the one-time report, and onStop ends the session. onStart
 * relies on onCreate having set the id.
 */
package com.bravefen.peekapark.activities;

import android.os.Bundle;
import android.provider.Settings;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bravefen.peekapark.PeekApp;
import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.placer.client.Placer;

public abstract class BaseActivity extends SherlockFragmentActivity {
	private static final String HOCKEY_ID = "YOUR_HOCKEY_APP_ID";
	/**
	 * Set in bootSdks during onCreate and read in onStart.
	 */
	private String mUserId;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bootSdks();
		

	}
	
	private void bootSdks() {
		mUserId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		if (PeekApp.isBugSenseEnaled) {
			BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		}
		if (PeekApp.isPlacerEnaled){
			Placer.activate(this.getApplicationContext());
			Placer.setUserId(mUserId);
		}
	}



	private void checkForCrashes() {
	}

	
	public void onResume() {
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();

	}
	

	@Override
	protected void onStart() {
		super.onStart();
		// The user id is set before the session starts so the session is tagged with it.
		FlurryAgent.setUserId(mUserId);
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	   PeekApp app = (PeekApp)this.getApplication();
	   app.reportInfoIfNeeded(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	   // Ends the Flurry session opened in onStart, keeping sessions paired with the activity's
	   // visible lifetime.
	   FlurryAgent.onEndSession(this);
	}
	
	
	

}
