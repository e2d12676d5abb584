/*
 * Receives a shared file given as a content Uri, copies it into a freshly emptied temporary folder
 * as import.cdvi, and asks FileConnector to import it. The import result is turned into a dialog
 * whose only button returns to MainActivity and closes this screen. The Uri is removed from the
 * intent before use so a later read of the intent no longer finds it.
 */
package com.quavinor.digicode.user;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.quavinor.digicode.user.data.FileConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImportShareActivity extends AppCompatActivity {

    private final String LOG_TAG = "ImportShareActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        if (data != null) {
            getIntent().setData(null);
            try {
                importData(data);
            } catch (Exception ex) {
                // An exception leaving importData closes the screen without a message.
                finish();
            }
        }

    }

    /**
     * Only "content" Uris are handled; any other scheme does nothing and shows no dialog. Deleting
     * and recreating the temporary folder leaves only the newly copied file in it when
     * importShareFile runs. If the resolver gives no stream, nothing is imported and no dialog is
     * shown.
     */
    private void importData(Uri data) {
        String scheme = data.getScheme();
        boolean isContentScheme = "content".equals(scheme);

        try {
            if (isContentScheme) {
                FileConnector connector = new FileConnector(this);
                String importFilePath = connector.getFullTempPath();
                File iFile = new File(importFilePath);
                if (iFile.exists()) {
                    connector.deleteDir(importFilePath);
                }
                iFile = new File(connector.getFullTempPath());
                iFile.mkdir(); // Recréer le dossier vide
                importFilePath += "/import.cdvi";

                ContentResolver cr = getContentResolver();
                InputStream is = cr.openInputStream(data);

                if (is != null) {
                    FileOutputStream out = new FileOutputStream(importFilePath);
                    int read = 0;
                    byte[] bytes = new byte[1024];

                    // Copies in 1024-byte chunks until read reports no more data (−1 at end of
                    // stream).
                    while ((read = is.read(bytes)) > 0) {
                        out.write(bytes, 0, read);
                    }

                    out.close();
                    is.close();

                    final Constants.CDVIUSerImportResult result = connector.importShareFile();
                    Log.i(LOG_TAG, "Import result :" + result.toString());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayResult(result);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString());
            // No import result: the generic import error is shown.
            displayResult(null);
        }
    }

    /**
     * Maps the import result to dialog texts: only ok changes the title; missing, existing,
     * saveerror and incomptatible each pick their own message, and null or any other value keeps
     * the generic import error for both.
     */
    private void displayResult(Constants.CDVIUSerImportResult result) {
        int titleId = R.string.import_error;
        int messageId = R.string.import_error;

        if (result == Constants.CDVIUSerImportResult.ok) {
            titleId = R.string.import_completed;
            messageId = R.string.file_was_imported_successfully;
        } else if (result == Constants.CDVIUSerImportResult.missing) {
            messageId = R.string.import_is_missing;
        } else if (result == Constants.CDVIUSerImportResult.existing) {
            messageId = R.string.file_exists;
        } else if (result == Constants.CDVIUSerImportResult.saveerror) {
            messageId = R.string.import_save_error;
        } else if (result == Constants.CDVIUSerImportResult.incomptatible) {
            messageId = R.string.file_is_not_compatible;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
               .setMessage(messageId)
               .setCancelable(false)
               .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // CLEAR_TOP with REORDER_TO_FRONT brings back a running
                                // MainActivity instead of stacking another copy on top of it.
                                Intent intent = new Intent(ImportShareActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                                finish();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

}
