package com.quavinor.digicode.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.quavinor.digicode.user.data.FileConnector;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the splash routes onward.
     */
    final long SPLASH_TIME = 2000;
    private final String LOG_TAG = "SplashActivity";
    private Uri receivedUri = null;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView tvCopyright = (TextView) findViewById(R.id.tvCopyright);
        if (tvCopyright != null) {
            PackageInfo pinfo;
            try {
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionNumber = pinfo.versionCode;
                String versionName = pinfo.versionName;
                // Shows versionName, then "b", then versionCode, e.g. "1.2" and 14 give "1.2b14".
                // If the lookup fails, the layout's text is left as is.
                tvCopyright.setText("Copyright \u00a9 2016 Sample Corp. All rights reserved. " + versionName + "b" + versionNumber);
            } catch (Exception e) {
            }

        }

        // build file system structure since FileConnector would need these ...
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on its own thread, and the timer does not wait for it. The next
                // activity may start before initFileSystem returns.
                FileConnector conn = new FileConnector(SplashActivity.this);
                conn.initFileSystem();
            }
        }).start();

        timer = new Timer();
        // The task runs on the Timer's background thread after SPLASH_TIME, and it both starts the
        // next activity and finishes this one.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                // decide where to go based on preferences
                SharedPreferences mSharedPrefs = getSharedPreferences("CDVIUserPrefs", MODE_PRIVATE);
                Intent mainIntent = null;

                // was there already a login?
                Log.v(LOG_TAG, "" + mSharedPrefs.getBoolean("doneSetup", false));
                Log.v(LOG_TAG, "" + (mSharedPrefs.getString("pwd", "").length() > 0));

                // Login needs both the "doneSetup" flag and a non-empty stored password. A
                // finished intro alone leads to setup. Otherwise the intro is shown.
                if (mSharedPrefs.getBoolean("doneSetup", false) &&
                        mSharedPrefs.getString("pwd", "").length() > 0) {
                    // there is a valid password and config has completed => go to login activity
                    mainIntent = new Intent(SplashActivity.this, LoginActivity.class);
                } else if (mSharedPrefs.getBoolean("doneIntro", false)) {
                    // Intro sequence has been completed, but setup is not done yet => show the setup
                    mainIntent = new Intent(SplashActivity.this, SetupActivity.class);
                } else {
                    // probably first launch, should show the intro first
                    mainIntent = new Intent(SplashActivity.this, IntroActivity.class);
                }

                startActivity(mainIntent);
                SplashActivity.this.finish();
            }

        }, SPLASH_TIME);

        // get intent and log what was received
        Intent receivedIntent = this.getIntent();
        String receivedAction = receivedIntent.getAction();
        if (receivedAction != null) {
            String receivedType = receivedIntent.getType();
            if (receivedAction.equals(Intent.ACTION_SEND)) {
                // This intent was sent from another application
                Log.i(LOG_TAG, "Mainmenu received ACTION_SEND");
            } else if (receivedAction.equals(Intent.ACTION_MAIN)) {
                Log.i(LOG_TAG, "Mainmenu received ACTION_MAIN");
            }
            Log.i(LOG_TAG, "Mainmenu received type " + receivedType);
        }
        // The shared stream extra is preferred, and the intent's data URI is used only when there
        // is no stream extra.
        receivedUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (receivedUri == null) {
            // try to get the data from intent !
            receivedUri = receivedIntent.getData();
        }
    }

    @Override
    protected void onDestroy() {
        // A splash left before its time routes nowhere, and the timer's thread ends.
        timer.cancel();
        super.onDestroy();
    }


}
