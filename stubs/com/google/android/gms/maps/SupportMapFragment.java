// Stand-in for Google Maps Android API v2's SupportMapFragment: a support Fragment whose view is a
// plain coloured area, and whose one GoogleMap exists from the time that view is made.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMapOptions mMapOptions = new GoogleMapOptions();
    private GoogleMap mMap;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.mMapOptions = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(mMapOptions);
        }
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xCC, 0xE5, 0xCC));
        return view;
    }

    /** Null until the fragment's view has been made. */
    public final GoogleMap getMap() {
        return mMap;
    }
}
