/*
 * Shows a form for creating or editing a contact's access sheet: name, address, email, phone,
 * floor, three door names, three codes and an optional picture. When the launching intent carries
 * a filename, LoadTask reads the sheet through FileConnector on a background thread and
 * initFormData fills the form; otherwise the form starts empty. Fields can also be filled from the
 * device address book, whose picker result reaches contactPicked through onActivityResult. On
 * commit, allFieldsAreValid gates SaveTask, which copies the form into accessSheet, creating an
 * offline one if none was loaded. SaveTask then writes the sheet and any chosen picture and closes
 * the screen.
 */
package com.quavinor.digicode.user;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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

import com.quavinor.digicode.user.data.AccessSheet;
import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.fragments.MediaSourceDialogFragment;

public class ContactEditActivity extends CommonSecureActivity {

    private static String LOG_TAG = "ContactEditActivity";
    /**
     * Parsed from the "accessType" extra and left null when that extra is absent; it is passed to
     * FileConnector on load and on picture save, and to the AccessSheet constructor when a new
     * sheet is made.
     */
    private Constants.CDVIUserAccessType accessType;

    protected ProgressBar pbLoader;
    /**
     * Null until LoadTask returns a sheet or SaveTask creates one; the picture button and
     * initFormData read it, and SaveTask overwrites its fields from the form.
     */
    private AccessSheet accessSheet = null;
    /**
     * Set only from the "filename" extra, and whether it is non-null alone decides if LoadTask
     * runs in onCreate.
     */
    private String filename = null;

