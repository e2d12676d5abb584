// Plain stand-in for Google Maps for Android (com.google.android.gms.maps): the real client only
// forwards to the Google Play services app, which is absent here. Only what the app calls.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
