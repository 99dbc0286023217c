/*
 * Home-screen widget provider that binds two buttons of every widget instance to activities
 * through pending intents, and sends analytics events when widgets are enabled, disabled or
 * deleted. onUpdate saves its context in mContext before calling updateOneAppWidget for each id,
 * and updateOneAppWidget builds its intents from that saved context, so it relies on onUpdate
 * having set it first.
 */
package com.bravefen.peekapark.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.bravefen.peekapark.PeekApp;
import com.bravefen.peekapark.R;
import com.bravefen.peekapark.activities.MySpotsActivity;
import com.bravefen.peekapark.activities.NavigationActivity;
import com.bravefen.peekapark.data.Spot;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class ParkingWidget extends AppWidgetProvider {
	private static final String PACKAGE_NAME = "com.bravefen.peekapark";
	/**
	 * Set only by onUpdate; null until the first update reaches this provider instance.
	 */
	private Context mContext;
	/**
	 * Extra keys stored as true on the launched intents so the target activity can tell it was
	 * opened from the widget.
	 */
	public static final String WIDGET_PARK_HERE = "widget_parking";
	public static final String WIDGET_TAKE_TO_CAR = "widget_take_to_car";
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		mContext = context;
		
		// Update every widget instance
        int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateOneAppWidget(appWidgetManager, 
            		appWidgetId);
        }
		
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		Tracker t = GoogleAnalytics.getInstance(context).getDefaultTracker();
		
		// Goes straight to the default tracker, while the other lifecycle events go through
		// PeekApp.sendTrackingEvent.
		t.sendEvent("widget", "disabled", "empty", 0l);
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		PeekApp.sendTrackingEvent(context,"widget", "enabled", "empty", 0l);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		// The event value is how many widget instances this call removes.
		PeekApp.sendTrackingEvent(context,"widget", "delete", "empty", appWidgetIds.length);
	}
	
	private void updateOneAppWidget(AppWidgetManager appWidgetManager, 
			int appWidgetId) {
		
		RemoteViews views = new RemoteViews(PACKAGE_NAME,
                R.layout.widget_homescreen);
		
		// Unique data per widget so each widget gets its own pending intent
		Intent parkHereIntent = new Intent(mContext, MySpotsActivity.class);
		parkHereIntent.setData(Uri.parse("content://" + PACKAGE_NAME + "/park_here/widget_id/" + appWidgetId));
		parkHereIntent.putExtra(WIDGET_PARK_HERE, true);
		
		
		// FLAG_UPDATE_CURRENT keeps a matching pending intent but replaces its extras with these.
		PendingIntent pendingParkHere = PendingIntent.getActivity(mContext, 0, parkHereIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		views.setOnClickPendingIntent(R.id.widget_park_here_button, pendingParkHere);
		
		Intent takeToCarIntent = new Intent(mContext, NavigationActivity.class);
		// This intent has no per-widget data, so every instance shares one pending intent with the
		// fixed spot id 1.
		takeToCarIntent.putExtra(Spot.SPOT_ID,1);
		takeToCarIntent.putExtra(WIDGET_TAKE_TO_CAR,true);
		PendingIntent pendingTakeToCar = PendingIntent.getActivity(mContext, 0, takeToCarIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_take_to_my_car_button, pendingTakeToCar);
		
		// Nothing built above reaches the home screen until the views are pushed for this id.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
