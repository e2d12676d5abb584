/*
 * Covers the first-run path and the login rules. It tests splash routing by the stored intro and
 * setup flags, the intro skip, saved intro settings, the two-step setup form (password, then
 * reminder answers), and password login and reminder recovery with their try counter. It also
 * tests the session lock that secure screens apply from the last login time. The helpers click and
 * then drain the main looper so that posted work has run before assertions. next reads the
 * started-activity queue and dialogMessage insists on a dialog newer than the one passed in. The
 * tests rely on starting with no stored flags.
 */
package com.quavinor.digicode.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Splash routing, intro, intro settings, setup, login, session lock. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The store that the screens read their flags from; the tests seed it to choose a route.
        prefs = app.getSharedPreferences(Constants.CDVIPREFS, Context.MODE_PRIVATE);
    }

    private static void click(Activity activity, int id) {
        // Clicks run on the main thread, but dialogs or screens they start may be posted; idling
        // runs those before the caller checks.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets text only, with no idle; the click that follows does the idling.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The activity class the screen started last, or null. */
    private static Class<?> next(Activity activity) throws ClassNotFoundException {
        // Each call removes the intent it returns, so a second call for the same start gives null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Turned into a Class so tests compare with assertEquals on class literals.
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    /** The message of the dialog shown last, which must be a new one. */
    private static String dialogMessage(Dialog previous) {
        // The latest dialog shown anywhere in the application, not only on the given screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Comparing with the previous dialog stops a stale message from an earlier click from
        // passing; null is passed for the first dialog of a test.
        assertTrue(dialog != null && dialog != previous && dialog.isShowing());
        // android.R.id.message is the message view of the platform alert dialog layout.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the splash and waits for its 2 s timer to route on. */
    private Class<?> splashRoute() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Real sleeps with the looper drained between checks: at most 100 rounds of 100 ms, about
        // 10 s, for the timer to finish the splash.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here, rather than with a null route, if the timer never fired.
        assertTrue(splash.isFinishing());
        return next(splash);
    }

    @Test
    public void splashRoutesToIntroThenSetupThenLogin() throws Exception {
        // No flags go to intro; adding doneIntro goes to setup; adding doneSetup and a password
        // goes to login. Each step keeps the flags of the one before.
        assertEquals(IntroActivity.class, splashRoute());
        prefs.edit().putBoolean("doneIntro", true).commit();
        assertEquals(SetupActivity.class, splashRoute());
        // The password is stored as the md5 of the plain text, the form setup writes, as the
        // assertion in the setup test shows.
        prefs.edit().putBoolean("doneSetup", true).putString("pwd", Utils.md5("secret")).commit();
        assertEquals(LoginActivity.class, splashRoute());
    }

    @Test
    public void introShowsFirstPageAndSkipOpensSettings() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.intro_1), ((TextView) intro.findViewById(R.id.tvIntro)).getText().toString());
        click(intro, R.id.btSkip);
        assertEquals(IntroSettingsActivity.class, next(intro));
        // Skipping also finishes the intro, so back does not return to it.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void introSettingsAreSavedThenSetupOpens() throws Exception {
        IntroSettingsActivity settings = Robolectric.buildActivity(IntroSettingsActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.swGeoloc)).setChecked(true);
        ((Switch) settings.findViewById(R.id.swNotitications)).setChecked(false);
        ((Switch) settings.findViewById(R.id.swBypassPwd)).setChecked(true);
        click(settings, R.id.btValider);
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check.
        assertTrue(prefs.getBoolean(Constants.CDVIPREFS_GEOLOC, false));
        assertFalse(prefs.getBoolean(Constants.CDVIPREFS_NOTIFICATIONS, true));
        assertTrue(prefs.getBoolean(Constants.CDVIPREFS_BYPASSPWD, false));
        assertEquals(SetupActivity.class, next(settings));
    }

    @Test
    public void setupRefusesEmptyAndDifferentPasswordsThenStoresAll() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Both fields are empty, so the first refusal is for an empty password; no dialog came
        // before it.
        click(setup, R.id.btCommit1);
        assertEquals(app.getString(R.string.password_cannot_be_empty), dialogMessage(null));
        type(setup, R.id.etPwd1, "secret");
        // The entries differ only in the case of one letter, so the comparison must be
        // case-sensitive.
        type(setup, R.id.etPwd2, "secreT");
        // Kept so the next check demands a dialog shown after this one.
        Dialog empty = ShadowDialog.getLatestDialog();
        click(setup, R.id.btCommit1);
        assertEquals(app.getString(R.string.password_must_be_same), dialogMessage(empty));
        // After a refusal nothing is stored and the reminder part stays hidden.
        assertEquals("", prefs.getString("pwd", ""));
        assertEquals(View.GONE, setup.findViewById(R.id.rlPwd2).getVisibility());

        type(setup, R.id.etPwd2, "secret");
        click(setup, R.id.btCommit1);
        // A matching pair stores its md5 and reveals the second part of the form.
        assertEquals(Utils.md5("secret"), prefs.getString("pwd", ""));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.rlPwd2).getVisibility());

        Dialog mismatch = ShadowDialog.getLatestDialog();
        click(setup, R.id.btCommit2);
        // The second step refuses empty reminder answers.
        assertEquals(app.getString(R.string.reminders_cannot_be_empty), dialogMessage(mismatch));
        type(setup, R.id.etAnimal, "Grey Cat");
        type(setup, R.id.etCouleur, "blue");
        type(setup, R.id.etVille, "Saint-Malo");
        click(setup, R.id.btCommit2);
        // "Grey Cat" is stored as md5("greycat"): the answer is lower-cased and its space removed
        // before hashing.
        assertEquals(Utils.md5("greycat"), prefs.getString(Constants.CDVIPREFS_REMANIMAL, ""));
        assertTrue(prefs.getBoolean("doneSetup", false));
        // With the answers stored, setup is marked done and the main screen opens.
        assertEquals(MainActivity.class, next(setup));
    }

    /**
     * Seeds a finished setup with password "secret" and the three answers hashed in their
     * normalised form. taskRoot tells the screen whether it is first in its task (true) or was
     * stacked over another screen (false).
     */
    private LoginActivity login(boolean taskRoot) {
        prefs.edit().putBoolean("doneSetup", true).putString("pwd", Utils.md5("secret"))
                .putString(Constants.CDVIPREFS_REMANIMAL, Utils.md5("greycat"))
                .putString(Constants.CDVIPREFS_REMCOULEUR, Utils.md5("blue"))
                .putString(Constants.CDVIPREFS_REMVILLE, Utils.md5("saintmalo")).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).setIsTaskRoot(taskRoot);
        return login;
    }

    @Test
    public void loginRefusesEmptyAndWrongThenOpensMain() throws Exception {
        LoginActivity login = login(true);
        click(login, R.id.btLogin);
        assertEquals(app.getString(R.string.password_cannot_be_empty), dialogMessage(null));
        Dialog empty = ShadowDialog.getLatestDialog();
        // "Secret" differs from "secret" only in case and is refused.
        type(login, R.id.etPassword, "Secret");
        click(login, R.id.btLogin);
        assertEquals(app.getString(R.string.login_password_wrong), dialogMessage(empty));
        // A failed try records no login time and keeps the login screen open.
        assertFalse(prefs.contains(Constants.CDVIPREFS_LASTLOGIN));
        assertFalse(login.isFinishing());

        type(login, R.id.etPassword, "secret");
        click(login, R.id.btLogin);
        // A success records the current time, checked here within 5 s.
        assertTrue(System.currentTimeMillis() - prefs.getLong(Constants.CDVIPREFS_LASTLOGIN, 0) < 5000);
        assertEquals(MainActivity.class, next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginOverASecureScreenReturnsToIt() throws Exception {
        LoginActivity login = login(false);
        type(login, R.id.etPassword, "secret");
        click(login, R.id.btLogin);
        assertTrue(login.isFinishing());
        // Over another screen, login finishes without starting the main screen, so the screen
        // below comes back.
        assertNull(next(login));
    }

    @Test
    public void rightRemindersResetTriesAndOpenSetup() throws Exception {
        LoginActivity login = login(true);
        // One earlier failed try is seeded so the test can see the counter reset to 0.
        prefs.edit().putInt(Constants.CDVIPREFS_REMINDERTRIES, 1).commit();
        click(login, R.id.btForgotten);
        assertEquals(View.VISIBLE, login.findViewById(R.id.llReminders).getVisibility());
        // Each answer only matches after normalisation: "grey-cat" gives "greycat", "Blue " gives
        // "blue" and "Saint Malo" gives "saintmalo".
        type(login, R.id.etAnimal, "grey-cat");
        type(login, R.id.etCouleur, "Blue ");
        type(login, R.id.etVille, "Saint Malo");
        click(login, R.id.btReminders);
        assertEquals(0, prefs.getInt(Constants.CDVIPREFS_REMINDERTRIES, -1));
        assertEquals(SetupActivity.class, next(login));
    }

    @Test
    public void wrongRemindersCountUntilNoMoreAnswersAreTaken() throws Exception {
        LoginActivity login = login(true);
        click(login, R.id.btForgotten);
        type(login, R.id.etAnimal, "dog");
        type(login, R.id.etCouleur, "blue");
        type(login, R.id.etVille, "saintmalo");
        // Only the animal is wrong, which is enough to count one try.
        click(login, R.id.btReminders);
        assertEquals(1, prefs.getInt(Constants.CDVIPREFS_REMINDERTRIES, 0));
        assertEquals(app.getString(R.string.login_reminders_wrong), dialogMessage(null));
        Dialog first = ShadowDialog.getLatestDialog();
        click(login, R.id.btReminders);
        // The second wrong try brings the counter to the maximum and changes the message to say no
        // tries are left.
        assertEquals(Constants.CDVIPREFS_REMINDERTRIES_MAX, prefs.getInt(Constants.CDVIPREFS_REMINDERTRIES, 0));
        assertEquals(app.getString(R.string.login_no_more_tries), dialogMessage(first));

        // even the right answers are no longer taken
        type(login, R.id.etAnimal, "greycat");
        // The counter is at its maximum, so even the right answers neither reset it nor open
        // setup.
        click(login, R.id.btReminders);
        assertEquals(Constants.CDVIPREFS_REMINDERTRIES_MAX, prefs.getInt(Constants.CDVIPREFS_REMINDERTRIES, 0));
        assertNull(next(login));
    }

    /**
     * Stores a login loginAge ms old, opens settings with the given intent (null for a plain
     * start) and returns the screen it started, or null if it stayed.
     */
    private Class<?> resumeSecureScreen(long loginAge, Intent intent) throws Exception {
        prefs.edit().putLong(Constants.CDVIPREFS_LASTLOGIN, System.currentTimeMillis() - loginAge).commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return next(screen);
    }

    @Test
    public void sessionLockKeepsARecentLoginAndSendsAnOldOneToLogin() throws Exception {
        // A 4-minute-old login keeps the screen open and refreshes the login time to now; a
        // 6-minute-old one sends to login, so the limit lies between the two.
        assertNull(resumeSecureScreen(4 * 60 * 1000, null));
        assertTrue(System.currentTimeMillis() - prefs.getLong(Constants.CDVIPREFS_LASTLOGIN, 0) < 5000);
        assertEquals(LoginActivity.class, resumeSecureScreen(6 * 60 * 1000, null));
    }

    @Test
    public void notificationExtraSkipsLoginOnlyWithBypass() throws Exception {
        // The login is an hour old, so only the notification extra can decide between login and
        // the screen.
        Intent fromNotification = new Intent(app, SettingsActivity.class).putExtra(Constants.NOTIFICATION_EXTRA_NAME, true);
        assertEquals(LoginActivity.class, resumeSecureScreen(60 * 60 * 1000, fromNotification));
        // With bypass on, the same extra keeps the screen open despite the old login.
        prefs.edit().putBoolean(Constants.CDVIPREFS_BYPASSPWD, true).commit();
        assertNull(resumeSecureScreen(60 * 60 * 1000, fromNotification));
    }
}
