/*
 * Drives the access and contact screens under Robolectric with sheets written through
 * FileConnector, checking what each screen shows, saves, starts or asks. Each test follows the
 * same order: it puts data in place, builds an activity with setup(), clicks views, then idles the
 * main looper before reading results, because saving, loading and dialogs are posted rather than
 * done in line. Time-zone lookups go to a local GeoServiceStub whose address table each share test
 * fills, while map geocoding goes to the PLACES table of the shadow geocoder. The static Constants
 * changed to reach the stub are captured when the instance is built and restored after each test.
 */
package com.quavinor.digicode.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.quavinor.digicode.user.Constants.CDVIUserAccessMode;
import com.quavinor.digicode.user.Constants.CDVIUserAccessType;
import com.quavinor.digicode.user.data.AccessSheet;
import com.quavinor.digicode.user.data.FileConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.geo.GeoServiceStub;

/**
 * Accesses and contacts: the form, the details sheet, sharing, importing and the map zoom.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.AddressBookGeocoder.class)
public class ContactScreensTest {

    private Application app;
    private FileConnector files;
    private GeoServiceStub geoService;
    /**
     * Captured when the test instance is built, before any test changes the static value, so
     * tearDown can put it back; JUnit makes a new instance for each test.
     */
    private final String apiKey = Constants.TZ_API_KEY;
    private final String baseUrl = Constants.TZ_BASE_URL;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.loggedIn(app);
        TestSupport.resetFileProviderCache();
        files = new FileConnector(app);
        files.initFileSystem();
        // PLACES is static and so outlives each test; clearing it stops one test's coordinates
        // from answering another test's geocoding.
        TestSupport.AddressBookGeocoder.PLACES.clear();
        // AsyncTasks run in line, their results on the next idle of the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Only the share tests start a server; the other tests leave geoService null.
        if (geoService != null)
            geoService.stop();
        // Restored because startGeoService pointed these statics at the server that was just
        // stopped.
        Constants.TZ_API_KEY = apiKey;
        Constants.TZ_BASE_URL = baseUrl;
    }

    // ---- add an access / a contact through the form ----

    @Test
    public void accessForm_refusesMissingField_thenSavesWithCameraPhoto() {
        ContactEditActivity form = startEdit(CDVIUserAccessType.CDVIUserPersonal);
        fillForm(form, "");   // city left empty
        // Validation runs on commit: the missing city must bring up the fill-fields dialog and
        // write no file.
        click(form, R.id.btCommit);
        assertDialog(R.string.please_fill_fields);
        assertTrue(files.getContactList(CDVIUserAccessType.CDVIUserPersonal).isEmpty());

        type(form, R.id.etCity, "Lyon");
        // btPicture opens the source bottom sheet, and tvCamera in it starts the capture for a
        // result.
        click(form, R.id.btPicture);
        clickInLatestDialog(R.id.tvCamera);
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(Constants.REQUEST_IMAGE_CAPTURE, started.requestCode);
        // The camera result carries a thumbnail bitmap in the data extra, because the capture
        // intent names no output location.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, photo);
        // Once a picture is set, the image button replaces the add-picture button.
        assertEquals(View.VISIBLE, form.findViewById(R.id.ibPicture).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.btPicture).getVisibility());

        click(form, R.id.btCommit);
        // Idled so the posted save completes before the files are read.
        idle();
        assertTrue(form.isFinishing());
        ArrayList<AccessSheet> saved = files.getContactList(CDVIUserAccessType.CDVIUserPersonal);
        assertEquals(1, saved.size());
        // The list gives filenames; getContact reads the full sheet back from its file.
        AccessSheet sheet = files.getContact(saved.get(0).getFilename(), CDVIUserAccessType.CDVIUserPersonal);
        assertEquals("Lyon", sheet.getCity());
        assertEquals("1234", sheet.getCode1());
        assertNotNull(files.getContactPicture(sheet.getFilename(), CDVIUserAccessType.CDVIUserPersonal));
    }

    @Test
    public void contactForm_savesWithGalleryPhoto() throws Exception {
        ContactEditActivity form = startEdit(CDVIUserAccessType.CDVIUserContact);
        // the contacts permission, refused once, is asked for again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // With the rationale flag set, the import button is expected to request READ_CONTACTS
        // instead of opening the address book.
        click(form, R.id.btImportContact);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);

        fillForm(form, "Lyon");
        click(form, R.id.btPicture);
        clickInLatestDialog(R.id.tvGallery);
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertEquals(Constants.REQUEST_PICK_IMAGE, started.requestCode);
        // The gallery result is a file URI pointing at a real PNG in the cache directory, so the
        // form has an image to decode.
        File picture = new File(app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, form.findViewById(R.id.ibPicture).getVisibility());

        click(form, R.id.btCommit);
        idle();
        ArrayList<AccessSheet> saved = files.getContactList(CDVIUserAccessType.CDVIUserContact);
        assertEquals(1, saved.size());
        assertNotNull(files.getContactPicture(saved.get(0).getFilename(), CDVIUserAccessType.CDVIUserContact));
        // Sheets are stored per access type, so a contact never appears in the personal list.
        assertTrue(files.getContactList(CDVIUserAccessType.CDVIUserPersonal).isEmpty());
    }

    // ---- details ----

    @Test
    public void personalDetails_showCodes_andDeleteAsksFirst() {
        // saveContact returns the filename that the details screen is then opened with.
        String filename = files.saveContact(sheet(CDVIUserAccessType.CDVIUserPersonal));
        ContactDetailsActivity details = startDetails(filename, CDVIUserAccessType.CDVIUserPersonal);
        assertEquals("Ada Martin", text(details, R.id.tvNomPrenom));
        assertEquals("1234", text(details, R.id.tvCode1));
        assertEquals("Hall", text(details, R.id.tvRelai1));
        // sheet() sets only two codes, so the third code row is hidden, and a sheet that is not
        // shared temporarily hides the temporary-access block.
        assertEquals(View.GONE, details.findViewById(R.id.tvCode3).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.llTempAccess).getVisibility());
        assertNull(Utils.findParentRecursively(details.findViewById(R.id.tvNomPrenom), R.id.vpPages));
        click(details, R.id.tvEmail);
        // Tapping the email starts a mailto intent for the sheet's email.
        assertEquals(Uri.parse("mailto:ada@example.org"), shadowOf(details).getNextStartedActivity().getData());

        // The negative button must leave the file in place; only the positive one deletes it and
        // closes the screen.
        click(details, R.id.btDelete);
        AlertDialog confirm = latestAlert();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(files.getContact(filename, CDVIUserAccessType.CDVIUserPersonal));

        click(details, R.id.btDelete);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(files.getContact(filename, CDVIUserAccessType.CDVIUserPersonal));
        assertTrue(details.isFinishing());
    }

    @Test
    public void connectedContactDetails_hideCodes_andShowTemporaryWindowAndUsesLeft() {
        AccessSheet sheet = sheet(CDVIUserAccessType.CDVIUserContact);
        // Connected mode with a temporary share: the details screen should show the share window
        // instead of the codes.
        sheet.setAccessMode(CDVIUserAccessMode.CDVIUserConnected);
        sheet.setShareType(Constants.CDVIUserShareType.temporary);
        sheet.setShareStartDate("01/03/2030");
        sheet.setShareEndDate("31/03/2030");
        sheet.setShareMon(true);
        sheet.setShareFri(true);
        sheet.setShareStartTime("08:00");
        sheet.setShareEndTime("18:30");
        sheet.setShareLimit(5);
        sheet.setUniqueFileId("share-42");
        String filename = files.saveContact(sheet);
        // The remaining-use count is stored under the sheet's unique file id; with a limit of 5
        // and 3 stored, the label reads 5 allowed (3 remaining).
        app.getSharedPreferences(Constants.CDVIPREFS, Context.MODE_PRIVATE).edit().putInt("share-42", 3).commit();
        // a clock already checked against NTP, so that no time server is asked
        app.getSharedPreferences("elapsedMs", Context.MODE_PRIVATE).edit().putLong("elapsedMs", SystemClock.elapsedRealtime())
                .putLong("rtcMs", System.currentTimeMillis()).commit();

        ContactDetailsActivity details = startDetails(filename, CDVIUserAccessType.CDVIUserContact);
        // a connected contact's code is never shown: its door name stands in its place
        assertEquals("Hall", text(details, R.id.tvCode1));
        // The door name is moved into the code field, so its own field is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.tvRelai1).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.llTempAccess).getVisibility());
        assertEquals("From 01/03/2030 to 31/03/2030", text(details, R.id.tvTempDates));
        // Only the days set to true are listed, joined by commas, followed by the time range.
        assertEquals("Mon,Fri from 08:00 to 18:30", text(details, R.id.tvTempDetails));
        assertEquals("5 allowed accesses (3 remaining)", text(details, R.id.tvTempLimit));
    }

    // ---- share and import ----

    @Test
    public void permanentShare_writesContactFile_andOffersSendChooserThroughFileProvider() throws Exception {
        // a connected sheet offers permanent or temporary in a bottom sheet
        AccessSheet sheet = sheet(CDVIUserAccessType.CDVIUserPersonal);
        sheet.setAccessMode(CDVIUserAccessMode.CDVIUserConnected);
        sheet.setCode1("01234");
        sheet.setNbTerms(4);
        String filename = files.saveContact(sheet);
        Intent intent = new Intent(app, ContactDetailsActivity.class)
                .putExtra("filename", filename).putExtra("accessType", CDVIUserAccessType.CDVIUserPersonal.toString());
        // Built with a controller rather than through startDetails, so that the same activity can
        // be recreated below.
        ActivityController<ContactDetailsActivity> controller = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup();
        idle();
        // Opens the permanent-or-temporary bottom sheet; the recreate that follows rebuilds the
        // activity while that sheet is still showing.
        click(controller.get(), R.id.btShare);
        // the sheet still knows its access once the screen is rebuilt, as after a rotation
        controller.recreate();
        idle();
        ContactDetailsActivity details = controller.get();
        // Drops activities started before the recreate, so the next one read is the share screen.
        shadowOf(details).clearNextStartedActivities();
        clickInLatestDialog(R.id.tvPermanent);
        Intent shareIntent = shadowOf(details).getNextStartedActivity();
        // The choice reaches the share screen as the shareType extra.
        assertEquals("permanent", shareIntent.getStringExtra("shareType"));

        ContactShareActivity share = Robolectric.buildActivity(ContactShareActivity.class, shareIntent).setup().get();
        idle();
        // A permanent share has no temporary settings to fill in.
        assertEquals(View.GONE, share.findViewById(R.id.llTemporarySpecs).getVisibility());
        assertEquals("Ada Martin", text(share, R.id.tvNomPrenom));
        Intent send = sendThroughChooser(share);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served through the app's FileProvider authority rather than as a plain
        // file URI.
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
        // The export is written as contact.cdvi in the export folder and must not be empty.
        assertTrue(new File(files.getFullExportPath(), "contact.cdvi").length() > 0);
    }

    @Test
    public void temporaryShare_storesTimeZone_andTheExportedFileImportsOnceThenExists() throws Exception {
        AccessSheet original = sheet(CDVIUserAccessType.CDVIUserContact);
        // The server knows only this sheet's address and answers it with Paris coordinates and
        // time zone.
        startGeoService(original.getFullAddress());
        String filename = files.saveContact(original);

        ContactShareActivity share = startShare(filename);
        assertEquals(View.VISIBLE, share.findViewById(R.id.llTemporarySpecs).getVisibility());
        // Limited mode needs a number of uses; 4 is set here and checked again on the imported
        // copy.
        share.findViewById(R.id.rbLimited).performClick();
        type(share, R.id.etNumber, "4");
        Uri stream = sendThroughChooser(share).getParcelableExtra(Intent.EXTRA_STREAM);

        // The same exported file is imported twice: the first import adds a second contact, and
        // the second is refused as already present and adds nothing.
        assertEquals(R.string.file_was_imported_successfully, importFile(stream));
        ArrayList<AccessSheet> contacts = files.getContactList(CDVIUserAccessType.CDVIUserContact);
        assertEquals(2, contacts.size());
        AccessSheet imported = null;
        // The imported copy is the one whose filename differs from the sheet saved above.
        for (AccessSheet s : contacts)
            if (!s.getFilename().equals(filename))
                imported = files.getContact(s.getFilename(), CDVIUserAccessType.CDVIUserContact);
        // The zone comes from the lookup done while sharing, since the original sheet never had
        // one set.
        assertEquals("Europe/Paris", imported.getTimezone());
        assertEquals(Constants.CDVIUserShareType.temporary, imported.getShareType());
        assertEquals(4, imported.getShareLimit());
        assertEquals("1234", imported.getCode1());

        assertEquals(R.string.file_exists, importFile(stream));
        assertEquals(2, files.getContactList(CDVIUserAccessType.CDVIUserContact).size());
    }

    @Test
    public void temporaryShare_needsItsNumberOfUses_andLooksUpTheTimeZoneOffTheUiThread() throws Exception {
        AccessSheet original = sheet(CDVIUserAccessType.CDVIUserContact);
        CountDownLatch answer = new CountDownLatch(1);
        // the service answers once the test lets it, which a waiting UI thread never would
        Map<String, GeoServiceStub.Place> table = new HashMap<String, GeoServiceStub.Place>() {
            @Override
            public GeoServiceStub.Place get(Object address) {
                // Blocks the thread serving the request for at most 5 s before the address is
                // looked up.
                try {
                    answer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.get(address);
            }
        };
        table.put(original.getFullAddress(), new GeoServiceStub.Place(48.8566, 2.3522, "Europe/Paris"));
        startGeoService(table);
        ContactShareActivity share = startShare(files.saveContact(original));
        View loader = share.findViewById(R.id.pbLoader);

        share.findViewById(R.id.rbLimited).performClick();
        // Limited mode without a number: the commit must stop before any lookup, so neither a
        // loader nor a dialog appears.
        click(share, R.id.btCommit);
        assertEquals(View.GONE, loader.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        type(share, R.id.etNumber, "2");
        click(share, R.id.btCommit);
        // The loader is still visible after the click returns only if the lookup runs on another
        // thread; a lookup on the main thread would have waited out the 5 s and finished before
        // this check.
        assertEquals(View.VISIBLE, loader.getVisibility());
        // Releases the lookup; its result then reaches the UI through the main looper.
        answer.countDown();
        idleUntilDialog();
        assertDialog(R.string.file_is_ready_to_share);
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void temporaryShare_ofUnknownAddress_saysNotFound_andExportsNothing() throws Exception {
        // The table holds a different address, so the lookup gets no answer for the sheet's own
        // address.
        startGeoService("1 somewhere else, 00000 Nowhere");
        String filename = files.saveContact(sheet(CDVIUserAccessType.CDVIUserContact));

        ContactShareActivity share = startShare(filename);
        click(share, R.id.btCommit);
        idleUntilDialog();
        assertDialog(R.string.share_adress_not_found);
        // A failed lookup must produce neither the export file nor any activity start.
        assertFalse(new File(files.getFullExportPath(), "contact.cdvi").exists());
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    // ---- map ----

    @Test
    public void mapClick_opensZoomWithTheSheetsAddressAndCodes() {
        AccessSheet sheet = sheet(CDVIUserAccessType.CDVIUserPersonal);
        // The shadow geocoder answers the sheet's full address with these coordinates.
        TestSupport.AddressBookGeocoder.PLACES.put(sheet.getFullAddress(), new double[]{45.76, 4.83});
        String filename = files.saveContact(sheet);
        ContactDetailsActivity details = startDetails(filename, CDVIUserAccessType.CDVIUserPersonal);
        // Advances the main looper by 1 s, running tasks posted with a delay up to that point,
        // before the map is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        details.findViewById(R.id.mapView).performClick();
        Intent zoomIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(MapZoomActivity.class.getName(), zoomIntent.getComponent().getClassName());
        // The coordinates are passed to the zoom screen as extras.
        assertEquals(45.76, zoomIntent.getDoubleExtra("lat", 0), 1e-9);

        MapZoomActivity zoom = Robolectric.buildActivity(MapZoomActivity.class, zoomIntent).setup().get();
        idle();
        assertEquals("Ada Martin", text(zoom, R.id.tvFullName));
        assertEquals("1 rue des Fleurs", text(zoom, R.id.tvAdresse));
        assertEquals("69001 Lyon", text(zoom, R.id.tvPostCity));
        assertEquals("1234", text(zoom, R.id.tvCode1));
        assertEquals("Hall", text(zoom, R.id.tvCodeName1));
        assertEquals("5678", text(zoom, R.id.tvCode2));
        assertEquals(View.GONE, zoom.findViewById(R.id.tvCode3).getVisibility());
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync calls back through the looper, so the array holds the map only after the
        // idle below.
        zoom.mMapView.getMapAsync(m -> map[0] = m);
        idle();
        assertEquals(45.76, map[0].getCameraPosition().target.latitude, 1e-9);
    }

    // ---- helpers ----

    private AccessSheet sheet(CDVIUserAccessType type) {
        // Two codes are set and the third is left empty, which the hidden tvCode3 assertions rely
        // on.
        AccessSheet sheet = new AccessSheet(type);
        sheet.setFirstname("Ada");
        sheet.setLastname("Martin");
        sheet.setEmail("ada@example.org");
        sheet.setTelephone("0600000000");
        sheet.setAddress("1 rue des Fleurs");
        sheet.setPostCode("69001");
        sheet.setCity("Lyon");
        sheet.setCountry("France");
        sheet.setCodeName1("Hall");
        sheet.setCode1("1234");
        sheet.setCodeName2("Garage");
        sheet.setCode2("5678");
        return sheet;
    }

    private ContactEditActivity startEdit(CDVIUserAccessType type) {
        // The access type is passed as the name of the enum constant.
        Intent intent = new Intent(app, ContactEditActivity.class).putExtra("accessType", type.toString());
        return Robolectric.buildActivity(ContactEditActivity.class, intent).setup().get();
    }

    /**
     * The city is a parameter so that a test can leave this required field empty; the telephone is
     * never typed.
     */
    private void fillForm(Activity form, String city) {
        type(form, R.id.etLastname, "Martin");
        type(form, R.id.etFirstname, "Ada");
        type(form, R.id.etEmail, "ada@example.org");
        type(form, R.id.etStreet, "1 rue des Fleurs");
        type(form, R.id.etPostcode, "69001");
        type(form, R.id.etCity, city);
        type(form, R.id.etCountry, "France");
        type(form, R.id.etDoorName1, "Hall");
        type(form, R.id.etCode1, "1234");
    }

    private ContactDetailsActivity startDetails(String filename, CDVIUserAccessType type) {
        Intent intent = new Intent(app, ContactDetailsActivity.class)
                .putExtra("filename", filename).putExtra("accessType", type.toString());
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        // Idled so the sheet loaded after setup is on screen before the assertions run.
        idle();
        return details;
    }

    private ContactShareActivity startShare(String filename) {
        // Always a temporary share of a contact sheet, which is what every share test here needs.
        Intent intent = new Intent(app, ContactShareActivity.class).putExtra("filename", filename)
                .putExtra("accessType", CDVIUserAccessType.CDVIUserContact.toString())
                .putExtra("shareType", Constants.CDVIUserShareType.temporary.toString());
        ContactShareActivity share = Robolectric.buildActivity(ContactShareActivity.class, intent).setup().get();
        idle();
        return share;
    }

    /** Table with the one given address, in Paris's time zone; the client pointed at it. */
    private void startGeoService(String address) throws Exception {
        Map<String, GeoServiceStub.Place> table = new HashMap<>();
        table.put(address, new GeoServiceStub.Place(48.8566, 2.3522, "Europe/Paris"));
        startGeoService(table);
    }

    private void startGeoService(Map<String, GeoServiceStub.Place> table) throws Exception {
        geoService = new GeoServiceStub(table);
        // A non-empty key and the server's base URL, so the time-zone client calls the local
        // server; tearDown restores both.
        Constants.TZ_API_KEY = "AIzaTestKeyForTheLocalStandIn";
        Constants.TZ_BASE_URL = geoService.getBaseUrl();
    }

    /** Commits the share, answers "send now" and returns the mail intent inside the chooser. */
    private Intent sendThroughChooser(ContactShareActivity share) throws InterruptedException {
        click(share, R.id.btCommit);
        idleUntilDialog();
        assertDialog(R.string.file_is_ready_to_share);
        // The positive button means send now, and it starts the chooser.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser is started for a result with REQUEST_MAIL; answering RESULT_OK is expected
        // to finish the share screen.
        assertEquals(Constants.REQUEST_MAIL, chooser.requestCode);
        // The send intent is wrapped inside the chooser's EXTRA_INTENT.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        shadowOf(share).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(share.isFinishing());
        return send;
    }

    /** Opens the file with ImportShareActivity, as a mail app would; returns the message shown. */
    private int importFile(Uri uri) {
        // The MIME type that the import screen is opened with, as it would come with a mail
        // attachment.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/digicode");
        Robolectric.buildActivity(ImportShareActivity.class, view).setup();
        idle();
        TextView message = latestAlert().findViewById(android.R.id.message);
        // Maps the message shown back to its string id; any other text gives -1, which fails the
        // caller's assertEquals.
        for (int id : new int[]{R.string.file_was_imported_successfully, R.string.file_exists})
            if (app.getString(id).contentEquals(message.getText()))
                return id;
        return -1;
    }

    private static void idle() {
        // Runs everything posted to the main looper up to now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until a dialog shows, for results that come from another thread. */
    private static void idleUntilDialog() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; on timeout the loop returns quietly and the next
        // assertion reports the missing dialog.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static void click(Activity activity, int id) {
        // Idles after each click so its posted effects are visible to the next line.
        activity.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickInLatestDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing before the click and dismissed after it, since both bottom
        // sheets dismiss themselves on a choice.
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    private static AlertDialog latestAlert() {
        // The cast fails if the latest dialog is a bottom sheet rather than an alert, so call this
        // only after an alert has been shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void assertDialog(int messageId) {
        TextView message = latestAlert().findViewById(android.R.id.message);
        // Compares the message text, because the dialog keeps no string id.
        assertEquals(app.getString(messageId), message.getText().toString());
    }
}