    private ImageButton ibPicture;
    private Button btPicture;
    /**
     * Full bitmap from the camera or gallery result. Only a cropped copy is displayed, while this
     * uncropped one is what SaveTask stores; it stays null when no picture was chosen, and then no
     * picture is saved.
     */
    private Bitmap imageBitmap;
    /**
     * Request code for the contacts permission prompt, kept apart from Constants.REQUEST_CONTACT,
     * which tags the picker result handled in onActivityResult.
     */
    private static final int REQUEST_READ_CONTACT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_edit);

        Bundle extra = getIntent().getExtras();
        if(extra!=null) {
            if(extra.containsKey("filename")) {
                filename = extra.getString("filename");
            }
            if(extra.containsKey("accessType")) {
                // valueOf needs the exact name of an enum constant; any other string throws
                // IllegalArgumentException and onCreate does not complete.
                accessType = Constants.CDVIUserAccessType.valueOf(extra.getString("accessType"));
            }
        }

        Button btImportContact = (Button)findViewById(R.id.btImportContact);
        if(btImportContact != null) {
            // The icon sits on the left of the import button, while the add-photo icon below goes
            // on the right of its button.
            Drawable dr1 = Utils.getResizedDrawable(this, R.drawable.bouton_import_contact);
            btImportContact.setCompoundDrawables(dr1, null, null, null);
            btImportContact.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // From API 23 contacts access is a runtime permission, so the check goes
                    // through loadPermissions; on older versions the picker opens directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        loadPermissions(Manifest.permission.READ_CONTACTS, REQUEST_READ_CONTACT);
                    }
                    else {
                        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(pickContactIntent, Constants.REQUEST_CONTACT);
                    }
                }
            });
        }

        ibPicture = (ImageButton)findViewById(R.id.ibPicture);
        btPicture = (Button)findViewById(R.id.btPicture);
        if(btPicture != null) {
            Drawable dr = Utils.getResizedDrawable(this, R.drawable.add_photo);
            btPicture.setCompoundDrawables(null, null, dr, null);
            btPicture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MediaSourceDialogFragment bottomSheetDialogFragment = new MediaSourceDialogFragment();
                    // The dialog gets the sheet's filename only once a sheet exists, so for a new
                    // contact it is shown without one; the picture it produces comes back through
                    // onActivityResult.
                    if(accessSheet!=null) {
                        bottomSheetDialogFragment.setFilename(accessSheet.getFilename());
                    }
                    bottomSheetDialogFragment.show(getSupportFragmentManager(),
                            bottomSheetDialogFragment.getTag());
                }
            });
        }

        Utils.setDisplayUltralightFont(this, R.id.tvDigicode);
        Utils.setDisplayUltralightFont(this, R.id.tvInformation);
        Utils.setDisplayUltralightFont(this, R.id.tvAdresse);

        ImageButton btClose = (ImageButton)findViewById(R.id.btClose);
        if(btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    // Called after finish so the default exit animation is replaced: this screen
                    // slides down while the one below stays in place.
                    overridePendingTransition(R.anim.stay, R.anim.bottom_slide_out);
                }
            });
        }

        Button btCommit = (Button)findViewById(R.id.btCommit);
        if(btCommit != null) {
            btCommit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Saving starts only when every required field passes; otherwise a cancelable
                    // dialog asks for the missing fields and nothing is written.
                    if (allFieldsAreValid()) {
                        SaveTask task = new SaveTask();
                        task.execute();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ContactEditActivity.this);
                        builder.setTitle(R.string.fields_are_missing).setMessage(R.string.please_fill_fields).setCancelable( true );
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }

        pbLoader = (ProgressBar)findViewById(R.id.pbLoader);

        // Editing an existing sheet: the spinner stays visible until LoadTask hides it.
        if(filename!=null) {
            LoadTask task = new LoadTask();
            task.execute();
        }
        else {
            // New contact: nothing to load, so the spinner is hidden at once.
            if(pbLoader!=null) {
                pbLoader.setVisibility(View.GONE);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void loadPermissions(String perm, int requestCode){
        // With the permission already granted, the else branch opens the same picker intent as the
        // pre-23 path in onCreate.
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested again after an earlier refusal too.
            ActivityCompat.requestPermissions(this, new String[]{perm}, requestCode);
        }
        else {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(pickContactIntent, Constants.REQUEST_CONTACT);
        }
    }

    /**
     * Checks the seven required fields; telephone, floor, door names and codes are not checked.
     * Each check is stored before the && so all seven calls run, none skipped by short-circuit
     * evaluation.
     */
    private boolean allFieldsAreValid(){
        boolean ret1 = Utils.fieldIsValid(this, R.id.etLastname);
        boolean ret2 = Utils.fieldIsValid(this, R.id.etFirstname);
        boolean ret3 = Utils.fieldIsValid(this, R.id.etEmail);
        boolean ret4 = Utils.fieldIsValid(this, R.id.etStreet);
        boolean ret5 = Utils.fieldIsValid(this, R.id.etPostcode);
        boolean ret6 = Utils.fieldIsValid(this, R.id.etCountry);
        boolean ret7 = Utils.fieldIsValid(this, R.id.etCity);

        return ret1 && ret2 && ret3 && ret4 && ret5 && ret6 && ret7;
    }

    /**
     * Copies every sheet field into its EditText. Runs only from LoadTask.onPostExecute, on the UI
     * thread, after the sheet has been read.
     */
    private void initFormData(){
        if(accessSheet!=null) {
            Utils.setEdittextString(this, R.id.etFirstname, accessSheet.getFirstname());
            Utils.setEdittextString(this, R.id.etLastname, accessSheet.getLastname());
            Utils.setEdittextString(this, R.id.etEmail, accessSheet.getEmail());
            Utils.setEdittextString(this, R.id.etTelephone, accessSheet.getTelephone());
            Utils.setEdittextString(this, R.id.etStreet, accessSheet.getAddress());
            Utils.setEdittextString(this, R.id.etPostcode, accessSheet.getPostCode());
            Utils.setEdittextString(this, R.id.etCity, accessSheet.getCity());
            Utils.setEdittextString(this, R.id.etFloor, accessSheet.getFloor());
            Utils.setEdittextString(this, R.id.etCountry, accessSheet.getCountry());
            Utils.setEdittextString(this, R.id.etDoorName1, accessSheet.getCodeName1());
            Utils.setEdittextString(this, R.id.etDoorName2, accessSheet.getCodeName2());
            Utils.setEdittextString(this, R.id.etDoorName3, accessSheet.getCodeName3());
            // A connected contact sheet has its code fields and labels hidden instead of filled,
            // and SaveTask writes codes back only for offline sheets.
            if(accessSheet.getAccessMode()==Constants.CDVIUserAccessMode.CDVIUserConnected &&
                    accessSheet.getAccesType()==Constants.CDVIUserAccessType.CDVIUserContact) {
                Utils.hideView(this, R.id.etCode1);
                Utils.hideView(this, R.id.etCode2);
                Utils.hideView(this, R.id.etCode3);
                Utils.hideView(this, R.id.tvCode1);
                Utils.hideView(this, R.id.tvCode2);
                Utils.hideView(this, R.id.tvCode3);
            }

            else {
                Utils.setEdittextString(this, R.id.etCode1, accessSheet.getCode1());
                Utils.setEdittextString(this, R.id.etCode2, accessSheet.getCode2());
                Utils.setEdittextString(this, R.id.etCode3, accessSheet.getCode3());
            }
        }
    }

    // Request codes: 1 = camera picture, 2 = gallery image, 3 = contact picker
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera result's bitmap is read from the "data" extra; the add-photo button is
        // swapped for the image button showing a cropped copy.
        if (requestCode == Constants.REQUEST_IMAGE_CAPTURE  && resultCode == RESULT_OK) {
            imageBitmap = (Bitmap) data.getExtras().get("data");
            btPicture.setVisibility(View.GONE);
            ibPicture.setVisibility(View.VISIBLE);
            ibPicture.setImageBitmap(Utils.getCroppedBitmap(imageBitmap));
        }

        else if(requestCode == Constants.REQUEST_PICK_IMAGE && resultCode == RESULT_OK){
            Uri imageUri = data.getData();
            try {
                // Decoding can fail for the returned URI; the exception is only logged,
                // imageBitmap keeps its earlier value and the add-photo button stays visible.
                imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                btPicture.setVisibility(View.GONE);
                ibPicture.setVisibility(View.VISIBLE);
                ibPicture.setImageBitmap(Utils.getCroppedBitmap(imageBitmap));
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
        else if(requestCode == Constants.REQUEST_CONTACT && resultCode == RESULT_OK){
            // Any other request code, or a cancelled result, is ignored.
            contactPicked(data);
        }
    }

    /**
     * Fills the form from the contact chosen in the picker. Names and postal address come from the
     * contact's Data rows, a phone number from mobile Data rows or else the phone table, and the
     * email from the email table.
     */
    private void contactPicked(Intent data) {
        String phone = null;
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        cur.moveToFirst();

        try {
            Uri uri = data.getData();
            cur.close();
            // The picker's URI points at the chosen contact; its _ID is the key for every
            // following query.
            cur = getContentResolver().query(uri, null, null, null, null);
            cur.moveToFirst();
            int column = cur.getColumnIndex(ContactsContract.Contacts._ID);
            String id = cur.getString(column);
            column = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            String name = cur.getString(column);
            cur.close();
            // Each row of the Data table for this contact carries one kind of detail, told apart
            // by its MIMETYPE column.
            Cursor dataCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + " = ?",
                    new String[]{id}, null);

            if (dataCursor != null) {
                while (dataCursor.moveToNext()) {
                    String mime =dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    switch (mime) {
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE: {
                            String firstName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            String lastName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                            Utils.setEdittextString(this, R.id.etFirstname, firstName);
                            Utils.setEdittextString(this, R.id.etLastname, lastName);
                            break;
                        }
                        // Each postal row overwrites the four address fields, so a contact with
                        // several addresses ends up showing the last row read.
                        case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE: {
                            String street = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                            String city = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                            String zip = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                            String country = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                            Utils.setEdittextString(this, R.id.etStreet, street);
                            Utils.setEdittextString(this, R.id.etCity, city);
                            Utils.setEdittextString(this, R.id.etPostcode, zip);
                            Utils.setEdittextString(this, R.id.etCountry, country);
                            break;
                        }
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: {
                            int type = dataCursor.getInt(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            // Only mobile numbers are kept here; with two mobile rows the later
                            // one wins.
                            if (ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE == type) {
                                phone = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            }
                            break;
                        }
                    }
                }
                dataCursor.close();
            }

            // No mobile number found: the first number of any type in the phone table is used
            // instead.
            if (phone == null) {
                Cursor phones2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id},null);
                if(phones2.moveToFirst()) {
                    phone = phones2.getString(phones2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }

                phones2.close();
            }
            // The telephone field keeps its current text when the contact has no number at all.
            if (phone != null) {
                Utils.setEdittextString(this, R.id.etTelephone, phone);
            }

            Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
            // Only the first email of the contact is used.
            if (emailCursor.moveToFirst()) {
                String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                Utils.setEdittextString(this, R.id.etEmail, email);
            }
            emailCursor.close();
        }
        catch (Exception e){
            // Any failure stops the import where it happened; fields already set before it stay
            // filled.
            e.printStackTrace();
        }

    }

    /**
     * Reads the sheet named by filename off the UI thread, with the spinner shown before and
     * hidden after.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if(pbLoader!=null) {
                pbLoader.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileConnector connector = new FileConnector(ContactEditActivity.this);
            // The sheet is assigned from the background thread and read in onPostExecute; a null
            // result leaves the form as it is.
            accessSheet = connector.getContact(filename, accessType);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(pbLoader!=null) {
                pbLoader.setVisibility(View.GONE);
            }
            if(accessSheet!=null) {
                initFormData();
            }
        }
    }

    /**
     * Saves the form. onPreExecute copies the EditText values on the UI thread, because views are
     * not touched from doInBackground, which only writes files.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if(pbLoader!=null) {
                pbLoader.setVisibility(View.VISIBLE);
            }


            // A new contact gets a sheet of the current accessType marked offline, so the code
            // fields below are always read for it.
            if(accessSheet==null) {
                accessSheet = new AccessSheet(accessType);
                accessSheet.setAccessMode(Constants.CDVIUserAccessMode.CDVIUserOffline);
            }

            accessSheet.setCodeName1(Utils.getEdittextString(ContactEditActivity.this, R.id.etDoorName1));
            accessSheet.setCodeName2(Utils.getEdittextString(ContactEditActivity.this, R.id.etDoorName2));
            accessSheet.setCodeName3(Utils.getEdittextString(ContactEditActivity.this, R.id.etDoorName3));
            // Codes are taken from the form only for offline sheets; a connected sheet keeps the
            // codes it was loaded with.
            if(accessSheet.getAccessMode()==Constants.CDVIUserAccessMode.CDVIUserOffline){
                accessSheet.setCode1(Utils.getEdittextString(ContactEditActivity.this, R.id.etCode1));
                accessSheet.setCode2(Utils.getEdittextString(ContactEditActivity.this, R.id.etCode2));
                accessSheet.setCode3(Utils.getEdittextString(ContactEditActivity.this, R.id.etCode3));
            }

            accessSheet.setFirstname(Utils.getEdittextString(ContactEditActivity.this, R.id.etFirstname));
            accessSheet.setLastname(Utils.getEdittextString(ContactEditActivity.this, R.id.etLastname));
            accessSheet.setAddress(Utils.getEdittextString(ContactEditActivity.this, R.id.etStreet));
            accessSheet.setEmail(Utils.getEdittextString(ContactEditActivity.this, R.id.etEmail));
            accessSheet.setTelephone(Utils.getEdittextString(ContactEditActivity.this, R.id.etTelephone));
            accessSheet.setPostCode(Utils.getEdittextString(ContactEditActivity.this, R.id.etPostcode));
            accessSheet.setCity(Utils.getEdittextString(ContactEditActivity.this, R.id.etCity));
            accessSheet.setCountry(Utils.getEdittextString(ContactEditActivity.this, R.id.etCountry));
            accessSheet.setFloor(Utils.getEdittextString(ContactEditActivity.this, R.id.etFloor));


            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean retval = true;

            if(accessSheet!=null) {
                FileConnector connector = new FileConnector(ContactEditActivity.this);
                // saveContact returns the filename under which the sheet was written, and the
                // picture is stored under that same name.
                String filename = connector.saveContact(accessSheet);
                if(imageBitmap!=null) {
                    connector.saveContactPicture(filename, imageBitmap, accessType);
                }
            }
            else{
                // The result is false only when no sheet exists at all.
                retval = false;
            }

            return retval;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(pbLoader!=null) {
                pbLoader.setVisibility(View.GONE);
            }
            // The activity closes whatever the result was, and the spinner is hidden first.
            finish();
        }
    }
}
