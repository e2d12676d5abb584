/*
 * Shows one personal or contact access sheet: the layout is chosen from the intent's accessType
 * extra, and the filename and type are exposed through getters. The refresh methods forward door
 * state to the MyCodesListFragment in R.id.list on the UI thread. When destroyed, it clears the
 * application-wide BleConnector reference.
 */
package com.quavinor.digicode.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.quavinor.digicode.user.Constants.CDVIUserAccessType;
import com.quavinor.digicode.user.comm.BleConnector;
import com.quavinor.digicode.user.data.AccessSheet;
import com.quavinor.digicode.user.fragments.MyCodesListFragment;

public class ContactDetailsActivity extends CommonSecureActivity {

    private static String LOG_TAG = ContactDetailsActivity.class.getSimpleName();
    private String filename;
    private CDVIUserAccessType accessType;
    protected ProgressBar pbLoader;

    AccessSheet accessSheet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the file name and access type from the intent. valueOf throws
        // IllegalArgumentException on a string that names no enum constant.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("filename"))
                filename = extras.getString("filename");
            if (extras.containsKey("accessType"))
                accessType = CDVIUserAccessType.valueOf(extras.getString("accessType"));
        } else finish();

        // Only CDVIUserPersonal gets the personal layout; any other value, including no
        // accessType, gets the contact layout.
        if (accessType == CDVIUserAccessType.CDVIUserPersonal)
            setContentView(R.layout.activity_personal_details);
        else
            setContentView(R.layout.activity_contact_details);

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

        // Hides the add button and sets its height to zero, in a layout that may not have the
        // button.
        Button btAdd = (Button) findViewById(R.id.btAddDetail);
        if (btAdd != null) {
            btAdd.setVisibility(View.INVISIBLE);
            btAdd.setHeight(0);
        }

        Button btBack = (Button) findViewById(R.id.btBack);
        // Back closes the activity and slides it out to the right with no enter animation.
        if (btBack != null) btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.right_slide_out);
            }
        });
    }

    /*
     * release connection from global
     */
    @Override
    protected void onDestroy() {
        // Only the shared reference is set to null, so other activities then find no connector.
        BleConnector bleConnector = ((CDVIUserApplication) getApplicationContext()).bleConnector;
        if (bleConnector != null) {
            ((CDVIUserApplication) getApplicationContext()).bleConnector = null;
        }
        super.onDestroy();
    }

    public String getFilename() {
        return filename;
    }

    public CDVIUserAccessType getAccessType() {
        return accessType;
    }

    public void refreshDoorStatus(final boolean door1isOpen, final boolean door2isOpen, final boolean door3isOpen) {
        // Looks up the list fragment on each call. With no fragment there, the update is dropped;
        // otherwise it runs on the UI thread, so callers on any thread can use it.
        final MyCodesListFragment frag = (MyCodesListFragment) getSupportFragmentManager().findFragmentById(R.id.list);
        if (frag!=null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frag.refreshDoorStatus(door1isOpen, door2isOpen, door3isOpen);
                }
            });
        }
    }

    public void refreshDoors() {
        // Same lookup and UI-thread hand-off as refreshDoorStatus, but asks the fragment to
        // rebuild its door list.
        final MyCodesListFragment frag = (MyCodesListFragment) getSupportFragmentManager().findFragmentById(R.id.list);
        if (frag!=null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frag.refreshDoors();
                }
            });
        }
    }
}
