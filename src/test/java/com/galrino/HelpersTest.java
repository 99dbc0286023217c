/*
 * Pins the behaviour of GeoUtils and MathUtils with fixed cases. It covers which of two location
 * fixes wins, how metres are worded in imperial and metric units, and how many days a span of
 * months covers. It also checks how an encoded polyline decodes, both directly and through
 * PeekApp's parsing of a Directions-style JSON answer. Only the polyline test needs the running
 * application, which it takes from RuntimeEnvironment and casts to PeekApp.
 */
package com.galrino;

import android.location.Location;

import com.bravefen.peekapark.AppTestCase;
import com.bravefen.peekapark.PeekApp;
import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the com.galrino helpers that the app rests on. */
public class HelpersTest extends AppTestCase {

    /**
     * Builds a fix with only provider, time and accuracy set, the three things the
     * isBetterLocation cases vary; its position stays at 0,0.
     */
    private static Location at(String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void isBetterLocationWeighsAgeAccuracyAndProvider() {
        // current is a gps fix at 50 m accuracy, and each case below differs from it only by age,
        // accuracy or provider.
        long now = 10_000_000L;
        Location current = at("gps", now, 50);
        // A null candidate never wins, while any candidate wins when there is no current fix.
        assertFalse(GeoUtils.isBetterLocation(null, current));
        assertTrue(GeoUtils.isBetterLocation(current, null));
        // More than two minutes newer (121 s) wins even from another provider at 900 m; more than
        // two minutes older loses even at 5 m.
        assertTrue(GeoUtils.isBetterLocation(at("network", now + 121_000, 900), current));
        assertFalse(GeoUtils.isBetterLocation(at("gps", now - 121_000, 5), current));
        // Inside the two-minute window, being more accurate (20 m against 50 m) wins even when the
        // fix is a minute older.
        assertTrue(GeoUtils.isBetterLocation(at("network", now - 60_000, 20), current));
        // Newer and as accurate wins. Newer but 150 m less accurate wins only from the same
        // provider. Newer but 250 m less accurate loses even from gps.
        assertTrue(GeoUtils.isBetterLocation(at("network", now + 1000, 50), current));
        assertTrue(GeoUtils.isBetterLocation(at("gps", now + 1000, 200), current));
        assertFalse(GeoUtils.isBetterLocation(at("network", now + 1000, 200), current));
        assertFalse(GeoUtils.isBetterLocation(at("gps", now + 1000, 300), current));
        // An older fix with no gain in accuracy loses.
        assertFalse(GeoUtils.isBetterLocation(at("gps", now - 1000, 50), current));
    }

    @Test
    public void lengthsAreFormattedInTheUnitThatFits() {
        // 100 m is 328.08 ft, shown with one decimal; 2000 m is about 1.243 miles, shown as 1.2,
        // so the larger length switches to miles.
        assertEquals("328.1 Feet", GeoUtils.formatLengthStringImperial(100));
        assertEquals("1.2 Miles", GeoUtils.formatLengthStringImperial(2000));
        // Below 1000 m the metric form stays in meters with one decimal, while 1500 m becomes 1.5
        // Kilometers.
        assertEquals("999.0 Meters", GeoUtils.formatLengthStringMetric(999));
        assertEquals("1.5 Kilometers", GeoUtils.formatLengthStringMetric(1500));
    }

    @Test
    public void monthsAreCountedInDaysFromTheGivenDate() {
        // The year is not a leap year, so one month from the first of February is 28 days. Two
        // months from the first of July cover July and August, 31 + 31 = 62.
        Calendar date = Calendar.getInstance();
        date.set(2026, Calendar.FEBRUARY, 1);
        assertEquals(28, MathUtils.fromMonthsToDays(1, date.getTimeInMillis()));
        date.set(2026, Calendar.JULY, 1);
        assertEquals(62, MathUtils.fromMonthsToDays(2, date.getTimeInMillis()));
    }

    @Test
    public void encodedPolylinesDecodeToTheirPoints() {
        String encoded = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
        // Points come back as GeoPoints in millionths of a degree, so 38.5 degrees reads as
        // 38500000; only the first and last of the three points are checked here.
        List<GeoPoint> points = GeoUtils.decodePoly(new ArrayList<GeoPoint>(), encoded);
        assertEquals(3, points.size());
        assertEquals(38500000, points.get(0).getLatitudeE6());
        assertEquals(-120200000, points.get(0).getLongitudeE6());
        assertEquals(43252000, points.get(2).getLatitudeE6());
        assertEquals(-126453000, points.get(2).getLongitudeE6());

        PeekApp app = (PeekApp) RuntimeEnvironment.getApplication();
        // The same string, wrapped as routes[0].overview_polyline.points, decodes through PeekApp,
        // and here its middle point is checked.
        List<GeoPoint> route = app.parseGooglePlanRouteJson(
                "{\"routes\":[{\"overview_polyline\":{\"points\":\"" + encoded + "\"}}]}");
        assertEquals(40700000, route.get(1).getLatitudeE6());
        assertEquals(-120950000, route.get(1).getLongitudeE6());
        // An error answer with an empty routes array yields an empty list rather than an
        // exception.
        assertTrue(app.parseGooglePlanRouteJson("{\"status\":\"INVALID_REQUEST\",\"routes\":[]}").isEmpty());
    }
}
