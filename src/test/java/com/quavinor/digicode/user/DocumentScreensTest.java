/*
 * Drives the document, note and photo screens end to end under Robolectric: each test opens the
 * main activity on one pager page or builds an editor or details activity directly, then acts on
 * it through clicks, typed text and dialogs. Every intent a screen starts is captured with next()
 * and opened with open(), so control passes from list to editor to details the way the app chains
 * them. Results are checked both on screen and on disk, through the directories FileConnector
 * creates. The main looper is idled after each action and AsyncTasks run inline, so each step sees
 * the work of the one before.
 */
package com.quavinor.digicode.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinor.digicode.user.data.FileConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Documents, notes and photos: created in their edit screens, listed, shown, edited, shared, deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentScreensTest {
    /**
     * Positions of the pages in the main ViewPager, used both to select a page in openPage and to
     * build the fragment tag in page.
     */
    private static final int DOCUMENTS = 3, NOTES = 4, PHOTOS = 5;

    private Application app;
    private FileConnector files;

    @Before
    public void setUp() {
        // Runs before every test, so each one starts with the folders from initFileSystem in place
        // and TestSupport.loggedIn applied before any activity is built.
        app = RuntimeEnvironment.getApplication();
        files = new FileConnector(app);
        files.initFileSystem();
        TestSupport.loggedIn(app);
        // Paused AsyncTasks now run on the calling thread, so loading, saving and exporting finish
        // inside the click or idle that started them and the next assertion already sees the
        // result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // ---------------------------------------------------------------- documents

    @Test
    public void documentsAreCreatedListedAndShownWithTheirPictures() throws Exception {
        ActivityController<MainActivity> main = openPage(DOCUMENTS);
        View page = page(main.get(), DOCUMENTS);
        // With no document saved, the page shows its empty layout.
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlEmpty).getVisibility());

        DocumentEditActivity edit = chooseDocumentType(main.get(), page, R.id.btAdd, R.id.tvIdCard, "identity");
        assertEquals(app.getString(R.string.adding_an_id), text(edit, R.id.tvEditNote));
        // Committing with every field blank must bring up the refusal dialog and leave the
        // document folder with no record.
        click(edit, R.id.btCommit);
        assertRefused(edit);
        assertEquals(0, cdviFiles(files.getFullDocumentPath()).size());

        type(edit, R.id.etLabel, "My ID");
        type(edit, R.id.etNumber, "X123");
        type(edit, R.id.etAUthority, "Prefecture");
        type(edit, R.id.etComent, "in the wallet");
        // The month argument is zero based, so (2020, 1, 1) is the first of February and the field
        // shows it day first as 01/02/2020.
        pickDate(edit, R.id.etDelivryDate, 2020, 1, 1);
        assertEquals("01/02/2020", text(edit, R.id.etDelivryDate));
        pictureFromCamera(edit, R.id.btModifyRecto);
        // The camera result adds one front picture and the label counts it.
        assertEquals("Front : 1 picture added", text(edit, R.id.tvRecto));
        pictureFromGallery(edit, R.id.btModifyVerso);
        // After a gallery pick, the back button's text changes to the modify string.
        assertEquals(app.getString(R.string.modify), text(edit, R.id.btModifyVerso));
        click(edit, R.id.btCommit);
        assertTrue(edit.isFinishing());

        // Pause and resume make the page reload from storage. With a single document it shows that
        // document's detail view, holding its label and a pager with both pictures, instead of a
        // list.
        reload(main);
        assertEquals("My ID", text(page, R.id.tvLabel));
        assertEquals(2, ((ViewPager) page.findViewById(R.id.vpPictures)).getAdapter().getCount());
        // The second document is started from the add button of the single-document view, not the
        // empty layout's one.
        edit = chooseDocumentType(main.get(), page, R.id.btAddDetail, R.id.tvPassport, "passport");
        // Dates can also be typed straight into the fields; the picker is only one way to fill
        // them.
        fill(edit, R.id.etLabel, "Travel", R.id.etNumber, "P9", R.id.etAUthority, "Embassy",
                R.id.etDelivryDate, "01/01/2019", R.id.etValidityDate, "01/01/2029");
        click(edit, R.id.btCommit);
        assertTrue(edit.isFinishing());

        reload(main);
        // With two documents the page switches to its list, and each row gives label and type.
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlDocumentList).getVisibility());
        ListView list = page.findViewById(R.id.lvDocumentsList);
        assertEquals(new HashSet<>(Arrays.asList("My ID|Identity card", "Travel|Passport")), rows(list));

        // Clicking the row starts the details screen, which gets the intent captured from the main
        // activity.
        DocumentDetailsActivity details = open(DocumentDetailsActivity.class, openRow(main.get(), list, "My ID")).get();
        View shown = details.findViewById(R.id.rlDetails);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("My ID", text(shown, R.id.tvLabel));
        assertEquals("X123", text(shown, R.id.tvNumber));
        assertEquals("Delivered on 01/02/2020", text(shown, R.id.tvDelivered));
        assertEquals("By Prefecture", text(shown, R.id.tvDeliveredeBy));
        assertEquals("in the wallet", text(shown, R.id.tvComment));
        // The identity card was saved without a validity date, so that line is hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.tvValidUntil).getVisibility());
        assertEquals(2, ((ViewPager) shown.findViewById(R.id.vpPictures)).getAdapter().getCount());
        assertEquals(2, ((TabLayout) shown.findViewById(R.id.tabDots)).getTabCount());
        // The details screen hides the add button that the single-document view on the main page
        // shows.
        assertEquals(View.GONE, details.findViewById(R.id.btAddDetail).getVisibility());
        click(details, R.id.btBack);
        assertTrue(details.isFinishing());
    }

    @Test
    public void documentIsEditedSharedAndDeletedFromItsDetails() throws Exception {
        ActivityController<MainActivity> main = openPage(DOCUMENTS);
        View page = page(main.get(), DOCUMENTS);
        DocumentEditActivity edit = chooseDocumentType(main.get(), page, R.id.btAdd, R.id.tvIdCard, "identity");
        fill(edit, R.id.etLabel, "Family ID", R.id.etNumber, "F1", R.id.etAUthority, "Town hall",
                R.id.etDelivryDate, "02/03/2015");
        pictureFromCamera(edit, R.id.btModifyRecto);
        click(edit, R.id.btCommit);
        // Only one record exists, so the first name in the sorted set is the one just saved.
        String filename = cdviFiles(files.getFullDocumentPath()).first();

        ActivityController<DocumentDetailsActivity> details = open(DocumentDetailsActivity.class, detailsIntent(DocumentDetailsActivity.class, filename));
        click(details.get(), R.id.btEdit);
        edit = open(DocumentEditActivity.class, next(details.get())).get();
        assertEquals("Family ID", text(edit, R.id.etLabel));
        assertEquals("02/03/2015", text(edit, R.id.etDelivryDate));
        // A document that already has a front picture shows the modify text on that button when it
        // is reopened.
        assertEquals(app.getString(R.string.modify), text(edit, R.id.btModifyRecto));
        type(edit, R.id.etNumber, "F2");
        click(edit, R.id.btCommit);
        assertTrue(edit.isFinishing());
        reload(details);
        assertEquals("F2", text(details.get(), R.id.tvNumber));
        // Only the front picture was added, so after the edit the pager still holds one page.
        assertEquals(1, ((ViewPager) details.get().findViewById(R.id.vpPictures)).getAdapter().getCount());

        Set<String> entries = share(details.get(), R.string.email_share_document_subject);
        // The shared archive holds the record and its one front picture.
        assertEquals(new HashSet<>(Arrays.asList("document.cdvi", "document.recto.png")), entries);

        deleteWithConfirmation(details.get(), new File(files.getFullDocumentPath(), filename));
    }

    /**
     * A document is saved with no picture, then gets one through its editor. The same pager view
     * is read before and after reload, so the details screen must refresh in place.
     */
    @Test
    public void pictureAddedInTheEditorShowsOnTheDetailsOfADocumentThatHadNone() {
        DocumentEditActivity edit = open(DocumentEditActivity.class,
                new Intent(app, DocumentEditActivity.class).putExtra("documentType", "driver")).get();
        fill(edit, R.id.etLabel, "Licence", R.id.etNumber, "D5", R.id.etAUthority, "Prefecture",
                R.id.etDelivryDate, "05/06/2010");
        click(edit, R.id.btCommit);
        ActivityController<DocumentDetailsActivity> details = open(DocumentDetailsActivity.class,
                detailsIntent(DocumentDetailsActivity.class, cdviFiles(files.getFullDocumentPath()).first()));
        View pictures = details.get().findViewById(R.id.vpPictures);
        // With no picture the pager is hidden, not just left empty.
        assertEquals(View.GONE, pictures.getVisibility());

        click(details.get(), R.id.btEdit);
        edit = open(DocumentEditActivity.class, next(details.get())).get();
        pictureFromCamera(edit, R.id.btModifyRecto);
        click(edit, R.id.btCommit);
        reload(details);
        assertEquals(View.VISIBLE, pictures.getVisibility());
        assertEquals(1, ((ViewPager) pictures).getAdapter().getCount());
    }

    /**
     * Both filenames point to no saved record; each editor must still open, with its label field
     * empty.
     */
    @Test
    public void editorsOfADocumentOrPhotoThatIsGoneOpenEmpty() {
        DocumentEditActivity document = open(DocumentEditActivity.class,
                detailsIntent(DocumentEditActivity.class, "Gone.identity.1.cdvi")).get();
        assertEquals("", text(document, R.id.etLabel));
        MediaEditActivity photo = open(MediaEditActivity.class, detailsIntent(MediaEditActivity.class, "Gone.photo.1.cdvi")).get();
        assertEquals("", text(photo, R.id.etLabel));
    }

    @Test
    public void bankCardNeedsNoDeliveryDateAndDrivingLicenceNoValidityDate() {
        DocumentEditActivity bank = open(DocumentEditActivity.class,
                new Intent(app, DocumentEditActivity.class).putExtra("documentType", "bank")).get();
        // A bank card has no delivery date field, yet the commit below is refused until a validity
        // date is set.
        assertEquals(View.GONE, bank.findViewById(R.id.etDelivryDate).getVisibility());
        fill(bank, R.id.etLabel, "Visa", R.id.etNumber, "4970", R.id.etAUthority, "Bank");
        click(bank, R.id.btCommit);
        assertRefused(bank);
        // Month 0 is January, so the saved validity date becomes 31/01/2030.
        pickDate(bank, R.id.etValidityDate, 2030, 0, 31);
        click(bank, R.id.btCommit);
        assertTrue(bank.isFinishing());

        DocumentEditActivity driver = open(DocumentEditActivity.class,
                new Intent(app, DocumentEditActivity.class).putExtra("documentType", "driver")).get();
        // The driving licence editor labels its number field with the licence wording and has no
        // validity date field.
        assertEquals(app.getString(R.string.licence_number), text(driver, R.id.tvNumber));
        assertEquals(View.GONE, driver.findViewById(R.id.etValidityDate).getVisibility());
        fill(driver, R.id.etLabel, "Licence", R.id.etNumber, "D5", R.id.etAUthority, "Prefecture",
                R.id.etDelivryDate, "05/06/2010");
        click(driver, R.id.btCommit);
        assertTrue(driver.isFinishing());

        Set<String> saved = cdviFiles(files.getFullDocumentPath());
        assertEquals(2, saved.size());
        // Saved names begin with the label and type, so the prefix picks out the bank card. It
        // alone has a validity date, and the licence stores an empty string.
        for (String name : saved) {
            String expected = name.startsWith("Visa.bank.") ? "31/01/2030" : "";
            assertEquals(expected, files.getDocument(name).getValidityDate());
        }
    }

    // ---------------------------------------------------------------- notes

    @Test
    public void notesAreCreatedListedAndShown() {
        ActivityController<MainActivity> main = openPage(NOTES);
        View page = page(main.get(), NOTES);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlEmpty).getVisibility());
        NoteEditActivity edit = open(NoteEditActivity.class, clickAdd(main.get(), page, R.id.btAdd)).get();
        // Data without a title is refused.
        type(edit, R.id.etData, "no title");
        click(edit, R.id.btCommit);
        assertRefused(edit);

        fill(edit, R.id.etTitle, "Wifi", R.id.etData, "HomeBox", R.id.etPassword, "s3cret", R.id.etComment, "router");
        click(edit, R.id.btCommit);
        assertTrue(edit.isFinishing());
        reload(main);
        // A single note is shown in the page's detail view, as a single document is.
        assertEquals("Wifi", text(page, R.id.tvTitle));
        edit = open(NoteEditActivity.class, clickAdd(main.get(), page, R.id.btAddDetail)).get();
        fill(edit, R.id.etTitle, "Bike lock");
        click(edit, R.id.btCommit);

        reload(main);
        ListView list = page.findViewById(R.id.lvNotesList);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlNoteList).getVisibility());
        // Note rows hide the type view, so each row reads as a title followed by an empty type.
        assertEquals(new HashSet<>(Arrays.asList("Wifi|", "Bike lock|")), rows(list));

        NoteDetailsActivity details = open(NoteDetailsActivity.class, openRow(main.get(), list, "Wifi")).get();
        assertEquals("Wifi", text(details, R.id.tvTitle));
        assertEquals("HomeBox", text(details, R.id.tvData));
        assertEquals("s3cret", text(details, R.id.tvPassword));
        assertEquals("router", text(details, R.id.tvComment));
    }

    @Test
    public void noteIsEditedSharedAndDeletedFromItsDetails() throws Exception {
        ActivityController<MainActivity> main = openPage(NOTES);
        NoteEditActivity edit = open(NoteEditActivity.class, clickAdd(main.get(), page(main.get(), NOTES), R.id.btAdd)).get();
        fill(edit, R.id.etTitle, "Alarm", R.id.etData, "1234");
        click(edit, R.id.btCommit);
        String filename = cdviFiles(files.getFullNotePath()).first();

        ActivityController<NoteDetailsActivity> details = open(NoteDetailsActivity.class, detailsIntent(NoteDetailsActivity.class, filename));
        // The note was saved without a password, so the details screen hides that line.
        assertEquals(View.GONE, details.get().findViewById(R.id.tvPassword).getVisibility());
        click(details.get(), R.id.btEdit);
        edit = open(NoteEditActivity.class, next(details.get())).get();
        assertEquals("1234", text(edit, R.id.etData));
        type(edit, R.id.etData, "4321");
        click(edit, R.id.btCommit);
        reload(details);
        assertEquals("4321", text(details.get(), R.id.tvData));

        // A note shares as an archive holding only its record, with no pictures.
        assertEquals(new HashSet<>(Arrays.asList("document.cdvi")), share(details.get(), R.string.email_share_note_subject));
        deleteWithConfirmation(details.get(), new File(files.getFullNotePath(), filename));
    }

    // ---------------------------------------------------------------- photos

    @Test
    public void photosAreCreatedFromCameraAndGalleryListedAndShown() throws Exception {
        ActivityController<MainActivity> main = openPage(PHOTOS);
        View page = page(main.get(), PHOTOS);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlEmpty).getVisibility());
        MediaEditActivity edit = open(MediaEditActivity.class, clickAdd(main.get(), page, R.id.btAdd)).get();
        // A comment without a label is refused.
        type(edit, R.id.etComment, "no label");
        click(edit, R.id.btCommit);
        assertRefused(edit);

        // Registers an activity that answers the capture intent, so the package manager resolves
        // it before the photo editor's camera button is pressed.
        installCamera();
        type(edit, R.id.etLabel, "Front door");
        pictureFromCamera(edit, R.id.btCaptureMedia);
        click(edit, R.id.btCommit);
        assertTrue(edit.isFinishing());
        reload(main);
        assertEquals("Front door", text(page, R.id.tvLabel));
        // With one photo the page shows it directly, its image loaded into the view.
        assertNotNull(((ImageView) page.findViewById(R.id.ivPicture)).getDrawable());

        edit = open(MediaEditActivity.class, clickAdd(main.get(), page, R.id.btAddDetail)).get();
        fill(edit, R.id.etLabel, "Mailbox", R.id.etComment, "number 12");
        pictureFromGallery(edit, R.id.btImportMedia);
        click(edit, R.id.btCommit);

        reload(main);
        ListView list = page.findViewById(R.id.lvMediaList);
        assertEquals(new HashSet<>(Arrays.asList("Front door|Photo", "Mailbox|Photo")), rows(list));
        MediaDetailsActivity details = open(MediaDetailsActivity.class, openRow(main.get(), list, "Mailbox")).get();
        assertEquals("Mailbox", text(details, R.id.tvLabel));
        assertEquals("number 12", text(details, R.id.tvComment));
        assertNotNull(((ImageView) details.findViewById(R.id.ivPicture)).getDrawable());
        // Each photo keeps its image as a PNG file next to its record, so two photos give two
        // files.
        assertEquals(2, new File(files.getFullMediaPath()).list((d, n) -> n.endsWith(".png")).length);
    }

    @Test
    public void photoIsEditedSharedAndDeletedFromItsDetails() throws Exception {
        ActivityController<MainActivity> main = openPage(PHOTOS);
        MediaEditActivity edit = open(MediaEditActivity.class, clickAdd(main.get(), page(main.get(), PHOTOS), R.id.btAdd)).get();
        type(edit, R.id.etLabel, "Garage");
        pictureFromGallery(edit, R.id.btImportMedia);
        click(edit, R.id.btCommit);
        String filename = cdviFiles(files.getFullMediaPath()).first();

        ActivityController<MediaDetailsActivity> details = open(MediaDetailsActivity.class, detailsIntent(MediaDetailsActivity.class, filename));
        click(details.get(), R.id.btEdit);
        edit = open(MediaEditActivity.class, next(details.get())).get();
        assertEquals("Garage", text(edit, R.id.etLabel));
        type(edit, R.id.etComment, "code 2580");
        click(edit, R.id.btCommit);
        reload(details);
        assertEquals("code 2580", text(details.get(), R.id.tvComment));

        // A photo shares as its record plus one image entry.
        assertEquals(new HashSet<>(Arrays.asList("document.cdvi", "document.png")),
                share(details.get(), R.string.email_share_media_subject));
        deleteWithConfirmation(details.get(), new File(files.getFullMediaPath(), filename));
    }

    // ---------------------------------------------------------------- helpers

    private ActivityController<MainActivity> openPage(int n) {
        // setup() takes the activity through create, start and resume. The page is then selected
        // without smooth scrolling, and idle lets the pager attach that page's fragment.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) main.get().findViewById(R.id.vpPages)).setCurrentItem(n, false);
        idle();
        return main;
    }

    private static View page(MainActivity main, int n) {
        // Fragments added by a FragmentPagerAdapter are tagged "android:switcher:" plus the
        // pager's id and the position. This looks up the page's fragment and returns its root
        // view.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpPages + ":" + n).getView();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // Checks that the captured intent targets the class being built, so a test cannot open a
        // screen the app never asked for.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    private Intent detailsIntent(Class<?> type, String filename) {
        // Details and edit screens find their record through the "filename" extra; a name with no
        // file behind it opens an empty editor.
        return new Intent(app, type).putExtra("filename", filename);
    }

    /**
     * Clicks an add button, then the given entry in the type dialog that appears, and opens the
     * editor that entry starts. It also checks that the intent carries the expected documentType
     * extra.
     */
    private DocumentEditActivity chooseDocumentType(MainActivity main, View page, int button, int entry, String type) {
        page.findViewById(button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        idle();
        Intent intent = next(main);
        assertEquals(type, intent.getStringExtra("documentType"));
        return open(DocumentEditActivity.class, intent).get();
    }

    /**
     * Returns the intent started by the add button, for the caller to open as the right editor.
     */
    private static Intent clickAdd(Activity main, View page, int button) {
        page.findViewById(button).performClick();
        idle();
        return next(main);
    }

    /**
     * Rows are built from the adapter with getView, since the list may have no laid-out children.
     * The first row whose label matches is clicked with its position as both position and id, and
     * the intent it starts is returned. If no row matches, the test fails.
     */
    private static Intent openRow(Activity main, ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(text(row, R.id.tvLabel))) {
                list.performItemClick(row, i, i);
                return next(main);
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /** Each row as "label|type", the type empty when hidden. */
    private static Set<String> rows(ListView list) {
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView kind = row.findViewById(R.id.tvDocumentType);
            rows.add(text(row, R.id.tvLabel) + "|" + (kind.getVisibility() == View.VISIBLE ? kind.getText() : ""));
        }
        return rows;
    }

    private void pictureFromCamera(Activity edit, int button) {
        click(edit, button);
        pickSource(R.id.tvCamera);
        // Takes the request started by the camera entry and answers it under its own request code.
        // The bitmap goes in the "data" extra, the form a capture intent returns when no output
        // URI is given.
        ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // A small plain thumbnail is enough for the editor to count and save a picture.
        Bitmap thumbnail = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(0xFF336699);
        shadowOf(edit).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
    }

    private void pictureFromGallery(Activity edit, int button) throws Exception {
        click(edit, button);
        pickSource(R.id.tvGallery);
        // The gallery request must use REQUEST_PICK_IMAGE. The answer is a content URI whose
        // stream the shadow resolver is told to serve as PNG bytes, so the editor reads a real
        // image through openInputStream.
        ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_PICK_IMAGE, asked.requestCode);
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF996633);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(edit).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The document editor asks through the source sheet; the photo editor has its own buttons. */
    private static void pickSource(int entry) {
        // The latest dialog may be an older one, or one without this entry, so it is clicked only
        // when it is showing and holds the entry. Otherwise nothing happens, which suits the photo
        // editor, whose buttons start the request directly.
        Dialog sheet = ShadowDialog.getLatestDialog();
        if (sheet != null && sheet.isShowing() && sheet.findViewById(entry) != null) {
            sheet.findViewById(entry).performClick();
            idle();
        }
    }

    private void installCamera() {
        // The capture intent resolves only if the entry has a name, a package and application
        // info.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.name = "Camera";
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "com.example.camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private static void pickDate(Activity edit, int field, int year, int month, int day) {
        // Clicking the field opens the date picker. updateDate sets the date, the positive button
        // passes it to the screen's listener, and idle lets the field update.
        click(edit, field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertRefused(Activity edit) {
        // The refusal is the latest AlertDialog and must carry the please-fill-fields message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(edit.getString(R.string.please_fill_fields), text(dialog.findViewById(android.R.id.message)));
        // Dismissed so it is no longer the showing dialog when later steps inspect the latest one.
        // The editor must still be open.
        dialog.dismiss();
        assertFalse(edit.isFinishing());
    }

    /** Shares from a details screen; returns the entries of the file sent through the provider. */
    private Set<String> share(Activity details, int subject) throws Exception {
        // TestSupport.resetFileProviderCache is called first, before the share builds any content
        // URI.
        TestSupport.resetFileProviderCache();
        click(details, R.id.btShare);
        // Sharing asks first through a ready-to-share dialog; only its positive button starts the
        // chooser.
        AlertDialog ready = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_is_ready_to_share), text(ready.findViewById(android.R.id.message)));
        ready.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = next(details);
        // The chooser wraps an ACTION_SEND intent, which must carry the app's type, the subject
        // given by the caller and read permission on the URI it sends.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/digicode", send.getType());
        assertEquals(app.getString(subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is built from the app's provider authority and maps to the export folder of the
        // external cache. The file must exist there under the fixed name document.cdvi.
        assertEquals("content://" + app.getPackageName() + ".provider/export/document.cdvi", stream.toString());
        assertTrue(new File(app.getExternalCacheDir(), "export/document.cdvi").isFile());
        Set<String> entries = new HashSet<>();
        // The exported file is read back through the content resolver as a zip, and only the entry
        // names are collected.
        try (InputStream in = app.getContentResolver().openInputStream(stream);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                entries.add(e.getName());
        }
        return entries;
    }

    /**
     * A cancel must keep both the record and the screen. A second delete, confirmed, must remove
     * the file and finish the details screen.
     */
    private static void deleteWithConfirmation(Activity details, File record) {
        click(details, R.id.btDelete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(record.exists());
        assertFalse(details.isFinishing());
        click(details, R.id.btDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(record.exists());
        assertTrue(details.isFinishing());
    }

    private static TreeSet<String> cdviFiles(String dir) {
        // A TreeSet keeps names sorted, so first() is the same on every run. Only names ending in
        // .cdvi count, which leaves out the PNG files beside them.
        return new TreeSet<>(Arrays.asList(new File(dir).list((d, n) -> n.endsWith(".cdvi"))));
    }

    /**
     * Arguments alternate view id and text, for example (etLabel, "Visa", etNumber, "4970") sets
     * two fields. An odd count or a misplaced type ends in an exception.
     */
    private static void fill(Activity a, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2)
            type(a, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
    }

    /**
     * Sets the text directly, so no key events or picker are involved.
     */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Every click is followed by idle, so posted work and dialogs are ready before the next step.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static Intent next(Activity a) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is returned only once. If nothing was started, the test fails.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static void reload(ActivityController<?> controller) {
        // Pause then resume runs the screen's resume path, which these tests rely on to reload
        // data from storage after an editor has saved.
        controller.pause().resume();
        idle();
    }

    private static void idle() {
        // Runs the main looper's tasks due within 100 ms of simulated time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(View view) {
        // EditText extends TextView, so the same cast reads both fields and labels.
        return ((TextView) view).getText().toString();
    }
}
