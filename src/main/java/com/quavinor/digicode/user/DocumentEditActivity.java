/*
 * Screen for creating or editing one stored identity-type document (identity card, passport,
 * driver licence or bank card): text fields plus a recto and a verso picture. It opens with a file
 * name and a document type from the launching intent; with a file name, LoadTask reads the
 * document and its pictures in the background, and its onPostExecute fills the form and sets up
 * which fields and date pickers apply. Without a file name, the form is set up at once from the
 * intent's type. Picture buttons record which side is being captured before opening the media
 * source sheet, and onActivityResult stores the returned bitmap on that side. Commit checks the
 * fields for the type, then SaveTask copies them into the document, writes it and its pictures,
 * and closes the screen.
 */
package com.quavinor.digicode.user;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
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
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.data.Document;
import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.fragments.MediaSourceDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DocumentEditActivity extends CommonSecureActivity {
    private static final String LOG_TAG = "DocumentEditActivity";

    /**
     * Name of the stored document being edited; null means a new document is being created.
     */
    private String filename;
    private Document document;
    /**
     * Set by the recto or verso button before the media source sheet opens, so onActivityResult
     * knows which side the returned picture belongs to.
     */
    private boolean isCapturingRecto = false;
    /**
     * Drives field checks, labels and which date fields are shown; taken from the intent at first
     * and replaced by the loaded document's own type in initFormData.
     */
    private Constants.CDVIUserDocumentType documentType;
    private Bitmap imageBitmapRecto;
    private Bitmap imageBitmapVerso;

    private Button btModifRecto;
    private Button btModifyVerso;
    protected ProgressBar pbLoader;

    /**
     * Created only by initDeliveredDateListener and initValidityDateListener, so each stays null
     * for a type whose date field is hidden.
     */
    private DatePickerDialog toDeliveredDatePickerDialog;
    private DatePickerDialog toValidityDatePickerDialog;
    private SimpleDateFormat dateFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_edit);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey("filename")) {
                filename = extra.getString("filename");
            }
            if (extra.containsKey("documentType")) {
                // Enum.valueOf throws IllegalArgumentException if the extra is not exactly one of
                // the type's constant names.
                documentType = Constants.CDVIUserDocumentType.valueOf(extra.getString("documentType"));
            }
        }
        // Format used both to write picked dates into the date fields, e.g. day 5 of month index 0
        // becomes "05/01/" followed by the four-digit year.
        dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        Utils.setDisplayUltralightFont(this, R.id.tvDocPictures);
        Utils.setDisplayUltralightFont(this, R.id.tvInformations);


        final ImageButton btClose = (ImageButton) findViewById(R.id.btClose);
        if (btClose != null) {
            btClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(R.anim.stay, R.anim.bottom_slide_out);
                    }
                }
            );
        }

        final Button btCommit = (Button) findViewById(R.id.btCommit);
        if (btCommit != null) {
            btCommit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (allFieldsAreValid()) {
                            // Nothing is saved unless every field required for the current type
                            // passes Utils.fieldIsValid.
                            new SaveTask().execute();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(DocumentEditActivity.this);
                            builder.setTitle(R.string.fields_are_missing)
                                    .setMessage(R.string.please_fill_fields)
                                    .setCancelable(true);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            );
        }

        btModifRecto = (Button) findViewById(R.id.btModifyRecto);
        if (btModifRecto != null) {
            btModifRecto.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCapturingRecto = true;

                        MediaSourceDialogFragment bottomSheetDialogFragment = new MediaSourceDialogFragment();
                        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());

                    }
                }
            );
        }

        btModifyVerso = (Button) findViewById(R.id.btModifyVerso);
        if (btModifyVerso != null) {
            btModifyVerso.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCapturingRecto = false;

                        MediaSourceDialogFragment bottomSheetDialogFragment = new MediaSourceDialogFragment();
                        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                    }
                }
            );
        }

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

        // When editing, field setup waits for LoadTask because the document's stored type replaces
        // the intent's type only once loading ends.
        if (filename != null) {
            new LoadTask().execute();
        } else {
            initFieldsVisibility();
        }
        // While LoadTask runs, the loader shown in its onPreExecute stays until its onPostExecute.
        if (filename == null && pbLoader != null) {
            pbLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when every field required for documentType passes Utils.fieldIsValid; each
     * check is stored in its own variable first so all of them run, rather than stopping at the
     * first failure. Identity and driver need label, authority, delivery date and number; passport
     * needs those plus validity date; bank needs label, authority, validity date and number. A
     * null or other type gives false, so commit is refused.
     */
    private boolean allFieldsAreValid() {
        boolean ret1, ret2, ret3, ret4, ret5;

        boolean retval = false;
        if (documentType == Constants.CDVIUserDocumentType.identity) {
            ret1 = Utils.fieldIsValid(this, R.id.etLabel);
            ret2 = Utils.fieldIsValid(this, R.id.etAUthority);
            ret3 = Utils.fieldIsValid(this, R.id.etDelivryDate);
            ret4 = Utils.fieldIsValid(this, R.id.etNumber);
            retval = ret1 && ret2 && ret3 && ret4;
        } else if (documentType == Constants.CDVIUserDocumentType.passport) {
            ret1 = Utils.fieldIsValid(this, R.id.etLabel);
            ret2 = Utils.fieldIsValid(this, R.id.etAUthority);
            ret3 = Utils.fieldIsValid(this, R.id.etValidityDate);
            ret4 = Utils.fieldIsValid(this, R.id.etDelivryDate);
            ret5 = Utils.fieldIsValid(this, R.id.etNumber);
            retval = ret1 && ret2 && ret3 && ret4 && ret5;
        } else if (documentType == Constants.CDVIUserDocumentType.driver) {
            ret1 = Utils.fieldIsValid(this, R.id.etLabel);
            ret2 = Utils.fieldIsValid(this, R.id.etAUthority);
            ret3 = Utils.fieldIsValid(this, R.id.etDelivryDate);
            ret4 = Utils.fieldIsValid(this, R.id.etNumber);
            retval = ret1 && ret2 && ret3 && ret4;
        } else if (documentType == Constants.CDVIUserDocumentType.bank) {
            ret1 = Utils.fieldIsValid(this, R.id.etLabel);
            ret2 = Utils.fieldIsValid(this, R.id.etAUthority);
            ret3 = Utils.fieldIsValid(this, R.id.etValidityDate);
            ret4 = Utils.fieldIsValid(this, R.id.etNumber);
            retval = ret1 && ret2 && ret3 && ret4;
        }

        return retval;
    }

    /**
     * Runs on the UI thread after LoadTask: copies the loaded document into the fields, takes its
     * type, and marks each side whose picture was found. The type must be set before
     * initFieldsVisibility, which reads it.
     */
    private void initFormData() {
        if (document != null) {
            Utils.setEdittextString(this, R.id.etLabel, document.getLabel());
            Utils.setEdittextString(this, R.id.etNumber, document.getNumber());
            Utils.setEdittextString(this, R.id.etValidityDate, document.getValidityDate());
            Utils.setEdittextString(this, R.id.etDelivryDate, document.getDeliveryDate());
            Utils.setEdittextString(this, R.id.etAUthority, document.getAuthority());
            Utils.setEdittextString(this, R.id.etComent, document.getComment());
            documentType = document.getDocumentType();

            if (imageBitmapRecto != null) {
                btModifRecto.setText(R.string.modify);
                Utils.setTextviewString(this, R.id.tvRecto, getResources().getString(R.string.recto)+" : 1 "+getResources().getString(R.string.picture_added));
            }
            if (imageBitmapVerso != null) {
                btModifyVerso.setText(R.string.modify);
                Utils.setTextviewString(this, R.id.tvVerso, getResources().getString(R.string.verso)+" : 1 "+getResources().getString(R.string.picture_added));
            }
            initFieldsVisibility();
        }
    }

    /**
     * Sets the heading and number label for the type and prepares the date pickers of the date
     * fields it uses; a driver licence hides the validity date, a bank card hides the delivery
     * date. Any other type leaves the form unchanged.
     */
    private void initFieldsVisibility() {
        if (documentType == Constants.CDVIUserDocumentType.identity) {
            Utils.setTextviewString(this, R.id.tvEditNote, R.string.adding_an_id);
            Utils.setTextviewString(this, R.id.tvNumber, R.string.id_card_number);
            initDeliveredDateListener();
            initValidityDateListener();
        } else if (documentType == Constants.CDVIUserDocumentType.passport) {
            Utils.setTextviewString(this, R.id.tvEditNote, R.string.adding_a_passport);
            Utils.setTextviewString(this, R.id.tvNumber, R.string.passport_number);
            initDeliveredDateListener();
            initValidityDateListener();
        } else if (documentType == Constants.CDVIUserDocumentType.driver) {
            Utils.setTextviewString(this, R.id.tvEditNote, R.string.adding_a_driver_licence);
            Utils.setTextviewString(this, R.id.tvNumber, R.string.licence_number);
            initDeliveredDateListener();
            Utils.hideView(this, R.id.tvValidityDate);
            Utils.hideView(this, R.id.etValidityDate);
        } else if (documentType == Constants.CDVIUserDocumentType.bank) {
            Utils.setTextviewString(this, R.id.tvEditNote, R.string.adding_a_bank_card);
            Utils.setTextviewString(this, R.id.tvNumber, R.string.card_number);
            initValidityDateListener();
            Utils.hideView(this, R.id.tvDeliveryDate);
            Utils.hideView(this, R.id.etDelivryDate);
        }
    }

    /**
     * Shared by both date fields: the clicked view is compared by identity with each field to
     * choose which picker to show.
     */
    View.OnClickListener dateOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == (EditText)findViewById(R.id.etDelivryDate)) {
                toDeliveredDatePickerDialog.show();
            } else if (v == (EditText)findViewById(R.id.etValidityDate)) {
                toValidityDatePickerDialog.show();
            }
        }
    };

    /**
     * Makes the delivery date field open a picker instead of the keyboard; the picker starts on
     * today and writes the chosen date back through dateFormatter.
     */
    private void initDeliveredDateListener() {
        final EditText etDeliveredDate = (EditText) findViewById(R.id.etDelivryDate);
        if (etDeliveredDate != null) {
            etDeliveredDate.setInputType(InputType.TYPE_NULL);
        }
        etDeliveredDate.setOnClickListener(dateOnClickListener);

        Calendar newCalendar = Calendar.getInstance();
        toDeliveredDatePickerDialog = new DatePickerDialog(this, R.style.CustomDialogTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker months and Calendar months both count from 0, so monthOfYear can be
                // passed straight through.
                newDate.set(year, monthOfYear, dayOfMonth);
                etDeliveredDate.setText(dateFormatter.format(newDate.getTime()));
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Same as initDeliveredDateListener, for the validity date field and its own picker.
     */
    private void initValidityDateListener() {
        final EditText etValidityDate = (EditText) findViewById(R.id.etValidityDate);
        if (etValidityDate != null) {
            etValidityDate.setInputType(InputType.TYPE_NULL);
        }
        etValidityDate.setOnClickListener(dateOnClickListener);

        Calendar newCalendar = Calendar.getInstance();
        toValidityDatePickerDialog = new DatePickerDialog(this, R.style.CustomDialogTheme, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                etValidityDate.setText(dateFormatter.format(newDate.getTime()));
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * If the permission is held, opens the contact picker with REQUEST_CONTACT; if not, asks for
     * it unless the platform says a rationale should be shown, in which case nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void loadPermissions(String perm,int requestCode) {
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                ActivityCompat.requestPermissions(this, new String[]{perm}, requestCode);
            }
        } else {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(pickContactIntent, Constants.REQUEST_CONTACT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (isCapturingRecto) {
                    imageBitmapRecto = (Bitmap) extras.get("data");
                    btModifRecto.setText(R.string.modify);
                    Utils.setTextviewString(this, R.id.tvRecto, getResources().getString(R.string.recto)+" : 1 "+getResources().getString(R.string.picture_added));
                } else {
                    imageBitmapVerso = (Bitmap) extras.get("data");
                    btModifyVerso.setText(R.string.modify);
                    Utils.setTextviewString(this, R.id.tvVerso, getResources().getString(R.string.verso)+" : 1 "+getResources().getString(R.string.picture_added));
                }
            }
        } else if (requestCode == Constants.REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                Uri imageUri = data.getData();
                try {
                    if (isCapturingRecto) {
                        imageBitmapRecto = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        btModifRecto.setText(R.string.modify);
                    } else {
                        imageBitmapVerso = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        btModifyVerso.setText(R.string.modify);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
        }
    }

    /**
     * Saves the form: field values are read on the UI thread in onPreExecute, the file work runs
     * in doInBackground, and the screen closes afterwards.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
            }
            // A new document gets the type chosen at launch; an edited one keeps the type it was
            // loaded with.
            if (document == null) {
                document = new Document();
                document.setDocumentType(documentType);
            }
            document.setLabel(Utils.getEdittextString(DocumentEditActivity.this, R.id.etLabel));
            document.setNumber(Utils.getEdittextString(DocumentEditActivity.this, R.id.etNumber));
            document.setValidityDate(Utils.getEdittextString(DocumentEditActivity.this, R.id.etValidityDate));
            document.setDeliveryDate(Utils.getEdittextString(DocumentEditActivity.this, R.id.etDelivryDate));
            document.setAuthority(Utils.getEdittextString(DocumentEditActivity.this, R.id.etAUthority));
            document.setComment(Utils.getEdittextString(DocumentEditActivity.this, R.id.etComent));
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean retval;

            if (document == null) {

                retval = false;

            } else {
                FileConnector connector = new FileConnector(DocumentEditActivity.this);
                // Pictures are stored under the name returned by saveDocument, so the document
                // must be written before them; a side with no bitmap is left as it is.
                String filename = connector.saveDocument(document);
                if (imageBitmapRecto != null) {
                    connector.saveDocumentPicture(filename, imageBitmapRecto, documentType, true);
                }
                if (imageBitmapVerso != null) {
                    connector.saveDocumentPicture(filename, imageBitmapVerso, documentType, false);
                }
                retval = true;
            }
            return retval;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }
            // The screen closes whatever doInBackground returned.
            finish();
        }

    }

    /**
     * Loads the document named by filename and both its pictures off the UI thread; fields are
     * filled only in onPostExecute, back on the UI thread.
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
            FileConnector connector = new FileConnector(DocumentEditActivity.this);
            document = connector.getDocument(filename);
            // A missing document has no pictures to load; onPostExecute then leaves the form empty.
            if (document != null) {
                imageBitmapRecto = connector.getDocumentPicture(filename, document.getDocumentType(), true);
                imageBitmapVerso = connector.getDocumentPicture(filename, document.getDocumentType(), false);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }
            if (document != null) {
                initFormData();
            }
        }

    }

}
