/*
 * Shows the help guide as swipeable pages. onCreate builds eight HelpFragments, each given its
 * page number (1 to 8) in an argument bundle, then hands that list to a FragmentPagerAdapter on
 * the ViewPager. The adapter reads the same list the activity built, so the list's order is the
 * page order. The toolbar's Up item finishes the activity.
 */
package tw.com.ralvotra.minnajapan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Pages through the help images, one HelpFragment per page.
 */
public class UserGuideActivity extends AppCompatActivity {

    /**
     * HelpFragment knows pages 1 to 8.
     */
    private static final int NUMBER_OF_HELP_PAGES = 8;

    private UserGuidePageAdapter mPageAdapter;
    private ArrayList<Fragment> mArrayOfPageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar set just above becomes the action bar; the null check only guards the Up
        // arrow and the title.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.title_activity_user_guide));
        }

        mArrayOfPageFragment = new ArrayList<>();
        // Counting starts at 1 because the number goes to HelpFragment as a page number, so list
        // index 0 holds page 1 and index 7 holds page 8.
        for (int nPage = 1; nPage <= NUMBER_OF_HELP_PAGES; ++nPage) {
            HelpFragment helpFragment = new HelpFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(HelpFragment.HELP_PAGE_NO_KEY, nPage);
            // setArguments is called before the fragment is attached to any manager, which the
            // framework requires.
            helpFragment.setArguments(bundle);
            mArrayOfPageFragment.add(helpFragment);
        }

        mPageAdapter = new UserGuidePageAdapter(getSupportFragmentManager(), mArrayOfPageFragment);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(mPageAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the home case reports the item as handled; every other item gets the
        // superclass's answer.
        boolean bRet = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closing the activity returns to whichever screen started the guide, without
                // building a parent screen.
                finish();
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    /**
     * Pages are taken directly from the list built in onCreate, so position 0 is help page 1.
     */
    public class UserGuidePageAdapter extends FragmentPagerAdapter {
        /**
         * Holds the activity's own list as given, so position and page order are the activity's.
         */
        private ArrayList<Fragment> mFragments;

        public UserGuidePageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions are zero-based; the pager only asks for positions below getCount.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
