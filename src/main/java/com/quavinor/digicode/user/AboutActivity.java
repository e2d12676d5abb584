/*
 * Shows the about title and text in the shared single-text layout, on top of CommonSecureActivity.
 */
package com.quavinor.digicode.user;

import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends CommonSecureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or tvPageText is not found.
        setContentView(R.layout.activity_text_page);
        setTitle(R.string.main_about_title);
        ((TextView) findViewById(R.id.tvPageText)).setText(R.string.main_about_text);
    }
}
