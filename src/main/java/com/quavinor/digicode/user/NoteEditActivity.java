package com.quavinor.digicode.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.data.Note;

/**
 * This class represents the Activity which allows a user to edit a note.
 */
public class NoteEditActivity extends CommonSecureActivity {


    private static final String LOG_TAG = "NoteEditActivity";
    protected ProgressBar pbLoader;
    private Note note;
    private String filename;

    /**
     * The "filename" extra decides the mode. With it, the stored note is loaded into the form.
     * Without it, the form starts empty and saving creates a new Note.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_edit);

        // get extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("filename")) {
                this.filename = extras.getString("filename");
            }
        }

        // set custom font
        Utils.setDisplayUltralightFont(NoteEditActivity.this, R.id.tvContent);

        ImageButton btClose = (ImageButton) findViewById(R.id.btClose);
        if (btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    // This runs after finish() so the exit uses the slide-out animation instead of
                    // the default one.
                    overridePendingTransition(R.anim.stay, R.anim.bottom_slide_out);
                }
            });
        }

        Button btCommit = (Button) findViewById(R.id.btCommit);
        if (btCommit != null) {
            btCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the title is required; data, password and comment may be saved empty.
                    if (allFieldsAreValid()) {
                        SaveTask saveTask = new SaveTask();
                        saveTask.execute();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(NoteEditActivity.this);
                        builder.setTitle(R.string.fields_are_missing).setMessage(R.string.please_fill_fields)
                                .setCancelable(true);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }

        // The loader must be looked up before LoadTask starts, because both tasks show and hide it
        // through this field.
        this.pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

        // init if required
        if(this.filename != null) {
            LoadTask loadTask = new LoadTask();
            loadTask.execute();
        }

        // While LoadTask runs, its onPostExecute hides the loader.
        if (this.filename == null && this.pbLoader != null) {
            pbLoader.setVisibility(View.GONE);
        }

    }

    /**
     * This method only checks if the note title is valid.
     *
     * @return true if the field is valid, false otherwise.
     */
    private boolean allFieldsAreValid() {
        return Utils.fieldIsValid(NoteEditActivity.this, R.id.etTitle);
    }

    /**
     * This method retrieves the note from the Activity's class attributes, and displays its fields on the
     * according views.
     */
    private void initFormData() {
        // note is still null when no filename was given or getNote returned null. The fields then
        // keep whatever the layout shows.
        if (this.note != null) {
            Utils.setEdittextString(NoteEditActivity.this, R.id.etTitle, this.note.getTitle());
            Utils.setEdittextString(NoteEditActivity.this, R.id.etData, this.note.getData());
            Utils.setEdittextString(NoteEditActivity.this, R.id.etPassword, this.note.getPassword());
            Utils.setEdittextString(NoteEditActivity.this, R.id.etComment, this.note.getComment());
        }
    }

    /**
     * This Async Task calls the saveNote() method in a background thread.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {


        /**
         * The form is read here on the UI thread, because doInBackground must not touch views. A
         * loaded note is updated in place rather than replaced, so anything else it carries from
         * loading reaches saveNote unchanged.
         */
        @Override
        protected void onPreExecute() {

            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
            }

            if (note == null) {
                note = new Note();
            }

            // read form data into note object
            note.setTitle(Utils.getEdittextString(NoteEditActivity.this, R.id.etTitle));
            note.setData(Utils.getEdittextString(NoteEditActivity.this, R.id.etData));
            note.setPassword(Utils.getEdittextString(NoteEditActivity.this, R.id.etPassword));
            note.setComment(Utils.getEdittextString(NoteEditActivity.this, R.id.etComment));

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // This is false only for a null note, which onPreExecute already rules out.
            Boolean retval = true;

            if (note == null) {
                retval = false;
            }  else {
                FileConnector saveconn = new FileConnector(NoteEditActivity.this);

                // now call the save method
                saveconn.saveNote(note);
            }

            return retval;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The activity closes whatever the result, so the user gets no feedback when the
            // result is false.
            super.onPostExecute(result);
            if (pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }

            // now close this activity
            finish();
        }
    }

    /**
     * This Async Task calls the getNote() method in a background thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // note is assigned on the background thread and read in onPostExecute on the UI
            // thread. AsyncTask runs onPostExecute only after doInBackground returns.
            FileConnector conn = new FileConnector(NoteEditActivity.this);

            // now try to load the note
             note = conn.getNote(filename);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            if (pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }

            // now init the form fields
            if (note != null) {
                // After this, edits made in the form go back into the same note object when it is
                // saved.
                initFormData();
            }
        }
    }


}
