/*
 * Shows a Google map inside this fragment and draws a route on it. When the first location update
 * arrives from the app's location service, it builds a route URL from the active spot's location
 * to that fix and fetches it on a background task. On the UI thread, the response is parsed into
 * points that are drawn as a blue polyline, and the camera moves to the first point. The points
 * are also kept in a queue. When the map has activated this class as its location source, later
 * fixes feed the map's own location layer; otherwise they are checked against that queue, and a
 * new route is requested when they stray from it.
 */
package com.bravefen.peekapark.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravefen.peekapark.PeekApp;
import com.bravefen.peekapark.R;
import com.bravefen.peekapark.location.IGetMyLocationListener;
import com.galrino.Logger;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts both as the map's LocationSource, which receives activate and deactivate, and as a listener
 * registered with the app's location service.
 */
public class RouteFragment extends PeekerFragment implements LocationSource, IGetMyLocationListener {

  /**
   * Zoom used when no zoom level has been saved, that is when the stored preference reads back as
   * 0.
   */
  private  final float INITIAL_ZOOM_LEVEL = 14f;
  /**
   * Fixed id returned from getListenerId; the location service compares ids to refuse a second
   * registration and to find this listener on removal.
   */
  private static String serialId = "c58beb10-913d-11e2-9e96-0800200c9a66";

  /**
   * Route points from the last parsed response, in route order; null until a route has been
   * parsed.
   */
  private Queue<GeoPoint> mPoints;
  private PeekApp mApp;
  private GoogleMap mGoogleMap;
  private SupportMapFragment mMapFragment;
  private GoogleMapOptions mOptions;
  private View mRoot;
  private Polyline mRoute;
  /**
   * Set from every location update, so it holds the latest device fix, which is used as the
   * route's end point.
   */
  private GeoPoint mDestination;
  /**
   * Map-supplied callback, non-null only between activate and deactivate.
   */
  private OnLocationChangedListener mListener;
  /**
   * True until the first location update, which triggers the one automatic route request.
   */
  private boolean init;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Activity activity = getActivity();
    init = true;

    // app global instances
    mApp = (PeekApp)activity.getApplication();

