package com.quavinor.digicode.user;

import android.content.Context;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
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
            Field f = FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            Map<?, ?> cache = (Map<?, ?>) f.get(null);
            synchronized (cache) {
                cache.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records a login now, as LoginActivity does, so that secure screens stay open. */
    public static void loggedIn(Context context) {
        context.getSharedPreferences(Constants.CDVIPREFS, Context.MODE_PRIVATE).edit()
                .putLong(Constants.CDVIPREFS_LASTLOGIN, System.currentTimeMillis()).commit();
    }
}
