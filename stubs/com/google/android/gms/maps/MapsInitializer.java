// Plain stand-in for Google Maps for Android (com.google.android.gms.maps): the real client only
// forwards to the Google Play services app, which is absent here. Only what the app calls.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** Nothing to set up: returns 0, success. */
    public static int initialize(Context context) {
        return 0;
    }
}