    try {
      // Prepares Maps helpers such as CameraUpdateFactory for use; a missing Play Services install
      // is ignored here.
      MapsInitializer.initialize(getActivity());
    } catch (GooglePlayServicesNotAvailableException e) {
    }


  }

  @Override
  public void onResume() {
    super.onResume();

    // The map fragment added in onCreateView may not have a map yet at that point, so getMap is
    // retried here, and the map is configured on the first call that gets a non-null one.
    if (mGoogleMap == null) {
      mGoogleMap = mMapFragment.getMap();
      if (mGoogleMap != null) {
        mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.setIndoorEnabled(true);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Makes the map call activate and deactivate on this fragment, which switches
        // onLocationUpdate between feeding the map and checking the route.
        mGoogleMap.setLocationSource(this);

      }
    }


    // Paired with the unregister in onPause, so updates arrive only while the fragment is resumed.
    mApp.registerLocationListener(this);


  }

  @Override
  public void onPause() {

    // The zoom is saved before unregistering, so the next route drawn in handlePlanRoutJson opens
    // at the zoom the user last had.
    if (mGoogleMap == null)
      mGoogleMap = mMapFragment.getMap();

    //save zoom level, when there is a map to read it from
    if (mGoogleMap != null)
      mApp.setMapPreference(PeekApp.MAP_PREFS.ZOOM_LEVEL,mGoogleMap.getCameraPosition().zoom);

    mApp.unregisterLocationListener(this);
    super.onPause();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRoot = inflater.inflate(R.layout.fragment_route, container, false);
    // Map setup needs map_container from the inflated root, so it runs after inflation.
    setUpMapIfNeeded();
    return mRoot;
  }

  private void setUpMapIfNeeded() {

    // Do a null check to confirm that we have not already instantiated the map.
    if (mGoogleMap == null) {

      mOptions = new GoogleMapOptions();
      mOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
          .compassEnabled(false)
          .rotateGesturesEnabled(true)
          .tiltGesturesEnabled(true);


      // The map lives in a child fragment placed in map_container; commit is asynchronous, so
      // getMap right after it may still return null, which is why onResume and handlePlanRoutJson
      // retry.
      mMapFragment = SupportMapFragment.newInstance(mOptions);
      FragmentTransaction fragmentTransaction =
          getChildFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.map_container, mMapFragment);
      fragmentTransaction.commit();
      mGoogleMap = mMapFragment.getMap();
    }
  }

  /**
   * Uses the active spot's location as the source and the latest device fix as the destination;
   * nothing is sent until both exist, and download and drawing happen later through HttpHandler.
   */
  public void planRouteFromCurrentLocation() {
    if(mApp != null && mApp.getActiveSpot() != null){
      Location loc = mApp.getActiveSpot().getLocation();
      if ((loc != null) && (mDestination != null)){
        GeoPoint src = locToE6(loc);
        String url = mApp.getGoogleRoutePlanUrl(src,mDestination);
        new HttpHandler().execute(url );
      }
    }
  }

  /**
   * Runs on the UI thread with the raw response body, which is null when the download failed. It
   * clears the map, replaces the stored route points, then draws the new polyline and centers the
   * camera on its first point.
   */
  public void handlePlanRoutJson(String str){

    if (mGoogleMap == null)
    {
      mGoogleMap = mMapFragment.getMap();
      if(mGoogleMap == null) {
        BugSenseHandler.sendEvent("Map was null");
        return;
      }
    }

    mGoogleMap.clear();
    List<GeoPoint> points = mApp.parseGooglePlanRouteJson(str);
    if(points.size()>0) {
      // Capacity equals the route length, so the poll-then-add rotation in isOnRoute always has
      // room for the re-added point.
      mPoints = new ArrayBlockingQueue<GeoPoint>(points.size());
      mPoints.addAll(points);
    }
    if((points !=null) && (points.size() > 0)){

      // Drops the previous polyline handle; the map itself was already cleared above.
      if (mRoute != null){
        mRoute.remove();
        mRoute = null;
      }

      PolylineOptions rectOptions = getPolylineOptions(points);


      // get user perference for zoom level
      float zoomLevel = mApp.getFloatMapPreference(PeekApp.MAP_PREFS.ZOOM_LEVEL);
      // A saved zoom of 0 counts as no saved value, so on first use the camera opens at 14.
      if(zoomLevel == 0.0f){
        zoomLevel = INITIAL_ZOOM_LEVEL;
      }

      CameraUpdate startLocation = CameraUpdateFactory.newLatLngZoom(rectOptions.getPoints().get(0), zoomLevel);

      mRoute = mGoogleMap.addPolyline(rectOptions);
      mGoogleMap.moveCamera(startLocation);

    }
  }

  private PolylineOptions getPolylineOptions(List<GeoPoint> points) {
    PolylineOptions ans = new PolylineOptions();
    ans.color(Color.BLUE);
    ans.width(5);

    for(GeoPoint p : points){
      ans.add(E6ToLoc(p));
    }

    return ans;
  }

  /**
   * Converts degrees to integer microdegrees by multiplying by 1E6 and truncating toward zero,
   * e.g. latitude 32.5000004 becomes 32500000; a null location gives null.
   */
  private GeoPoint locToE6(Location loc){
    GeoPoint point = null;
    if (loc != null) {
      int locLatitute =  (int)(loc.getLatitude() * 1E6);
      int locLongitute = (int)(loc.getLongitude() *1E6);
      point = new GeoPoint(locLatitute,locLongitute);
    }
    return point;
  }

  /**
   * Inverse of locToE6, e.g. 32500000 microdegrees becomes 32.5 degrees.
   */
  private LatLng E6ToLoc(GeoPoint point){
    double locLatitute = point.getLatitudeE6() / 1E6;
    double locLongitute = point.getLongitudeE6() /1E6;
    return new LatLng(locLatitute,locLongitute);
  }

  /**
   * True when the fix is under 20 metres from any stored route point. Each step polls the head and
   * re-adds it at the tail, so a full pass leaves the order unchanged, but an early match leaves
   * the queue rotated. Example: with points A,B,C and a match at B, the queue ends as C,A,B.
   */
  private boolean isOnRoute(Location curLocation) {
    boolean ans = false;

    if (this.mPoints != null) {
      GeoPoint p;

      // rotate through the queue, keeping all points in it
      int size = mPoints.size();
      for (int i = 0; i < size; i++)
      {
        p = mPoints.poll();
        mPoints.add(p);
        Location loc = new Location("gps");
        loc.setLatitude(p.getLatitudeE6() / 1E6);
        loc.setLongitude(p.getLongitudeE6() / 1E6);
        if (curLocation.distanceTo(loc) < 20)
          return true;
      }
    }
    return ans;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onLocationUpdate(Location location) {


    mDestination = locToE6(location);
    // Only the first fix after onCreate plans a route automatically.
    if(init){
      init = false;
      planRouteFromCurrentLocation();
    }

    // While the map has activated this source, each fix drives the map's my-location dot and the
    // camera follows it; the off-route check runs only when the map is not listening.
    if(mListener != null){
      this.mListener.onLocationChanged(location);
      mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude())));
    }else {
      // Before the first route response is parsed, mPoints is null and no off-route check is made.
      if (mPoints != null) {
        //got wrong way
        if (!isOnRoute(location)) {
          Toast.makeText(getActivity(), "Wrong direction", Toast.LENGTH_SHORT).show();
          planRouteFromCurrentLocation(); //incorrect way. recalc route
        }

      }
    }

  }

  @Override
  public String getListenerId() {
    return serialId;
  }

  @Override
  public void activate(OnLocationChangedListener onLocationChangedListener) {
    // Called by the map after setLocationSource; onLocationUpdate then forwards each fix to the
    // stored callback.
    this.mListener = onLocationChangedListener;


  }

  @Override
  public void deactivate() {
    this.mListener = null;
  }

  /**
   * Downloads the route response off the UI thread and hands the body to handlePlanRoutJson on the
   * UI thread, where the map may be changed.
   */
  class HttpHandler extends AsyncTask< String, String, String >{
    @Override
    protected String doInBackground(String... uri) {
      HttpClient httpclient = new DefaultHttpClient();
      // A one-element array, so the Runnable below can read a result assigned after it is created;
      // it stays null on any failure.
      final String[] responseString = {null};
      try {
        HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
        StatusLine statusLine = response.getStatusLine();
        // Only a 200 response is read, converted to a string with the platform default charset.
        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          response.getEntity().writeTo(out);
          out.close();
          responseString[0] = out.toString();
        } else{
          //Closes the connection.
          response.getEntity().getContent().close();
          // The IOException is caught just below and logged, so a non-200 status ends like any
          // network error, with a null result.
          throw new IOException(statusLine.getReasonPhrase());
        }
      } catch (Exception e) {
        Logger.i(getClass().getName(),e.toString());
      }

      // Read once: the fragment may detach between a check and a second read.
      Activity activity = getActivity();
      // When the fragment is no longer attached, handlePlanRoutJson is not called for this
      // response.
      if(activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            handlePlanRoutJson(responseString[0]);
          }
        });
      }

      return responseString[0];
    }
  }
}
