/*
 * Tests the navigation screen opened for a stored spot: the list and widget buttons that open it,
 * its compass and map tabs, and the compass readings as fixes and heading change. It also covers
 * the walking route fetched from a local directions server and the menu that hands off to another
 * app. Most tests begin with startWithHome, so spot 1 is the parking header and spot 2 is Home at
 * latitude 32.08, longitude 34.78; navigateToHome opens the screen for spot 2.
 */
package com.bravefen.peekapark;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.Window;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bravefen.peekapark.activities.MySpotsActivity;
import com.bravefen.peekapark.activities.NavigationActivity;
import com.bravefen.peekapark.data.Spot;
import com.bravefen.peekapark.fragments.CompassFragment;
import com.bravefen.peekapark.widget.ParkingWidget;
import com.galrino.ui.CompassView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.sun.net.httpserver.HttpServer;

import directions.DirectionsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The way back to a spot. */
public class NavigationTest extends AppTestCase {

    private ActivityController<NavigationActivity> navigateToHome() {
        // The spot id travels as the Spot.SPOT_ID int extra; 2 is the Home spot that startWithHome
        // stores.
        return Robolectric.buildActivity(NavigationActivity.class,
                new Intent(app(), NavigationActivity.class).putExtra(Spot.SPOT_ID, 2)).setup();
    }

    private Intent nextStarted() {
        // Each call takes the next started activity off the application's queue, so consecutive
        // calls see consecutive starts. It returns null when nothing was started.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void everyNavigateButtonOpensTheTabsForItsSpot() {
        MySpotsActivity a = startWithHome();
        ListView list = (ListView) find(a, R.id.activity_my_spots_list);
        // Row 1 is Home and row 0 is the parking header, so the two navigate buttons must carry
        // ids 2 and 1.
        list.getChildAt(1).findViewById(R.id.row_spot_btn_navigate).performClick();
        Intent row = nextStarted();
        assertEquals(2, row.getIntExtra(Spot.SPOT_ID, 0));
        list.getChildAt(0).findViewById(R.id.row_spot_btn_navigate).performClick();
        assertEquals(1, nextStarted().getIntExtra(Spot.SPOT_ID, 0));
        // The take-to-my-car button leads to spot 1, the parking spot.
        find(a, R.id.activity_my_spots_take_to_my_car_button).performClick();
        assertEquals(1, nextStarted().getIntExtra(Spot.SPOT_ID, 0));

        // With GPS off, the screen still opens on the compass tab and only shows a toast.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, row).setup().get();
        assertEquals("Cannot get location service", ShadowToast.getTextOfLatestToast());
        ActionBar bar = nav.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals("Compass", bar.getTabAt(0).getText().toString());
        assertEquals("Map", bar.getTabAt(1).getText().toString());
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    @Test
    public void tabsComeBackWithTheirOwnFragmentsAfterRecreation() {
        startWithHome();
        ActivityController<NavigationActivity> nav = navigateToHome();
        ActionBar bar = nav.get().getSupportActionBar();
        // Selecting the map tab first means both fragments exist when the activity is recreated.
        bar.selectTab(bar.getTabAt(1));
        idle();
        nav.recreate();
        idle();

        int compasses = 0;
        for (Fragment f : nav.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof CompassFragment) {
                compasses++;
                assertFalse(f.isDetached());
            }
        }
        // After recreation there is exactly one compass fragment, and it is attached, while the
        // map fragment is detached. The compass fragment is not added a second time.
        assertEquals(1, compasses);
        assertTrue(nav.get().getSupportFragmentManager().findFragmentByTag("map").isDetached());
    }

