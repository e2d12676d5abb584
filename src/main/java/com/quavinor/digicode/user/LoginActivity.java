/*
 * Checks the typed password, or the three reminder answers, against hashes held in the CDVIPREFS
 * preferences file. Both answers are hashed with Utils.md5 before comparison, and the reminders
 * are normalised first. A count of wrong reminder attempts is kept in the same file, so it
 * survives restarts. Every preference write uses commit, so it is stored before the next screen
 * starts.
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

/**
 * Password check. Success records the login time, then returns to the screen underneath, or opens
 * MainActivity when this screen is the first of its task (started by the splash). The forgotten
 * password is answered with the three reminders, which lead to SetupActivity.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button btLogin = (Button) findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword();
            }
        });

        Button btForgotten = (Button) findViewById(R.id.btForgotten);
        btForgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locked users get the refusal without ever seeing the reminder fields.
                if (remindersLocked()) {
                    showDialog(R.string.reminders_incorrect, R.string.login_no_more_tries);
                } else {
                    findViewById(R.id.llReminders).setVisibility(View.VISIBLE);
                }
            }
        });

        Button btReminders = (Button) findViewById(R.id.btReminders);
        btReminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkReminders();
            }
        });
    }

    private void checkPassword() {
        String password = ((EditText) findViewById(R.id.etPassword)).getText().toString();
        SharedPreferences prefs = getSharedPreferences(Constants.CDVIPREFS, MODE_PRIVATE);
        // An empty password is refused before hashing, so it never reaches the comparison.
        if (password.length() == 0) {
            showDialog(R.string.password_incorrect, R.string.password_cannot_be_empty);
        } else if (!Utils.md5(password).equals(prefs.getString(Constants.CDVIPREFS_PWD, ""))) {
            showDialog(R.string.password_incorrect, R.string.login_password_wrong);
        } else {
            // commit writes synchronously, so the login time is stored before this screen
            // finishes.
            prefs.edit().putLong(Constants.CDVIPREFS_LASTLOGIN, System.currentTimeMillis()).commit();
            if (isTaskRoot()) {
                // opened by the splash, which has finished: nothing to go back to
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        }
    }

    private boolean remindersLocked() {
        SharedPreferences prefs = getSharedPreferences(Constants.CDVIPREFS, MODE_PRIVATE);
        // Locked once the stored count reaches the maximum. If the maximum were 3, the third wrong
        // answer sets the count to 3 and locks the reminders.
        return prefs.getInt(Constants.CDVIPREFS_REMINDERTRIES, 0) >= Constants.CDVIPREFS_REMINDERTRIES_MAX;
    }

    private void checkReminders() {
        SharedPreferences prefs = getSharedPreferences(Constants.CDVIPREFS, MODE_PRIVATE);
        // Checked again here because the button is only disabled in this instance; a relaunched
        // screen starts with it enabled.
        if (remindersLocked()) {
            showDialog(R.string.reminders_incorrect, R.string.login_no_more_tries);
            return;
        }
        String animal = ((EditText) findViewById(R.id.etAnimal)).getText().toString();
        String couleur = ((EditText) findViewById(R.id.etCouleur)).getText().toString();
        String ville = ((EditText) findViewById(R.id.etVille)).getText().toString();
        // A blank answer is refused without counting a try.
        if (animal.length() == 0 || couleur.length() == 0 || ville.length() == 0) {
            showDialog(R.string.reminders_incorrect, R.string.reminders_cannot_be_empty);
            return;
        }
        // All three answers must match. A single wrong field costs one try, not one per field.
        if (reminderHash(animal).equals(prefs.getString(Constants.CDVIPREFS_REMANIMAL, ""))
                && reminderHash(couleur).equals(prefs.getString(Constants.CDVIPREFS_REMCOULEUR, ""))
                && reminderHash(ville).equals(prefs.getString(Constants.CDVIPREFS_REMVILLE, ""))) {
            // A correct set clears the counter, so later mistakes start again from zero.
            prefs.edit().putInt(Constants.CDVIPREFS_REMINDERTRIES, 0).commit();
            // SetupActivity asks for a new password and new reminders, then opens MainActivity
            startActivity(new Intent(this, SetupActivity.class));
            finish();
        } else {
            // The stored count is used, not a field, so tries add up across launches.
            int tries = prefs.getInt(Constants.CDVIPREFS_REMINDERTRIES, 0) + 1;
            prefs.edit().putInt(Constants.CDVIPREFS_REMINDERTRIES, tries).commit();
            if (tries >= Constants.CDVIPREFS_REMINDERTRIES_MAX) {
                // Disables the button straight away; after a relaunch, remindersLocked blocks it
                // instead.
                findViewById(R.id.btReminders).setEnabled(false);
                showDialog(R.string.reminders_incorrect, R.string.login_no_more_tries);
            } else {
                showDialog(R.string.reminders_incorrect, R.string.login_reminders_wrong);
            }
        }
    }

    /** Same normalisation and hash as SetupActivity.checkRemindersSetting. */
    private String reminderHash(String answer) {
        // Case, spaces and hyphens are ignored. For example, "Saint-Malo " and "saint malo" both
        // become "saintmalo" before hashing. toLowerCase uses the default locale.
        return Utils.md5(answer.toLowerCase().replace(" ", "").replace("-", ""));
    }

    private void showDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog only informs; dismissing it leaves the screen as it is.
        builder.setTitle(title).setMessage(message).setCancelable(true);
        builder.create().show();
    }
}
