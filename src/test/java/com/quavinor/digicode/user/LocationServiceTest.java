/*
 * Robolectric tests for MyLocationService. setUp turns notifications on and saves two offline
 * sheets, each mapped in the fake geocoder's PLACES table to coordinates either close to or far
 * from the position the tests simulate. Each test starts the service, feeds a GPS fix through the
 * shadow LocationManager, drains the service's looper and then the main looper, and inspects the
 * posted notifications. Together they check that two fixes give a single notification that opens
 * the near sheet, that the setting off posts nothing, and that destroying the service leaves no
 * location listener.
 */
package com.quavinor.digicode.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quavinor.digicode.user.data.AccessSheet;
import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.service.MyLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The location service notifies the stored accesses near the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.AddressBookGeocoder.class)
public class LocationServiceTest {

    private Application app;
    private String nearFile;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setNotifications(true);
        FileConnector connector = new FileConnector(app);
        connector.initFileSystem();
        // PLACES is static, so it is emptied before this test's addresses are added.
        TestSupport.AddressBookGeocoder.PLACES.clear();
        nearFile = store(connector, Constants.CDVIUserAccessType.CDVIUserPersonal, "Near", "1 rue de Rivoli", 48.8600, 2.3400);
        // Saved only as a distant access that must not be notified.
        store(connector, Constants.CDVIUserAccessType.CDVIUserContact, "Far", "2 place Bellecour", 45.7578, 4.8320);
    }

    private String store(FileConnector connector, Constants.CDVIUserAccessType type, String name, String street, double lat, double lng) {
        AccessSheet sheet = new AccessSheet(type);
        sheet.setAccessMode(Constants.CDVIUserAccessMode.CDVIUserOffline);
        sheet.setFirstname(name);
        sheet.setLastname("Door");
        sheet.setAddress(street);
        sheet.setPostCode("75001");
        sheet.setCity("Paris");
        sheet.setCode1("1234");
        String file = connector.saveContact(sheet);
        // Keyed by the sheet's full address, so a geocoder lookup of that address returns exactly
        // these coordinates.
        TestSupport.AddressBookGeocoder.PLACES.put(sheet.getFullAddress(), new double[]{lat, lng});
        return file;
    }

    private void setNotifications(boolean on) {
        app.getSharedPreferences(Constants.CDVIPREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.CDVIPREFS_NOTIFICATIONS, on).commit();
    }

    /** The phone about 120 m from the "Near" access; waits until the service has handled it. */
    private void moveNearFirstSheet(boolean serviceRunning) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.8610);
        location.setLongitude(2.3405);
        location.setTime(System.currentTimeMillis());
        // The fix goes through the shadow LocationManager to whatever listeners are registered at
        // that moment.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Callbacks may be queued on the service's own looper, found by its thread name, so it
            // is drained first when the service runs. Posts it makes to the main thread are then
            // run by the main looper.
            if (serviceRunning && looper.getThread().getName().equals("MyLocationService")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void nearAccessGetsOneNotificationOpeningItsDetails() {
        // Flags 0 and start id 1.
        Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1);
        moveNearFirstSheet(true);
        // A second fix at the same place must not post a second notification.
        moveNearFirstSheet(true);

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        // The content intent must open the details screen for the near sheet, with the same
        // filename and access-type extras the list uses, plus the notification extra.
        Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(ContactDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(nearFile, opened.getStringExtra("filename"));
        assertEquals("CDVIUserPersonal", opened.getStringExtra("accessType"));
        assertTrue(opened.hasExtra(Constants.NOTIFICATION_EXTRA_NAME));
    }

    @Test
    public void notificationsSettingOffPostsNothing() {
        setNotifications(false);
        Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1);
        moveNearFirstSheet(true);
        assertEquals(0, notifications().size());
    }

    @Test
    public void stoppedServicePostsNothing() {
        ServiceController<MyLocationService> service = Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1);
        service.destroy();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Destroying the service removed its location listener, so the next fix reaches nothing.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        moveNearFirstSheet(false);
        assertEquals(0, notifications().size());
    }
}
