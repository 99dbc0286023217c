/*
 * Base class for the app's Robolectric tests. It starts MySpotsActivity, reaches the spots store
 * and the shadowed location manager, builds location fixes, scripts what the geocoder returns, and
 * runs the main looper after clicks so that posted work finishes. After each test, dropSingletons
 * clears the static state of SpotsProvider, MyLocation, DatabaseHelper and GeoUtils and cancels
 * GeoUtils' timer. The next test therefore starts with a fresh database and no pending location
 * work.
 */
package com.bravefen.peekapark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravefen.peekapark.activities.MySpotsActivity;
import com.bravefen.peekapark.data.SpotsProvider;
import com.bravefen.peekapark.db.DatabaseHelper;
import com.bravefen.peekapark.location.MyLocation;
import com.galrino.GeoUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the manifest joins it, and gives what a device would: fixes, addresses. The
 * app keeps process-wide singletons, so each test ends by dropping them, as a new process would.
 */
@RunWith(PeekRunner.class)
@Config(shadows = AppTestCase.DeviceGeocoder.class)
public abstract class AppTestCase {

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected MySpotsActivity startApp() {
        // setup runs create, start and resume and makes the activity visible, so its list and
        // buttons exist when this returns.
        return Robolectric.buildActivity(MySpotsActivity.class).setup().get();
    }

    /** Starts the app, stores spot 2 "Home (2 Main St)", and starts it again to list it. */
    protected MySpotsActivity startWithHome() {
        // The first start stores the parking spot as _id 1, so the insert below gets _id 2.
        // Longitude 34.78 comes before latitude 32.08; the navigation tests read the spot back as
        // geo:32.08,34.78.
        startApp();
        spots().insertNewSpot("Home (2 Main St)", "", 34.78, 32.08, 5f);
        return startApp();
    }

    protected SpotsProvider spots() {
        return SpotsProvider.getInstace(app());
    }

    protected ShadowLocationManager locations() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    protected static Location fix(String provider, double lat, double lng, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // Both the wall time and the elapsed-realtime clock are stamped, so the fix reads as taken
        // now whichever clock is checked.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The address the device's geocoder finds from now on, or none when line is null. */
    protected static void geocodesTo(String line) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        // Passing null gives an empty list, which the app shows as No address found.
        DeviceGeocoder.sFound = line == null ? Collections.<Address>emptyList() : Collections.singletonList(a);
    }

    /** The app makes a new Geocoder for each lookup, so what it finds is kept for all of them. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> sFound = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored; every lookup gets the same list.
            return sFound;
        }
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, such as the work posted by simulated fixes and
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(View v) {
        v.performClick();
        // Idling after the click lets any handlers the click posted run before the test checks
        // anything.
        idle();
    }

    protected static View find(Activity a, int id) {
        return a.findViewById(id);
    }

    protected static String headerName(MySpotsActivity a) {
        ListView list = (ListView) find(a, R.id.activity_my_spots_list);
        // Child 0 of the list is the parking-spot header row.
        return ((TextView) list.getChildAt(0).findViewById(R.id.spots_list_spot_name)).getText().toString();
    }

    @After
    public void dropSingletons() throws Exception {
        SpotsProvider.sInstace = null;
        geocodesTo(null);
        set(MyLocation.class, "sInstance", null);
        set(DatabaseHelper.class, "sInstance", null);
        // The timer is cancelled before the field is cleared. Dropping only the reference would
        // leave its thread free to fire during the next test.
        Field timer = GeoUtils.class.getDeclaredField("sTimer");
        timer.setAccessible(true);
        if (timer.get(null) != null) {
            ((Timer) timer.get(null)).cancel();
        }
        set(GeoUtils.class, "sTimer", null);
        set(GeoUtils.class, "sLocationListeners", null);
        set(GeoUtils.class, "sUsableLocations", null);
    }

    /**
     * Works on static fields only, since the target object passed to set is null.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
