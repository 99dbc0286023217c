// Stand-in for Google Maps Android API v2's Polyline: a line on a map until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions mOptions;
    private final List<Polyline> mOwner;

    /** The map creates it and keeps it in owner until remove(). */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        mOptions = options;
        mOwner = owner;
    }

    public List<LatLng> getPoints() {
        return mOptions.getPoints();
    }

    public int getColor() {
        return mOptions.getColor();
    }

    public void remove() {
        mOwner.remove(this);
    }
}
