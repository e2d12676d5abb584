/*
 * Shows a list of access sheets or one sheet's details, and for connected sheets finds a Bluetooth
 * LE device named after the sheet's box id and sends door codes to it. LoadTask reads sheets
 * through FileConnector off the UI thread, then shows an empty panel, a sorted list or the
 * details; temporary shares pass through RealTimeChecker first. initDetailView fills the details
 * and starts the search, which goes through permission and location checks into scanLeDevice. A
 * name match calls connectDevice, which stores a shared BleConnector on the application object and
 * enables the code buttons. launchCode sends codes, counts limited uses in preferences and blocks
 * repeats until refreshDoors.
 */
package com.quavinor.digicode.user.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavinor.digicode.user.CDVIUserApplication;
import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.ContactDetailsActivity;
import com.quavinor.digicode.user.ContactEditActivity;
import com.quavinor.digicode.user.ContactShareActivity;
import com.quavinor.digicode.user.MapZoomActivity;
import com.quavinor.digicode.user.R;
import com.quavinor.digicode.user.Utils;
import com.quavinor.digicode.user.comm.BleConnector;
import com.quavinor.digicode.user.data.AccessSheet;
import com.quavinor.digicode.user.data.AccessSheetListAdapter;
import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.data.RealTimeChecker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MyCodesListFragment extends CommonAccessFragment {


    /**
     * Scan duration in milliseconds; every started scan posts a stop after this delay, so a scan
     * that finds nothing ends after 5 seconds.
     */
    private static final long SCAN_PERIOD = 5000;
    private static String LOG_TAG = "MyCodesListFragment";
    /**
     * Chooses which sheets LoadTask loads and is passed as the "accessType" extra to the edit,
     * share, map and detail screens; initContent sets it to the personal type.
     */
    protected Constants.CDVIUserAccessType accessType;
    /**
     * The three door buttons, one per code: initDetailView binds and disables them, connectDevice
     * enables them, and refreshDoors and setUserVisibleHint reset their images.
     */
    protected ImageButton ibCode1;
    protected ImageButton ibCode2;
    protected ImageButton ibCode3;
    /**
     * Last loaded sheets; its size decides between the empty panel, the list and the details in
     * LoadTask.onPostExecute, and DeleteTask deletes its single entry when the fragment is nested.
     */
    protected ArrayList<AccessSheet> sheetList = new ArrayList<>();
    protected AccessSheetListAdapter mSheetsListAdapter;
    protected ListView lvContactsList = null;
    protected GoogleMap googleMap;
    protected boolean mapExpand = false;
    /**
     * When true, LoadTask loads the favorite list instead of the accessType list, and both
     * visibility changes and favorite toggles trigger a reload.
     */
    protected boolean isFavorites = false;
    /**
     * Own visibility flag, kept apart from getUserVisibleHint; scanLeDevice refuses to start a
     * scan while it is false, and refreshDoors shows its toast only while it is true.
     */
    protected boolean isVisible = false;
    protected BluetoothGattCallback gattCallback;
    /**
     * Current favorite state of the shown contact sheet; the favorite button flips it before
     * writing it, so repeated taps alternate without rereading the file.
     */
    private boolean sheetIsFavorite = false;
    /**
     * Holds a temporary sheet while RealTimeChecker runs, so realTimeCheckerFinished can build its
     * details afterward.
     */
    private AccessSheet bckpAccesssheet;
    /**
     * Device name the scans look for; taken from the sheet in initDetailView, and
     * initBluetoothConnection does nothing while it is null.
     */
    private String boxId;
    /**
     * Remote device that launchCode sends to; it stays null until connectDevice runs, and
     * launchCode returns early while it is null.
     */
    BluetoothDevice device;
    private ViewGroup.LayoutParams savedParams;
    /**
     * Replaced by the found device's address in connectDevice before it is used to get the remote
     * device.
     */
    private String deviceAdress = "00:A0:50:12:32:E6";


    /**
     * Sets up the static parts of the root view and fixes accessType to the personal type; the
     * maps library is initialized here so later marker and camera factories can be used, and any
     * failure is only printed.
     */
    @Override
    protected void initContent(View rootView) {

        ImageView ivVisuel = (ImageView) rootView.findViewById(R.id.ivVisuel);
        if (ivVisuel != null) {
            ivVisuel.setImageResource(R.drawable.icon_mesacces);
        }

        Utils.setTextviewString(rootView, R.id.tvIntro, R.string.my_codes_intro);
        // Binding the add buttons before accessType is assigned works because their listeners read
        // the field only at click time.
        initAddButtons();
        accessType = Constants.CDVIUserAccessType.CDVIUserPersonal;

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the same action to the three add buttons a layout may contain: each opens
     * ContactEditActivity with the current accessType and a slide-in animation; a button absent
     * from the layout is skipped.
     */
    protected void initAddButtons() {
        Button btAdd = (Button) view2return.findViewById(R.id.btAdd);
        if (btAdd != null)
            btAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(), ContactEditActivity.class);
                    intent.putExtra("accessType", accessType.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                }
            });
        Button btAddList = (Button) view2return.findViewById(R.id.btAddList);
        if (btAddList != null)
            btAddList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(), ContactEditActivity.class);
                    intent.putExtra("accessType", accessType.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                }
            });
        Button btAddDetail = (Button) view2return.findViewById(R.id.btAddDetail);
        if (btAddDetail != null)
            btAddDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(), ContactEditActivity.class);
                    intent.putExtra("accessType", accessType.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                }
            });
    }

    /**
     * Besides forwarding to the map view, every resume reloads the sheets, so coming back from the
     * edit, share or settings screens shows fresh data; DeleteTask also calls this method directly
     * to reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        new LoadTask().execute();
    }

    /**
     * Called by ViewPager when this page is shown or hidden. Work happens only after a load has
     * finished (dataLoaded); the favorites page reloads on every change, and a single connected
     * sheet restarts or stops its Bluetooth work.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        isVisible = visible;
        Log.i(LOG_TAG, getClass().toString() + " is has now visibility " + visible);
        // Cancels the current toast when the page is hidden, so box messages do not linger over
        // another page.
        if (dataLoaded && !visible && toast != null) {
            toast.cancel();
            toast = null;
        }

        // The favorites page reloads on each visibility change so it reflects favorite changes
        // made while it was hidden.
        if (dataLoaded && isFavorites)
            new LoadTask().execute();
        else if (dataLoaded && sheetList != null && sheetList.size() == 1) {
            final AccessSheet accessSheet = sheetList.get(0);

            // Becoming visible: the three images go back to off and doorButtonClicked is cleared,
            // then a reload rebuilds the details, which starts a new Bluetooth search.
            if (visible) {

                if (accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected) {
                    if (ibCode1 != null) {
                        ibCode1.setImageResource(R.drawable.bouton_ble_off);
                    }
                    if (ibCode2 != null) {
                        ibCode2.setImageResource(R.drawable.bouton_ble_off);
                    }
                    if (ibCode3 != null) {
                        ibCode3.setImageResource(R.drawable.bouton_ble_off);
                    }
                    doorButtonClicked = false;
                    new LoadTask().execute();
                }
            } else if (accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected) {
                // Becoming hidden: the shared connector is dropped only when this sheet could use
                // it, and any running scan is stopped.
                if ((connectedAccessIsAllowed(accessSheet)) && (getCommonBleConnector() != null)) {
                    ((CDVIUserApplication) getActivity().getApplicationContext()).bleConnector = null;
                }
                scanLeDevice(false);
            }

        }

    }


    /**
     * Stops scanning before the view pauses and clears dataLoaded, so setUserVisibleHint ignores
     * visibility changes until the next load ends.
     */
    @Override
    public void onPause() {
        scanLeDevice(false);
        mMapView.onPause();
        dataLoaded = false;
        super.onPause();
    }


    /**
     * The scan is stopped first so scan callbacks no longer reach a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        scanLeDevice(false);
        mMapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Forwarded because a MapView needs the lifecycle calls of its host.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }


    /**
     * Fills the details panel for one sheet and binds all its buttons; it returns at once for a
     * null view or sheet. The code buttons start disabled and only connectDevice enables them once
     * the box is found; the map is set up 300 ms later on the main thread.
     */
    protected void initDetailView(View rootView, final AccessSheet accessSheet) {

        if ((rootView == null) || (accessSheet == null))
            return;

        // Computed once here; the button bindings below follow this value, while launchCode checks
        // the rules again at tap time.
        boolean connectedAccessIsAllowed = connectedAccessIsAllowed(accessSheet);
        ibCode1 = (ImageButton) rootView.findViewById(R.id.ibCode1);
        ibCode2 = (ImageButton) rootView.findViewById(R.id.ibCode2);
        ibCode3 = (ImageButton) rootView.findViewById(R.id.ibCode3);

        if (ibCode1 != null)
            ibCode1.setEnabled(false);
        if (ibCode2 != null)
            ibCode2.setEnabled(false);
        if (ibCode3 != null)
            ibCode3.setEnabled(false);

        Log.v(LOG_TAG, "intDetailView view2return parent is " + view2return.getParent().getClass());

        // Starts the Bluetooth search only for a connected sheet the rules allow, and only when
        // this page is the one shown or the view is not hosted in a ViewPager; isVisible is forced
        // true so scanLeDevice will start.
        if ((accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected)
                && (getUserVisibleHint() || (view2return.getParent().getClass() != ViewPager.class))
                && (connectedAccessIsAllowed)) {
            isVisible = true;
            boxId = accessSheet.getBoxId();
            initBluetoothConnection();
        }


        // Hidden by default; shown again below only for temporary shares.
        LinearLayout tempPanel = (LinearLayout) rootView.findViewById(R.id.llTempAccess);
        if (tempPanel != null)
            tempPanel.setVisibility(View.GONE);

        Utils.setTextviewString(rootView, R.id.tvNomPrenom, accessSheet.getFirstname() + " " + accessSheet.getLastname());
        Utils.setTextviewString(rootView, R.id.tvAdresse, accessSheet.getAddress());
        // The country is appended after a comma only when present, e.g. "75001 Paris, France";
        // otherwise the postcode and city stand alone.
        if (accessSheet.getCountry() != null)
            Utils.setTextviewString(rootView, R.id.tvVille, accessSheet.getPostCode() + " " + accessSheet.getCity() + ", " + accessSheet.getCountry());
        else
            Utils.setTextviewString(rootView, R.id.tvVille, accessSheet.getPostCode() + " " + accessSheet.getCity());

        // Temporary shares show their date window, allowed days, hours and use limit.
        if (accessSheet.getShareType() == Constants.CDVIUserShareType.temporary) {

            Utils.displayView(view2return, R.id.llTempAccess);

            // Date text: hidden when both dates are empty, "until" plus the end when only the end
            // is set, "starting" plus the start when only the start is set, otherwise "from" start
            // "to" end, each word from string resources.
            if ((!Utils.stringIsNotEmpty(accessSheet.getShareStartDate())) &&
                    (!Utils.stringIsNotEmpty(accessSheet.getShareEndDate())))

                Utils.hideView(view2return, R.id.tvTempDates);

            else {
                String tmpDates;
                if (!Utils.stringIsNotEmpty(accessSheet.getShareStartDate()))
                    tmpDates = getActivity().getResources().getString(R.string.until) + " " + accessSheet.getShareEndDate();
                else if (!Utils.stringIsNotEmpty(accessSheet.getShareEndDate()))
                    tmpDates = getActivity().getResources().getString(R.string.starting) + " " + accessSheet.getShareStartDate();
                else
                    tmpDates = getActivity().getResources().getString(R.string.date_from) + " " + accessSheet.getShareStartDate() + " " + getActivity().getResources().getString(R.string.date_to) + " " + accessSheet.getShareEndDate();

                Utils.setTextviewString(view2return, R.id.tvTempDates, tmpDates);
            }

            // Joins the allowed day names with commas, so Monday and Wednesday give the monday and
            // wednesday strings separated by ","; the hour range follows after a space.
            String tmpDays = "";
            if (accessSheet.isShareMon())
                tmpDays += getActivity().getResources().getString(R.string.monday);
            if (accessSheet.isShareTues()) {
                if (tmpDays.length() > 0)
                    tmpDays += ",";
                tmpDays += getActivity().getResources().getString(R.string.tuesday);
            }
            if (accessSheet.isShareWed()) {
                if (tmpDays.length() > 0)
                    tmpDays += ",";
                tmpDays += getActivity().getResources().getString(R.string.wednesday);
            }
            if (accessSheet.isShareThu()) {
                if (tmpDays.length() > 0)
                    tmpDays += ",";
                tmpDays += getActivity().getResources().getString(R.string.thursday);
            }
            if (accessSheet.isShareFri()) {
                if (tmpDays.length() > 0)
                    tmpDays += ",";
                tmpDays += getActivity().getResources().getString(R.string.friday);
            }
            if (accessSheet.isShareSat()) {
                if (tmpDays.length() > 0)
                    tmpDays += ",";
                tmpDays += getActivity().getResources().getString(R.string.saturday);
            }
            if (accessSheet.isShareSun()) {
                if (tmpDays.length() > 0)
                    tmpDays += ",";
                tmpDays += getActivity().getResources().getString(R.string.sunday);
            }

            tmpDays += " ";
            // Rajout l'horaire
            String startime = "0:00";
            String endTime = "23:59";
            if (Utils.stringIsNotEmpty(accessSheet.getShareStartTime()))
                startime = accessSheet.getShareStartTime();
            if (Utils.stringIsNotEmpty(accessSheet.getShareEndTime()))
                endTime = accessSheet.getShareEndTime();

            tmpDays += getActivity().getResources().getString(R.string.time_from) + " " + startime + " " + getActivity().getResources().getString(R.string.time_to) + " " + endTime;
            Utils.setTextviewString(view2return, R.id.tvTempDetails, tmpDays);

            // For a limited share the remaining uses come from the CDVIUserPrefs preferences keyed
            // by the sheet's unique file id; a sheet never used yet has no entry, so a limit of 3
            // shows 3 allowed and 3 remaining.
            if (accessSheet.getShareLimit() > 0) {
                SharedPreferences preferences = getActivity().getSharedPreferences("CDVIUserPrefs", Context.MODE_PRIVATE);
                int remaining = preferences.getInt(accessSheet.getUniqueFileId(), accessSheet.getShareLimit());
                Utils.setTextviewString(view2return, R.id.tvTempLimit, accessSheet.getShareLimit() + " " + getActivity().getResources().getString(R.string.allowed_accesses) + " (" + remaining + " " + getActivity().getResources().getString(R.string.remaining) + ")");
            } else
                Utils.setTextviewString(view2return, R.id.tvTempLimit, getActivity().getResources().getString(R.string.illimited_accesses));
        }
        Utils.setTextviewString(rootView, R.id.tvTelephone, accessSheet.getTelephone());

        // The bitmap was loaded by LoadTask; without one the layout's default photo stays.
        ImageView ivPhoto = (ImageView) rootView.findViewById(R.id.ivPhoto);
        if ((ivPhoto != null) && (imageBitmap != null)) {
            ivPhoto.setImageBitmap(Utils.getCroppedBitmap(imageBitmap));
            ivPhoto.bringToFront();
        }

        // The SMS and call buttons appear only for a non-empty telephone number.
        ImageButton ibSMS = (ImageButton) rootView.findViewById(R.id.btSMS);
        if (ibSMS != null) {
            if (accessSheet.getTelephone().length() > 0) {
                ibSMS.setVisibility(View.VISIBLE);
                ibSMS.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setData(Uri.parse("sms:" + accessSheet.getTelephone()));
                        startActivity(sendIntent);
                    }
                });
            } else ibSMS.setVisibility(View.GONE);
        }

        ImageButton ibTel = (ImageButton) rootView.findViewById(R.id.btCall);
        if (ibTel != null) {
            if (accessSheet.getTelephone().length() > 0) {
                ibTel.setVisibility(View.VISIBLE);
                ibTel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without CALL_PHONE the tap only requests the permission; the call is
                        // placed on a later tap once it is granted.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    Constants.REQUEST_CALL_PHONE);

                        } else {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + accessSheet.getTelephone()));
                            startActivity(intent);
                        }
                    }
                });
            } else ibTel.setVisibility(View.GONE);
        }

        // An empty email shows the "no email" text and gets no click action.
        Utils.setTextviewString(rootView, R.id.tvEmail, accessSheet.getEmail());
        TextView tvEmail = (TextView) rootView.findViewById(R.id.tvEmail);
        if (tvEmail != null) {
            if (accessSheet.getEmail().length() > 0) {
                tvEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setDataAndType(Uri.parse("mailto:" + accessSheet.getEmail()), "text/plain");
                        startActivity(emailIntent);
                    }
                });
            } else
                tvEmail.setText(R.string.no_email_set);
        }


        Utils.setTextviewString(rootView, R.id.tvRelai1, accessSheet.getCodeName1());
        Utils.setTextviewString(rootView, R.id.tvRelai2, accessSheet.getCodeName2());
        Utils.setTextviewString(rootView, R.id.tvRelai3, accessSheet.getCodeName3());

        // Each code row follows the same rules: an empty code hides its code text, name and
        // button; offline or personal sheets show the code itself; other sheets show the code's
        // name in place of the code and hide the separate name.
        Utils.setTextviewString(rootView, R.id.tvCode1, accessSheet.getCode1());
        if (accessSheet.getCode1().length() == 0) {
            Utils.hideView(view2return, R.id.tvCode1);
            Utils.hideView(view2return, R.id.tvRelai1);
            Utils.hideView(view2return, R.id.ibCode1);
        } else {
            if ((accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserOffline) || (accessSheet.getAccesType() == Constants.CDVIUserAccessType.CDVIUserPersonal)) {
                if (accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected) {
                    // Connected personal codes show only the tail: substring(5 - nbTerms) keeps
                    // the last nbTerms characters of a five-character code, so "12345" with 4
                    // terms shows "2345".
                    Utils.setTextviewString(rootView, R.id.tvCode1, accessSheet.getCode1().substring(5 - accessSheet.getNbTerms()));
                } else
                    Utils.setTextviewString(rootView, R.id.tvCode1, accessSheet.getCode1());
            } else {
                Utils.hideView(view2return, R.id.tvRelai1);
                if (accessSheet.getCode1().length() == 0) {
                    Utils.hideView(view2return, R.id.tvCode1);
                    Utils.hideView(view2return, R.id.ibCode1);
                } else
                    Utils.setTextviewString(rootView, R.id.tvCode1, accessSheet.getCodeName1());
            }

            // The button appears only for a non-empty code on a connected sheet the rules allow,
            // otherwise it is hidden. Its listener ignores taps while a command is in flight,
            // switches the image to on and sends code 1 as relay index 0.
            if (ibCode1 != null) {

                if ((accessSheet.getCode1() != null) && (accessSheet.getCode1().length() > 0) && (accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected)) {
                    if (connectedAccessIsAllowed) {
                        ibCode1.setVisibility(View.VISIBLE);
                        ibCode1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!doorButtonClicked) {

                                    ibCode1.setImageResource(R.drawable.bouton_ble_on);
                                    launchCode(0, accessSheet.getCode1(), accessSheet);
                                }
                            }
                        });
                    } else ibCode1.setVisibility(View.GONE);
                } else ibCode1.setVisibility(View.GONE);
            }
        }
        if (accessSheet.getCode2().length() == 0) {
            Utils.hideView(view2return, R.id.tvCode2);
            Utils.hideView(view2return, R.id.tvRelai2);
            Utils.hideView(view2return, R.id.ibCode2);
        } else {
            if ((accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserOffline) || (accessSheet.getAccesType() == Constants.CDVIUserAccessType.CDVIUserPersonal)) {
                if (accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected) {
                    Utils.setTextviewString(rootView, R.id.tvCode2, accessSheet.getCode2().substring(5 - accessSheet.getNbTerms()));
                } else
                    Utils.setTextviewString(rootView, R.id.tvCode2, accessSheet.getCode2());
            } else {
                Utils.hideView(view2return, R.id.tvRelai2);
                if (accessSheet.getCode2().length() == 0) {
                    Utils.hideView(view2return, R.id.tvCode2);
                    Utils.hideView(view2return, R.id.ibCode2);
                } else
                    Utils.setTextviewString(rootView, R.id.tvCode2, accessSheet.getCodeName2());
            }

            if (ibCode2 != null) {

                // Same rule as the first button, sending code 2 as relay index 1.
                if ((accessSheet.getCode2() != null) && (accessSheet.getCode2().length() > 0)) {
                    if (accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected) {
                        if (connectedAccessIsAllowed) {
                            ibCode2.setVisibility(View.VISIBLE);
                            ibCode2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!doorButtonClicked) {
                                        ibCode2.setImageResource(R.drawable.bouton_ble_on);
                                        launchCode(1, accessSheet.getCode2(), accessSheet);
                                    }
                                }
                            });
                        } else ibCode2.setVisibility(View.GONE);
                    } else ibCode2.setVisibility(View.GONE);
                } else ibCode2.setVisibility(View.GONE);
            }
        }
        if (accessSheet.getCode3().length() == 0) {
            Utils.hideView(view2return, R.id.tvCode3);
            Utils.hideView(view2return, R.id.tvRelai3);
            Utils.hideView(view2return, R.id.ibCode3);
        } else {
            if ((accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserOffline) || (accessSheet.getAccesType() == Constants.CDVIUserAccessType.CDVIUserPersonal)) {
                if (accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected) {
                    Utils.setTextviewString(rootView, R.id.tvCode3, accessSheet.getCode3().substring(5 - accessSheet.getNbTerms()));
                } else
                    Utils.setTextviewString(rootView, R.id.tvCode3, accessSheet.getCode3());

            } else {
                Utils.hideView(view2return, R.id.tvRelai3);
                if (accessSheet.getCode3().length() == 0) {
                    Utils.hideView(view2return, R.id.tvCode3);
                    Utils.hideView(view2return, R.id.ibCode3);
                } else
                    Utils.setTextviewString(rootView, R.id.tvCode3, accessSheet.getCodeName3());
            }

            if (ibCode3 != null) {
                // Same rule again, sending code 3 as relay index 2.
                if ((accessSheet.getCode3() != null) && (accessSheet.getCode3().length() > 0)) {
                    if (accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserConnected) {
                        if (connectedAccessIsAllowed) {
                            ibCode3.setVisibility(View.VISIBLE);
                            ibCode3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!doorButtonClicked) {
                                        ibCode3.setImageResource(R.drawable.bouton_ble_on);
                                        launchCode(2, accessSheet.getCode3(), accessSheet);
                                    }
                                }
                            });
                        } else ibCode3.setVisibility(View.GONE);
                    } else ibCode3.setVisibility(View.GONE);
                } else ibCode3.setVisibility(View.GONE);
            }
        }

        // Edit opens ContactEditActivity for this sheet's file with the sheet's own access type
        // rather than the fragment's.
        ImageButton ibEdit = (ImageButton) rootView.findViewById(R.id.btEdit);
        if (ibEdit != null) {
            ibEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(), ContactEditActivity.class);
                    intent.putExtra("filename", accessSheet.getFilename());
                    intent.putExtra("accessType", accessSheet.getAccesType().toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                }
            });
        }

        // Delete asks for confirmation first; only OK runs DeleteTask, and Cancel just closes the
        // dialog.
        ImageButton ibDelete = (ImageButton) rootView.findViewById(R.id.btDelete);
        if (ibDelete != null) {
            ibDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder
                            .setTitle(R.string.delete_item)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            new DeleteTask().execute();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }


        // Contact sheets get a favorite toggle in place of sharing; tvPartage is reused as the
        // label for whichever action is shown.
        if (accessSheet.getAccesType() == Constants.CDVIUserAccessType.CDVIUserContact) {
            Utils.hideView(view2return, R.id.btShare);
            Utils.displayView(view2return, R.id.btFavorite);

            if (accessSheet.isFavorite())
                Utils.setTextviewString(view2return, R.id.tvPartage, R.string.remove_from_favorites);
            else
                Utils.setTextviewString(view2return, R.id.tvPartage, R.string.add_to_favorites);
            sheetIsFavorite = accessSheet.isFavorite();
            final ImageButton btFavorite = (ImageButton) rootView.findViewById(R.id.btFavorite);
            if (btFavorite != null) {
                if (accessSheet.isFavorite())
                    btFavorite.setImageResource(R.drawable.bouton_favori_on);
                else
                    btFavorite.setImageResource(R.drawable.bouton_favori);

                btFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The icon and label change at once; the file write runs on a background
                        // thread, and on the favorites page a reload follows on the UI thread
                        // after the write so the list matches the stored state.
                        if (sheetIsFavorite) {
                            btFavorite.setImageResource(R.drawable.bouton_favori);
                            Utils.setTextviewString(view2return, R.id.tvPartage, R.string.add_to_favorites);
                            sheetIsFavorite = false;
                        } else {
                            btFavorite.setImageResource(R.drawable.bouton_favori_on);
                            Utils.setTextviewString(view2return, R.id.tvPartage, R.string.remove_from_favorites);
                            sheetIsFavorite = true;
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                new FileConnector(getActivity()).setFavorite(accessSheet.getFilename(), sheetIsFavorite);
                                if (isFavorites) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            new LoadTask().execute();
                                        }
                                    });
                                }
                            }
                        }).start();

                    }
                });
            }
        } else {
            Utils.hideView(view2return, R.id.btFavorite);
            Utils.displayView(view2return, R.id.btShare);
            Utils.setTextviewString(view2return, R.id.tvPartage, R.string.share);

            ImageButton ibShare = (ImageButton) rootView.findViewById(R.id.btShare);
            if (ibShare != null) {
                // Offline sheets open ContactShareActivity directly with a permanent share type;
                // other sheets open ShareDialogFragment with the file name and access type.
                if (accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserOffline) {

                    final String filename = accessSheet.getFilename();
                    ibShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(getActivity(), ContactShareActivity.class);
                            intent.putExtra("filename", filename);
                            intent.putExtra("accessType", accessType.toString());
                            intent.putExtra("shareType", Constants.CDVIUserShareType.permanent.toString());
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                        }
                    });
                } else
                    ibShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            ShareDialogFragment bottomSheetDialogFragment = new ShareDialogFragment();
                            bottomSheetDialogFragment.setFilename(accessSheet.getFilename());
                            bottomSheetDialogFragment.setAccessType(accessSheet.getAccesType());
                            bottomSheetDialogFragment.show(getFragmentManager(), bottomSheetDialogFragment.getTag());
                        }
                    });
            }
        }


        // Set up the map after a 300 ms delay
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check matters because the map callback uses getActivity, which is null once
                // the fragment is detached during the delay.
                if (isAdded()) {
                    mMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap mMap) {
                            googleMap = mMap;
                            LatLng latLng = null;
                            // Gestures are off so the small map stays still; taps go to the click
                            // listener below, which opens MapZoomActivity.
                            mMap.getUiSettings().setAllGesturesEnabled(false);


                            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                            if (Geocoder.isPresent()) {
                                try {
                                    // Geocodes the full address to at most one result; with
                                    // exactly one, a marker titled with the full name is placed
                                    // and the camera zooms to level 16. Otherwise, with fine
                                    // location granted, the map centres on the device's position
                                    // without a marker, and latLng records that position.
                                    List<Address> positions = geocoder.getFromLocationName(accessSheet.getFullAddress(), 1);
                                    if (positions.size() == 1) {
                                        latLng = new LatLng(positions.get(0).getLatitude(), positions.get(0).getLongitude());

                                        googleMap.addMarker(new MarkerOptions().position(latLng).title(accessSheet.getFullName())).setIcon(BitmapDescriptorFactory.defaultMarker(Constants.MARKER_HUE));
                                        // For zooming automatically to the location of the marker
                                        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();
                                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                                    } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED) {

                                        Location loc = Utils.getMyLocation(getActivity());

                                        latLng = new LatLng(loc.getLatitude(), loc.getLongitude());

                                        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();
                                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                    }
                                } catch (Exception e) {
                                    // Geocoder I/O errors and other exceptions are only logged;
                                    // the map then keeps its default camera and latLng can stay
                                    // null.
                                    Log.e(LOG_TAG, e.getMessage());
                                }
                                // Copied to a final local for the listener; the coordinates are
                                // sent only when a position was found, so MapZoomActivity gets no
                                // lat and lng extras otherwise.
                                final LatLng latLng2send = latLng;

                                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                    @Override
                                    public void onMapClick(LatLng arg0) {
                                        Log.v(LOG_TAG, "map clicked");
                                        Intent intent = new Intent(getActivity(), MapZoomActivity.class);
                                        intent.putExtra("filename", accessSheet.getFilename());
                                        intent.putExtra("accessType", accessType.toString());
                                        if (latLng2send != null) {
                                            intent.putExtra("lat", latLng2send.latitude);
                                            intent.putExtra("lng", latLng2send.longitude);
                                        }
                                        startActivity(intent);
                                    }
                                });
                                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                                    @Override
                                    public boolean onMarkerClick(Marker marker) {
                                        return true; // Consume the event so that the InfoWindow won't appear
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }, 300);
    }


    /**
     * Starts the search for the box and resets deviceFound so a new match can connect. With a
     * known connector and adapter it goes straight to initScanner; otherwise it fetches the
     * adapter, asks to enable Bluetooth when it is missing or off, and from Marshmallow checks
     * location permission before scanning.
     */
    protected void initBluetoothConnection() {

        deviceFound = false;
        if (boxId == null)
            return;
        if ((getCommonBleConnector() != null) && (mBluetoothAdapter != null)) {
            initScanner();
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, Constants.REQUEST_ENABLE_BT);
            } else {

                // Before Marshmallow no runtime permission is needed, so the scanner starts at
                // once; from Marshmallow loadPermissions requests ACCESS_COARSE_LOCATION under
                // REQUEST_FINE_LOCATION, which onRequestPermissionsResult matches, or calls
                // scanLeDevice(true) directly, skipping initScanner's toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //verifiy specific loc premission for at least Marshmallow
                    loadPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_FINE_LOCATION);
                } else
                    initScanner();
            }
        }
    }


    /**
     * Created lazily by initScanner or scanLeDevice from Lollipop on; the settings ask for
     * low-latency scanning and the filter list stays empty, so every advertiser is reported and
     * matched by name in the callback.
     */
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True between a started scan and its stop; from Lollipop on, scanLeDevice uses it to avoid
     * starting twice and to skip stopping an idle scanner.
     */
    private boolean mScanning;
    /**
     * Created on the thread that constructs the fragment, so the delayed scan stops run on that
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Request code for the location permission request, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_FINE_LOCATION = 0;
    /**
     * Created on the first Lollipop-or-later scan and reused, since stopScan must receive the same
     * callback object that startScan got.
     */
    private ScanCallback mScanCallback;
    /**
     * The single toast on screen; each new message cancels the previous one first so messages do
     * not queue up.
     */
    private Toast toast;
    /**
     * Loaded in LoadTask.doInBackground and cleared in onPreExecute, so a reload never shows an
     * earlier sheet's photo.
     */
    private Bitmap imageBitmap = null;
    /**
     * Set at the end of LoadTask.onPostExecute and cleared in onPause; setUserVisibleHint acts
     * only while it is true.
     */
    private boolean dataLoaded = false;
    /**
     * Keeps a box that advertises repeatedly during one scan from being connected more than once;
     * reset by initBluetoothConnection.
     */
    private boolean deviceFound = false;


    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                // The pre-Lollipop callback moves to the UI thread and connects to the first
                // device whose name equals boxId; unlike the newer callback it does not stop the
                // scan, which ends with the delayed stop.
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.v(LOG_TAG, "BLE device found");

                            if ((device.getName() != null) && (device.getName().equals(boxId)) && (!deviceFound)) {
                                deviceFound = true;
                                Log.v(LOG_TAG, "FOUND Device !! " + device.getName());
                                connectDevice(device);
                            } else
                                Log.v(LOG_TAG, "BLE device name " + device.getName() + " is NOT " + boxId);
                        }
                    });
                }
            };

    /**
     * From Lollipop on, prepares the scanner and low-latency settings and returns without a toast
     * when no adapter is known; then, on any version, shows the lookup toast and starts a scan.
     */
    private void initScanner() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBluetoothAdapter == null) {
                return;
            }

            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            filters = new ArrayList<>();

        }
        toast = Toast.makeText(getContext(), R.string.toast_lookup_box, Toast.LENGTH_LONG);
        toast.show();
        scanLeDevice(true);

    }

    /**
     * Asks for the permission when it is missing, again after an earlier refusal too. When
     * permission is already granted, it scans only if location is enabled.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void loadPermissions(String perm, int requestCode) {

        if (ContextCompat.checkSelfPermission(getActivity(), perm) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{perm},
                    requestCode);
        } else {

            if (checkLocationEnabled()) {
                scanLeDevice(true);
            }
        }
    }

    /**
     * Starts or stops the scan. Starting is refused without an adapter or while the fragment is
     * not visible, while stopping is always attempted; both API paths stop automatically after
     * SCAN_PERIOD and show the loader only while scanning.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scanLeDevice(final boolean enable) {
        if (mBluetoothAdapter == null)
            return;
        // allow that the scaner is activated only if fragment is visible
        if (enable && (!isVisible))
            return;
        Log.i(LOG_TAG, "start scan : " + enable + " / scanning=" + mScanning);

        // The pre-Lollipop path uses the adapter's startLeScan and stopLeScan with
        // mLeScanCallback; each start posts its own delayed stop, and the stop branch runs whether
        // or not a scan is active, with errors only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (enable) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScanning = false;
                        Log.d(LOG_TAG, "STOP LE SCAN AFTER DELAY (api<21)");
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        if (pbLoader != null)
                            pbLoader.setVisibility(View.GONE);
                    }
                }, SCAN_PERIOD);

                mScanning = true;
                Log.d(LOG_TAG, "START LE SCAN FROM EXPLICIT CALL (api<21)");
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                if (pbLoader != null)
                    pbLoader.setVisibility(View.VISIBLE);
            } else {
                mScanning = false;
                if (pbLoader != null)
                    pbLoader.setVisibility(View.GONE);
                try {
                    Log.d(LOG_TAG, "STOP LE SCAN FROM EXPLICIT CALL (api<21)");
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } catch (Exception e) {
                    Log.i(LOG_TAG, e.getMessage());
                }
            }
        } else {

            if (mScanCallback == null) {
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        Log.i("callbackType", String.valueOf(callbackType));
                        Log.i("result", result.toString());
                        BluetoothDevice device = result.getDevice();
                        // Connects to the first result named like boxId and then stops scanning at
                        // once; results with no name or another name are only logged.
                        if ((device.getName() != null) && (device.getName().equals(boxId)) && (!deviceFound)) {

                            deviceFound = true;

                            Log.v(LOG_TAG, "FOUND Device !! " + device.getName());
                            connectDevice(device);
                            scanLeDevice(false);
                        } else
                            Log.v(LOG_TAG, "BLE device name " + device.getName() + " is NOT " + boxId);

                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        for (ScanResult sr : results) {
                            Log.i("ScanResult - Results", sr.toString());
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        if (errorCode == 2) // scan registration failed: turn the adapter off
                        {
                            BluetoothAdapter.getDefaultAdapter().disable();
                        }
                        Log.e("Scan Failed", "Error Code: " + errorCode);
                    }
                };
            }

            // Covers the Marshmallow permission path, which reaches here without initScanner
            // having run.
            if (mLEScanner == null) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                filters = new ArrayList<>();
            }

            if (enable) {
                if (!mScanning) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed stop checks mScanning, so a scan already stopped by a
                            // match or an explicit call is not stopped a second time.
                            if (mScanning) {
                                try {
                                    mScanning = false;
                                    Log.d(LOG_TAG, "STOP SCAN AFTER DELAY");
                                    mLEScanner.stopScan(mScanCallback);
                                    if (pbLoader != null)
                                        pbLoader.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, e.getMessage());
                                }
                            }
                        }
                    }, SCAN_PERIOD);

                    mScanning = true;
                    Log.d(LOG_TAG, "START SCAN FROM EXPLICIT CALL");
                    mLEScanner.startScan(filters, settings, mScanCallback);
                    if (pbLoader != null)
                        pbLoader.setVisibility(View.VISIBLE);
                }
            } else {
                // Stopping acts only on a running scan, so the repeated stop calls from onPause,
                // onDestroy and visibility changes do nothing when idle.
                if ((mLEScanner != null) && mScanning) {
                    mScanning = false;
                    if (pbLoader != null)
                        pbLoader.setVisibility(View.GONE);
                    try {
                        Log.d(LOG_TAG, "STOP SCAN FROM EXPLICIT CALL");
                        mLEScanner.stopScan(mScanCallback);
                    } catch (Exception e) {
                        Log.i(LOG_TAG, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns true when the GPS or the network provider is enabled; a provider whose check throws
     * counts as disabled. With both off it shows a dialog offering the location settings and
     * returns false, so callers do not scan.
     */
    private boolean checkLocationEnabled() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
            dialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();

            return false;
        } else
            return true;
    }

    /**
     * Only the location request is handled: a grant still needs location services on before
     * scanning starts, and an empty result array, as from a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (checkLocationEnabled())
                        scanLeDevice(true);

                }
                return;
            }
        }
    }

    /**
     * Runs from the scan callbacks on the UI thread. It swaps the lookup toast for the found
     * toast, then, while attached, stores a new BleConnector on the application object so
     * getCommonBleConnector returns it, gets the remote device by address, calls resetGatt and
     * enables the three code buttons.
     */
    protected void connectDevice(final BluetoothDevice pdevice) {


        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        // Toast creation is guarded because the fragment may be detached by the time a scan result
        // arrives.
        try {
            if (getContext() != null) {
                toast = Toast.makeText(getContext(), R.string.toast_box_found, Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        Log.i(LOG_TAG, "connecting to device " + pdevice.getName());

        if (getActivity() != null) {
            deviceAdress = pdevice.getAddress();
            ((CDVIUserApplication) getActivity().getApplicationContext()).bleConnector = new BleConnector(getActivity());
            device = getCommonBleConnector().getRemoteDevice(deviceAdress);
            getCommonBleConnector().resetGatt();
            if (ibCode1 != null)
                ibCode1.setEnabled(true);
            if (ibCode2 != null)
                ibCode2.setEnabled(true);
            if (ibCode3 != null)
                ibCode3.setEnabled(true);
        }
    }

    /**
     * True from a sent command until refreshDoors or setUserVisibleHint clears it; while true, the
     * button listeners and launchCode ignore taps.
     */
    private boolean doorButtonClicked = false;


    /**
     * Sends one code to the found box on relay index 0, 1 or 2, doing nothing for an empty code,
     * no connector, no device or a command in flight. When the rules no longer allow access, for
     * example a time window that ended after the view was built, all three buttons are hidden
     * instead.
     */
    protected void launchCode(int relayNum, String code, AccessSheet accessSheet) {


        if ((code == null) || (code.length() == 0) || (getCommonBleConnector() == null) || (device == null) || (doorButtonClicked))
            return;

        if (!connectedAccessIsAllowed(accessSheet)) {
            if (ibCode1 != null)
                ibCode1.setVisibility(View.GONE);
            if (ibCode2 != null)
                ibCode2.setVisibility(View.GONE);
            if (ibCode3 != null)
                ibCode3.setVisibility(View.GONE);
        } else {

            // Set before sending; when the use counter is already 0 the method returns below with
            // the flag still set, so further taps stay ignored until it is cleared.
            doorButtonClicked = true;

            if (toast != null) {
                toast.cancel();
                toast = null;
            }

            toast = Toast.makeText(getContext(), R.string.toast_sending_command, Toast.LENGTH_LONG);
            toast.show();

            if (accessSheet != null)
                if (accessSheet.getShareLimit() > 0) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("CDVIUserPrefs", Context.MODE_PRIVATE);
                    int remaining = preferences.getInt(accessSheet.getUniqueFileId(), accessSheet.getShareLimit());
                    if (remaining == 0)
                        return;
                }


            // The counter drops only after launchCode is called on the connector: with a limit of
            // 3 and no stored entry, the first send stores 2 and shows 3 allowed with 2 remaining;
            // at 0 the three buttons are hidden.
            getCommonBleConnector().launchUserCode(relayNum, code, device);

            if (accessSheet != null)
                if (accessSheet.getShareLimit() > 0) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("CDVIUserPrefs", Context.MODE_PRIVATE);
                    int remaining = preferences.getInt(accessSheet.getUniqueFileId(), accessSheet.getShareLimit());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(accessSheet.getUniqueFileId(), --remaining);
                    editor.commit();
                    Utils.setTextviewString(view2return, R.id.tvTempLimit, accessSheet.getShareLimit() + " " + getActivity().getResources().getString(R.string.allowed_accesses) + " (" + remaining + " " + getActivity().getResources().getString(R.string.remaining) + ")");
                    if (remaining == 0) {
                        Utils.hideView(view2return, R.id.ibCode1);
                        Utils.hideView(view2return, R.id.ibCode2);
                        Utils.hideView(view2return, R.id.ibCode3);
                    }
                }
        }
    }


    /**
     * Moves the map view from its parent into rlMain and animates it to the display's width and
     * height over 500 ms; the original layout params are saved so collapseView can restore them.
     */
    private void expandView() {
        mapExpand = true;
        mMapView.clearAnimation();
        savedParams = mMapView.getLayoutParams();
        RelativeLayout rlMain = (RelativeLayout) Utils.findParentRecursively(mMapView, R.id.rlMain);
        if (rlMain != null) {
            ViewGroup parent = (ViewGroup) mMapView.getParent();
            if (parent != null) {
                parent.removeView(mMapView);
            }
            rlMain.addView(mMapView);

        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        int maxWidth = display.getWidth();
        int maxHeight = display.getHeight();

        Animation animation = new ExpandCollapseViewAnimation(mMapView, maxWidth, maxHeight, mapExpand);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        mMapView.startAnimation(animation);
        mMapView.invalidate();


    }

    /**
     * Resizes a view from its size at construction toward a target size by rewriting its layout
     * params on each frame; willChangeBounds tells the framework the bounds change.
     */
    protected class ExpandCollapseViewAnimation extends Animation {

        View view;

        int targetWidth;
        int targetHeight;

        int initialWidth;
        int initialHeight;

        boolean expand;

        public ExpandCollapseViewAnimation(View view, int targetWidth, int targetHeight, boolean expand) {
            this.view = view;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            initialWidth = view.getWidth();
            initialHeight = view.getHeight();
            this.expand = expand;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newWidth;
            int newHeight;
            if (expand) {
                // Linear interpolation: growing from 400 px to 1920 px, interpolatedTime 0.5 gives
                // 400 + 760 = 1160; the collapse formula gives the same values written the other
                // way around.
                newWidth = initialWidth + (int) ((targetWidth - initialWidth) * interpolatedTime);
                newHeight = initialHeight + (int) ((targetHeight - initialHeight) * interpolatedTime);
            } else {
                newWidth = initialWidth - (int) ((initialWidth - targetWidth) * interpolatedTime);
                newHeight = initialHeight - (int) ((initialHeight - targetHeight) * interpolatedTime);
            }
            // Writing the layout params and then calling requestLayout makes the parent lay the
            // view out at the new size on each frame.
            view.getLayoutParams().width = newWidth;
            view.getLayoutParams().height = newHeight;

            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Puts the map view back into rlContactDetails with the params saved by expandView, without
     * animation; it depends on expandView having run first to fill savedParams.
     */
    private void collapseView() {
        mapExpand = false;
        mMapView.clearAnimation();

        RelativeLayout rlMain = (RelativeLayout) Utils.findParentRecursively(mMapView, R.id.rlMain);
        if (rlMain != null) {
            rlMain.removeView(mMapView);
            RelativeLayout rlDetails = (RelativeLayout) rlMain.findViewById(R.id.rlContactDetails);
            mMapView.setLayoutParams(savedParams);
            if (rlDetails != null)
                rlDetails.addView(mMapView);
        }

        mMapView.invalidate();
    }


    /**
     * The connector lives on the application object, so it outlasts this fragment's views; it is
     * null until connectDevice creates one and after visibility changes or multi-sheet loads clear
     * it. Needs an attached activity.
     */
    protected BleConnector getCommonBleConnector() {
        return ((CDVIUserApplication) getActivity().getApplicationContext()).bleConnector;
    }

    /**
     * Sets each visible code button to the on or off image from the given door states, leaving
     * hidden buttons alone; the buttons are looked up in view2return rather than read from the
     * fields.
     */
    public void refreshDoorStatus(boolean door1isOpen, boolean door2isOpen, boolean door3isOpen) {
        if (view2return != null) {
            ImageButton ibCodeButton = (ImageButton) view2return.findViewById(R.id.ibCode1);
            if ((ibCodeButton != null) && (ibCodeButton.getVisibility() == View.VISIBLE)) {

                if (door1isOpen)
                    ibCodeButton.setImageResource(R.drawable.bouton_ble_on);
                else
                    ibCodeButton.setImageResource(R.drawable.bouton_ble_off);
            }
            ibCodeButton = (ImageButton) view2return.findViewById(R.id.ibCode2);
            if ((ibCodeButton != null) && (ibCodeButton.getVisibility() == View.VISIBLE)) {

                if (door2isOpen)
                    ibCodeButton.setImageResource(R.drawable.bouton_ble_on);
                else
                    ibCodeButton.setImageResource(R.drawable.bouton_ble_off);
            }
            ibCodeButton = (ImageButton) view2return.findViewById(R.id.ibCode3);
            if ((ibCodeButton != null) && (ibCodeButton.getVisibility() == View.VISIBLE)) {

                if (door3isOpen)
                    ibCodeButton.setImageResource(R.drawable.bouton_ble_on);
                else
                    ibCodeButton.setImageResource(R.drawable.bouton_ble_off);
            }
        }
    }

    /**
     * Ends a command: swaps the toast for the door-open message when the page is visible, resets
     * all three images to off and clears doorButtonClicked so codes can be sent again.
     */
    public void refreshDoors() {
        if (view2return != null) {

            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            if (getContext() != null && isVisible) {
                toast = Toast.makeText(getContext(), R.string.toast_door_open, Toast.LENGTH_LONG);
                toast.show();
            }

            if (ibCode1 != null) {
                ibCode1.setImageResource(R.drawable.bouton_ble_off);
            }

            if (ibCode2 != null) {
                ibCode2.setImageResource(R.drawable.bouton_ble_off);
            }

            if (ibCode3 != null) {
                ibCode3.setImageResource(R.drawable.bouton_ble_off);
            }
            doorButtonClicked = false;
        }
    }

    /**
     * Decides whether a connected command may be sent now. Offline sheets never may; personal
     * sheets and permanent shares always may; any other sheet needs RealTimeChecker.timeIsOk, an
     * allowed weekday, the moment inside the date and hour windows and a remaining use. Any
     * exception, such as an unparsable date or hour, denies access.
     */
    protected boolean connectedAccessIsAllowed(AccessSheet accessSheet) {
        if (accessSheet.getAccessMode() == Constants.CDVIUserAccessMode.CDVIUserOffline)
            return false;

        else if (accessSheet.getAccesType() == Constants.CDVIUserAccessType.CDVIUserPersonal)
            return true;

        else if (accessSheet.getShareType() == Constants.CDVIUserShareType.permanent)
            return true;

        if (!RealTimeChecker.timeIsOk)
            return false;

        Date today = new Date();

        // Setting the zone after the time makes the calendar report its fields in the sheet's
        // zone, so the weekday and hours below are local to the sheet rather than the phone.
        Calendar c = Calendar.getInstance();
        TimeZone timezone = TimeZone.getTimeZone(accessSheet.getTimezone());

        c.setTime(today);
        c.setTimeZone(timezone);

        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        // Each disallowed weekday returns false; a sheet allowing Monday to Friday is refused on
        // Saturday.
        if ((!accessSheet.isShareMon()) && (dayOfWeek == Calendar.MONDAY))
            return false;
        else if ((!accessSheet.isShareTues()) && (dayOfWeek == Calendar.TUESDAY))
            return false;
        else if ((!accessSheet.isShareWed()) && (dayOfWeek == Calendar.WEDNESDAY))
            return false;
        else if ((!accessSheet.isShareThu()) && (dayOfWeek == Calendar.THURSDAY))
            return false;
        else if ((!accessSheet.isShareFri()) && (dayOfWeek == Calendar.FRIDAY))
            return false;
        else if ((!accessSheet.isShareSat()) && (dayOfWeek == Calendar.SATURDAY))
            return false;
        else if ((!accessSheet.isShareSun()) && (dayOfWeek == Calendar.SUNDAY))
            return false;

        try {
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            df.setTimeZone(timezone);

            // For given date dd/MM/yyyy HH:mm
            Date startDate;

            // An empty start date becomes one hour before now and an empty end date one day after
            // now, so a missing bound never excludes the present; set dates cover whole days, from
            // 00:00 on the start to 23:59 on the end.
            if (accessSheet.getShareStartDate().length() == 0) {
                c.add(Calendar.HOUR, -1);
                startDate = c.getTime();
            } else
                startDate = df.parse(accessSheet.getShareStartDate() + " 00:00");

            Date endDate;
            if (accessSheet.getShareEndDate().length() == 0) {
                c.setTime(today);
                c.add(Calendar.DAY_OF_MONTH, 1);
                endDate = c.getTime();
            } else
                endDate = df.parse(accessSheet.getShareEndDate() + " 23:59");

            if (today.before(startDate) || today.after(endDate))
                return false;

            // Hours compare as HHmm integers: "8:30" becomes 830 and "18:00" becomes 1800, so at
            // 19:05 the current value 1905 exceeds the end and access is refused; empty bounds
            // default to 0 and 2359.
            DateFormat df1 = new SimpleDateFormat("HHmm");
            df1.setTimeZone(timezone);
            int currentTime = Integer.parseInt(df1.format(today));

            int startTime;
            if (accessSheet.getShareStartTime().length() == 0)
                startTime = 0;
            else
                startTime = Integer.parseInt(accessSheet.getShareStartTime().replace(":", ""));
            int endTime;
            if (accessSheet.getShareEndTime().length() == 0)
                endTime = 2359;
            else
                endTime = Integer.parseInt(accessSheet.getShareEndTime().replace(":", ""));
            if ((currentTime < startTime) || (currentTime > endTime))
                return false;
            // A limited share also needs at least one remaining use in the CDVIUserPrefs counter.
            if (accessSheet.getShareLimit() > 0) {
                SharedPreferences preferences = getActivity().getSharedPreferences("CDVIUserPrefs", Context.MODE_PRIVATE);
                int remaining = preferences.getInt(accessSheet.getUniqueFileId(), accessSheet.getShareLimit());
                if (remaining < 1)
                    return false;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Orders sheets by full name with String.compareTo, which is case-sensitive.
     */
    public class SheetComparator implements Comparator<AccessSheet> {
        @Override
        public int compare(AccessSheet a, AccessSheet b) {
            return a.getFullName().compareTo(b.getFullName());
        }
    }

    /**
     * Set by updateLocation; GeoComparator falls back to name order while it is null.
     */
    private Location currentLocation;

    /**
     * Nearest sheet first once a location is known; distances are recomputed on every comparison.
     */
    public class GeoComparator implements Comparator<AccessSheet> {
        @Override
        public int compare(AccessSheet a, AccessSheet b) {

            return (currentLocation == null) ? a.getFullName().compareTo(b.getFullName()) :
                    (a.getDistance(currentLocation) > b.getDistance(currentLocation)) ? 1 : (a.getDistance(currentLocation) < b.getDistance(currentLocation)) ? -1 : 0;
        }
    }


    /**
     * Loads sheets off the UI thread and then picks which panel to show. Nested in a ViewPager it
     * loads the favorite list or the accessType list; otherwise it loads the one contact named by
     * ContactDetailsActivity.
     */
    protected class LoadTask extends AsyncTask<Void, Void, Boolean> {

        private boolean isNested = true;
        AccessSheet accessSheet = null;

        @Override
        protected void onPreExecute() {

            // All three panels are hidden while loading, so only the loader shows until
            // onPostExecute picks one.
            Utils.hideView(view2return, R.id.rlEmpty);
            Utils.hideView(view2return, R.id.rlContactList);
            Utils.hideView(view2return, R.id.rlDetails);

            pbLoader = (ProgressBar) view2return.findViewById(R.id.pbLoader);
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);
            else
                Log.v(LOG_TAG, "loader not found");


            // A ViewPager parent means the fragment is a page showing a list or a single sheet;
            // any other parent, or none, selects the single-contact path.
            if (view2return != null && view2return.getParent() != null)
                isNested = view2return.getParent().getClass() == ViewPager.class;
            else
                isNested = false;
            imageBitmap = null;
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            FileConnector fileconnector = new FileConnector(getActivity());

            // Outside a ViewPager only ContactDetailsActivity is supported; its file name and the
            // fragment's accessType select the contact, and a missing contact returns false.
            if (!isNested) {
                if (getActivity().getClass() == ContactDetailsActivity.class) {
                    ContactDetailsActivity activity = ((ContactDetailsActivity) getActivity());
                    accessSheet = fileconnector.getContact(activity.getFilename(), accessType);
                    if (accessSheet == null)
                        return false;
                    imageBitmap = fileconnector.getContactPicture(accessSheet.getFilename(), accessSheet.getAccesType());
                } else return false;
            } else {
                if (isFavorites)
                    sheetList = fileconnector.getFavoriteList();
                else
                    sheetList = fileconnector.getContactList(accessType);

                // A list of exactly one sheet is shown as details, so its full contact and picture
                // are read; with zero or several sheets the shared connector is dropped because no
                // single box is targeted.
                if ((sheetList != null) && (sheetList.size() == 1)) {
                    accessSheet = sheetList.get(0);
                    accessSheet = fileconnector.getContact(accessSheet.getFilename(), accessSheet.getAccesType());
                    imageBitmap = fileconnector.getContactPicture(accessSheet.getFilename(), accessSheet.getAccesType());
                } else if (getCommonBleConnector() != null)
                    ((CDVIUserApplication) getActivity().getApplicationContext()).bleConnector = null;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The choice rests on sheetList and isNested, not on the returned flag. Details show
            // for one sheet or when not nested; temporary shares wait for RealTimeChecker, which
            // calls realTimeCheckerFinished to build the view, while others are built at once.
            if (sheetList != null) {
                if ((sheetList.size() == 1) || (!isNested)) {

                    Utils.displayView(view2return, R.id.rlDetails);

                    if (accessSheet != null) {

                        if (accessSheet.getShareType() == Constants.CDVIUserShareType.temporary) {
                            bckpAccesssheet = accessSheet;
                            new RealTimeChecker().initTimeCheck(getContext(), MyCodesListFragment.this);
                        } else
                            initDetailView(view2return, accessSheet);

                    }

                } else {
                    // An empty list shows rlEmpty; otherwise the list is sorted and bound to the
                    // adapter.
                    if (sheetList.size() == 0) {
                        Utils.displayView(view2return, R.id.rlEmpty);
                    } else {
                        Utils.displayView(view2return, R.id.rlContactList);
                        // sort by distance when geolocation is enabled, by name otherwise

                        boolean geoLocIsOn = getActivity().getSharedPreferences("CDVIUserPrefs", Context.MODE_PRIVATE).getBoolean("geoloc", false);
                        if (geoLocIsOn) {
                            try {
                                Geocoder selected_place_geocoder = new Geocoder(getContext());
                                for (int i = 0; i < sheetList.size(); i++) {
                                    AccessSheet accessSheet = sheetList.get(i);
                                    if (accessSheet.getLatitude() == 0 && accessSheet.getLongitude() == 0) {
                                        List<Address> address = selected_place_geocoder.getFromLocationName(sheetList.get(i).getFullAddress(), 5);
                                        if (address == null || address.size() == 0) {
                                            continue;
                                        }
                                        Address location = address.get(0);

                                        double latitude = location.getLatitude();
                                        double longitude = location.getLongitude();
                                        accessSheet.setLatitude(latitude);
                                        accessSheet.setLongitude(longitude);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            Collections.sort(sheetList, new GeoComparator());
                        } else {
                            Collections.sort(sheetList, new SheetComparator());
                        }
                        mSheetsListAdapter = new AccessSheetListAdapter(getActivity(), sheetList);
                        lvContactsList = (ListView) view2return.findViewById(R.id.lvContactsList);
                        if (lvContactsList != null) {
                            lvContactsList.setAdapter(mSheetsListAdapter);
                            // Tapping a row opens ContactDetailsActivity for that sheet's file
                            // with the fragment's accessType and a sideways slide animation.
                            lvContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> adapter,
                                                        View v,
                                                        int position,
                                                        long id) {
                                    final AccessSheet accessSheet = (AccessSheet) mSheetsListAdapter.getItem(position);
                                    if (accessSheet != null) {
                                        Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
                                        intent.putExtra("filename", accessSheet.getFilename());
                                        intent.putExtra("accessType", accessType.toString());
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                                    }
                                }
                            });
                        }
                        mSheetsListAdapter.notifyDataSetChanged();
                        Log.v(LOG_TAG, "listadapater notified...");
                    }
                }
            } else {
                Utils.displayView(view2return, R.id.rlEmpty);
            }

            // Marks the load as done so setUserVisibleHint reacts to visibility changes from now
            // on.
            dataLoaded = true;

            if (pbLoader != null) {
                pbLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Deletes the shown sheet off the UI thread. Nested, it deletes the list's only sheet and
     * returns false unless the list has exactly one; otherwise it deletes by the detail activity's
     * file name with the fragment's accessType.
     */
    protected class DeleteTask extends AsyncTask<Void, Void, Boolean> {

        private boolean isNested = true;

        @Override
        protected void onPreExecute() {

            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);

            super.onPreExecute();
            // Uses the same parent test as LoadTask, read once the view is attached, to decide
            // which sheet is deleted.
            isNested = view2return.getParent().getClass() == ViewPager.class;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean status;
            if (isNested) {
                if ((sheetList != null) && (sheetList.size() == 1)) {
                    FileConnector fileconnector = new FileConnector(getActivity());
                    status = fileconnector.deleteContact(sheetList.get(0));
                } else return false;
            } else {
                if (getActivity().getClass() == ContactDetailsActivity.class) {
                    ContactDetailsActivity activity = ((ContactDetailsActivity) getActivity());
                    FileConnector fileconnector = new FileConnector(getActivity());
                    // A sheet built from the file name, with the access type set, is what
                    // deleteContact receives here.
                    AccessSheet accessSheet = new AccessSheet(activity.getFilename());
                    accessSheet.setAccesType(accessType);
                    status = fileconnector.deleteContact(accessSheet);
                } else return false;
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (pbLoader != null)
                pbLoader.setVisibility(View.GONE);

            // Outside a ViewPager the hosting activity finishes; a page reloads by calling
            // onResume directly. The result flag is not consulted.
            if (!isNested)
                getActivity().finish();
            else
                onResume();
        }
    }

    /**
     * Stores the location for the next loads; re-sorts now only when there are at least two
     * sheets.
     */
    public void updateLocation(double latitude, double longitude) {

        currentLocation = new Location("");
        currentLocation.setLatitude(latitude);
        currentLocation.setLongitude(longitude);
        // currentLocation must be set before sorting because GeoComparator reads the field on each
        // comparison.
        if (sheetList != null && sheetList.size() >= 2) {
            Collections.sort(sheetList, new GeoComparator());
            if (mSheetsListAdapter != null)
                mSheetsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callback from the RealTimeChecker started by LoadTask; builds the details for the temporary
     * sheet kept in bckpAccesssheet, and connectedAccessIsAllowed reads RealTimeChecker.timeIsOk
     * during that build.
     */
    public void realTimeCheckerFinished() {
        Log.i(LOG_TAG, "realTimeCheckerFinished");
        initDetailView(view2return, bckpAccesssheet);
    }

}