    @Test
    public void theWidgetLeadsToNoSpotBeforeTheAppFirstStarts() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // No activity has run yet, so the widget is used before any spot is stored.
        int[] ids = widgets.createWidgets(ParkingWidget.class, R.layout.widget_homescreen, 1);
        widgets.getViewFor(ids[0]).findViewById(R.id.widget_take_to_my_car_button).performClick();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, nextStarted()).setup().get();
        idle();
        locations().simulateLocation(fix("gps", 32.08, 34.79, 10));
        idle();
        // With no spot to head to, the destination name stays empty even after a fix.
        assertEquals("", ((TextView) find(nav, R.id.compass_destination_name)).getText().toString());

        RoboMenu menu = new RoboMenu(nav);
        nav.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        nav.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_open_navigation));
        // The open-navigation item starts nothing when there is no destination.
        assertNull(nextStarted());
    }

    @Test
    public void compassFollowsLocationUpdatesWhileResumed() {
        startWithHome();
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // Adding an orientation sensor lets CompassView register for heading events when it
        // attaches.
        sensors.addSensor(orientation);
        ActivityController<NavigationActivity> nav = navigateToHome();
        idle();
        NavigationActivity n = nav.get();
        assertEquals("Home (2 Main St)", ((TextView) find(n, R.id.compass_destination_name)).getText().toString());

        locations().simulateLocation(fix("gps", 32.08, 34.79, 10));
        idle();
        TextView distance = (TextView) find(n, R.id.compass_distance);
        // The fix lies 0.01 degrees of longitude east of Home on the same latitude, about 944.1
        // meters. It shows in feet because the default test locale is US.
        assertEquals("Distance: 3097.5 Feet", distance.getText().toString());
        CompassView compass = (CompassView) find(n, R.id.compass_compassview);
        // Home lies due west, so the bearing is -90. A heading of 45 then turns the needle to -90
        // - 45 = -135.
        assertEquals(-90, compass.getNeedleAngle(), 0.1);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 45, 0, 0 }).build());
        assertEquals(-135, compass.getNeedleAngle(), 0.1);

        nav.pause();
        // Advancing the clock gives the next fix a later timestamp than the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        locations().simulateLocation(fix("gps", 32.0, 34.0, 10));
        idle();
        // The unchanged distance shows that the paused screen no longer takes location updates.
        assertEquals("Distance: 3097.5 Feet", distance.getText().toString());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void compassDistanceIsMetricOutsideTheMileCountries() {
        startWithHome();
        NavigationActivity n = navigateToHome().get();
        idle();
        locations().simulateLocation(fix("gps", 32.08, 34.79, 10));
        idle();
        // The same 0.01-degree gap as in the test above, in meters because GB is not in the mile
        // list.
        assertEquals("Distance: 944.1 Meters", ((TextView) find(n, R.id.compass_distance)).getText().toString());
    }

    private static GoogleMap mapOf(NavigationActivity n) {
        Fragment route = n.getSupportFragmentManager().findFragmentByTag("map");
        // The map tab's fragment, tagged map, holds the SupportMapFragment as its first child.
        return ((SupportMapFragment) route.getChildFragmentManager().getFragments().get(0)).getMap();
    }

    private static void waitForRoute(GoogleMap map) throws InterruptedException {
        // Polls for up to 100 rounds of 50 ms, five seconds in all, running the main looper each
        // round so that a route arriving from the server can reach the map. It returns quietly if
        // no route appears, which leaves the assertions to fail.
        for (int i = 0; i < 100 && map.getPolylines().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private ActivityController<NavigationActivity> mapTab(double lat, double lng) throws InterruptedException {
        ActivityController<NavigationActivity> nav = navigateToHome();
        ActionBar bar = nav.get().getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        idle();
        locations().simulateLocation(fix("gps", lat, lng, 10));
        idle();
        waitForRoute(mapOf(nav.get()));
        return nav;
    }

    @Test
    public void mapDrawsTheWalkingRouteFromTheDirectionsServer() throws Exception {
        // DirectionsServer.start(80) runs a local HTTP server for this test. It is stopped in
        // finally even when an assertion fails.
        HttpServer directions = DirectionsServer.start(80);
        try {
            startWithHome();
            ActivityController<NavigationActivity> nav = mapTab(32.07, 34.77);
            GoogleMap map = mapOf(nav.get());
            assertEquals(32.07, map.getMyLocation().getLatitude(), 1e-9);
            Polyline route = map.getPolylines().get(0);
            assertEquals(Color.BLUE, route.getColor());
            List<LatLng> points = route.getPoints();
            // The route runs from the spot at 32.08, 34.78 to the fix at 32.07, 34.77, and the
            // camera starts on the spot at zoom 14.
            assertEquals(32.08, points.get(0).latitude, 1e-5);
            assertEquals(34.78, points.get(0).longitude, 1e-5);
            assertEquals(32.07, points.get(points.size() - 1).latitude, 1e-5);
            assertEquals(34.77, points.get(points.size() - 1).longitude, 1e-5);
            assertEquals(32.08, map.getCameraPosition().target.latitude, 1e-5);
            assertEquals(14, map.getCameraPosition().zoom, 0);

            // Zoom 17 is set by hand, then the activity is destroyed and a new one is opened. The
            // new map keeps zoom 17 instead of going back to 14.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 17));
            nav.pause().stop().destroy();
            map = mapOf(mapTab(32.07, 34.77).get());
            assertEquals(17, map.getCameraPosition().zoom, 0);
        } finally {
            directions.stop(0);
        }
    }

    @Test
    public void menuOpensAnotherNavigationAppOrOffersTheStore() {
        startWithHome();
        NavigationActivity nav = navigateToHome().get();
        RoboMenu menu = new RoboMenu(nav);
        nav.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem open = menu.findItem(R.id.menu_open_navigation);

        nav.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, open);
        // Activities are not checked yet, so the geo intent for Home is started directly.
        assertEquals("geo:32.08,34.78", nextStarted().getDataString());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "Store";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(store, storeApp);
        // checkActivities makes startActivity throw ActivityNotFoundException for any intent that
        // no activity resolves. Only the store link resolves, so the geo intent now fails and the
        // app shows an alert offering the store instead.
        shadowOf(app()).checkActivities(true);
        nav.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, open);
        click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(store.getDataString(), nextStarted().getDataString());
    }
}
