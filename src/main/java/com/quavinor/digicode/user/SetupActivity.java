/*
 * Walks a user through two panels: first a password entered twice, then three reminder answers.
 * Each panel's button validates its fields and shows an alert on failure. On success it stores
 * values from Utils.md5 in the CDVIUserPrefs preferences. The first success swaps the panels, and
 * the second marks setup done and goes to MainActivity. doneIntro is set as soon as the screen is
 * created, so SplashActivity's routing sends later launches here instead of to the intro until
 * doneSetup and a password are stored.
 */
package com.quavinor.digicode.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class SetupActivity extends AppCompatActivity {
    RelativeLayout rlPwd1;
    RelativeLayout rlPwd2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // set custom font
        Utils.setDisplayUltralightFont(this, R.id.tvTitle1);
        Utils.setDisplayUltralightFont(this, R.id.tvTitle2);

        // Only the password panel starts visible; the reminders panel is shown once the password
        // has been stored.
        rlPwd1 = (RelativeLayout) findViewById(R.id.rlPwd1);
        if(rlPwd1 != null) {
            rlPwd1.setVisibility(View.VISIBLE);
        }

        rlPwd2 = (RelativeLayout) findViewById(R.id.rlPwd2);
        if(rlPwd2 != null) {
            rlPwd2.setVisibility(View.GONE);
        }

        Button btCommit1 = (Button) findViewById(R.id.btCommit1);
        if (btCommit1 != null) {
            btCommit1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If either panel is missing from the layout, nothing is validated and the
                    // panels stay as they are.
                    if (rlPwd1 != null && rlPwd2 != null) {
                        if (checkPasswordSetting()) {
                            rlPwd1.setVisibility(View.GONE);
                            rlPwd2.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        Button btCommit2 = (Button) findViewById(R.id.btCommit2);
        if (btCommit2 != null) {
            btCommit2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On success, checkRemindersSetting has already stored doneSetup; doneIntro is
                    // written again here although onCreate set it.
                    if (checkRemindersSetting()) {
                        // okay validated, can go forward

                        // mark the intro as completed
                        SharedPreferences mSharedPrefs = getSharedPreferences("CDVIUserPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor mPrefsEditor = mSharedPrefs.edit();
                        mPrefsEditor.putBoolean("doneIntro", true);
                        mPrefsEditor.commit();
                        Intent backToMainMenu = new Intent(SetupActivity.this, MainActivity.class);
                        startActivity(backToMainMenu);
                        // Finishing removes setup from the back stack, so pressing back in
                        // MainActivity does not return here.
                        SetupActivity.this.finish();
                    }
                }
            });
        }


        // mark the intro completed
        SharedPreferences mSharedPrefs = getSharedPreferences("CDVIUserPrefs", MODE_PRIVATE);
        // Runs on every creation, before either panel is completed, so leaving setup part-way
        // still counts the intro as shown.
        SharedPreferences.Editor mPrefsEditor = mSharedPrefs.edit();
        // indicate that the Intro sequence has been shown
        mPrefsEditor.putBoolean("doneIntro", true);
        mPrefsEditor.commit();

    }


    /**
     * Returns true only when both password fields exist, neither is empty, they match, and the
     * commit of the stored value succeeds. Example: "abc" and "abd" are both non-empty but differ,
     * so the mismatch alert shows and false is returned.
     */
    private boolean checkPasswordSetting() {
        boolean retval = false;

        EditText etPwd1 = (EditText) findViewById(R.id.etPwd1);
        EditText etPwd2 = (EditText) findViewById(R.id.etPwd2);
        if (etPwd1 != null && etPwd2 != null) {
            // ensure the password matches ...
            if (etPwd1.getText().toString().length() == 0
                  || etPwd2.getText().toString().length() == 0) {

                // password cannot be empty
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.password_incorrect).setMessage(R.string.password_cannot_be_empty)
                        .setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                if (!etPwd1.getText().toString().equals(etPwd2.getText().toString())) {
                    // both password do not match
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.password_incorrect).setMessage(R.string.password_must_be_same)
                            .setCancelable(true);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // ok save password in MD5
                    SharedPreferences mSharedPrefs = getSharedPreferences("CDVIUserPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor mPrefsEditor = mSharedPrefs.edit();
                    // Stores the Utils.md5 result rather than the typed text under pwd, the key
                    // SplashActivity checks for a non-empty value.
                    mPrefsEditor.putString("pwd", Utils.md5(etPwd1.getText().toString()));
                    retval = mPrefsEditor.commit();
                }
            }
        }

        return retval;
    }

    /**
     * Returns true only when all three reminder fields exist, none is empty, and the commit
     * succeeds. It also resets reminderTries and sets doneSetup, which SplashActivity needs before
     * it routes to login.
     */
    private boolean checkRemindersSetting() {
        boolean retval = false;

        EditText etAnimal = (EditText) findViewById(R.id.etAnimal);
        EditText etCouleur = (EditText) findViewById(R.id.etCouleur);
        EditText etVille = (EditText) findViewById(R.id.etVille);

        if (etAnimal != null && etCouleur != null && etVille != null) {

            // Emptiness is checked on the raw text, before the normalizing below.
            if (etAnimal.getText().toString().length() == 0
                    || etCouleur.getText().toString().length() == 0
                    || etVille.getText().toString().length() == 0) {
                // reminders cannot be empty
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.reminders_incorrect).setMessage(R.string.reminders_cannot_be_empty)
                        .setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // ok will save the reminders & hashes !!
                SharedPreferences mSharedPrefs = getSharedPreferences("CDVIUserPrefs", MODE_PRIVATE);
                // For example, "Saint-Malo" and "saint malo" both normalize to "saintmalo" and so
                // store the same value.
                SharedPreferences.Editor mPrefsEditor = mSharedPrefs.edit();
                // reminders are normalized (lower case, no spaces or dashes) before hashing
                mPrefsEditor.putString("reminderAnimal", Utils.md5(etAnimal.getText().toString().toLowerCase().replace(" ","").replace("-","")));
                mPrefsEditor.putString("reminderCouleur", Utils.md5(etCouleur.getText().toString().toLowerCase().replace(" ","").replace("-","")));
                mPrefsEditor.putString("reminderVille", Utils.md5(etVille.getText().toString().toLowerCase().replace(" ","").replace("-","")));
                // A fresh setup starts the reminder try counter at zero.
                mPrefsEditor.putInt("reminderTries", 0);
                mPrefsEditor.putBoolean("doneSetup", true);
                retval = mPrefsEditor.commit();
            }
        }

        return retval;
    }
}
