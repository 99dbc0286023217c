/*
 * Holds one parking spot: id, name, image URI, coordinates and accuracy. The address has no field
 * of its own and is kept inside the name as a trailing " (address)" suffix. getName and getAddress
 * split that suffix at the last '(', while setName, setAddress and the seven-argument constructor
 * write it. getLocation turns the coordinates and accuracy into an android.location.Location.
 */
package com.bravefen.peekapark.data;

import android.location.Location;
import android.net.Uri;

public class Spot {
    
    /**
     * Key used for the spot id in intent extras, as read by NavigationActivity.
     */
    public static final String SPOT_ID = "spot_id";
    public final static String NO_ADDRESS = "No address found";
    public final static int NEW_SPOT = -1;
    
	private int mSpotId;
	private String mName;
	private Uri mImgUri;
	private double mLongitude;
	private double mLatitude;
	private float mAccuracy;
	
	public Spot(int id, String spotName, Uri imgUri, double longitude, double latitude, float accuracy){
        mSpotId = id;
        mName = spotName;
        mImgUri = imgUri;
        mLongitude = longitude;
        mLatitude = latitude;
        mAccuracy = accuracy;
	}
	
	public Spot(int id, String spotName, Uri imgUri, double longitude, double latitude, float accuracy, String address){
        mSpotId = id;
        mName = getSpotNameWithAddress(spotName, address);
        mImgUri = imgUri;
        mLongitude = longitude;
        mLatitude = latitude;
        mAccuracy = accuracy;
    }

	
	
	public int getSpotId() {
		return mSpotId;
	}

	public void setSpotId(int mSpotId) {
		this.mSpotId = mSpotId;
	}
	
	public String getName() {
	    String ans = mName;
	    // Cuts at the last '(' without trimming, e.g. "Home (Main St)" gives "Home " with a
	    // trailing space.
	    if (mName.contains("("))
	        ans = mName.substring(0, mName.lastIndexOf('('));
		return ans;
	}
	
	public String getNameWithAddress(){
	    return mName;
	}

	public void setName(String mName) {
		// Keeps the stored address, e.g. a name of "Car (Elm St)" and setName("Work") give "Work
		// (Elm St)".
		this.mName = getSpotNameWithAddress(mName, getAddress());
	}

	public Uri getImgUri() {
		return mImgUri;
	}

	public void setImgUri(Uri mImgUri) {
		this.mImgUri = mImgUri;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}

	public float getAccuracy() {
		return mAccuracy;
	}

	public void setAccuracy(float mAccuracy) {
		this.mAccuracy = mAccuracy;
	}
	
	public Location getLocation(){
	    Location location = new Location(getName());
	    location.setLongitude(getLongitude());
	    location.setLatitude(getLatitude());
	    location.setAccuracy(getAccuracy());
	    
	    return location;
	}
	
	public void setAddress(String address){
	    // Any existing parenthesised suffix, with the space before it, is replaced rather than
	    // added to.
	    if (mName.contains("("))
	        mName = mName.substring(0, mName.lastIndexOf('(')).trim();
	    mName += " (" + address + ")";
	}
	
	public String getAddress(){
	    String ans = NO_ADDRESS;
	    // Only a name ending in ')' counts as having an address, e.g. "Car (Elm St)" gives "Elm
	    // St"; "Car" gives NO_ADDRESS.
	    if (mName.charAt(mName.length() - 1) == ')')
	        ans = mName.substring(mName.lastIndexOf('(') + 1, mName.length() - 1);
	    
	    return ans;
	}
	
	public static String getSpotNameWithAddress(String name, String address){
	    String ans = name;
	    // The suffix is skipped for null or empty input, for NO_ADDRESS, and when the name already
	    // contains the address text, so it is not doubled.
	    if (address != null && address.length() > 0 && !address.equals(NO_ADDRESS) && !name.contains(address))
	        ans += " (" + address + ")";
	    return ans;
	}
	

}
