/*
 * Drives the settings screen under Robolectric and checks what it leaves behind. It checks the
 * switch states written to preferences when the screen pauses, the location service started or
 * stopped with the geolocation switch, and the login time cleared and login screen started on
 * logout. It also checks the screens that the terms, privacy and about buttons open, with their
 * texts. Before each test, setUp records a login time, so the settings screen, a secure screen,
 * shows its content instead of sending to login.
 */
package com.quavinor.digicode.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;
import android.widget.TextView;

import com.quavinor.digicode.user.service.MyLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    /**
     * The store the assertions read; the screen under test is expected to write its switch values
     * here.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Opened by the literal name "CDVIUserPrefs", while TestSupport.loggedIn writes through
        // Constants.CDVIPREFS.
        prefs = app.getSharedPreferences("CDVIUserPrefs", Context.MODE_PRIVATE);
        // Without a recent login time the screen would start the login screen, as StartTest's
        // session lock test shows for an old login.
        TestSupport.loggedIn(app);
    }

    @Test
    public void switchesAreSavedAndNotificationsNeedGeolocation() {
        // setup() runs create, start and resume, so the switches already show the stored state
        // when they are looked up.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        Switch geoloc = settings.findViewById(R.id.swGeoloc);
        Switch notifications = settings.findViewById(R.id.swNotitications);
        Switch bypass = settings.findViewById(R.id.swBypassPwd);
        // Geolocation starts off, so the notifications switch must start disabled: notifications
        // depend on geolocation.
        assertFalse(notifications.isEnabled());

        // Turning geolocation on is what enables notifications; clicking notifications first would
        // have no effect.
        geoloc.performClick();
        assertTrue(notifications.isEnabled());
        notifications.performClick();
        bypass.performClick();
        // The values are read only after pause, the point at which the screen is expected to save
        // them.
        controller.pause();
        assertTrue(prefs.getBoolean("geoloc", false));
        assertTrue(prefs.getBoolean("notifications", false));
        assertTrue(prefs.getBoolean("bypasspwd", false));
        // The shadow application queues started services; getNextStartedService takes the oldest
        // one not yet read.
        assertEquals(MyLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.resume();
        // Turning geolocation off must also uncheck and disable notifications, while bypass keeps
        // its earlier true value.
        geoloc.performClick();
        assertFalse(notifications.isChecked());
        assertFalse(notifications.isEnabled());
        controller.pause();
        // The default true makes this fail if the key was never written, not only if it holds
        // true.
        assertFalse(prefs.getBoolean("geoloc", true));
        assertFalse(prefs.getBoolean("notifications", true));
        assertTrue(prefs.getBoolean("bypasspwd", false));
        // The stop is read from a separate queue of stopped services, so the earlier start does
        // not get in the way.
        assertEquals(MyLocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // a new screen shows what was saved
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A second instance has no state from the first, so these values can only come from what
        // was saved on pause.
        assertFalse(((Switch) again.findViewById(R.id.swGeoloc)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.swBypassPwd)).isChecked());
        // Notifications stay disabled because the saved geolocation value is false.
        assertFalse(again.findViewById(R.id.swNotitications).isEnabled());
    }

    @Test
    public void logoutLeadsToLogin() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btLogout).performClick();
        // Logout must remove the login time, not just set it to an old value.
        assertFalse(prefs.contains(Constants.CDVIPREFS_LASTLOGIN));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // any secure screen now sends to login too
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built right after logout, the main screen starts the login screen at once because no
        // login time is stored.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void termsPrivacyAndAboutScreensShowTheirTexts() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Four parallel arrays: index i pairs a button with its expected screen class, title and
        // page text, so all must keep the same length and order.
        int[] buttons = {R.id.btTerms, R.id.btPrivacy, R.id.btCDVI};
        Class<?>[] screens = {CGUActivity.class, PrivacyActivity.class, AboutActivity.class};
        int[] titles = {R.string.main_cgu_title, R.string.main_privacy_title, R.string.main_about_title};
        int[] texts = {R.string.main_cgu_text, R.string.main_privacy_text, R.string.main_about_text};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            // Reading the intent also removes it from the queue, so each pass sees only the screen
            // its own click started.
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The screen is built from the very intent the button sent, so any extras it carries
            // reach the screen as in the app.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            assertEquals(app.getString(titles[i]), screen.getTitle().toString());
            assertEquals(app.getString(texts[i]), ((TextView) screen.findViewById(R.id.tvPageText)).getText().toString());
        }
    }
}
