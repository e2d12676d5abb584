/*
 * On each resume, sends the user to LoginActivity unless the stored login time is recent or a
 * notification launch may skip the password. Subclasses get this check by calling
 * super.onResume().
 */
package com.quavinor.digicode.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Date;

public class CommonSecureActivity extends AppCompatActivity {

    /**
     * 300000 ms, five minutes: a login 4 minutes ago gives diff 240000 and passes, one 6 minutes
     * ago gives 360000 and needs a new login.
     */
    private final long REOPEN_INTERVAL = 1 * 5 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     * Check if password was passed recently and set the time stamp
     */
    @Override
    protected void onResume (){
        super.onResume();
        SharedPreferences prefs = getSharedPreferences(Constants.CDVIPREFS, Context.MODE_PRIVATE);
        long lastlogin = prefs.getLong(Constants.CDVIPREFS_LASTLOGIN, 0);
        long diff = (new Date()).getTime() - lastlogin;
        SharedPreferences.Editor editor = prefs.edit();
        Bundle extras = getIntent().getExtras();
        // A launch carrying the notification extra, with bypass enabled, skips the check and
        // leaves the timestamp untouched.
        if (extras != null && extras.containsKey(Constants.NOTIFICATION_EXTRA_NAME) && prefs.getBoolean(Constants.CDVIPREFS_BYPASSPWD, false)){
            // notification passed
        } else {
            // A zero timestamp means no login was ever stored. Passing resets it to now, so each
            // resume restarts the window.
            if (lastlogin != 0 && diff <= REOPEN_INTERVAL ) {
                lastlogin = (new Date()).getTime();
                editor.putLong(Constants.CDVIPREFS_LASTLOGIN, lastlogin);
                editor.commit();
            } else {
                editor.remove(Constants.CDVIPREFS_LASTLOGIN);
                Intent loginIntent = new Intent(this, LoginActivity.class);
                // If LoginActivity is already in the task, the activities above it are closed
                // instead of a new copy being stacked.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);
            }
        }
    }
}
