/*
 * Exercises FileConnector on private storage. It saves, reloads, lists, searches and deletes each
 * kind of record. It also exports share files and feeds them back through ImportShareActivity as a
 * VIEW intent, and it covers a few screens built on the same records. Before each test, setUp
 * creates a new connector and its folders, records a login, and makes AsyncTask background work
 * run on the calling thread. The builders at the end fill every record with fixed values that the
 * assertions compare against. shareFile writes the zip format that the import reads, encrypted or
 * in clear.
 */
package com.quavinor.digicode.user.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.Constants.CDVIUSerImportResult;
import com.quavinor.digicode.user.Constants.CDVIUserAccessMode;
import com.quavinor.digicode.user.Constants.CDVIUserAccessType;
import com.quavinor.digicode.user.Constants.CDVIUserDocumentType;
import com.quavinor.digicode.user.Constants.CDVIUserMediaType;
import com.quavinor.digicode.user.Constants.CDVIUserSearchType;
import com.quavinor.digicode.user.Constants.CDVIUserShareType;
import com.quavinor.digicode.user.ContactDetailsActivity;
import com.quavinor.digicode.user.ImportShareActivity;
import com.quavinor.digicode.user.MainActivity;
import com.quavinor.digicode.user.R;
import com.quavinor.digicode.user.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stored records and the .cdvi share files, through FileConnector as the screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileConnectorTest {

    private Application app;
    private FileConnector files;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // initFileSystem must run before any save or export, as every test here uses the
        // connector's folders.
        files = new FileConnector(app);
        files.initFileSystem();
        // Screens built later, such as the details and main screens, would otherwise start the
        // login screen.
        TestSupport.loggedIn(app);
        // Background work now runs at once on the caller's thread, so saves and loads finish
        // inline; anything posted back still needs idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void eachKindIsSavedReloadedListedAndDeleted() {
        // Each access type has its own list: the record is saved, reloaded by file name, listed
        // and deleted, and the list ends empty.
        for (CDVIUserAccessType type : CDVIUserAccessType.values()) {
            String name = files.saveContact(sheet(type, "Zoe", "Martin"));
            AccessSheet back = files.getContact(name, type);
            assertEquals("Zoe Martin", back.getFullName());
            // The full address joins street, "postcode city" and country with ", ", built from the
            // values the sheet builder sets.
            assertEquals("1 Rue Haute, 75001 Paris, France", back.getFullAddress());
            assertEquals("2222B", back.getCode2());
            assertEquals(CDVIUserShareType.permanent, back.getShareType());
            ArrayList<AccessSheet> list = files.getContactList(type);
            assertEquals(1, list.size());
            // Two codes, because the builder sets code1 and code2 and leaves code3 empty.
            assertEquals(2, list.get(0).nbCodes());
            // the details screen deletes by file name only, as MyCodesListFragment.DeleteTask does
            AccessSheet byName = new AccessSheet(name);
            // The file name alone is not enough to delete; the access type must be set too.
            byName.setAccesType(type);
            assertTrue(files.deleteContact(byName));
            assertEquals(0, files.getContactList(type).size());
        }

        String docName = files.saveDocument(document("Passport Zoe"));
        assertEquals("12AB345", files.getDocument(docName).getNumber());
        assertEquals("Passport Zoe", files.getDocumentList().get(0).getLabel());
        assertTrue(files.deleteDocument(files.getDocument(docName)));
        assertEquals(0, files.getDocumentList().size());

        String noteName = files.saveNote(note("Wifi"));
        assertEquals("s3cret", files.getNote(noteName).getPassword());
        assertEquals("Wifi", files.getNoteList().get(0).getTitle());
        assertTrue(files.deleteNote(files.getNote(noteName)));
        assertEquals(0, files.getNoteList().size());

        // The picture is stored apart from the record, under the record's file name and media
        // type.
        String photoName = files.saveMedia(photo("Bridge"));
        assertTrue(files.saveMediaPicture(photoName, picture(), CDVIUserMediaType.photo));
        assertNotNull(files.getMediaPicture(photoName, CDVIUserMediaType.photo));
        assertEquals("at night", files.getMedia(photoName).getComment());
        assertEquals("Bridge", files.getMediaList().get(0).getLabel());
        // A photo lists with the R.string.photo label.
        assertEquals(R.string.photo, files.getMediaList().get(0).getMediaTypeStringRes());
        assertTrue(files.deleteMedia(files.getMedia(photoName)));
        assertEquals(0, files.getMediaList().size());
    }

    @Test
    public void searchFindsEveryKindWhateverTheCase() {
        // "lyon" should match the personal sheet's city, "Lyonnet", the document label, "Office in
        // LYON" and the photo label, but not "Petit" or "Shopping".
        AccessSheet home = sheet(CDVIUserAccessType.CDVIUserPersonal, "Zoe", "Martin");
        home.setCity("Lyon");
        files.saveContact(home);
        files.saveContact(sheet(CDVIUserAccessType.CDVIUserContact, "Paul", "Lyonnet"));
        files.saveContact(sheet(CDVIUserAccessType.CDVIUserContact, "Anne", "Petit"));
        files.saveDocument(document("Lyon library"));
        files.saveNote(note("Office in LYON"));
        files.saveNote(note("Shopping"));
        files.saveMedia(photo("Lyon bridge"));

        ArrayList<SearchItem> found = files.getSearchResults("lyon");
        Set<CDVIUserSearchType> types = new HashSet<>();
        for (SearchItem item : found)
            types.add(item.getSearchType());
        // Five results with five distinct search types means one hit per kind, the two contact
        // types counted apart.
        assertEquals(5, found.size());
        assertEquals(5, types.size());
        assertTrue(types.contains(CDVIUserSearchType.photo));
        // A term matching nothing gives an empty list, not null.
        assertEquals(0, files.getSearchResults("nowhere").size());
    }

    @Test
    public void contactSharedFromOnePhoneIsImportedOnceWithTheTickedCodes() throws Exception {
        // Exported from a personal sheet, the record must come back as a contact.
        String name = files.saveContact(sheet(CDVIUserAccessType.CDVIUserPersonal, "Zoe", "Martin"));
        AccessSheet shared = files.getContact(name, CDVIUserAccessType.CDVIUserPersonal);
        // Code 2 is left out of the share, so it arrives empty while code 1 arrives.
        shared.setShareCode2(false);
        assertTrue(files.exportContact(shared));
        // The export writes contact.cdvi in the export folder, and the import reads that file.
        File shareFile = new File(files.getFullExportPath(), "contact.cdvi");

        assertEquals(app.getString(R.string.file_was_imported_successfully), importThroughScreen(shareFile));
        ArrayList<AccessSheet> contacts = files.getContactList(CDVIUserAccessType.CDVIUserContact);
        assertEquals(1, contacts.size());
        AccessSheet imported = files.getContact(contacts.get(0).getFilename(), CDVIUserAccessType.CDVIUserContact);
        assertEquals("Zoe Martin", imported.getFullName());
        assertEquals("Paris", imported.getCity());
        assertEquals("1111A", imported.getCode1());
        assertEquals("", imported.getCode2());

        // Importing the same file again reports that it exists and adds no second contact.
        assertEquals(app.getString(R.string.file_exists), importThroughScreen(shareFile));
        assertEquals(1, files.getContactList(CDVIUserAccessType.CDVIUserContact).size());
    }

    @Test
    public void documentNoteAndPhotoTravelThroughShareFiles() throws Exception {
        // The document, note and photo exports are all read back from this one path, so each
        // import below takes the latest export.
        File shareFile = new File(files.getFullExportPath(), "document.cdvi");
        String ok = app.getString(R.string.file_was_imported_successfully);
        String exists = app.getString(R.string.file_exists);

        Document document = files.getDocument(files.saveDocument(document("Passport Zoe")));
        assertTrue(files.exportDocument(document));
        // Deleted before import so the import finds no copy and does not report a duplicate.
        files.deleteDocument(document); // the receiving phone does not have it
        assertEquals(ok, importThroughScreen(shareFile));
        Document docBack = files.getDocument(files.getDocumentList().get(0).getFilename());
        assertEquals(CDVIUserDocumentType.passport, docBack.getDocumentType());
        assertEquals("01/02/2030", docBack.getValidityDate());
        assertEquals("01/02/2020", docBack.getDeliveryDate());
        // A second import of the same record is refused as existing.
        assertEquals(exists, importThroughScreen(shareFile));

        Note note = files.getNote(files.saveNote(note("Wifi")));
        assertTrue(files.exportNote(note));
        files.deleteNote(note);
        assertEquals(ok, importThroughScreen(shareFile));
        Note noteBack = files.getNote(files.getNoteList().get(0).getFilename());
        assertEquals("Wifi", noteBack.getTitle());
        assertEquals("s3cret", noteBack.getPassword());
        assertEquals(exists, importThroughScreen(shareFile));

        String photoName = files.saveMedia(photo("Bridge"));
        files.saveMediaPicture(photoName, picture(), CDVIUserMediaType.photo);
        Media photo = files.getMedia(photoName);
        assertTrue(files.exportMedia(photo));
        files.deleteMedia(photo);
        // The picture file is deleted as well, so its presence after import proves it came from
        // the share file; its name is the record's name with .cdvi replaced by .png.
        new File(files.getFullMediaPath(), photoName.replace(".cdvi", ".png")).delete();
        assertEquals(ok, importThroughScreen(shareFile));
        String photoBack = files.getMediaList().get(0).getFilename();
        assertEquals("at night", files.getMedia(photoBack).getComment());
        assertTrue(new File(files.getFullMediaPath(), photoBack.replace(".cdvi", ".png")).exists());
        assertEquals(exists, importThroughScreen(shareFile));
        // The refused duplicate leaves a single photo.
        assertEquals(1, files.getMediaList().size());
    }

    @Test
    public void importWithoutFileOrOfForeignFileIsRefused() throws Exception {
        // Missing both with no temp folder and with an empty one.
        assertEquals(CDVIUSerImportResult.missing, files.importShareFile());
        new File(files.getFullTempPath()).mkdir();
        assertEquals(CDVIUSerImportResult.missing, files.importShareFile());

        String incompatible = app.getString(R.string.file_is_not_compatible);
        // Only the %s field changes between the files below; everything else in the note stays the
        // same.
        String note = "[\"4\",\"%s\",\"id42\",\"2\",\"Wifi\",\"data\",\"pwd\",\"\"]";
        // Version "1" in clear and version "2" encrypted are both refused, while version "1"
        // encrypted is accepted, so the file must be encrypted and carry the current version.
        assertEquals(incompatible, importThroughScreen(shareFile(String.format(note, "1"), false)));
        assertEquals(incompatible, importThroughScreen(shareFile(String.format(note, "2"), true)));
        assertEquals(0, files.getNoteList().size());
        // the same file in the current version is accepted, so only the version was refused
        assertEquals(app.getString(R.string.file_was_imported_successfully),
                importThroughScreen(shareFile(String.format(note, "1"), true)));
        assertEquals("Wifi", files.getNoteList().get(0).getTitle());
    }

    // the first tap on a starred contact must unstar it
    @Test
    public void firstTapOnStarOfFavouriteContactRemovesIt() throws Exception {
        String name = files.saveContact(sheet(CDVIUserAccessType.CDVIUserContact, "Paul", "Simon"));
        // Starred before the screen opens, so the first tap must unstar it.
        files.setFavorite(name, true);
        Intent intent = new Intent(app, ContactDetailsActivity.class).putExtra("filename", name)
                .putExtra("accessType", CDVIUserAccessType.CDVIUserContact.toString());
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        // Lets the screen finish loading the contact before the tap.
        idle();
        details.findViewById(R.id.btFavorite).performClick();
        AccessSheet stored = null;
        // The change is saved after the tap, so the record is reloaded up to 100 times, 20 ms
        // apart (about 2 s), until it is found unstarred.
        for (int i = 0; i < 100 && (stored == null || stored.isFavorite()); i++) {
            Thread.sleep(20);
            idle();
            stored = files.getContact(name, CDVIUserAccessType.CDVIUserContact);
        }
        assertFalse(stored.isFavorite());
        // The label switches back to the add action once the star is removed.
        assertEquals(app.getString(R.string.add_to_favorites),
                ((TextView) details.findViewById(R.id.tvPartage)).getText().toString());
    }

    // an edited note or photo keeps the file name but the list shows the new title
    @Test
    public void editedNoteAndPhotoAreListedUnderTheirNewTitle() {
        Note note = files.getNote(files.saveNote(note("Old title")));
        // Saving an edited note keeps its file name, so the list must read the title from the
        // saved record.
        note.setTitle("wifi_pass!");
        files.saveNote(note);
        assertEquals("wifi_pass!", files.getNoteList().get(0).getTitle());

        Media photo = files.getMedia(files.saveMedia(photo("Old label")));
        photo.setLabel("Bridge at night");
        files.saveMedia(photo);
        assertEquals("Bridge at night", files.getMediaList().get(0).getLabel());
    }

    @Test
    public void namesWithADotAreListed() {
        // Each name has a dot, which must not cut the listed name short.
        files.saveContact(sheet(CDVIUserAccessType.CDVIUserContact, "J.", "Smith"));
        assertEquals("J. Smith", files.getContactList(CDVIUserAccessType.CDVIUserContact).get(0).getFullName());
        files.saveDocument(document("No. 12"));
        assertEquals("No. 12", files.getDocumentList().get(0).getLabel());
        files.saveNote(note("v1.2"));
        assertEquals("v1.2", files.getNoteList().get(0).getTitle());
        files.saveMedia(photo("St. Paul"));
        assertEquals("St. Paul", files.getMediaList().get(0).getLabel());
    }

    // favourites keep the stored access mode, share type, names and address
    @Test
    public void favouritesKeepStoredModeShareTypeAndNames() {
        AccessSheet connected = sheet(CDVIUserAccessType.CDVIUserContact, "Paul", "Simon");
        // Only this sheet is connected and temporary; the other keeps the builder's offline mode
        // and permanent share type.
        connected.setAccessMode(CDVIUserAccessMode.CDVIUserConnected);
        connected.setShareType(CDVIUserShareType.temporary);
        String connectedName = files.saveContact(connected);
        AccessSheet renamed = files.getContact(connectedName, CDVIUserAccessType.CDVIUserContact);
        // Renamed after the first save, so the favourites list must show the stored "Paula" and
        // not the first saved name.
        renamed.setFirstname("Paula");
        files.saveContact(renamed);
        String offlineName = files.saveContact(sheet(CDVIUserAccessType.CDVIUserContact, "Anne", "Petit"));
        files.setFavorite(connectedName, true);
        files.setFavorite(offlineName, true);

        // Both starred records are listed, each with its own stored fields.
        ArrayList<AccessSheet> favourites = files.getFavoriteList();
        assertEquals(2, favourites.size());
        for (AccessSheet favourite : favourites) {
            boolean isConnected = favourite.getFilename().equals(connectedName);
            assertEquals(isConnected ? CDVIUserAccessMode.CDVIUserConnected : CDVIUserAccessMode.CDVIUserOffline,
                    favourite.getAccessMode());
            assertEquals(isConnected ? CDVIUserShareType.temporary : CDVIUserShareType.permanent,
                    favourite.getShareType());
            assertEquals(isConnected ? "Paula Simon" : "Anne Petit", favourite.getFullName());
            assertEquals("1 Rue Haute, 75001 Paris, France", favourite.getFullAddress());
        }
    }

    // each list page shows its own intro text
    @Test
    public void accessContactAndFavouritePagesShowTheirOwnIntro() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.vpPages);
        int[] intros = {R.string.my_codes_intro, R.string.my_contacts_intro, R.string.favorites_intro};
        // Page 1 is chosen because the pager also builds the pages on each side of the current
        // one, so all three exist.
        pager.setCurrentItem(1, false); // the pages on both sides are made too
        idle();
        for (int i = 0; i < intros.length; i++) {
            // Pager fragments are tagged "android:switcher:" followed by the pager id and the
            // position.
            View page = main.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.vpPages + ":" + i).getView();
            assertEquals(app.getString(intros[i]), ((TextView) page.findViewById(R.id.tvIntro)).getText().toString());
        }
    }

    /** Opens the file as the system does after a tap on an e-mail attachment; returns the message. */
    private String importThroughScreen(File shareFile) {
        // Clears the cached provider roots, as each test gets new folders.
        TestSupport.resetFileProviderCache();
        // The authority is the package name plus ".provider"; getUriForFile fails if it does not
        // match a declared provider.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", shareFile);
        // Builds the import screen directly from a VIEW intent carrying the file's content URI.
        Robolectric.buildActivity(ImportShareActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        idle();
        // The import reports its outcome in a dialog; the test returns that message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A share file as another copy of the app would write it, with its content in clear or not. */
    private File shareFile(String json, boolean encrypted) throws Exception {
        String content = json;
        if (encrypted) {
            // AES in ECB mode with PKCS7 padding, with the key from Constants; the ciphertext is
            // then Base64-encoded.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Constants.AES_KEY.getBytes(), "AES"));
            content = Base64.encodeToString(cipher.doFinal(json.getBytes("UTF-8")), Base64.DEFAULT);
        }
        // Always document.cdvi in the export folder, so each call replaces the file written
        // before.
        File file = new File(files.getFullExportPath(), "document.cdvi");
        file.getParentFile().mkdirs();
        // A zip holding a single entry of the same name, with the content as UTF-8.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("document.cdvi"));
        zip.write(content.getBytes("UTF-8"));
        zip.close();
        return file;
    }

    private static void idle() {
        // Advances the main looper by 400 ms, so tasks posted with delays up to then also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Every sheet gets the same address and codes; code3 is empty, which gives two codes.
     */
    private static AccessSheet sheet(CDVIUserAccessType type, String first, String last) {
        AccessSheet sheet = new AccessSheet(type);
        sheet.setFirstname(first);
        sheet.setLastname(last);
        sheet.setAddress("1 Rue Haute");
        sheet.setPostCode("75001");
        sheet.setCity("Paris");
        sheet.setCountry("France");
        sheet.setCodeName1("Gate");
        sheet.setCode1("1111A");
        sheet.setCode2("2222B");
        sheet.setCode3("");
        return sheet;
    }

    /**
     * Fixed number and dates that the import test compares after the round trip.
     */
    private static Document document(String label) {
        Document document = new Document();
        document.setDocumentType(CDVIUserDocumentType.passport);
        document.setLabel(label);
        document.setNumber("12AB345");
        document.setValidityDate("01/02/2030");
        document.setDeliveryDate("01/02/2020");
        document.setAuthority("Prefecture");
        document.setComment("");
        return document;
    }

    /**
     * The password "s3cret" is what the round trips check.
     */
    private static Note note(String title) {
        Note note = new Note();
        note.setTitle(title);
        note.setData("box 12");
        note.setPassword("s3cret");
        return note;
    }

    /**
     * The comment "at night" is checked after reload and after import.
     */
    private static Media photo(String label) {
        Media media = new Media();
        media.setMediaType(CDVIUserMediaType.photo);
        media.setLabel(label);
        media.setComment("at night");
        return media;
    }

    /**
     * A small 4 by 4 image is enough to save and reload a picture.
     */
    private static Bitmap picture() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }
}
