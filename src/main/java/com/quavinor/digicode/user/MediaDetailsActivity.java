/*
 * Shows the detail screen for one media entry. onCreate takes the filename from the intent extras,
 * inflates the layout and collapses the add button. The back button closes the screen with a
 * slide-out to the right. getFilename exposes the filename that was passed in.
 */
package com.quavinor.digicode.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.data.Document;

public class MediaDetailsActivity extends CommonSecureActivity {

    private static String LOG_TAG = "MediaDetailsActivity";

    private String filename;
    Document document = null;

    protected ProgressBar pbLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();
        // Without extras, finish() only schedules the close, so the layout is still inflated and
        // filename stays null.
        if (extra != null)
        {
            if (extra.containsKey("filename"))
                filename = extra.getString("filename");
        }
        else
            finish();

        setContentView(R.layout.activity_media_details);

        pbLoader    = (ProgressBar) findViewById(R.id.pbLoader);

        Button btAdd = (Button) findViewById(R.id.btAddDetail);
        if (btAdd != null) {
            // hide the add button
            btAdd.setVisibility(View.INVISIBLE);
            // INVISIBLE alone still reserves the button's space; the zero height collapses it as
            // well.
            btAdd.setHeight(0);
        }

        Button btBack = (Button) findViewById(R.id.btBack);
        if (btBack != null)
            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    overridePendingTransition(0, R.anim.right_slide_out);
                }
            });

    }

    public String getFilename() {
        return filename;
    }

}
