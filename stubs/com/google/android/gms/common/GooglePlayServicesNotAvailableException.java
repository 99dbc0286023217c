// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (not served in the
// form the app calls). Never thrown by the map stand-in.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
