package com.quavinor.digicode.user;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.content.FileProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Helpers for running the app's screens under Robolectric. */
public final class TestSupport {
    private TestSupport() {}

    /**
     * FileProvider caches its parsed roots per authority in a static map, which Robolectric does
     * not reset between tests while each test gets new directories. Call this before a share.
     */
    public static void resetFileProviderCache() {
        try {
            // Found by its private name; if the field is absent the lookup throws and the test
            // fails with an AssertionError.
            Field f = FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            Map<?, ?> cache = (Map<?, ?>) f.get(null);
            // Holding the map's lock keeps the clear from interleaving with code that synchronises
            // on the same map.
            synchronized (cache) {
                cache.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records a login now, as LoginActivity does, so that secure screens stay open. */
    public static void loggedIn(Context context) {
        // commit() rather than apply(), so the time is written before the next screen reads it.
        context.getSharedPreferences(Constants.CDVIPREFS, Context.MODE_PRIVATE).edit()
                .putLong(Constants.CDVIPREFS_LASTLOGIN, System.currentTimeMillis()).commit();
    }

    /**
     * Geocoder answering the blocking getFromLocationName(String, int) the app calls from PLACES
     * (full address to {latitude, longitude}); Robolectric leaves that form to the absent service.
     */
    @Implements(Geocoder.class)
    public static class AddressBookGeocoder {
        /**
         * Static, so entries stay across tests until removed; an unknown address gives an empty
         * list, not null.
         */
        public static final Map<String, double[]> PLACES = new HashMap<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder so code gated on Geocoder.isPresent() goes ahead.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            // Exact string match; maxResults is ignored and at most one address is returned.
            double[] place = PLACES.get(name);
            if (place != null) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(place[0]);
                address.setLongitude(place[1]);
                found.add(address);
            }
            return found;
        }
    }
}
