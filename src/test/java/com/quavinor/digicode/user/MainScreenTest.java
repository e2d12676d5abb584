/*
 * Robolectric tests for the main screen's six-page pager, its search field and settings menu, and
 * for the search activity. setUp prepares files and a login and runs AsyncTask bodies inline. open
 * builds MainActivity and drains the main looper for 100 ms so the pages' posted results show.
 * Pages are found through the pager's fragment tags, and sheets are saved with the same post code,
 * city, code name and code. Two shadows are installed: SystemSearchables gives SearchView the
 * searchable info it needs to build a search intent, and AddressBookGeocoder turns saved addresses
 * into fixed coordinates for the distance sort.
 */
package com.quavinor.digicode.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinor.digicode.user.Constants.CDVIUserAccessType;
import com.quavinor.digicode.user.data.AccessSheet;
import com.quavinor.digicode.user.data.Document;
import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.data.Media;
import com.quavinor.digicode.user.data.Note;
import com.quavinor.digicode.user.service.MyLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Constructor;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainScreenTest.SystemSearchables.class, TestSupport.AddressBookGeocoder.class})
public class MainScreenTest {

    private Application app;
    private FileConnector files;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        files = new FileConnector(app);
        files.initFileSystem();
        TestSupport.loggedIn(app);
        // the pages' loading tasks run in place; their results come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void mainShowsSixPagesAndItsSearchFieldReachesSearchActivity() {
        MainActivity main = open().get();
        TabLayout tabs = main.findViewById(R.id.tabPages);
        String[] titles = {"My accesses", "Contacts", "Favourites", "Documents", "Notes", "Photos"};
        assertEquals(titles.length, tabs.getTabCount());
        ViewPager pager = main.findViewById(R.id.vpPages);
        for (int i = 0; i < titles.length; i++) {
            // The titles are checked in pager order.
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            pager.setCurrentItem(i, false);
            idle();
            // Each page has been created once its position is selected.
            assertTrue(pager.getChildCount() > 0);
        }

