// Stand-in for play-services-maps SupportMapFragment, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/** A fragment holding one GoogleMap; its view is an empty frame where the renderer would draw. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The map needs no loading here, so the callback runs at once. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        // Unchecked thread here; the library throws if called off the main thread.
        callback.onMapReady(map);
    }
}
