/*
 * Shows one access location on a map with a single marker, and below it the name, address and door
 * codes from its access sheet. onCreate reads the filename, access type and coordinates from the
 * intent extras and wires up the MapView. It registers the map callback only when coordinates were
 * given. Each lifecycle callback is forwarded to the MapView. Every onResume starts a LoadTask,
 * which reads the sheet through FileConnector off the UI thread and then fills the text views,
 * choosing for each code whether to show the code itself or only its name.
 */
package com.quavinor.digicode.user;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quavinor.digicode.user.Constants.CDVIUserAccessMode;
import com.quavinor.digicode.user.Constants.CDVIUserAccessType;
import com.quavinor.digicode.user.data.AccessSheet;
import com.quavinor.digicode.user.data.FileConnector;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapZoomActivity extends CommonSecureActivity {

    private static String LOG_TAG = "MapZoomActivity";
    private String filename;
    private GoogleMap googleMap = null;
    protected MapView mMapView;
    /**
     * Stays null unless both the lat and lng extras are present; while it is null no map callback
     * is registered and the map stays blank.
     */
    private LatLng startPosition = null;
    /**
     * Passed with filename to FileConnector.getContact to choose which sheet is read.
     */
    private Constants.CDVIUserAccessType accessType;

    private ProgressBar pbLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_zoom);

        Bundle extra = getIntent().getExtras();
        // Without extras, finish() only schedules the close. The rest of onCreate still runs with
        // every field null, so the MapView is set up but no map callback is registered.
        if (extra != null)
        {
            if (extra.containsKey("filename"))
                filename = extra.getString("filename");
            if (extra.containsKey("accessType"))
                accessType = CDVIUserAccessType.valueOf(extra.getString("accessType"));
            if (extra.containsKey("lat") && extra.containsKey("lng"))
                startPosition = new LatLng(extra.getDouble("lat"), extra.getDouble("lng"));
        }
        else
            finish();

        mMapView = (MapView) findViewById(R.id.mapView);
        // The MapView needs its host's lifecycle forwarded, starting with onCreate here and
        // continuing in onResume, onPause, onDestroy and onLowMemory below.
        mMapView.onCreate(savedInstanceState);

        try
        {
            // A failure here is only printed, and setup carries on.
            MapsInitializer.initialize(this.getApplicationContext());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // display map
        if (startPosition != null) {
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap mMap) {
                    googleMap = mMap;

                    // display location icon on map
                    if (ContextCompat.checkSelfPermission(MapZoomActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                    }

                    UiSettings settings = mMap.getUiSettings();
                    settings.setMyLocationButtonEnabled(true);
                    // Finds a view by numeric id inside the MapView, moves to its parent and finds
                    // a second view there by id. The cast on the next line requires that view to
                    // sit in a RelativeLayout.
                    final View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                    final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();

                    // Passing 0 clears the top rule so the bottom rule can take effect. The
                    // 30-pixel right and bottom margins keep the button off the corner.
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    rlp.setMargins(0, 0, 30, 30);

                    // The empty title leaves the marker with no text of its own.
                    Marker startMarker = googleMap.addMarker(new MarkerOptions().position(startPosition).title(""));
                    startMarker.setIcon(BitmapDescriptorFactory.defaultMarker(Constants.MARKER_HUE));

                    // Zoom 16 gives a close street-level view centred on the start position;
                    // moveCamera jumps there without animation.
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(startPosition).zoom(16).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    // Returning true consumes every marker tap, so the map neither recentres on
                    // the marker nor opens an info window.
                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker m) {
                            return true;
                        }
                    });
                }
            });
        }

        ImageButton btClose = (ImageButton) findViewById(R.id.ibClose);
        if (btClose != null)
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // Because this runs on every resume, the sheet is read again each time the activity
        // returns to the foreground, not only after onCreate.
        new LoadTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Reads the access sheet on a background thread and fills the views on the UI thread;
     * accessSheet carries the result from doInBackground to onPostExecute.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        private AccessSheet accessSheet;

        @Override
        protected void onPreExecute() {
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... list) {
            FileConnector fileConnector = new FileConnector(MapZoomActivity.this);
            // Uses the filename and accessType taken from the extras. The task reports true
            // whatever getContact returns.
            accessSheet = fileConnector.getContact(filename, accessType);

            return true;

        }

        @Override
        protected void onPostExecute(Boolean retval) {
            super.onPostExecute(retval);

            if (pbLoader != null)
                pbLoader.setVisibility(View.GONE);

            // load access sheet data once loaded
            Utils.setTextviewString(MapZoomActivity.this, R.id.tvFullName, accessSheet.getFullName());
            Utils.setTextviewString(MapZoomActivity.this, R.id.tvAdresse, accessSheet.getAddress());
            // Post code and city share one line, joined by a single space.
            Utils.setTextviewString(MapZoomActivity.this, R.id.tvPostCity, accessSheet.getPostCode() + " " + accessSheet.getCity());

            // Each of the three codes follows the same rule. An empty code hides both of its
            // views. Otherwise, in offline mode or for a personal sheet, both the code and its
            // name are shown. In any other case only the name is shown, placed in the code view,
            // and the name view is hidden. Example: a sheet that is neither offline nor personal,
            // with code1 "1234" named "Hall", shows just "Hall" in tvCode1.
            if (accessSheet.getCode1().length() != 0)
            {
                if (accessSheet.getAccessMode() == CDVIUserAccessMode.CDVIUserOffline || accessSheet.getAccesType() == CDVIUserAccessType.CDVIUserPersonal)
                {
                    Utils.setTextviewString(MapZoomActivity.this, R.id.tvCode1, accessSheet.getCode1());
                    Utils.setTextviewString(MapZoomActivity.this, R.id.tvCodeName1, accessSheet.getCodeName1());
                }
                else
                {
                    Utils.setTextviewString(MapZoomActivity.this, R.id.tvCode1, accessSheet.getCodeName1());
                    Utils.hideView(MapZoomActivity.this, R.id.tvCodeName1);
                }
            }
            else
            {
                Utils.hideView(MapZoomActivity.this, R.id.tvCode1);
                Utils.hideView(MapZoomActivity.this, R.id.tvCodeName1);
            }
            // Same rule as for code1, applied to code2 and its two views.
            if (accessSheet.getCode2().length() != 0)
            {
                if (accessSheet.getAccessMode() == CDVIUserAccessMode.CDVIUserOffline || accessSheet.getAccesType() == CDVIUserAccessType.CDVIUserPersonal)
                {
                    Utils.setTextviewString(MapZoomActivity.this, R.id.tvCode2, accessSheet.getCode2());
                    Utils.setTextviewString(MapZoomActivity.this, R.id.tvCodeName2, accessSheet.getCodeName2());
                }
                else
                {
                    Utils.setTextviewString(MapZoomActivity.this, R.id.tvCode2, accessSheet.getCodeName2());
                    Utils.hideView(MapZoomActivity.this, R.id.tvCodeName2);
                }
            }
            else
            {
                Utils.hideView(MapZoomActivity.this, R.id.tvCode2);
                Utils.hideView(MapZoomActivity.this, R.id.tvCodeName2);
            }
            // Same rule again, for code3.
            if (accessSheet.getCode3().length() != 0)
            {
                if (accessSheet.getAccessMode() == CDVIUserAccessMode.CDVIUserOffline || accessSheet.getAccesType() == CDVIUserAccessType.CDVIUserPersonal)
                {
                    Utils.setTextviewString(MapZoomActivity.this, R.id.tvCode3, accessSheet.getCode3());
                    Utils.setTextviewString(MapZoomActivity.this, R.id.tvCodeName3, accessSheet.getCodeName3());
                }
                else
                {
                    Utils.setTextviewString(MapZoomActivity.this, R.id.tvCode3, accessSheet.getCodeName3());
                    Utils.hideView(MapZoomActivity.this, R.id.tvCodeName3);
                }
            }
            else
            {
                Utils.hideView(MapZoomActivity.this, R.id.tvCode3);
                Utils.hideView(MapZoomActivity.this, R.id.tvCodeName3);
            }
        }

    }

}
