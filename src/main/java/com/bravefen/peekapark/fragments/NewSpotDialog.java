/*
 * Collects a parking spot's name, photo, coordinates and street address in an alert dialog and
 * hands them to the host activity through OnNewSpotDialogListener on Save, or reports Discard. For
 * a new or just-parked spot, showing the dialog starts a location search with Save disabled.
 * Location callbacks store the fix, reverse-geocode it and post the address to the UI, which
 * re-enables Save. For a just-parked spot the user hasn't touched, that re-enabling presses Save
 * itself. Tapping the picture launches the camera, and onActivityResult decodes the photo back
 * into the dialog.
 */
package com.bravefen.peekapark.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravefen.peekapark.PeekApp;
import com.bravefen.peekapark.R;
import com.bravefen.peekapark.data.Spot;
import com.bravefen.peekapark.location.MyLocation;
import com.galrino.CollectionUtils;
import com.galrino.GeoUtils;
import com.galrino.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Semaphore;

public class NewSpotDialog extends PeekerDialogFragment implements
		GeoUtils.onBravefenLocationFound {

	public interface OnNewSpotDialogListener {
		public void onDiscard();

		public void onSave(int id, String spotName, Bitmap picture,
				double longitude, double latitude, float accuracy,
				String address);
	}

	// Constants
	protected static final int TAKE_PICTURE = 0;
	/**
	 * Passed with 0L to GeoUtils.bravefenGetLocation when onShow starts the search.
	 */
	private static final long FIVE_SECONDS = 5000L;
	/**
	 * Accuracy bound in metres below which an intermediate fix is accepted at once in
	 * handleBravefenLocationFound.
	 */
	private static final int TEN_METERS = 10;

	/**
	 * Used for a spot created from scratch; with neither flag set the new-spot title is shown, and
	 * Save waits for a location.
	 */
	public static NewSpotDialog newInstance() {
		NewSpotDialog frag = new NewSpotDialog();
		Bundle args = new Bundle();
		// NEW_SPOT marks a new spot, and onShow uses it to start a location search. No other
		// arguments are set, so the doubles read 0 and the strings read null.
		args.putInt("id", Spot.NEW_SPOT);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * picUri must be non-null because its string form is stored; "justparked" and "editmode" are
	 * not set, so both read false and any id other than NEW_SPOT makes Save available at once.
	 */
	public static NewSpotDialog newInstance(int id, String name, Uri picUri,
			double latitude, double longitude, float accuracy, String address) {
		NewSpotDialog frag = new NewSpotDialog();
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("name", name);
		args.putString("pic", picUri.toString());
		args.putDouble("longitude", longitude);
		args.putDouble("latitude", latitude);
		args.putFloat("accuracy", accuracy);
		args.putString("address", address);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Copies a stored spot into the arguments; spot.getImgUri() must be non-null. With
	 * isJustParked true, a location search runs even for an existing id and a found fix replaces
	 * the stored coordinates.
	 */
	public static NewSpotDialog newInstance(Spot spot, boolean isJustParked,
			boolean isEditMode) {
		NewSpotDialog frag = new NewSpotDialog();
		Bundle args = new Bundle();
		args.putBoolean("justparked", isJustParked);
		args.putBoolean("editmode", isEditMode);
		args.putInt("id", spot.getSpotId());
		args.putString("name", spot.getName());
		args.putString("pic", spot.getImgUri().toString());
		args.putDouble("longitude", spot.getLongitude());
		args.putDouble("latitude", spot.getLatitude());
		args.putFloat("accuracy", spot.getAccuracy());
		args.putString("address", spot.getAddress());
		frag.setArguments(args);
		return frag;
	}

	private AlertDialog mDialog;

	private TextView mGettingLocation;
	private OnNewSpotDialogListener mCallback;
	private View mView;
	private EditText mSpotNameField;
	private ProgressDialog mLocatingProgressDialog;
	private double mLongitude;
	private double mLatitude;
	private float mAccuracy;
	private PeekApp mApp;
	protected Uri mImageUri;
	private ImageView mSpotPicture;
	private Bitmap mImageBitmap = null;
	private String mAddress;
	private TextView mAddressTV;
	private boolean mIsJustParked;
	private boolean mEditAction;
	/**
	 * Single permit taken around the two UI posts and in onDestroy, so destruction waits until a
	 * check-then-post already under way has finished.
	 */
	private Semaphore mutex = new Semaphore(1);
	/**
	 * Set once a fix under TEN_METERS arrives for a just-parked spot; after that the best-location
	 * callback no longer overwrites the coordinates.
	 */
	private boolean mFirstAttemptForLocationSuccess = false;

	/**
	 * Set when the user taps the picture or the name field; only then does a just-parked dialog
	 * stop saving itself when the location arrives.
	 */
	private boolean mDialogTouched = false;
	private boolean mIsEditMode = false;

	/**
	 * Bundle getters return false, 0 or null for keys a factory did not set. An existing name is
	 * selected in full, so typing replaces it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mApp = (PeekApp) getActivity().getApplication();

		mLocatingProgressDialog = new ProgressDialog(getActivity());
		mLocatingProgressDialog
				.setTitle(getString(R.string.progress_dialog_locating_spot));

		mIsJustParked = getArguments().getBoolean("justparked");
		mIsEditMode = getArguments().getBoolean("editmode");
		final int id = getArguments().getInt("id");
		String name = getArguments().getString("name");
		String pic = getArguments().getString("pic");
		mLongitude = getArguments().getDouble("longitude");
		mLatitude = getArguments().getDouble("latitude");
		mAccuracy = getArguments().getFloat("accuracy");
		mAddress = getArguments().getString("address");

		mView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_new_spot, null);

		mSpotNameField = (EditText) mView.findViewById(R.id.spotName);
		mSpotPicture = (ImageView) mView.findViewById(R.id.picture);
		mGettingLocation = (TextView) mView.findViewById(R.id.getting_location);
		mAddressTV = (TextView) mView.findViewById(R.id.spot_dialog_tv_address);

		if (name != null && name.length() != 0) {
			mSpotNameField.setText(name);
			mSpotNameField.setSelection(0, name.length());
		}

		if (pic != null && pic.length() != 0) {
			mSpotPicture.setImageURI(Uri.parse(pic));
		}

		if (mAddress != null && mAddress.length() != 0) {
			mAddressTV.setText(mAddress);
		}

		mSpotPicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTracker.sendEvent("ui_action", "button_press",
						"spot_take_picture", 0L);

				mDialogTouched = true;

				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

				// Every capture writes the same SpotPic.jpg on external storage, so each photo
				// replaces the last; mImageUri is kept for onActivityResult to read it back.
				File photo = new File(Environment.getExternalStorageDirectory(),
						"SpotPic.jpg");
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photo));
				mImageUri = Uri.fromFile(photo);

				startActivityForResult(intent, TAKE_PICTURE); // start image
																// capture
																// activity

			}
		});

		// Edit mode wins over just parked, which wins over the plain new-spot title.
		mDialog = new AlertDialog.Builder(getActivity())
				.setTitle(
						mIsEditMode ? R.string.edit_spot : mIsJustParked ? R.string.last_parking_spot
								: R.string.new_spot_dialog_title)
				.setView(mView)
				.setPositiveButton(R.string.save,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mTracker.sendEvent("ui_action",
										"button_press",
										"spot_saved",
										0L);
								// The id captured from the arguments is passed back unchanged, so
								// a new spot is reported with NEW_SPOT; the bitmap is null unless
								// a photo was taken in this dialog, and the name may be empty.
								String currentSpotName = mSpotNameField
										.getEditableText().toString();

								mCallback.onSave(id, currentSpotName,
										mImageBitmap, mLongitude, mLatitude,
										mAccuracy, mAddress);
							}
						})
				.setNegativeButton(R.string.discard,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								mTracker.sendEvent("ui_action",
										"button_press",
										"spot_discarded",
										0L);

								mCallback.onDiscard();
							}
						}).create();

		/*
		 * Existing spots can be saved right away; otherwise the save button
		 * stays disabled until a location is found.
		 */
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {

				// Runs once the dialog's buttons exist, which enableSaveButton needs. An existing
				// spot opened for editing gets Save at once, while newInstance() or a just-parked
				// spot starts the search and shows the getting-location text on a disabled button.
				if (id != Spot.NEW_SPOT && mIsJustParked != true) {
					enableSaveButton(true);

				} else {
					GeoUtils.bravefenGetLocation(getActivity()
							.getApplicationContext(), 0L, FIVE_SECONDS,
							NewSpotDialog.this);
					enableSaveButton(false);
				}
			}
		});

		mSpotNameField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialogTouched = true;
			}
		});

		return mDialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAKE_PICTURE:
			if (resultCode == Activity.RESULT_OK) {
				getActivity().getContentResolver().notifyChange(mImageUri, null);
				ContentResolver cr = getActivity().getContentResolver();
				try {
					InputStream is = cr.openInputStream(mImageUri);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes one pixel in eight along each side, so a 3264 by 2448 photo becomes
					// 408 by 306; a failure that throws is logged and leaves the previous bitmap.
					options.inSampleSize = 8;
					mImageBitmap = BitmapFactory.decodeStream(is, null, options);
					is.close();
					mSpotPicture.setImageBitmap(mImageBitmap);

				} catch (Exception e) {
					Logger.e("Camera", e.toString());
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallback = (OnNewSpotDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnNewSpotDialogListener");
		}
	}

	private void showError() {
		Toast.makeText(getActivity().getApplicationContext(),
				"Unable to identify or save location", Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Enable disable the save button according to the flag value 'enabled'.
	 * While the location is being found the button is disabled. For a just
	 * parked spot that the user hasn't touched, enabling saves it at once.
	 * 
	 * @param enabled
	 *            specifies if the save button is enabled.
	 */
	private void enableSaveButton(boolean enabled) {

		// getButton returns null until the dialog has been shown, and then nothing changes.
		Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);

		if (button != null) {

			if (enabled) {

				if (mIsJustParked == true && !mDialogTouched) {

					// performClick runs the Save listener, so onSave is sent with the just-found
					// coordinates and address and the dialog closes as after a normal Save.
					button.performClick();
					Toast.makeText(getActivity(), "Last parking spot saved",
							Toast.LENGTH_LONG).show();

				} else {
					button.setEnabled(enabled);
					button.setText(R.string.save);
				}

			} else {
				button.setEnabled(enabled);
				button.setText(R.string.getting_location);
			}
		}
	}

	/**
	 * A new spot with no coordinates yet (mLatitude 0) takes the best fix, and once an accurate
	 * fix has set mLatitude it is ignored. A just-parked spot takes it unless a fix under ten
	 * metres already came, so a 25 m best fix is used only when no 6 m fix arrived first.
	 */
	@Override
	public void handleBravefenBestLocationFound(Location location) {

		if (mLatitude == 0 && mIsJustParked != true) {
			handleLocationChanged(location);
		}

		if (mIsJustParked == true) {

			if (!mFirstAttemptForLocationSuccess) {
				handleLocationChanged(location);
			}

		}
	}

	@Override
	public void handleBravefenLocationFound(Location location) {
		// A 9.5 m fix is accepted and a 10 m one is not; accepted fixes are applied each time, so
		// later accurate fixes replace earlier ones.
		if (location.getAccuracy() < TEN_METERS) {
			handleLocationChanged(location);

			if (mIsJustParked == true) {
				mFirstAttemptForLocationSuccess = true;
			}
		}

	}

	/**
	 * Save was disabled when the search started, so only its text changes and saving stays
	 * impossible; the post is skipped when the fragment has no activity.
	 */
	@Override
	public void handleBravefenLocationNotFound() {
		aquireMutex();
		Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mDialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setText(R.string.no_location_found);
				}
			});
		}
		releaseMutex();
	}

	/**
	 * Serialises fixes from the different callbacks so the three coordinate fields are written as
	 * one set before geocoding. A null location shows a toast and keeps the stored values.
	 */
	private synchronized void handleLocationChanged(Location location) {

		if (location != null) {
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			mAccuracy = location.getAccuracy();

			getReverseGeoLocation(location);

		} else {
			showError();
		}
	}

	/**
	 * Looks up addresses for the fix synchronously and keeps the first line of the first result,
	 * or null for an empty list. The posted part stores it, shows it or a no-address text, copies
	 * it into the name field only when that is empty, then enables Save.
	 */
	private void getReverseGeoLocation(Location loc) {
		if (getActivity() != null) {

			List<Address> addresses = MyLocation.getReverseGeoLocation(
					getActivity().getApplicationContext(), loc);

			final String addressLine = (!CollectionUtils
					.isEmpty(addresses)) ? addresses.get(0).getAddressLine(0)
					: null;

			aquireMutex();
			Activity act = getActivity();
			if (act != null) {
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							mAddress = addressLine;
							mAddressTV
									.setText((addressLine == null) ? getString(R.string.no_address_found) : addressLine);

							if (mAddress != null
									&& mSpotNameField.getText().toString()
											.equals("")) {
								mSpotNameField.setText(mAddress);
							}

							enableSaveButton(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			releaseMutex();
		}
	}

	@Override
	public void onDestroy() {
		aquireMutex();
		super.onDestroy();
		releaseMutex();
	}

	/**
	 * If the wait is interrupted, the stack trace is printed and the caller carries on.
	 */
	private void aquireMutex() {
		try {
			mutex.acquire();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}

	private void releaseMutex() {
		mutex.release();
	}

}
