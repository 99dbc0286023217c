/*
 * Lists the saved spots under a header row that always shows the spot with id 1, the parking spot.
 * On first run it seeds a spot from the last known location. Park-here shows NewSpotDialog for
 * spot 1, and the location callbacks then move spot 1 to the first accepted fix. mFoundLocation
 * and mShowEditDialog carry state between parkHere and those callbacks. Saves, edits and deletes
 * each close the adapter's cursor and swap in a fresh one from the provider.
 */
package com.bravefen.peekapark.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravefen.peekapark.PeekApp;
import com.bravefen.peekapark.R;
import com.bravefen.peekapark.adapters.SpotsAdapter;
import com.bravefen.peekapark.data.Spot;
import com.bravefen.peekapark.data.SpotsProvider;
import com.bravefen.peekapark.fragments.ActionDialog;
import com.bravefen.peekapark.fragments.NewSpotDialog;
import com.bravefen.peekapark.location.MyLocation;
import com.bravefen.peekapark.widget.ParkingWidget;
import com.galrino.CollectionUtils;
import com.galrino.GeoUtils;
import com.facebook.Settings;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * This activity is used to list all user spots and also to park and navigate to
 * your car.
 * 
 */

public class MySpotsActivity extends BaseActivity implements
		NewSpotDialog.OnNewSpotDialogListener, GeoUtils.onBravefenLocationFound, View.OnClickListener,
		AdapterView.OnItemClickListener, ActionDialog.OnActionListener {

	// progress dialogs
	private ProgressDialog mAddSpotProgressDialog;
	private PeekApp mApp;

	// List of user spots with new spot option on top.
	private ListView mMySpotsListView;
	/**
	 * Holds the list cursor; every change closes the old cursor before changeCursor, and onDestroy
	 * closes the last one.
	 */
	private SpotsAdapter mAdapter;

	// The last saved spot.
	private View mHeaderView;

	private ImageButton mNavigateToParking;
	private ImageButton mParkHerBtn;

	/**
	 * Cleared by parkHere and set by the first location that handleLocationChanged accepts, so one
	 * parking attempt stores at most one fix.
	 */
	private boolean mFoundLocation;
	/**
	 * Chosen by parkHere; after a fix is stored, true opens the edit dialog and false shows the
	 * success toast.
	 */
	private boolean mShowEditDialog;

	/**
	 * Appended to the external storage root when saving pictures.
	 */
	public final static String APP_IMAGE_PATH = "/Peekapark/img/";
	private SpotsProvider mSpotsProvider;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_spots);

		
		mApp = (PeekApp) this.getApplication();
		mSpotsProvider = SpotsProvider.getInstace(this);


		// -1 only before any version was stored, which makes this a first-run check.
		if (mApp.getLastInstalledVersionCode() == -1) {

			// Insert the parking spot with a default picture and the last
			// known location
			Location lastLocation = GeoUtils.getLastKNownLocation(this);
			// Without a last known location, a Location with provider "Mock" is used, which has
			// latitude and longitude 0.
			if (lastLocation == null) {
				lastLocation = new Location("Mock");
			}
			// Points the seeded spot's thumbnail at a drawable bundled with the app.
			Uri b =  Uri.parse("android.resource://com.bravefen.peekapark/drawable/ic_default_thumbnail");
			// The arguments are name, image URI, longitude, latitude, then accuracy, with
			// longitude before latitude.
			mSpotsProvider
					.insertNewSpot(getString(R.string.last_parking_spot),
							b.toString(), lastLocation.getLongitude(), lastLocation.getLatitude(),
							0f);
		}

		// init progress dialog.
		mAddSpotProgressDialog = new ProgressDialog(MySpotsActivity.this);
		mAddSpotProgressDialog
				.setTitle(getString(R.string.progress_dialog_locating_spot));

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			boolean widgetParking = b.getBoolean(ParkingWidget.WIDGET_PARK_HERE);
			// A widget launch with WIDGET_PARK_HERE runs parkHere(true), so a fix opens the edit
			// dialog instead of the toast.
			if (widgetParking) {// Start activity with Park here.
				PeekApp.sendTrackingEvent(this, "ui_action", "widget", "park_here", 0);
				parkHere(true);
			}

		}

		// Init UI components.
		mNavigateToParking = (ImageButton) findViewById(R.id.activity_my_spots_take_to_my_car_button);
		mParkHerBtn = (ImageButton) findViewById(R.id.activity_my_spots_park_here_button);
		TextView addSpotButton = (TextView) findViewById(R.id.activity_my_spots_list_add_spot_button);

		mNavigateToParking.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PeekApp.sendTrackingEvent(MySpotsActivity.this,"ui_action", "button_press", "take_to_car", 0);
				// Id 1 is the parking spot; openNavigateToSpot does nothing if it is missing.
				mApp.openNavigateToSpot(MySpotsActivity.this, 1);
			}
		});

		mParkHerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PeekApp.sendTrackingEvent(MySpotsActivity.this,"ui_action", "button_press", "parked_here", 0);
				parkHere(false);
			}
		});

		addSpotButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PeekApp.sendTrackingEvent(MySpotsActivity.this,"ui_action", "button_press", "add_spot", 0);
				DialogFragment newFragment = NewSpotDialog.newInstance();
				newFragment.show(getSupportFragmentManager(), "dialog");

			}
		});

		mMySpotsListView = (ListView) findViewById(R.id.activity_my_spots_list);
		// Add the header view.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The header reuses the row layout. It is added before setAdapter, which older ListView
		// versions require.
		mHeaderView = inflater.inflate(R.layout.row_my_spots,
				mMySpotsListView, false);
		mHeaderView.setBackgroundColor(getResources().getColor(
				R.color.row_special_line));

		setHeadersDetails();
		mMySpotsListView.addHeaderView(mHeaderView);

		// This cursor is owned by the adapter and closed in onDestroy or when replaced.
		Cursor c = mSpotsProvider.getSpotsListViewCursor();

		mAdapter = new SpotsAdapter(this, c);
		mMySpotsListView.setAdapter(mAdapter);
		mMySpotsListView.setOnItemClickListener(this);

	}

	/**
	 * super is not called, so no view or fragment state is saved in the bundle.
	 */
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Resets both flags for a new attempt, then shows NewSpotDialog for spot 1. If spot 1 does not
	 * exist, no dialog is shown.
	 */
	protected void parkHere(boolean showEditDialog) {
		mShowEditDialog = showEditDialog;
		mFoundLocation = false;
		
		Spot spot = mSpotsProvider.getSpot(1);
		if (spot!= null){
			DialogFragment newFragment = NewSpotDialog.newInstance(spot, true,
					false);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}

	private void dismisProgressDialog() {
		if (mAddSpotProgressDialog.isShowing()) {
			mAddSpotProgressDialog.dismiss();
		}
	}

	private void showError() {
		// show error message to user dialog.
		dismisProgressDialog();
		// The toast is posted with runOnUiThread so it works whichever thread calls showError.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(MySpotsActivity.this,
						"Unable to identify or save location",
						Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	private void showSuccess() {
		if (mAddSpotProgressDialog.isShowing() == true) {
			mAddSpotProgressDialog.dismiss();
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(MySpotsActivity.this,
						"spot saved", Toast.LENGTH_LONG);
				toast.show();
			}
		});

	}

	@Override
	public void onDestroy() {
		// Closes the list's cursor and the provider obtained in onCreate.
		mAdapter.getCursor().close();
		// The cursor is closed before the provider it came from.
		mSpotsProvider.close();
		super.onDestroy();
	}

	/**
	 * Fills the header from spot 1; if that spot is missing, the header keeps its inflated
	 * content. The navigate listener is set again on each call and replaces the previous one.
	 */
	private void setHeadersDetails() {// Setup the parking spot header.
		Spot s = mSpotsProvider.getSpot(1);

		if (s != null) {
			mHeaderView.setBackgroundColor(getResources().getColor(
					R.color.row_special_line));
			ImageView spotThumbnail = (ImageView) mHeaderView
					.findViewById(R.id.row_spot_thumbnail);
			TextView spotNameTV = (TextView) mHeaderView
					.findViewById(R.id.spots_list_spot_name);

			ImageView spotButtonNav = (ImageView) mHeaderView
					.findViewById(R.id.row_spot_btn_navigate);
					spotButtonNav.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PeekApp.sendTrackingEvent(MySpotsActivity.this, "ui_action", "button_press", "spot_header_navigate", 0);
							mApp.openNavigateToSpot(MySpotsActivity.this, 1);
						}
					});

			spotNameTV.setText(s.getName());
			// An empty URI string keeps the layout's default thumbnail.
			if (!(s.getImgUri().toString().equals(""))) {
				spotThumbnail.setImageURI(s.getImgUri());
			}
		}
	}

	@Override
	public void onSave(int spotId, String spotName, Bitmap picture,
			double longitude, double latitude, float accuracy, String address) {

		// Stays "" without a stored picture; setHeadersDetails skips an empty URI.
		String picUriString = ""; // Default value to insert into the DB.
		if (picture != null) {
			// The file name is the last spot id plus one for both inserts and edits; for example,
			// a last id of 7 gives 8.jpg.
			String imageName = String.valueOf(mSpotsProvider.getLastSpotID()+1);
			picUriString = saveSpotImageToStorage(picture, imageName);
			// A picture that could not be stored leaves the spot as if none was taken.
			if (picUriString == null)
				picUriString = "";
		}

		// New spots get the address merged into the stored name, while edits keep the name and
		// pass the address separately.
		if (spotId == Spot.NEW_SPOT) {
			String spotNameWithAddress=Spot.getSpotNameWithAddress(spotName, address);
			mSpotsProvider.insertNewSpot(spotNameWithAddress, picUriString,
					longitude, latitude, accuracy);
			PeekApp.sendTrackingEvent(this, "data_action", "spot_new", spotNameWithAddress, 0);
		} else {
			// Uri.parse("") is stored when there is no picture, which setHeadersDetails then
			// skips.
			Spot s = new Spot(spotId, spotName, Uri.parse(picUriString),
					longitude, latitude, accuracy, address);
			mSpotsProvider.updateParkingSpot(spotId, s);
			PeekApp.sendTrackingEvent(this, "data_action", "spot_modified", spotName, 0);
		}

		// The list is refreshed after every save so the new or changed row appears.
		Cursor oldCursor = mAdapter.getCursor();
		oldCursor.close();
		Cursor c = mSpotsProvider.getSpotsListViewCursor();
		mAdapter.changeCursor(c);
		// Update header if it was the parking spot (id=1) that was modified
		if (spotId == 1) {
			setHeadersDetails();
		}

	}

	@Override
	public void onPostResume() {
		super.onPostResume();

	}

	@Override
	public void onDiscard() {

	}

	/**
	 * Writes the bitmap as a JPEG at quality 85 under APP_IMAGE_PATH, then registers it with
	 * MediaStore. It returns the MediaStore URI string, or null when writing fails. The result of
	 * mkdirs is ignored, and a directory that cannot be created surfaces as FileNotFoundException.
	 */
	private String saveSpotImageToStorage(Bitmap pic, String name) {
		String picUriString = null;

		try {
			String path = Environment.getExternalStorageDirectory().toString()
					+ APP_IMAGE_PATH;
			File dir = new File(path);
			dir.mkdirs();
			File file = new File(path, name + ".jpg");
			FileOutputStream fOut = new FileOutputStream(file);
			try {
				pic.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				fOut.flush();
			} finally {
				// Closed in finally so the file handle is released even if compress or flush
				// throws.
				fOut.close();
			}
			// The spot stores the URI returned by MediaStore, not the path of the file written
			// above.
			picUriString = MediaStore.Images.Media.insertImage(
					this.getContentResolver(), file.getAbsolutePath(),
					file.getName(), file.getName());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return picUriString;

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The install is reported with FB_APP_ID on every resume.
		Settings.publishInstallAsync(this, PeekApp.FB_APP_ID);
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the tracker follows the activity's visible
		// lifetime.
		EasyTracker.getInstance().activityStart(this);
		
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		
	}

	@Override
	public void handleBravefenBestLocationFound(Location location) {
		// A best-location result is taken at any accuracy, provided no fix has been taken yet.
		if (!mFoundLocation) {
			handleLocationChanged(location);
		}
	}

	@Override
	public void handleBravefenLocationFound(Location location) {
		// Accuracy is in meters: a fix within 10 m is taken as soon as it arrives, unless one was
		// already taken.
		if (location.getAccuracy() < 10 && !mFoundLocation) {
			handleLocationChanged(location);
		}

	}

	@Override
	public void handleBravefenLocationNotFound() {
		// A failed lookup only shows the error; the flags stay as parkHere left them.
		showError();
	}

	/**
	 * Only the first non-null location of a parking attempt is stored. A null location, or any
	 * later call once mFoundLocation is set, goes to the error path; parkHere clears the flag.
	 */
	private synchronized void handleLocationChanged(Location location) {
		if (!mFoundLocation && location != null) {
			mFoundLocation = true;
		} else {
			showError();
			return;
		}

		List<Address> finalAdd = MyLocation.getReverseGeoLocation(
				getApplicationContext(), location);
		String address;
		if (!CollectionUtils.isEmpty(finalAdd)) {
			Address a = finalAdd.get(0);
			address = a.getAddressLine(0);
		} else {
			address = getString(R.string.no_address_found);
		}

		// If the update fails, mFoundLocation stays true, so further callbacks also report errors
		// until parkHere runs again.
		if (mSpotsProvider.changeSpotLocation(1, location) == false) {
			showError();
			return;
		}

		if (mShowEditDialog) {
			// Spot 1 is read back so the dialog shows the location just stored.
			Spot spot = mSpotsProvider.getSpot(1);
			DialogFragment newFragment = NewSpotDialog.newInstance(spot, false,
					false);
			newFragment.show(getSupportFragmentManager(), "dialog");
		} else {
			showSuccess();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View item, int pos, long id) {


		// The header row sits at position 0, so pos counts it too.
		DialogFragment newDialog = ActionDialog.newInstance(id, pos);
		newDialog.show(this.getSupportFragmentManager(), "action_dialog");

	}

	@Override
	public void onClick(View v) {
	

	}

	@Override
	public void onEdit(int id, long posInDB) { // *Position in DB* = index in the
												// DB table + 1
												// id is 0 in the case of the
												// saved spot .
		PeekApp.sendTrackingEvent(this, "ui_action", "button_press", "item_edit", 0);
		Spot spot;
		// The header is always spot 1; other rows use posInDB as the spot id.
		if (id == 0) {
			spot = mSpotsProvider.getSpot(1);
		} else {
			spot = mSpotsProvider.getSpot((int) posInDB);
		}
		if (spot != null) {
			DialogFragment newFragment = NewSpotDialog.newInstance(spot, false,
					true);
			newFragment.show(getSupportFragmentManager(), "dialog");
		} else if (posInDB > 1) {
			showError();
		}
	}

	@Override
	public void onDelete(int id, final long posInDB) {
		// A row deleted from another dialog has nothing left to delete.
		Spot spot = mSpotsProvider.getSpot((int) posInDB);
		if (spot == null)
			return;
		// Deletion waits for confirmation. Yes deletes by posInDB and refreshes the list cursor,
		// and No does nothing.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.confirm_delete) + " "+spot.getName()+" ?")
		
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				PeekApp.sendTrackingEvent(MySpotsActivity.this, "ui_action", "button_press", "item_delete", 0);
				mSpotsProvider.deleteParkingSpot(posInDB);
				Cursor oldCursor = mAdapter.getCursor();
				oldCursor.close();
				Cursor c = mSpotsProvider.getSpotsListViewCursor();
				mAdapter.changeCursor(c);
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).create();
		dialog.show();
		
		
		
	}

}
