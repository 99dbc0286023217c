// Stand-in for Google Maps Android API v2's UiSettings: the stand-in shows no buttons, so the
// setting changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
