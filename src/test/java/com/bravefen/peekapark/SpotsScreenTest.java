/*
 * Tests MySpotsActivity from a fresh start: storing the parking spot on first run, adding a spot
 * through the dialog with and without an address, fix or photo, and editing and deleting rows.
 * Photos go through DeviceMediaStore, a content provider registered under the media store's
 * authority that backs each image URI with a file. addSpotWithPhoto stands in for the camera by
 * writing a PNG to the URI the app asks for. tapRow opens a row's action dialog, and later steps
 * reach the dialogs through latestAlert or latestDialog.
 */
package com.bravefen.peekapark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravefen.peekapark.activities.MySpotsActivity;
import com.bravefen.peekapark.data.Spot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The spots screen from the app's start. */
public class SpotsScreenTest extends AppTestCase {

    @Test
    public void firstRunStoresTheParkingSpotAtTheLastKnownLocation() {
        // A last known gps location exists before the start, so the first run stores spot 1 there.
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 32.08, 34.78, 20));
        MySpotsActivity a = startApp();

        assertEquals("last parking spot", headerName(a));
        Spot parking = spots().getSpot(1);
        assertEquals(32.08, parking.getLatitude(), 1e-9);
        assertEquals(34.78, parking.getLongitude(), 1e-9);
        ListView list = (ListView) find(a, R.id.activity_my_spots_list);
        // The list has one item: only the parking header, no other spots.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void addSpotWaitsForALocationAndStoresNameWithAddress() {
        MySpotsActivity a = startApp();
        click(find(a, R.id.activity_my_spots_list_add_spot_button));
        AlertDialog dialog = latestAlert();
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Save stays disabled and reads getting location until a fix arrives.
        assertFalse(save.isEnabled());
        assertEquals("getting location", save.getText().toString());

        geocodesTo("1 Herzl St");
        locations().simulateLocation(fix("gps", 32.1, 34.8, 30));
        idle();
        assertTrue(save.isEnabled());
        // The address line from the geocoder is shown in the dialog and appended to the typed name
        // when the spot is saved.
        assertEquals("1 Herzl St", ((TextView) dialog.findViewById(R.id.spot_dialog_tv_address)).getText().toString());
        EditText name = (EditText) dialog.findViewById(R.id.spotName);
        name.setText("Work");
        click(save);

        Spot added = spots().getSpot(2);
        assertEquals("Work (1 Herzl St)", added.getNameWithAddress());
        assertEquals(32.1, added.getLatitude(), 1e-9);
        ListView list = (ListView) find(a, R.id.activity_my_spots_list);
        // Two items, the header and the new spot, so the list was refreshed after the save.
        assertEquals(2, list.getAdapter().getCount());
    }

    /** The device's media store: each image it is handed is kept in a file of its own. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * A file's position plus one is its URI id. Ids therefore start at 1, and openFile maps
         * back by subtracting one.
         */
        private final List<File> mFiles = new ArrayList<File>();

        private Uri add(File file) {
            mFiles.add(file);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mFiles.size());
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The file is named from the count before it is added, so the first insert is media0
            // with id 1.
            return add(new File(getContext().getCacheDir(), "media" + mFiles.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = mFiles.get((int) ContentUris.parseId(uri) - 1);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Updates, deletes and queries change nothing: update reports one row, delete reports
         * none, and query returns no cursor.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed as JPEG, whatever file backs it.
            return "image/jpeg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }
    }

    /** Opens the add-spot dialog, takes a photo in it and returns the dialog. */
    private static AlertDialog addSpotWithPhoto(MySpotsActivity a) throws Exception {
        // Registering the provider under MediaStore.AUTHORITY makes the app's media URIs resolve
        // to DeviceMediaStore.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        click(find(a, R.id.activity_my_spots_list_add_spot_button));
        AlertDialog dialog = latestAlert();
        click(dialog.findViewById(R.id.picture));
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a drawable from the app's resources to the output URI, as a camera app would,
        // before the result is delivered.
        try (OutputStream camera_ = a.getContentResolver().openOutputStream(out)) {
            Files.copy(new File("src/main/res/drawable/btn_park_here.png").toPath(), camera_);
        }
        // RESULT_OK arrives with null data, so the photo can only come from the URI the app
        // passed.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        return dialog;
    }

    /**
     * Native graphics mode decodes the PNG for real, so the bitmap width can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromTheCameraIsSavedAndShownInTheRow() throws Exception {
        MySpotsActivity a = startApp();
        AlertDialog dialog = addSpotWithPhoto(a);
        ImageView picture = (ImageView) dialog.findViewById(R.id.picture);
        assertEquals(24, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        locations().simulateLocation(fix("gps", 32.1, 34.8, 30));
        idle();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // The stored copy is named after the new spot's id, 2.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Peekapark/img/2.jpg").exists());
        // The spot keeps a media-store URI, not the file path.
        assertTrue(spots().getSpot(2).getImgUri().toString().startsWith("content://media/external/images/media/"));
        ListView list = (ListView) find(a, R.id.activity_my_spots_list);
        ImageView thumbnail = (ImageView) list.getChildAt(1).findViewById(R.id.row_spot_thumbnail);
        assertEquals(24, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCannotBeStoredLeavesTheSpotWithoutOne() throws Exception {
        MySpotsActivity a = startApp();
        File folder = new File(Environment.getExternalStorageDirectory(), "Peekapark");
        folder.getParentFile().mkdirs();
        // A plain file named Peekapark takes the place of the folder the app writes photos into,
        // so storing the photo fails.
        assertTrue(folder.createNewFile());
        AlertDialog dialog = addSpotWithPhoto(a);

        locations().simulateLocation(fix("gps", 32.1, 34.8, 30));
        idle();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // The spot is still saved, with an empty image URI.
        assertEquals("", spots().getSpot(2).getImgUri().toString());
    }

    @Test
    public void addSpotWithNoAddressStoresTheNameBare() {
        MySpotsActivity a = startApp();
        click(find(a, R.id.activity_my_spots_list_add_spot_button));
        AlertDialog dialog = latestAlert();
        // geocodesTo is not called, so the geocoder returns nothing.
        locations().simulateLocation(fix("gps", 32.1, 34.8, 30));
        idle();
        assertEquals("No address found", ((TextView) dialog.findViewById(R.id.spot_dialog_tv_address)).getText().toString());
        ((EditText) dialog.findViewById(R.id.spotName)).setText("Car");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // Without an address, the name is stored with no parentheses.
        assertEquals("Car", spots().getSpot(2).getNameWithAddress());
    }

    @Test
    public void addSpotWithoutAFixSaysSoAndDiscardStoresNothing() throws Exception {
        MySpotsActivity a = startApp();
        click(find(a, R.id.activity_my_spots_list_add_spot_button));
        AlertDialog dialog = latestAlert();
        // Real time passes here and no fix is sent; after 5.5 seconds the save button reads no
        // location found.
        Thread.sleep(5500);
        idle();
        assertEquals("no location found", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        // Discard leaves spot 1, the parking spot, as the last id.
        assertEquals(1, spots().getLastSpotID());
        assertFalse(dialog.isShowing());
    }

    private static void tapRow(MySpotsActivity a, int position) {
        ListView list = (ListView) find(a, R.id.activity_my_spots_list);
        // performItemClick needs the row view, its position and its id from the adapter, as a real
        // tap passes them.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    @Test
    public void editOpensTheStoredSpotAndSaveUpdatesTheRow() {
        MySpotsActivity a = startWithHome();
        tapRow(a, 1);
        // Row 1 opens Home's action dialog; its edit button opens the spot dialog filled from the
        // stored spot.
        click(latestDialog().findViewById(R.id.edit_button));

        AlertDialog edit = latestAlert();
        EditText name = (EditText) edit.findViewById(R.id.spotName);
        // The stored name Home (2 Main St) is split back into the name and the address.
        assertEquals("Home", name.getText().toString().trim());
        assertEquals("2 Main St", ((TextView) edit.findViewById(R.id.spot_dialog_tv_address)).getText().toString());
        Button save = edit.getButton(DialogInterface.BUTTON_POSITIVE);
        // Save is enabled at once because the spot already has a location.
        assertTrue(save.isEnabled());
        name.setText("Gym");
        click(save);

        assertEquals("Gym (2 Main St)", spots().getSpot(2).getNameWithAddress());
        ListView list = (ListView) find(a, R.id.activity_my_spots_list);
        assertEquals("Gym (2 Main St)",
                ((TextView) list.getChildAt(1).findViewById(R.id.spots_list_spot_name)).getText().toString());
    }

    @Test
    public void deleteAsksFirstAndTheHeaderCannotBeDeleted() {
        MySpotsActivity a = startWithHome();
        tapRow(a, 0);
        Dialog header = latestDialog();
        // The header row's dialog hides delete, so the parking spot cannot be removed.
        assertEquals(View.GONE, header.findViewById(R.id.delete_button).getVisibility());
        header.dismiss();

        tapRow(a, 1);
        click(latestDialog().findViewById(R.id.delete_button));
        AlertDialog confirm = latestAlert();
        assertEquals("Delete Home  ?", shadowOf(confirm).getTitle().toString());
        click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        // Cancelling the confirmation keeps spot 2.
        assertEquals(2, spots().getSpot(2).getSpotId());

        tapRow(a, 1);
        // A dialog is opened on row 1 and left open while a second dialog deletes the spot.
        Dialog second = latestDialog();
        tapRow(a, 1);
        click(latestDialog().findViewById(R.id.delete_button));
        AlertDialog yes = latestAlert();
        click(yes.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(null, spots().getSpot(2));
        assertEquals(1, ((ListView) find(a, R.id.activity_my_spots_list)).getAdapter().getCount());

        // A second dialog still open on the deleted row has nothing left to delete.
        click(second.findViewById(R.id.delete_button));
        assertSame(yes, latestAlert());
    }
}
