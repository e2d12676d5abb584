// Plain stand-in for Google Maps for Android (com.google.android.gms.maps): the real client only
// forwards to the Google Play services app, which is absent here. Only what the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
