/*
 * Tests saving the parking spot from the park-here button, both when the dialog saves on its own
 * and when it waits for Save. Also covers the home-screen widget's two buttons and the analytics
 * events logged by the widget and by boot broadcasts. Spot 1 is the parking spot throughout. The
 * tests feed fixes through the shadowed location manager and read the results back from the spots
 * store, toasts and the log.
 */
package com.bravefen.peekapark;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Button;

import com.bravefen.peekapark.activities.MySpotsActivity;
import com.bravefen.peekapark.activities.NavigationActivity;
import com.bravefen.peekapark.data.Spot;
import com.bravefen.peekapark.widget.ParkingWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Park here, the home-screen widget and the boot receiver. */
public class ParkHereTest extends AppTestCase {

    private static String logged(String tag) {
        // Joins every message logged under the tag, one per line, so that a test can search them
        // with contains.
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    @Test
    public void parkHereSavesTheParkingSpotOnceLocated() {
        MySpotsActivity a = startApp();
        geocodesTo("5 Dizengoff St");
        click(find(a, R.id.activity_my_spots_park_here_button));
        // The dialog title is the default spot name; on save, the address the geocoder found is
        // appended to it.
        assertEquals("last parking spot", shadowOf(latestAlert()).getTitle().toString());

        // A fix alone completes the save here; nothing in the dialog is clicked.
        locations().simulateLocation(fix("gps", 32.07, 34.77, 25));
        idle();

        assertEquals("Last parking spot saved", ShadowToast.getTextOfLatestToast());
        Spot parking = spots().getSpot(1);
        assertEquals("last parking spot (5 Dizengoff St)", parking.getNameWithAddress());
        assertEquals(32.07, parking.getLatitude(), 1e-9);
        // The header shows the name without the address.
        assertEquals("last parking spot", headerName(a).trim());
    }

    @Test
    public void anAccurateFixIsTakenWithoutWaitingForTheOtherProviders() {
        // Enabling the network provider as well adds a second provider the app could wait for.
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MySpotsActivity a = startApp();
        click(find(a, R.id.activity_my_spots_park_here_button));

        // A 5-meter gps fix is stored at once, with no network fix.
        locations().simulateLocation(fix("gps", 32.07, 34.77, 5));
        idle();

        assertEquals(32.07, spots().getSpot(1).getLatitude(), 1e-9);
    }

    @Test
    public void aTouchedDialogWaitsForSave() {
        MySpotsActivity a = startApp();
        click(find(a, R.id.activity_my_spots_park_here_button));
        AlertDialog dialog = latestAlert();
        // Touching the name field stops the dialog from saving by itself.
        click(dialog.findViewById(R.id.spotName));

        locations().simulateLocation(fix("gps", 32.07, 34.77, 25));
        idle();
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(save.isEnabled());
        // Spot 1 still has latitude 0: the fix only enabled the Save button.
        assertEquals(0, spots().getSpot(1).getLatitude(), 1e-9);

        click(save);
        assertEquals(32.07, spots().getSpot(1).getLatitude(), 1e-9);
    }

    @Test
    public void widgetButtonsParkAndNavigate() {
        startApp();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int[] ids = widgets.createWidgets(ParkingWidget.class, R.layout.widget_homescreen, 2);

        // The park-here button on the second widget opens MySpotsActivity. Building the activity
        // from that intent and sending one fix stores spot 1.
        widgets.getViewFor(ids[1]).findViewById(R.id.widget_park_here_button).performClick();
        Intent park = shadowOf(app()).getNextStartedActivity();
        assertEquals(MySpotsActivity.class.getName(), park.getComponent().getClassName());
        MySpotsActivity a = Robolectric.buildActivity(MySpotsActivity.class, park).setup().get();
        locations().simulateLocation(fix("gps", 32.07, 34.77, 25));
        idle();
        assertEquals(32.07, spots().getSpot(1).getLatitude(), 1e-9);

        widgets.getViewFor(ids[0]).findViewById(R.id.widget_take_to_my_car_button).performClick();
        Intent navigate = shadowOf(app()).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), navigate.getComponent().getClassName());
        assertEquals(1, navigate.getIntExtra(Spot.SPOT_ID, 0));
        // Clearing the log leaves only the events from the navigation start below.
        ShadowLog.clear();
        Robolectric.buildActivity(NavigationActivity.class, navigate).setup();
        assertTrue(logged("Analytics").contains("event ui_action/widget/take_to_car/0"));
    }

    @Test
    public void widgetEnableDeleteAndDisableAreTracked() {
        ParkingWidget widget = new ParkingWidget();
        // Each broadcast goes through onReceive as a widget host would send it; the deleted event
        // carries widget id 4.
        widget.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        widget.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4));
        widget.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        String events = logged("Analytics");
        assertTrue(events.contains("event widget/enabled/empty/0"));
        assertTrue(events.contains("event widget/delete/empty/1"));
        assertTrue(events.contains("event widget/disabled/empty/0"));
    }

    @Test
    public void bootReportsTheUserOnlyOnce() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        String events = logged("Flurry");
        assertTrue(events.contains("event UserWasPlaced {anonymous_id="));
        // The first and last index are equal only when the event was logged once, although boot
        // arrived twice.
        assertEquals(events.indexOf("UserWasPlaced"), events.lastIndexOf("UserWasPlaced"));
    }
}
