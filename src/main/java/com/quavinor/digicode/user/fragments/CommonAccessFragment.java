/*
 * Builds a view holding a map and a progress bar, gives the saved state to the map's onCreate,
 * then calls the initContent hook, which does nothing here, so subclasses can fill in the layout.
 */
package com.quavinor.digicode.user.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.R;
import com.google.android.gms.maps.MapView;

public class CommonAccessFragment extends Fragment {
    protected MapView mMapView;
    protected ProgressBar pbLoader;
    View view2return;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view2return = inflater.inflate(R.layout.fragment_nav_empty, container, false);
        mMapView = (MapView) view2return.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        // initContent runs before pbLoader is looked up, so an override still finds pbLoader null
        // and must work from the view it is given.
        initContent(view2return);
        pbLoader = (ProgressBar) view2return.findViewById(R.id.pbLoader);
        return view2return;
    }

    protected void initContent(View view) {

    }
}
