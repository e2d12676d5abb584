/*
 * Shows one document's details. It takes the document's file name from the launching intent, hides
 * the add button, and closes with a slide-out animation when back is pressed.
 */
package com.quavinor.digicode.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.data.Document;

public class DocumentDetailsActivity extends CommonSecureActivity {
    private static String LOG_TAG = "DocumentDetailsActivity";


    protected ProgressBar pbLoader;

    Document document = null;

    /**
     * Set from the "filename" extra and exposed through getFilename.
     */
    private String filename;

    public String getFilename() {
        return filename;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get filename from intent
        Bundle extras = getIntent().getExtras();
        // Without extras the activity finishes, but onCreate still sets the layout; extras without
        // the key leave filename null.
        if (extras != null) {
            if (extras.containsKey("filename"))
                filename = extras.getString("filename");
        }
        else
            finish();

        setContentView(R.layout.activity_document_details);
        pbLoader = (ProgressBar)findViewById(R.id.pbLoader);

        Button btAdd = (Button) findViewById(R.id.btAddDetail);
        if (btAdd != null) {
            btAdd.setVisibility(View.GONE);
            // The button is hidden with GONE and its height is also set to 0.
            btAdd.setHeight(0);
        }

        Button btBack = (Button) findViewById(R.id.btBack);
        if (btBack != null) {
            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    // 0 means the screen underneath gets no enter animation while this one slides
                    // out to the right.
                    overridePendingTransition(0, R.anim.right_slide_out);
                }
            });
        }

    }
}
