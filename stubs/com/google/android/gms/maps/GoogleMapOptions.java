// Stand-in for Google Maps Android API v2's GoogleMapOptions: the options a map starts with.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    int mMapType = GoogleMap.MAP_TYPE_NORMAL;
    boolean mCompassEnabled = true;
    boolean mRotateGesturesEnabled = true;
    boolean mTiltGesturesEnabled = true;

    public GoogleMapOptions mapType(int mapType) {
        mMapType = mapType;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
        return this;
    }
}
