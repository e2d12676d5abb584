/*
 * Edits a media entry made of a label, a comment, a media type and an optional picture, or creates
 * one when no filename is given. When a filename arrives in the extras, LoadTask reads the entry
 * and its picture through FileConnector and fills the form. Picking from the gallery or taking a
 * photo replaces imageBitmap in onActivityResult. The commit button checks the label and runs
 * SaveTask, which copies the form into media on the UI thread, writes the entry and picture in the
 * background and closes the screen. media, imageBitmap and mediaType are the state these steps
 * share.
 */
package com.quavinor.digicode.user;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.Constants.CDVIUserMediaType;
import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.data.Media;

public class MediaEditActivity extends CommonSecureActivity {

    private static final String LOG_TAG = "MediaEditActivity";

    private String filename;
    private Media media;

    /**
     * Defaults to photo. A mediaType extra overrides it, and a loaded entry overrides both in
     * initFormData, so SaveTask stores the picture under the type of the entry being edited.
     */
    private CDVIUserMediaType mediaType = CDVIUserMediaType.photo;

    private Bitmap imageBitmap;

    protected ProgressBar pbLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_edit);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey("filename"))
                filename = extra.getString("filename");
            if (extra.containsKey("mediaType"))
                mediaType = Constants.CDVIUserMediaType.valueOf(extra.getString("mediaType"));
        }

        Utils.setDisplayUltralightFont(MediaEditActivity.this, R.id.tvInformations);

        ImageButton btClose = (ImageButton) findViewById(R.id.btClose);
        if (btClose != null)
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(R.anim.stay, R.anim.bottom_slide_out);
                }
            });

        Button btCommit = (Button) findViewById(R.id.btCommit);
        if (btCommit != null)
            btCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only etLabel is required (see allFieldsAreValid). If it is empty, a
                    // cancellable dialog is shown and nothing is saved.
                    if (allFieldsAreValid())
                        new SaveTask().execute();
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MediaEditActivity.this);
                        builder.setTitle(R.string.fields_are_missing);
                        builder.setMessage(R.string.please_fill_fields);
                        builder.setCancelable(true);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

        Button btImportMedia    = (Button) findViewById(R.id.btImportMedia);
        if (btImportMedia != null)
            btImportMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // The chooser offers both the generic content picker and the gallery picker;
                    // either one answers with REQUEST_PICK_IMAGE.
                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickIntent.setType("image/*");

                    Intent chooserIntent = Intent.createChooser(intent, "Select Image");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

                    startActivityForResult(chooserIntent, Constants.REQUEST_PICK_IMAGE);
                }
            });

        Button btCaptureMedia    = (Button) findViewById(R.id.btCaptureMedia);
        if (btCaptureMedia != null)
            btCaptureMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // When no app can handle the capture intent, the tap does nothing.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, Constants.REQUEST_IMAGE_CAPTURE);
                    }
                }
            });

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

        if (filename != null)
            new LoadTask().execute();

        // While LoadTask runs, its onPostExecute hides the loader.
        if (filename == null && pbLoader != null)
            pbLoader.setVisibility(View.GONE);

    }

    private boolean allFieldsAreValid()
    {
        return  Utils.fieldIsValid(MediaEditActivity.this, R.id.etLabel);
    }

    private void initFormData()
    {
        // Fills the form from the loaded entry and adopts its media type. With no entry loaded,
        // the form and mediaType are left as they are.
        if (media != null)
        {
            Utils.setEdittextString(MediaEditActivity.this, R.id.etLabel, media.getLabel());
            Utils.setEdittextString(MediaEditActivity.this, R.id.etComment, media.getComment());

            mediaType = media.getMediaType();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void loadPermissions(String perm,int requestCode) {
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                ActivityCompat.requestPermissions(
                        this, new String[]{perm},
                        requestCode);
            }
        }
        else
        {
            Intent contactPickerIntent =
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(contactPickerIntent, Constants.REQUEST_CONTACT);
        }
    }

    /**
     * A capture made without an output file returns only a small bitmap, in the "data" extra. A
     * gallery pick is decoded in full from its Uri. If decoding fails, the error is logged and
     * imageBitmap keeps its previous picture. Cancelled results and other request codes leave
     * everything unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //se passe icio si on prend un photo
        if (requestCode == Constants.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            imageBitmap = (Bitmap) extras.get("data");

        }
        //se passe ici si on prend une image de la gallerie

        else if (requestCode == Constants.REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();

            try {

                imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
            } catch (Exception e){

                Log.e(LOG_TAG, e.toString());
            }

        }

    }

    private class LoadTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected void onPreExecute() {
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... list) {
            FileConnector fileConnector = new FileConnector(MediaEditActivity.this);

            // media and imageBitmap are written on the background thread and read on the UI thread
            // only once onPostExecute runs.
            media = fileConnector.getMedia(filename);
            // An entry that could not be loaded has no picture either; the form stays empty.
            if (media != null)
                imageBitmap = fileConnector.getMediaPicture(filename, media.getMediaType());

            return true;

        }

        @Override
        protected void onPostExecute(Boolean retval) {
            super.onPostExecute(retval);

            if (pbLoader != null)
                pbLoader.setVisibility(View.GONE);

            if (media != null)
                initFormData();
        }

    }

    private class SaveTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            // A new entry gets the current mediaType. The form is read here on the UI thread,
            // because doInBackground must not touch views.
            if (media == null)
            {
                media = new Media();
                media.setMediaType(mediaType);
            }

            media.setLabel(Utils.getEdittextString(MediaEditActivity.this, R.id.etLabel));
            media.setComment(Utils.getEdittextString(MediaEditActivity.this, R.id.etComment));

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... list) {

            if (media == null)
                return false;

            FileConnector fileConnector = new FileConnector(MediaEditActivity.this);
            // saveMedia returns the filename under which the picture is then stored; this local
            // hides the field of the same name.
            String filename = fileConnector.saveMedia(media);
            // The picture is written only when one is set, whether loaded by LoadTask or chosen by
            // the user, so an edited entry keeps its picture by having it rewritten.
            if (imageBitmap != null) {

                fileConnector.saveMediaPicture(filename,imageBitmap, mediaType);
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean retval) {
            super.onPostExecute(retval);

            if (pbLoader != null)
                pbLoader.setVisibility(View.GONE);

            // The screen closes whatever doInBackground returned.
            finish();
        }

    }

}
