// Stand-in for Google Maps' SupportMapFragment (the map runs inside the Play services app, which is
// not here; the served maps library is AndroidX-only). A support Fragment that can sit in a layout's
// <fragment> tag, shows an empty view and hands its one GoogleMap to getMapAsync's callback at once.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /**
     * Calls back at once; the library calls back later, on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
