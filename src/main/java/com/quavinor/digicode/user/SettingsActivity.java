/*
 * Shows three on/off settings (geolocation, notifications, password bypass) backed by the
 * CDVIUserPrefs preferences, plus buttons for logout and three information screens. onCreate loads
 * the stored values into the switches. onPause writes them back, starting or stopping
 * MyLocationService when the geolocation value differs from what was stored. The notifications
 * switch depends on the geolocation switch: it is enabled only while geolocation is on and is
 * cleared when geolocation is turned off. Logout removes the saved login time and opens
 * LoginActivity.
 */
package com.quavinor.digicode.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.quavinor.digicode.user.service.MyLocationService;

public class SettingsActivity extends CommonSecureActivity {
    Switch swGeloc;
    Switch swNotitications;
    Switch swBypassPwd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        swGeloc = (Switch) findViewById(R.id.swGeoloc);
        swNotitications = (Switch) findViewById(R.id.swNotitications);
        swBypassPwd = (Switch) findViewById(R.id.swBypassPwd);

        // read current config
        SharedPreferences mSharedPrefs = getSharedPreferences("CDVIUserPrefs", MODE_PRIVATE);
        // Each key defaults to false when absent, so on a first visit all three switches start
        // off.
        boolean currentGeoloc = mSharedPrefs.getBoolean("geoloc", false);
        boolean currentNotifications = mSharedPrefs.getBoolean("notifications", false);
        boolean currentByPassPwd = mSharedPrefs.getBoolean("bypasspwd", false);

        swGeloc.setChecked(currentGeoloc);
        swNotitications.setChecked(currentNotifications);
        swBypassPwd.setChecked(currentByPassPwd);

        // enable/disable notification switch
        swNotitications.setEnabled(swGeloc.isChecked());

        swGeloc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning geolocation off also unchecks notifications, so onPause never saves
                // notifications as true while geolocation is false. Turning it back on only
                // re-enables the switch and leaves it unchecked.
                if(!isChecked) {
                    swNotitications.setChecked(false);
                    swNotitications.setEnabled(false);
                } else {
                    swNotitications.setEnabled(true);
                }
            }
        });

        Button btLogout = (Button) findViewById(R.id.btLogout);
        if (btLogout != null) {
            btLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //logout
                    // now lock the application
                    SharedPreferences mSharedPrefs = getSharedPreferences("CDVIUserPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor mPrefsEditor = mSharedPrefs.edit();
                    // remove last login time to force login since the app is protected by a password
                    mPrefsEditor.remove("lastLogin");
                    // commit writes synchronously, so the removal is stored before LoginActivity
                    // is started. This activity is not finished and stays on the back stack.
                    mPrefsEditor.commit();

                    Intent i = new Intent(SettingsActivity.this, LoginActivity.class);
                    startActivity(i);

                }
            });
        }

        Button btTerms = (Button) findViewById(R.id.btTerms);
        if (btTerms != null) {
            btTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsActivity.this, CGUActivity.class);
                    startActivity(i);
                }
            });
        }

        Button btPrivacy = (Button) findViewById(R.id.btPrivacy);
        if (btPrivacy != null) {
            btPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsActivity.this, PrivacyActivity.class);
                    startActivity(i);
                }
            });
        }

        Button btCDVI = (Button) findViewById(R.id.btCDVI);
        if (btCDVI != null) {
            btCDVI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SettingsActivity.this, AboutActivity.class);
                    startActivity(i);
                }
            });
        }
    }


    /**
     * Because settings are saved here rather than on each toggle, changes are applied whenever the
     * screen leaves the foreground, including when a button here opens another activity.
     */
    @Override
    protected void onPause() {

        SharedPreferences mSharedPrefs = getSharedPreferences("CDVIUserPrefs", MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPrefs.edit();

        // first determine if I need to launch or stop geoloc service
        boolean currentGeolocValue = mSharedPrefs.getBoolean("geoloc", false);
        // The stored value must be read before the puts below overwrite it, since the comparison
        // tells which way the switch moved. For example, stored true with the switch now off stops
        // MyLocationService, while stored false with the switch off does nothing.
        if(currentGeolocValue != swGeloc.isChecked()) {
            // yes we need to change the value
            if(currentGeolocValue) {
                // stop service
                Intent servicenotificationintent = new Intent(this, MyLocationService.class);
                stopService(servicenotificationintent);
            } else {
                // start service
                Intent servicenotificationintent = new Intent(this, MyLocationService.class);
                startService(servicenotificationintent);
            }
        }

        // now save the config
        mPrefsEditor.putBoolean("geoloc", swGeloc.isChecked());
        mPrefsEditor.putBoolean("notifications", swNotitications.isChecked());
        mPrefsEditor.putBoolean("bypasspwd", swBypassPwd.isChecked());
        // commit writes synchronously on the UI thread, so all three values are stored before
        // super.onPause runs.
        mPrefsEditor.commit();

        super.onPause();
    }
}
