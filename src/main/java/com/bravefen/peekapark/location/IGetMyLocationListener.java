/*
 * Callback for receiving location fixes, identified by a listener id.
 */
package com.bravefen.peekapark.location;

import android.location.Location;

public interface IGetMyLocationListener {
  String getListenerId();
  void onLocationUpdate(Location location);
}
