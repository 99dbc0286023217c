// Stand-in for Google Maps Android API v2's UiSettings: keeps the my-location button flag.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mMyLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }
}
