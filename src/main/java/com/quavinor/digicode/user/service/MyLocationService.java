/*
 * Watches the phone's position and posts a notification when it comes near a stored access sheet.
 * onCreate registers a notification channel on Android O and later, starts a HandlerThread and,
 * only if fine location is granted, asks each of the GPS and network providers that exist for
 * updates on that thread's looper. onLocationChanged geocodes every sheet's full address and
 * measures the distance to it. nearSheets makes notifySheet run once when the phone comes within
 * range and forgets the sheet when the phone leaves. onDestroy unregisters the listener before the
 * looper quits, because updates are posted to that looper.
 */
package com.quavinor.digicode.user.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.ContactDetailsActivity;
import com.quavinor.digicode.user.R;
import com.quavinor.digicode.user.data.AccessSheet;
import com.quavinor.digicode.user.data.FileConnector;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Started while geolocation is on. On each location update, when the notifications setting is on,
 * every stored sheet whose address lies within Constants.NOTIFICATION_THRESHOLD metres gets one
 * notification that opens its details. Updates are handled on a worker thread, since reading the
 * sheets and geocoding their addresses block.
 */
public class MyLocationService extends Service implements LocationListener {

    /**
     * Also names the worker thread and tags log lines.
     */
    private static final String LOG_TAG = "MyLocationService";
    /**
     * Shared by the channel created in onCreate and every notification built in notifySheet; on
     * Android O and later the two must match for the notification to show.
     */
    private static final String CHANNEL_ID = "nearby_access";

    private LocationManager locationManager;
    /**
     * Owns the looper on which every location callback runs, so nearSheets is only ever touched
     * from this one thread.
     */
    private HandlerThread workerThread;
    // sheets already notified while the phone stays near them (used on the worker thread only)
    private final Set<String> nearSheets = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26, so older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.location_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Started before updates are requested, because getLooper() below needs a running thread.
        workerThread = new HandlerThread(LOG_TAG);
        workerThread.start();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without fine location no provider is registered, and the service stays up doing nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            List<String> providers = locationManager.getAllProviders();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(provider)) {
                    // An update comes at most every 60 s and only after 50 m of movement; both
                    // providers can feed this listener, so a position may arrive twice, which the
                    // nearSheets check absorbs.
                    locationManager.requestLocationUpdates(provider, 60000, 50, this, workerThread.getLooper());
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first so no new update is posted to a looper that is quitting; quitSafely
        // still lets updates already queued finish.
        locationManager.removeUpdates(this);
        workerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not offered.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The setting is read on every update, so switching it takes effect at the next update;
        // while it is off, nearSheets is left as it is.
        if (!getSharedPreferences(Constants.CDVIPREFS, MODE_PRIVATE).getBoolean(Constants.CDVIPREFS_NOTIFICATIONS, false)) {
            return;
        }
        // Without a geocoder backend no sheet can be placed, so the whole update is dropped.
        if (!Geocoder.isPresent()) {
            return;
        }
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // The sheets are read afresh on each update, so added or deleted sheets count from the
        // next one.
        for (AccessSheet sheet : new FileConnector(this).getFullContactList()) {
            // Type plus filename keeps sheets of different access types that share a filename
            // apart; this key's hash also becomes the notification id.
            String key = sheet.getAccesType() + "/" + sheet.getFilename();
            try {
                List<Address> positions = geocoder.getFromLocationName(sheet.getFullAddress(), 1);
                // A lookup with no result leaves the sheet's near state unchanged.
                if (positions != null && positions.size() == 1) {
                    float[] distance = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            positions.get(0).getLatitude(), positions.get(0).getLongitude(), distance);
                    // Example: the first update within range adds the key and notifies; a second
                    // update within range finds the key already there, so add returns false and
                    // nothing is posted; an update beyond range removes the key, so coming back
                    // notifies again.
                    if (distance[0] <= Constants.NOTIFICATION_THRESHOLD) {
                        // one notification when the phone comes near, not one per update
                        if (nearSheets.add(key)) {
                            notifySheet(sheet, key.hashCode());
                        }
                    } else {
                        nearSheets.remove(key);
                    }
                }
            } catch (Exception e) {
                // A failed lookup skips only this sheet and the loop goes on.
                Log.e(LOG_TAG, "geocoding failed: " + e.getMessage());
            }
        }
    }

    private void notifySheet(AccessSheet sheet, int id) {
        Intent intent = new Intent(this, ContactDetailsActivity.class);
        // Needed because the activity is started from a service, outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("filename", sheet.getFilename());
        intent.putExtra("accessType", sheet.getAccesType().toString());
        // Marks this launch as coming from a notification.
        intent.putExtra(Constants.NOTIFICATION_EXTRA_NAME, true);
        // one request code per sheet, so each notification keeps its own extras
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification when it is tapped; a later notify with the same id
        // replaces it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_mesacces)
                .setContentTitle(sheet.getFullName())
                .setContentText(getString(R.string.location_notification_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
