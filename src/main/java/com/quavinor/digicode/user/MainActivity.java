/*
 * Hosts six tabbed list pages in a pager and passes them two kinds of outside input. The first is
 * the last known location, which goes to the first two pages whenever they are instantiated or the
 * activity resumes, and only while the geoloc preference is on. The second is door status and
 * permission results, which go to whichever codes page was last primary. The adapter's
 * instantiateItem and setPrimaryItem hooks keep locationPages and codesPage current, so these
 * fields are only as fresh as the pager's last callbacks.
 */
package com.quavinor.digicode.user;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.quavinor.digicode.user.fragments.MyCodesListFragment;
import com.quavinor.digicode.user.fragments.MyContactsListFragment;
import com.quavinor.digicode.user.fragments.MyDocumentsListFragment;
import com.quavinor.digicode.user.fragments.MyFavoritesListFragment;
import com.quavinor.digicode.user.fragments.MyMediaListFragment;
import com.quavinor.digicode.user.fragments.MyNotesListFragment;
import com.quavinor.digicode.user.service.MyLocationService;

public class MainActivity extends CommonSecureActivity {

    /**
     * The order must match the switch in getItem. getCount uses this array's length, so adding a
     * page means changing both.
     */
    private static final int[] PAGE_TITLES = {R.string.main_tab_accesses, R.string.main_tab_contacts,
            R.string.main_tab_favorites, R.string.main_tab_documents, R.string.main_tab_notes,
            R.string.main_tab_photos};

    // The accesses and contacts pages, which sort by distance when geolocation is on
    private final MyCodesListFragment[] locationPages = new MyCodesListFragment[2];
    // The last accesses, contacts or favourites page shown: the one that sends door commands
    private MyCodesListFragment codesPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.vpPages);
        viewPager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabPages);
        // The tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // The location service is started only when the geoloc preference is on at creation.
        if (geolocIsOn())
            startService(new Intent(this, MyLocationService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An entry is null until the pager has instantiated that page; handLocation skips it.
        for (MyCodesListFragment page : locationPages)
            handLocation(page);
    }

    private boolean geolocIsOn() {
        // The file and key are literals here. Whatever writes the geoloc setting must use the same
        // names.
        return getSharedPreferences("CDVIUserPrefs", MODE_PRIVATE).getBoolean("geoloc", false);
    }

    /**
     * Gives the last known location to an accesses or contacts page, so that its list is sorted
     * by distance.
     */
    private void handLocation(MyCodesListFragment page) {
        // Also returns when geolocation is off, so pages keep their own order.
        if (page == null || !geolocIsOn())
            return;
        // May give null when there is no known location; the page is then left unsorted.
        Location location = Utils.getMyLocation(this);
        if (location != null)
            page.updateLocation(location.getLatitude(), location.getLongitude());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Search queries go to the searchable configuration declared for this activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Other items are left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The pages ask for permissions through this activity, so the results are handed to the page
     * that asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the last codes page gets the results. After switching to a documents or notes tab,
        // that page is still the previous codes page.
        if (codesPage != null)
            codesPage.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called by BleConnector on the Bluetooth thread; the page is updated on the UI thread.
     */
    public void refreshDoorStatus(final boolean door1isOpen, final boolean door2isOpen, final boolean door3isOpen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null until a codes page has first become primary; updates before then are
                // dropped.
                if (codesPage != null)
                    codesPage.refreshDoorStatus(door1isOpen, door2isOpen, door3isOpen);
            }
        });
    }

    /**
     * Same threading as refreshDoorStatus.
     */
    public void refreshDoors() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (codesPage != null)
                    codesPage.refreshDoors();
            }
        });
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // instantiateItem casts positions 0 and 1 to MyCodesListFragment, so those pages must
            // stay of that type.
            switch (position) {
                case 0:
                    return new MyCodesListFragment();
                case 1:
                    return new MyContactsListFragment();
                case 2:
                    return new MyFavoritesListFragment();
                case 3:
                    return new MyDocumentsListFragment();
                case 4:
                    return new MyNotesListFragment();
                // Position 5, and any higher one, gives the media page.
                default:
                    return new MyMediaListFragment();
            }
        }

        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(PAGE_TITLES[position]);
        }

        // Pages kept by the fragment manager are reused without getItem, so they are noted here.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already held by the manager when one exists, so getItem
            // is not called again after a re-creation.
            Object page = super.instantiateItem(container, position);
            // Only positions 0 and 1 get a location. For example, position 2, the favourites page,
            // is never sorted by distance here.
            if (position < locationPages.length) {
                locationPages[position] = (MyCodesListFragment) page;
                handLocation(locationPages[position]);
            }
            return page;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Documents, notes and media pages leave codesPage unchanged, so door commands still
            // reach the last codes page shown.
            if (object instanceof MyCodesListFragment)
                codesPage = (MyCodesListFragment) object;
        }
    }
}
