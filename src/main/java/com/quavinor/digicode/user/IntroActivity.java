/*
 * Fills a swipeable pager with three fixed fragments, one per position, created on demand by the
 * adapter. The activity holds no state of its own, and the pages themselves decide where to go
 * next.
 */
package com.quavinor.digicode.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.quavinor.digicode.user.fragments.Intro1Fragment;
import com.quavinor.digicode.user.fragments.Intro2Fragment;
import com.quavinor.digicode.user.fragments.Intro3Fragment;

/**
 * First-launch intro: three pages in a pager; each page's Skip button opens IntroSettingsActivity.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        ViewPager vpIntro = (ViewPager) findViewById(R.id.vpIntro);
        // The support fragment manager is needed because the pager and its pages come from the
        // support library.
        vpIntro.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * Static, so the adapter keeps no reference to the activity it serves.
     */
    private static class IntroPagerAdapter extends FragmentPagerAdapter {

        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 falls through to the third page.
            if (position == 0) {
                return new Intro1Fragment();
            } else if (position == 1) {
                return new Intro2Fragment();
            }
            return new Intro3Fragment();
        }

        @Override
        public int getCount() {
            // Must stay in step with the branches in getItem, which cover positions 0 to 2.
            return 3;
        }
    }
}
