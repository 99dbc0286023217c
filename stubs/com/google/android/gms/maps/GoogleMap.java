// Stand-in for Google Maps Android API v2's GoogleMap, which needs Google Play services and its
// renderer. It draws nothing: it keeps the map's state (type, my-location layer and its source,
// lines, camera) so that the app's calls have their effect and the route can be read back.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final int mMapType;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean mMyLocationEnabled;
    private LocationSource mLocationSource;
    private boolean mSourceActive;
    private Location mMyLocation;

    private final LocationSource.OnLocationChangedListener mSourceListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                }
            };

    GoogleMap(GoogleMapOptions options) {
        mMapType = options.mMapType;
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The stand-in has no indoor maps. */
    public void setIndoorEnabled(boolean enabled) {
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateLocationSource();
    }

    /**
     * A null source only deactivates the old one and leaves the layer without locations, unlike
     * Google's map, which goes back to its built-in source.
     */
    public void setLocationSource(LocationSource source) {
        if (mSourceActive) {
            mLocationSource.deactivate();
            mSourceActive = false;
        }
        mLocationSource = source;
        updateLocationSource();
    }

    /** The source is active while the my-location layer is on and a source is set. */
    private void updateLocationSource() {
        boolean active = mMyLocationEnabled && mLocationSource != null;
        if (active && !mSourceActive) {
            mLocationSource.activate(mSourceListener);
        } else if (!active && mSourceActive) {
            mLocationSource.deactivate();
        }
        mSourceActive = active;
    }

    /** The last location the source gave, or null while the my-location layer is off. */
    public Location getMyLocation() {
        return mMyLocationEnabled ? mMyLocation : null;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    /** The lines the map shows now. */
    public List<Polyline> getPolylines() {
        // Google's GoogleMap has no such method; this returns the live list, so Polyline.remove()
        // and clear() show in it.
        return mPolylines;
    }

    public void clear() {
        mPolylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Float.isNaN(update.mZoom) ? mCameraPosition.zoom : update.mZoom;
        mCameraPosition = new CameraPosition(update.mTarget, zoom);
    }

    /** Moves at once: there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }
}
