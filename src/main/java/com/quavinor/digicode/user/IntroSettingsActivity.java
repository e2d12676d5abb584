/*
 * First-run settings screen: the three switches are written to the "CDVIUserPrefs" preferences
 * under "geoloc", "notifications" and "bypasspwd" when the button is pressed, then SetupActivity
 * is started and this screen finishes so back does not return to it.
 */
package com.quavinor.digicode.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

public class IntroSettingsActivity extends AppCompatActivity {

    Switch swGeloc;
    Switch swNotitications;
    Switch swBypassPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_settings);

        final Button btNext = (Button) findViewById(R.id.btValider);
        swGeloc = (Switch) findViewById(R.id.swGeoloc);
        swNotitications = (Switch) findViewById(R.id.swNotitications);
        swBypassPwd = (Switch) findViewById(R.id.swBypassPwd);

        if (btNext != null) {
            btNext.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences preferences = getSharedPreferences("CDVIUserPrefs", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putBoolean("geoloc", swGeloc.isChecked());
                            editor.putBoolean("notifications", swNotitications.isChecked());
                            editor.putBoolean("bypasspwd", swBypassPwd.isChecked());
                            // commit writes synchronously, so the values are stored before
                            // SetupActivity starts.
                            editor.commit();

                            Intent intent = new Intent(IntroSettingsActivity.this, SetupActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
            );
        }
    }

}