        SearchView searchView = find(main.getWindow().getDecorView(), SearchView.class);
        assertNotNull(searchView);
        // Submitting with true starts a search intent. Without SystemSearchables, SearchManager
        // would give the view no searchable target.
        searchView.setQuery("martin", true);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("martin", search.getStringExtra(SearchManager.QUERY));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accessesPageShowsEmptyThenOneSheetThenSortedList() {
        ActivityController<MainActivity> controller = open();
        View page = page(controller.get(), 0);
        // With no sheet saved, the page shows its empty layout and intro text.
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlEmpty).getVisibility());
        assertEquals(app.getString(R.string.my_codes_intro), text(page, R.id.tvIntro));

        saveSheet(CDVIUserAccessType.CDVIUserPersonal, "Zoe", "Martin");
        // The page reads the files again on resume, so pause then resume picks up the new sheet.
        reload(controller);
        assertEquals(View.GONE, page.findViewById(R.id.rlEmpty).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlDetails).getVisibility());
        assertEquals("Zoe Martin", text(page, R.id.tvNomPrenom));
        assertEquals("1 Rue Haute", text(page, R.id.tvAdresse));
        assertEquals("Gate", text(page, R.id.tvRelai1));
        // A single sheet is shown inline with its code name and code rather than in a list.
        assertEquals("1234A", text(page, R.id.tvCode1));

        saveSheet(CDVIUserAccessType.CDVIUserPersonal, "Anne", "Petit");
        saveSheet(CDVIUserAccessType.CDVIUserPersonal, "Marc", "Durand");
        reload(controller);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlContactList).getVisibility());
        ListView list = page.findViewById(R.id.lvContactsList);
        ListAdapter rows = list.getAdapter();
        assertEquals(3, rows.getCount());
        // Three sheets switch to the list sorted by full name, so Zoe Martin moves from first
        // saved to last.
        String[] sorted = {"Anne Petit", "Marc Durand", "Zoe Martin"};
        for (int i = 0; i < sorted.length; i++)
            assertEquals(sorted[i], ((AccessSheet) rows.getItem(i)).getFullName());
        // Builds the row for the last item to check what it displays.
        View row = rows.getView(2, null, list);
        assertEquals("Zoe Martin", text(row, R.id.tvUserFullName));

        // The click starts the details screen with that sheet's filename and access type as
        // extras.
        list.performItemClick(row, 2, 2);
        Intent details = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(((AccessSheet) rows.getItem(2)).getFilename(), details.getStringExtra("filename"));
        assertEquals("CDVIUserPersonal", details.getStringExtra("accessType"));
    }

    @Test
    public void accessesPageSortsByDistanceWhenGeolocationIsOn() {
        app.getSharedPreferences(Constants.CDVIPREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.CDVIPREFS_GEOLOC, true).commit();
        // The geolocation preference, the permission and a last known position are all set before
        // the screen opens, so the first load already sorts by distance.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.86);
        here.setLongitude(2.34);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Lyon, Marseille, Paris: by name Anne, Marc, Zoe; by distance from Paris Zoe, Anne, Marc
        String[] names = {"Anne", "Marc", "Zoe"};
        double[][] places = {{45.76, 4.83}, {43.30, 5.37}, {48.87, 2.35}};
        for (int i = 0; i < names.length; i++) {
            // The street number is the index i, so each sheet has a distinct full address and its
            // own PLACES entry.
            String file = saveSheet(CDVIUserAccessType.CDVIUserPersonal, names[i], "Door", i + " Rue Basse");
            // The key is taken from the sheet read back from its file, so it matches the address
            // the saved sheet carries.
            TestSupport.AddressBookGeocoder.PLACES.put(
                    files.getContact(file, CDVIUserAccessType.CDVIUserPersonal).getFullAddress(), places[i]);
        }

        ListAdapter rows = ((ListView) page(open().get(), 0).findViewById(R.id.lvContactsList)).getAdapter();
        String[] nearestFirst = {"Zoe Door", "Anne Door", "Marc Door"};
        assertEquals(nearestFirst.length, rows.getCount());
        for (int i = 0; i < nearestFirst.length; i++)
            assertEquals(nearestFirst[i], ((AccessSheet) rows.getItem(i)).getFullName());
    }

    @Test
    public void starredContactShowsOnTheFavouritesPage() throws Exception {
        saveSheet(CDVIUserAccessType.CDVIUserContact, "Paul", "Bernard");
        MainActivity main = open().get();
        ViewPager pager = main.findViewById(R.id.vpPages);
        // Selecting page 1 also creates its neighbour, so page 2 is reachable by tag before it is
        // shown.
        pager.setCurrentItem(1, false);
        idle();
        View favourites = page(main, 2);
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.rlEmpty).getVisibility());
        // The favourites page starts empty with its intro text.
        assertEquals(app.getString(R.string.favorites_intro), text(favourites, R.id.tvIntro));

        View contacts = page(main, 1);
        assertEquals("Paul Bernard", text(contacts, R.id.tvNomPrenom));
        contacts.findViewById(R.id.btFavorite).performClick();
        // The button label switches at once, before the favourite is stored.
        assertEquals(app.getString(R.string.remove_from_favorites), text(contacts, R.id.tvPartage));
        // the favourite is written on a thread of its own
        for (int i = 0; i < 50 && files.getFavoriteList().isEmpty(); i++)
            Thread.sleep(20);

        // The wait above gives up after 50 polls of 20 ms, about one second. Moving to page 2 then
        // shows the starred contact inline.
        pager.setCurrentItem(2, false);
        idle();
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.rlDetails).getVisibility());
        assertEquals("Paul Bernard", text(favourites, R.id.tvNomPrenom));
        assertEquals(app.getString(R.string.remove_from_favorites), text(favourites, R.id.tvPartage));
    }

    @Test
    public void searchFindsOneItemOfEachKindAndOpensItsDetails() {
        String personal = saveSheet(CDVIUserAccessType.CDVIUserPersonal, "Anne", "Blue");
        String contact = saveSheet(CDVIUserAccessType.CDVIUserContact, "Paul", "Blue");
        saveSheet(CDVIUserAccessType.CDVIUserContact, "Eve", "Green");
        Document document = new Document();
        document.setDocumentType(Constants.CDVIUserDocumentType.bank);
        document.setLabel("Blue card");
        document.setNumber("4970");
        document.setValidityDate("");
        document.setDeliveryDate("");
        document.setAuthority("Bank");
        document.setComment("");
        String documentFile = files.saveDocument(document);
        Note note = new Note();
        note.setTitle("Blue wifi");
        note.setData("x");
        note.setPassword("y");
        note.setComment("");
        String noteFile = files.saveNote(note);
        Media media = new Media();
        media.setMediaType(Constants.CDVIUserMediaType.photo);
        media.setLabel("Blue door");
        media.setComment("");
        String mediaFile = files.saveMedia(media);

        // The query is upper case while the saved names use Blue, so the match must ignore case.
        // Eve Green is left out.
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "BLUE");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
        idle();
        ListView list = search.findViewById(R.id.lvSearchList);
        // Rows come in this order: personal access, contact, document, note, photo. Each row has a
        // kind label and opens its own details activity with the saved filename.
        String[][] expected = {
                {"Anne Blue", "My access", ContactDetailsActivity.class.getName(), personal},
                {"Paul Blue", "Contact", ContactDetailsActivity.class.getName(), contact},
                {"Blue card", "Bank card", DocumentDetailsActivity.class.getName(), documentFile},
                {"Blue wifi", "Note", NoteDetailsActivity.class.getName(), noteFile},
                {"Blue door", "Photo", MediaDetailsActivity.class.getName(), mediaFile}};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], text(row, R.id.tvUserFullName));
            assertEquals(expected[i][1], text(row, R.id.tvNbCodes));
            list.performItemClick(row, i, i);
            Intent opened = shadowOf(search).getNextStartedActivity();
            assertEquals(expected[i][2], opened.getComponent().getClassName());
            assertEquals(expected[i][3], opened.getStringExtra("filename"));
        }
    }

    @Test
    public void doorRefreshFromTheBluetoothThreadReachesTheShownAccessPage() throws Exception {
        MainActivity main = open().get();
        ((ViewPager) main.findViewById(R.id.vpPages)).setCurrentItem(1, false);
        idle();
        // refreshDoors runs on a thread other than the main one. The toast only appears after the
        // main looper is drained, once the thread has joined.
        Thread bluetooth = new Thread(main::refreshDoors);
        bluetooth.start();
        bluetooth.join();
        idle();
        assertEquals(app.getString(R.string.toast_door_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geolocationOnStartsTheLocationService() {
        // Only the geolocation preference is set; opening the screen must start MyLocationService.
        app.getSharedPreferences("CDVIUserPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("geoloc", true).commit();
        open();
        assertEquals(MyLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private ActivityController<MainActivity> open() {
        // setup runs create, start and resume. The idle then lets the pages' results posted to the
        // main looper arrive.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private static void reload(ActivityController<MainActivity> controller) {
        // Pausing then resuming makes the pages load their data again.
        controller.pause().resume();
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by 100 ms, running every task due within that span,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The view of pager page n (pages are the pager's direct children). */
    private static View page(MainActivity main, int n) {
        // The tag a FragmentPagerAdapter gives its page fragments: the pager's view id and the
        // position. A page that was never created has no fragment, and the call throws.
        String tag = "android:switcher:" + R.id.vpPages + ":" + n;
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private String saveSheet(CDVIUserAccessType type, String first, String last) {
        return saveSheet(type, first, last, "1 Rue Haute");
    }

    private String saveSheet(CDVIUserAccessType type, String first, String last, String street) {
        AccessSheet sheet = new AccessSheet(type);
        sheet.setFirstname(first);
        sheet.setLastname(last);
        sheet.setAddress(street);
        sheet.setPostCode("75001");
        sheet.setCity("Paris");
        sheet.setCodeName1("Gate");
        sheet.setCode1("1234A");
        // Returns the filename the sheet was saved under; tests use it to check the extras of
        // details intents.
        return files.saveContact(sheet);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first search in child order; returns the first view of the type, or null if none
        // is found.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The system search service, which Robolectric leaves out: the activity's default_searchable
     * meta-data names the searchable activity, whose searchable XML is parsed.
     */
    @Implements(SearchManager.class)
    public static class SystemSearchables {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName caller) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            PackageManager pm = context.getPackageManager();
            // Reads the name of the searchable activity from the caller's default_searchable
            // meta-data.
            String name = pm.getActivityInfo(caller, PackageManager.GET_META_DATA).metaData
                    .getString("android.app.default_searchable");
            ComponentName target = new ComponentName(context,
                    name.startsWith(".") ? context.getPackageName() + name : name);
            ActivityInfo info = pm.getActivityInfo(target, PackageManager.GET_META_DATA);
            // The searchable activity's meta-data gives the id of its searchable XML resource.
            XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt("android.app.searchable"));
            // Moves to the first start tag, so the attribute set reads the root searchable
            // element.
            while (xml.next() != XmlPullParser.START_TAG) {
            }
            // SearchableInfo's constructor is not public, so it is reached by reflection; if it is
            // absent, the lookup throws.
            Constructor<SearchableInfo> make = SearchableInfo.class.getDeclaredConstructor(
                    Context.class, AttributeSet.class, ComponentName.class);
            make.setAccessible(true);
            return make.newInstance(context, Xml.asAttributeSet(xml), target);
        }
    }
}
