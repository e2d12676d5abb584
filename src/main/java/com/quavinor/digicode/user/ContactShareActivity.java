/*
 * Lets the user share one stored contact's door codes as an exported file, either permanently or
 * for a limited period. onCreate reads the file name, access type and share type from the intent,
 * sets up the date and time pickers and wires the commit button. Each onResume reloads the contact
 * into mAccessSheet on a background task and fills the screen with it. On commit, a temporary
 * share first looks up the contact's time zone on a worker thread. ShareGenerationTask then copies
 * the form into mAccessSheet, exports it and offers to mail the file, and the mail chooser's
 * return closes the screen.
 */
package com.quavinor.digicode.user;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.quavinor.digicode.user.data.AccessSheet;
import com.quavinor.digicode.user.data.FileConnector;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.TimeZoneApi;
import com.google.maps.model.GeocodingResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ContactShareActivity extends CommonSecureActivity {
    /**
     * Tag for every Log call in this activity.
     */
    private final String LOG_TAG = "ContactShareActivity";


    /**
     * Name of the stored contact file, taken from the "filename" extra and passed to
     * FileConnector.getContact on each resume.
     */
    private String filename;
    /**
     * These defaults apply when the intent lacks the matching extra; an extra is converted with
     * valueOf, which throws IllegalArgumentException for a name that is not a constant of the
     * enum.
     */
    private Constants.CDVIUserAccessType mAccessType = Constants.CDVIUserAccessType.CDVIUserPersonal;
    private Constants.CDVIUserShareType mShareType = Constants.CDVIUserShareType.permanent;

    /**
     * Written by LoadTask on its background thread and filled with form values by
     * ShareGenerationTask.onPreExecute; while it is null, the commit button only closes the
     * screen.
     */
    private AccessSheet mAccessSheet;

    private ProgressBar pbLoader;
    /**
     * Uses the device's locale date pattern and formats the dates picked in both date dialogs.
     */
    private SimpleDateFormat dateFormatter;

    /**
     * Built once in onCreate and opened by dateOnClickListener.
     */
    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;

    /**
     * dateOnClickListener compares the clicked view with these two fields by identity to choose
     * which dialog to open.
     */
    EditText etStartDate;
    EditText etEndDate;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_share);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extras without a "filename" key make onCreate return before the layout is set, so no
            // view, listener or loader is bound; with no extras at all, filename stays null and
            // setup continues.
            if (!extras.containsKey("filename"))
                return;
            filename = extras.getString("filename");
            if (extras.containsKey("accessType"))
                mAccessType = Constants.CDVIUserAccessType.valueOf(extras.getString("accessType"));

            if (extras.containsKey("shareType"))
                mShareType = Constants.CDVIUserShareType.valueOf(extras.getString("shareType"));
        }

        pbLoader = (ProgressBar)findViewById(R.id.pbLoader);

        Utils.setDisplayUltralightFont(this, R.id.tvAccess2Share );
        Utils.setDisplayUltralightFont(this, R.id.tvValidity );
        Utils.setDisplayUltralightFont(this, R.id.tvHoraires );
        Utils.setDisplayUltralightFont(this, R.id.tvDays );
        Utils.setDisplayUltralightFont(this, R.id.tvAccessNumber );
        Utils.setDisplayUltralightFont(this, R.id.tvInformations );

        // The platform's date format is cast to SimpleDateFormat to read its localized pattern,
        // which is rebuilt in the default locale; a pattern such as "dd/MM/yyyy" gives a two-digit
        // day and month followed by a four-digit year.
        String dataFormat = ((SimpleDateFormat) DateFormat.getDateFormat(ContactShareActivity.this)).toLocalizedPattern();
        dateFormatter = new SimpleDateFormat(dataFormat, Locale.getDefault());
        // These three calls only log the patterns and change nothing.
        Log.v(LOG_TAG,dateFormatter.toLocalizedPattern());
        Log.v(LOG_TAG,dateFormatter.toPattern());
        Log.v(LOG_TAG,((SimpleDateFormat) DateFormat.getDateFormat(ContactShareActivity.this)).toLocalizedPattern());

        ImageButton btClose = (ImageButton)findViewById(R.id.btClose);
        if (btClose != null)
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button slides the screen out downwards while the screen underneath
                    // stays in place.
                    finish();
                    overridePendingTransition(R.anim.stay, R.anim.bottom_slide_out);
                }
            });

        TextView tvShareAccess = (TextView) findViewById(R.id.tvShareAccess);
        if (tvShareAccess != null)
        {
            // Only the permanent type gets the permanent title; any other share type shows the
            // temporary one.
            if (mShareType == Constants.CDVIUserShareType.permanent)
                tvShareAccess.setText(R.string.permanent_share);
            else
                tvShareAccess.setText(R.string.temporary_share);
        }

        LinearLayout llTemporaySpecs = (LinearLayout) findViewById(R.id.llTemporarySpecs);
        if (llTemporaySpecs != null)
        {
            // The block of dates, times, days and use count is visible only for a temporary share.
            if (mShareType == Constants.CDVIUserShareType.temporary)
                llTemporaySpecs.setVisibility(View.VISIBLE);
            else
                llTemporaySpecs.setVisibility(View.GONE);
        }

        etStartDate = (EditText)findViewById(R.id.etStartDate);
        // TYPE_NULL keeps the soft keyboard away, so these fields are filled only from the picker
        // dialogs.
        if (etStartDate != null)
            etStartDate.setInputType(InputType.TYPE_NULL);

        etEndDate = (EditText)findViewById(R.id.etEndDate);
        if (etEndDate != null)
            etEndDate.setInputType(InputType.TYPE_NULL);

        // Both date fields share one listener, which tells them apart by view identity.
        etStartDate.setOnClickListener(dateOnClickListener);
        etEndDate.setOnClickListener(dateOnClickListener);

        // Both date dialogs start on the day onCreate ran, because they are built here once and
        // not on each click.
        Calendar newCalendar = Calendar.getInstance();
        fromDatePickerDialog = new DatePickerDialog(this,R.style.CustomDialogTheme, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // set() changes only the year, month and day of the current Calendar, and Calendar
                // months are zero-based like monthOfYear, so the value passes through unchanged;
                // only the date part is formatted.
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                etStartDate.setText(dateFormatter.format(newDate.getTime()));
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        toDatePickerDialog = new DatePickerDialog(this,R.style.CustomDialogTheme, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                etEndDate.setText(dateFormatter.format(newDate.getTime()));
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        final EditText etStartTime = (EditText)findViewById(R.id.etStartTime);
        if (etStartTime != null)
        {
            etStartTime.setInputType(InputType.TYPE_NULL);
            etStartTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the date dialogs, a new time dialog is built on each click, starting
                    // at the current hour and minute.
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);


                    TimePickerDialog mTimePicker = new TimePickerDialog(ContactShareActivity.this,R.style.CustomDialogTheme, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            String sHour = "";
                            String sMin = "";
                            // Hour and minute are zero-padded to two digits, so 9 and 5 give
                            // "09:05" and 14 and 30 give "14:30"; the field always holds HH:mm.
                            if (selectedHour < 10)
                            {
                                sHour = "0" + selectedHour;
                            }
                            else
                                sHour = "" + selectedHour;

                            if (selectedMinute < 10)
                            {
                                sMin = "0" + selectedMinute;
                            }
                            else
                                sMin = "" + selectedMinute;
                            etStartTime.setText(sHour + ":" + sMin);
                        }
                    }, hour, minute, true);//Yes 24 hour time
                    mTimePicker.setTitle(R.string.select_time);
                    mTimePicker.show();

                }
            });
        }

        // Same picker and padding as the start time, written to the end-time field.
        final EditText etEndTime = (EditText)findViewById(R.id.etEndTime);
        if (etEndTime != null)
        {
            etEndTime.setInputType(InputType.TYPE_NULL);
            etEndTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);

                    TimePickerDialog mTimePicker = new TimePickerDialog(ContactShareActivity.this,R.style.CustomDialogTheme, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            String sHour = "";
                            String sMin = "";
                            if (selectedHour < 10)
                            {
                                sHour = "0" + selectedHour;
                            }
                            else
                                sHour = "" + selectedHour;

                            if (selectedMinute < 10)
                            {
                                sMin = "0" + selectedMinute;
                            }
                            else
                                sMin = "" + selectedMinute;
                            etEndTime.setText(sHour + ":" + sMin);
                        }
                    }, hour, minute, true);//Yes 24 hour time
                    mTimePicker.setTitle(R.string.select_time);
                    mTimePicker.show();

                }
            });
        }

        Button btCommit = (Button)findViewById(R.id.btCommit);
        if (btCommit != null)
        {
            btCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null sheet means the contact has not been loaded, and the commit then just
                    // closes the screen.
                    if (mAccessSheet != null) {
                        if (mShareType == Constants.CDVIUserShareType.temporary) {
                            // A limited share needs its number of uses: an empty field is marked
                            // as missing and nothing is looked up or exported.
                            RadioButton rbLimited = (RadioButton) findViewById(R.id.rbLimited);
                            if (rbLimited != null && rbLimited.isChecked() && !Utils.fieldIsValid(ContactShareActivity.this, R.id.etNumber))
                                return;
                            // The loader shown here is hidden by showLookupError on failure or by
                            // ShareGenerationTask.onPostExecute after the export.
                            if (pbLoader != null)
                                pbLoader.setVisibility(View.VISIBLE);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A temporary share needs the door's time zone, so the
                                        // contact's full address is geocoded and the first match's
                                        // coordinates are sent to the time zone service. Both calls
                                        // block with await(), so they run on this thread and the
                                        // screen is updated back on the UI thread.
                                        GeoApiContext context = new GeoApiContext.Builder()
                                                .apiKey(Constants.TZ_API_KEY)
                                                .baseUrlOverride(Constants.TZ_BASE_URL)
                                                .build();
                                        // Only the first geocoding match is used to place the
                                        // address.
                                        GeocodingResult[] results = GeocodingApi.geocode(context,mAccessSheet.getFullAddress()).await();
                                        // An address with no match shows an error, and no export
                                        // is run.
                                        if (results.length == 0){
                                            showLookupError(R.string.share_adress_not_found);
                                        }
                                        else
                                        {
                                            final TimeZone timeZone = TimeZoneApi.getTimeZone(context,results[0].geometry.location).await();
                                            Log.v(LOG_TAG,timeZone.getID() + " - offset=" + timeZone.getRawOffset());
                                            // The time zone is stored and the task started on the
                                            // UI thread, because an AsyncTask must be executed
                                            // from that thread and
                                            // ShareGenerationTask.onPreExecute reads the views.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The time zone ID is set before ShareGenerationTask
                                                    // copies the form, so the exported sheet carries it.
                                                    mAccessSheet.setTimezone(timeZone.getID());
                                                    new ShareGenerationTask().execute();
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        // Any failure of the builder, the geocoding or the time
                                        // zone call is reported to the user as a missing internet
                                        // connection.
                                        Log.e(LOG_TAG,e.toString());
                                        showLookupError(R.string.internet_connection_needed);
                                    }
                                }
                            }).start();
                        } else {
                            // A permanent share needs no time zone and is exported at once.
                            new ShareGenerationTask().execute();
                        }
                    }
                    else
                        finish();
                }
            });
        }
    }

    /**
     * Hides the loader and tells, on the UI thread, why the temporary share was not generated.
     */
    private void showLookupError(final int messageId) {
        // Called from the lookup worker thread, so the loader and dialog work is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pbLoader != null)
                    pbLoader.setVisibility(View.GONE);
                // The OK button only dismisses the dialog and leaves the form as it is, so the
                // user can commit again.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContactShareActivity.this)
                        .setTitle(R.string.share)
                        .setMessage(messageId)
                        .setPositiveButton(getApplicationContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                // show alert
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The contact is reloaded on every resume, not only on first creation, so returning from
        // another screen reads the file again.
        new LoadTask().execute();
    }

    /**
     * Reads the contact in the background, then on the UI thread hides the loader and shows the
     * codes and contact details.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        protected void onPreExecute() {
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            FileConnector connector = new FileConnector(ContactShareActivity.this);

            // onPostExecute leaves the screen unfilled when this returns null.
            mAccessSheet = connector.getContact(filename, mAccessType);

            // The result is always true and is never used to choose a branch.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }

            // hide the rows of empty codes, fill in the contact details
            if (mAccessSheet != null) {

                // An empty code hides its whole relay row; otherwise the code is shown. Codes 2
                // and 3 follow the same rule.
                if (mAccessSheet.getCode1().equals("")) {
                    LinearLayout llRelay = (LinearLayout) findViewById(R.id.llrelay1);
                    if (llRelay != null)
                        llRelay.setVisibility(View.GONE);
                }
                else
                    Utils.setTextviewString(ContactShareActivity.this, R.id.tvCode1, mAccessSheet.getCode1());

                if (mAccessSheet.getCode2().equals("")) {
                    LinearLayout llRelay = (LinearLayout) findViewById(R.id.llrelay2);
                    if (llRelay != null)
                        llRelay.setVisibility(View.GONE);
                }
                else
                    Utils.setTextviewString(ContactShareActivity.this, R.id.tvCode2, mAccessSheet.getCode2());

                if (mAccessSheet.getCode3().equals("")) {
                    LinearLayout llRelay = (LinearLayout) findViewById(R.id.llrelay3);
                    if (llRelay != null)
                        llRelay.setVisibility(View.GONE);
                }
                else
                    Utils.setTextviewString(ContactShareActivity.this, R.id.tvCode3, mAccessSheet.getCode3());

                // Door names are set even for rows hidden above.
                Utils.setTextviewString(ContactShareActivity.this, R.id.tvDoorName1, mAccessSheet.getCodeName1());
                Utils.setTextviewString(ContactShareActivity.this, R.id.tvDoorName2, mAccessSheet.getCodeName2());
                Utils.setTextviewString(ContactShareActivity.this, R.id.tvDoorName3, mAccessSheet.getCodeName3());

                Utils.setTextviewString(ContactShareActivity.this, R.id.tvNomPrenom, mAccessSheet.getFullName());
                Utils.setTextviewString(ContactShareActivity.this, R.id.tvAdresse, mAccessSheet.getAddress());
                // Post code and city share one line, joined by a single space.
                Utils.setTextviewString(ContactShareActivity.this, R.id.tvVille, mAccessSheet.getPostCode() + " " + mAccessSheet.getCity());
                Utils.setTextviewString(ContactShareActivity.this, R.id.tvTelephone, mAccessSheet.getTelephone());
                Utils.setTextviewString(ContactShareActivity.this, R.id.tvEmail, mAccessSheet.getEmail());
            }
        }
    }

    View.OnClickListener dateOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view == etStartDate) {
                fromDatePickerDialog.show();
            } else if(view == etEndDate) {
                toDatePickerDialog.show();
            }
        }
    };

    /**
     * Copies the form into mAccessSheet in onPreExecute, where views may be read, exports the
     * sheet in the background, and on success offers to mail the file.
     */
    private class ShareGenerationTask extends AsyncTask<Void, Void, Boolean> {
        protected void onPreExecute() {
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            // The share type comes from the intent, and each door checkbox decides whether that
            // code is included.
            mAccessSheet.setShareType(mShareType);
            CheckBox cbCode1 = (CheckBox) findViewById(R.id.cbDoor1);
            if (cbCode1 != null)
                mAccessSheet.setShareCode1(cbCode1.isChecked());

            CheckBox cbCode2 = (CheckBox) findViewById(R.id.cbDoor2);
            if (cbCode2 != null)
                mAccessSheet.setShareCode2(cbCode2.isChecked());

            CheckBox cbCode3 = (CheckBox) findViewById(R.id.cbDoor3);
            if (cbCode3 != null)
                mAccessSheet.setShareCode3(cbCode3.isChecked());

            // Dates, times, days and use count are read only for a temporary share; for a
            // permanent share the sheet keeps whatever values it already held.
            if (mAccessSheet.getShareType() == Constants.CDVIUserShareType.temporary) {
                // Dates are stored as text in the device pattern and times as HH:mm, and any field
                // left untouched is stored as an empty string.
                EditText startDateText = (EditText) findViewById(R.id.etStartDate);
                if (startDateText != null)
                    mAccessSheet.setShareStartDate(startDateText.getText().toString());

                EditText endDateText = (EditText) findViewById(R.id.etEndDate);
                if (endDateText != null)
                    mAccessSheet.setShareEndDate(endDateText.getText().toString());

                EditText startTimeText = (EditText) findViewById(R.id.etStartTime);
                if (startTimeText != null)
                    mAccessSheet.setShareStartTime(startTimeText.getText().toString());

                EditText endTimeText = (EditText) findViewById(R.id.etEndTime);
                if (endTimeText != null)
                    mAccessSheet.setShareEndTime(endTimeText.getText().toString());

                ToggleButton tbMon = (ToggleButton) findViewById(R.id.tbMonday);
                if (tbMon != null)
                    mAccessSheet.setShareMon(tbMon.isChecked());

                ToggleButton tbTuesday = (ToggleButton) findViewById(R.id.tbTuesday);
                if (tbTuesday != null)
                    mAccessSheet.setShareTues(tbTuesday.isChecked());

                ToggleButton tbWednesday = (ToggleButton) findViewById(R.id.tbWednesday);
                if (tbWednesday != null)
                    mAccessSheet.setShareWed(tbWednesday.isChecked());

                ToggleButton tbThursday = (ToggleButton) findViewById(R.id.tbThursday);
                if (tbThursday != null)
                    mAccessSheet.setShareThu(tbThursday.isChecked());

                ToggleButton tbFriday = (ToggleButton) findViewById(R.id.tbFriday);
                if (tbFriday != null)
                    mAccessSheet.setShareFri(tbFriday.isChecked());

                ToggleButton tbSaturday = (ToggleButton) findViewById(R.id.tbSaturday);
                if (tbSaturday != null)
                    mAccessSheet.setShareSat(tbSaturday.isChecked());

                ToggleButton tbSunday = (ToggleButton) findViewById(R.id.tbSunday);
                if (tbSunday != null)
                    mAccessSheet.setShareSun(tbSunday.isChecked());

                // "Unlimited" stores a limit of 0. "Limited" stores the number typed, so "12"
                // gives 12, after the commit handler has checked the field with fieldIsValid. With
                // neither button checked, the limit is left as it was.
                RadioButton rbIllimited = (RadioButton) findViewById(R.id.rbIllimited);
                if (rbIllimited != null)
                    if (rbIllimited.isChecked())
                        mAccessSheet.setShareLimit(0);

                RadioButton rbLimited = (RadioButton) findViewById(R.id.rbLimited);
                if (rbLimited != null)
                    if (rbLimited.isChecked())
                        mAccessSheet.setShareLimit(Integer.parseInt(Utils.getEdittextString(ContactShareActivity.this, R.id.etNumber)));
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            FileConnector connector = new FileConnector(ContactShareActivity.this);

            // The export result decides in onPostExecute whether the send dialog appears.
            return connector.exportContact(mAccessSheet);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (pbLoader != null)
                pbLoader.setVisibility(View.GONE);

            // A failed export only hides the loader and shows no message.
            if (result) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContactShareActivity.this)
                        .setTitle(R.string.share)
                        .setMessage(R.string.file_is_ready_to_share)
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.send_now), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                emailConfig();
                            }
                        })
                        .setNeutralButton(getApplicationContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show alert
                alertDialog.show();
            }
        }
    }

    /**
     * Mails the exported contact.cdvi file from the export directory through a chooser. The file
     * is wrapped in a content URI whose FileProvider authority is the package name plus
     * ".provider", and getUriForFile throws IllegalArgumentException when no matching provider
     * covers that path.
     */
    public void emailConfig() {
        File filelocation = new File(new FileConnector(ContactShareActivity.this).getFullExportPath() + "/contact.cdvi");
        Uri path = FileProvider.getUriForFile(ContactShareActivity.this,getApplicationContext().getPackageName()+".provider", filelocation);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/digicode");
        // the attachment
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_share_document_body));  //email body
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_share_contact_subject)); // email subject
        // The receiving app needs this grant to read the content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A missing export file is only logged, and the screen stays open.
        if (filelocation.exists())
        {
            startActivityForResult(Intent.createChooser(emailIntent, "Send email..."), Constants.REQUEST_MAIL);
        }
        else
            Log.e(LOG_TAG,"Email file does not exist");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the mail chooser closes the screen, whatever its result code, so sent
        // and cancelled mails end the same way.
        switch(requestCode) {
            case Constants.REQUEST_MAIL:
                finish();
                break;
            default:
                break;
        }
    }
}
