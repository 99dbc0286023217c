// Stand-in for Google Maps Android API v2's GoogleMapOptions: the map type a map starts with. The
// stand-in has no compass or gestures, so those options change nothing.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    int mMapType = GoogleMap.MAP_TYPE_NORMAL;

    public GoogleMapOptions mapType(int mapType) {
        mMapType = mapType;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }
}
