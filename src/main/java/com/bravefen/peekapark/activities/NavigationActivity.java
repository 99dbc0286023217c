/*
 * Shows the way back to a saved parking spot in two action-bar tabs, a compass and a map, each
 * backed by a fragment that a TabListener creates once and then only attaches and detaches.
 * onCreate reads the spot id from the launching intent, loads that row through SpotsProvider and
 * stores it as the application's active spot. The "open navigation" menu item later reads that
 * spot and hands its coordinates to an external map app. Location updates run only between
 * onResume and onPause, and analytics sessions only between onStart and onStop.
 */
package com.bravefen.peekapark.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bravefen.peekapark.PeekApp;
import com.bravefen.peekapark.R;
import com.bravefen.peekapark.data.Spot;
import com.bravefen.peekapark.data.SpotsProvider;
import com.bravefen.peekapark.fragments.CompassFragment;
import com.bravefen.peekapark.fragments.RouteFragment;
import com.bravefen.peekapark.location.MyLocation;
import com.bravefen.peekapark.widget.ParkingWidget;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

public class NavigationActivity extends SherlockFragmentActivity {

    private PeekApp mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the manifest to declare PeekApp as the application class; the same
        // object holds the active spot for the menu handler.
        mApp = (PeekApp) this.getApplication();

        // A disabled GPS only produces a toast; setup continues and the tabs still open.
        if (!mApp.isGPSEnabled()) 
            Toast.makeText(this, "Cannot get location service", Toast.LENGTH_SHORT).show();
        
        // check if opened from widget
        Bundle args = getIntent().getExtras();
        // getBoolean yields false when the key is absent, so only launches that set
        // WIDGET_TAKE_TO_CAR send the widget event.
        if (args != null) {
            boolean widgetNav = args.getBoolean(ParkingWidget.WIDGET_TAKE_TO_CAR);
            if(widgetNav)
                PeekApp.sendTrackingEvent(this, 
                        "ui_action", "widget", "take_to_car", 0);
        }
        
        // Set up the action bar tabs
        ActionBar actionbar = getSupportActionBar();
        
        // No menu case below matches the home item, so its press is passed to the superclass.
        actionbar.setDisplayHomeAsUpEnabled(true);        

        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The tab's tag is the fragment class name, which onTabSelected sends as the tracking
        // label; the "compass" string is the separate fragment-manager tag.
        ActionBar.Tab tab = actionbar.newTab().setText(R.string.compass)
                .setTag(CompassFragment.class.getName())
                .setTabListener(new TabListener<CompassFragment>(this, "compass", CompassFragment.class));
        // The first tab added to the action bar becomes selected, so its listener adds the compass
        // fragment without any explicit selectTab call.
        actionbar.addTab(tab);

        tab = actionbar.newTab().setText(R.string.map).setTag(RouteFragment.class.getName())
                .setTabListener(new TabListener<RouteFragment>(this, "map", RouteFragment.class));
        actionbar.addTab(tab);

        // Tab fragments are placed in android.R.id.content, the same container this layout fills.
        setContentView(R.layout.activity_take_to_car);

        // setActiveSpot gets null when no row has this id, as for the widget before the app's first
        // start.
        int clickedSpotId = getIntent().getExtras().getInt(Spot.SPOT_ID);
        // The shared singleton keeps the first Context it was created with.
        SpotsProvider provider = SpotsProvider.getInstace(this);
        Spot activeSpot = provider.getSpot(clickedSpotId);
        mApp.setActiveSpot(activeSpot);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Facebook SDK call reports the app install and runs on every resume.
        Settings.publishInstallAsync(this, "FACEBOOK_APP_ID");

        // Paired with stop() in onPause, so location updates run only while this screen is in the
        // foreground.
        MyLocation.getInstace(this).start();
    }

    @Override
    public void onPause() {
        super.onPause();

        MyLocation.getInstace(this).stop();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getSupportMenuInflater().inflate(R.menu.activity_navigation, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the navigation item even when it exits early, so that press is always
        // reported as consumed.
        boolean isHandled = true;
        switch (item.getItemId()) {

        case R.id.menu_open_navigation:
            PeekApp.sendTrackingEvent(this, 
                    "ui_action", "menu", "open_nav", 0);
            Spot s = mApp.getActiveSpot();
            // No spot is stored under the id, so there is nowhere to navigate to.
            if (s == null)
                break;

            // Latitude comes first in a geo URI, e.g. latitude 52.5 and longitude 13.4 give
            // "geo:52.5,13.4".
            String uri = "geo:"+s.getLatitude()+","+s.getLongitude();
            try{
                // ACTION_VIEW with a geo URI goes to whatever installed app handles maps; if there
                // is none, the exception path below runs.
                this.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
                  Uri.parse(uri)));
            } catch (ActivityNotFoundException e){
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                 dialog.setTitle("No Application Found");
                 dialog.setMessage("Download one from Android Play Store?");
                 dialog.setPositiveButton("Yes, Please",
                 new DialogInterface.OnClickListener(){
                      @Override
                      public void onClick(DialogInterface dialog, int which){
                           Intent intent = new Intent(Intent.ACTION_VIEW);
                           // A market URI opens the Play Store page for the Google Maps package.
                           intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                           startActivity(intent);
                      }
                 });
                 // A null listener means "No, Thanks" only closes the dialog.
                 dialog.setNegativeButton("No, Thanks", null);
                 dialog.create().show();
            }
            break;
        default:
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Creates the fragment on the first selection and afterwards only detaches and reattaches it.
     * The same instance and its state survive tab switches. mTag is the tag the fragment is
     * registered under in the fragment manager; a fragment restored under it is reused.
     */
    public class TabListener<T extends Fragment> implements ActionBar.TabListener {
        /**
         * Null until the first selection unless the constructor finds a fragment restored under
         * mTag.
         */
        private Fragment mFragment;
        private final Activity mActivity;
        private final String mTag;
        private final Class<T> mClass;
        
        /**
         * Incremented after each send, so the first selection of each tab reports 0, the next 1,
         * and so on; each tab has its own counter.
         */
        private long mTabSwitchCounter = 0;

        public TabListener(Activity activity, String tag, Class<T> clz) {
            mActivity = activity;
            mTag = tag;
            mClass = clz;
            // A fragment restored with the activity starts detached, like a tab not yet selected.
            mFragment = getSupportFragmentManager().findFragmentByTag(mTag);
            // This runs in its own committed transaction because the constructor has none from the
            // action bar.
            if (mFragment != null && !mFragment.isDetached())
                getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            PeekApp.sendTrackingEvent(NavigationActivity.this, 
                    "ui_action", "tab_button_press", tab.getTag().toString(), mTabSwitchCounter++);
            
            if (mFragment == null) {
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
                // The action bar commits ft after this callback returns, so no commit is made
                // here.
                ft.add(android.R.id.content, mFragment, mTag);
            } else {
                ft.attach(mFragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Detaching keeps the fragment in the manager while removing its view, so the next
            // attach reuses the same instance.
            if (mFragment != null)
                ft.detach(mFragment);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
    
    @Override
    public void onStart() {
      super.onStart();
      // The analytics start and stop calls are paired across onStart and onStop, so each visible
      // period of the activity counts as one session.
      EasyTracker.getInstance().activityStart(this);
      FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }
   
    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
      FlurryAgent.onEndSession(this);
    }
    
}
