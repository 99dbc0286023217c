/*
 * Wraps the system LocationManager in one shared instance that collects fixes from the network and
 * GPS providers. Each fix goes through makeUseOfNewLocation, which keeps it only if
 * GeoUtils.isBetterLocation prefers it over the current one, then pushes the kept fix to each
 * registered listener. Listeners are told apart by getListenerId: a duplicate id is rejected on
 * register, and matching ids are removed on unregister. start begins the updates and stop removes
 * them; a one-shot request passes through the same filter while still reaching the caller's own
 * listener.
 */
package com.bravefen.peekapark.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.galrino.GeoUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyLocation {

  /**
   * Created on the first getInstace call, then shared by all later callers.
   */
  private static MyLocation sInstance = null;
  private Context mCtx;
  /**
   * Registered listeners in registration order; notifyListeners calls them in this order.
   */
  private ArrayList<IGetMyLocationListener> mListeners;
  /**
   * Best fix seen so far; null until the first fix is accepted.
   */
  private Location mCurrentLocation;
  private LocationManager mLocationManager;
  


  // Define a listener that responds to location updates
  LocationListener mLocationListener = new LocationListener() {
      // Fixes from every provider, including one-shot requests, pass through the better-location
      // filter here.
      public void onLocationChanged(Location location) {
        // Called when a new location is found by a location provider.
        makeUseOfNewLocation(location);
      }

      // Status and provider changes are ignored; only fixes are acted on.
      public void onStatusChanged(String provider, int status, Bundle extras) {}

      public void onProviderEnabled(String provider) {}

      public void onProviderDisabled(String provider) {}
    };

  /**
   * Only the context from the first call is used; later calls return the same instance and ignore
   * their argument.
   */
  public static MyLocation getInstace(Context ctx) {

    if (sInstance == null) {
      sInstance = new MyLocation(ctx);
    }
    return sInstance;

  }

  /**
   * Requests updates from the network and GPS providers with a 1000 ms minimum interval and no
   * minimum distance, all delivered to mLocationListener, so the single removeUpdates in stop ends
   * them all.
   */
  public void start() {
    // Register the listener with the Location Manager to receive location updates
    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListener);
    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
    // Same listener on the network provider with no minimum interval.
    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
  }

  public void stop() {
    mLocationManager.removeUpdates(mLocationListener);
  }


  /**
   * Asks for one fix from the given provider, delivered on the given looper's thread. The merger
   * calls the internal listener first, so the fix is filtered and broadcast before the caller's
   * listener sees it.
   */
  public void reqeustSingleLocation(LocationListener listener, Looper looper, String provider){
    
  	final LocationListener fListener = listener;
  	
  	// forwards every callback to both the internal listener and the caller's listener
  	LocationListener merger = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			MyLocation.this.mLocationListener.onStatusChanged(provider, status, extras);
			fListener.onStatusChanged(provider, status, extras);
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			MyLocation.this.mLocationListener.onProviderEnabled(provider);
			fListener.onProviderEnabled(provider);
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			MyLocation.this.mLocationListener.onProviderDisabled(provider);
			fListener.onProviderDisabled(provider);
			
		}
		
		@Override
		public void onLocationChanged(Location location) {
			MyLocation.this.mLocationListener.onLocationChanged(location);
			fListener.onLocationChanged(location);
		}
	};

    mLocationManager.requestSingleUpdate(provider, merger, looper);
  }



  /**
   * Does nothing until a fix exists; null entries in the list are skipped.
   */
  private void notifyListeners(){
    if(mCurrentLocation != null){
      for(IGetMyLocationListener listener : mListeners){
        if(listener != null){
          listener.onLocationUpdate(mCurrentLocation);
        }
      }
    }
  }

  /**
   * A duplicate id throws before the list changes. A new listener gets the current fix at once
   * instead of waiting for the next provider update.
   */
  public void registerListener(IGetMyLocationListener listener) throws Exception {
    for(IGetMyLocationListener l : mListeners){
      if(l.getListenerId().equals(listener.getListenerId())){
        throw(new Exception("listener id " + l.getListenerId() +" already exists"));
      }
    }

    mListeners.add(listener);
    if(mCurrentLocation != null){
      listener.onLocationUpdate(mCurrentLocation);
    }
  }


  /**
   * Matches by id, not by object, so a different object with the same id is also removed.
   */
  public void unregisterListener(IGetMyLocationListener listener) {
    for (int i = 0; i < this.mListeners.size(); i++){
      if(this.mListeners.get(i).getListenerId().equals(listener.getListenerId())){
        this.mListeners.remove(i);
      }
    }

  }

  /**
   * The LocationManager is obtained once from the context kept for the instance's lifetime.
   */
  private MyLocation(Context ctx) {
    mCtx = ctx;
    mListeners = new ArrayList<IGetMyLocationListener>();
    mLocationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);

  }

  /**
   * Receive the new location, if it is better replace the old
   * location and notify listeners.
   * @param location
   */
  private void makeUseOfNewLocation(Location location) {
    // A rejected fix changes nothing and notifies no one.
    if (GeoUtils.isBetterLocation(location, mCurrentLocation)) {
      mCurrentLocation = location;
      notifyListeners();
    }
  }

  /**
   * Reports only whether the GPS provider is switched on, not whether a fix is available.
   */
  public boolean isGPSEnable(){
    LocationManager service = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
    return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /**
   * Returns at most one address, or null when the location is null or geocoding throws.
   */
  public static List<Address> getReverseGeoLocation(Context ctx, Location loc){
    List<Address> addresses = null;
    try {
      Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());

      if((loc != null) && (geocoder != null)) {
        addresses = geocoder.getFromLocation(
            loc.getLatitude(),
            loc.getLongitude(),
            // get just a single address.
            1);
      }else{
        BugSenseHandler.sendEvent("(mLoaction != null) && (geocoder != null) was false");
      }

    } catch(Exception e) {
      //do nothing, maybe no internet

    }

    return addresses;
  }
};
