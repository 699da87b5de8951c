/*
 * Tests MainActivity's options menu. The guide opens UserGuideActivity, whose pager holds eight
 * pages showing help_1 to help_8 in order. About shows the app name and version. Up finishes both
 * screens. Rating starts the store's market link when one resolves, otherwise its web page.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Page order: position 0 must show help_1, matching the guide giving page 1 to the first
     * fragment.
     */
    private static final int[] HELP_PAGES = {R.drawable.help_1, R.drawable.help_2, R.drawable.help_3, R.drawable.help_4,
            R.drawable.help_5, R.drawable.help_6, R.drawable.help_7, R.drawable.help_8};

    @Test
    public void theGuidePagesThroughItsEightPagesAndAboutShowsTheVersionAndUpClosesEach() {
        MainActivity main = TestSupport.startMain();
        UserGuideActivity guide = (UserGuideActivity) follow(main, R.id.action_user_guide, UserGuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        assertEquals(HELP_PAGES.length, pager.getAdapter().getCount());
        for (int page = 0; page < HELP_PAGES.length; page++) {
            // Jumps without animation; idling lets the pager create that page's view before it is
            // read.
            pager.setCurrentItem(page, false);
            TestSupport.idle();
            assertEquals(page, pager.getCurrentItem());
            // getItem returns the same fragment instance the pager attached, so its view holds the
            // shown image.
            ImageView image = (ImageView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page)
                    .getView().findViewById(R.id.image_help_page);
            assertEquals(HELP_PAGES[page], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        assertUpCloses(guide);

        AboutActivity about = (AboutActivity) follow(main, R.id.action_about_app, AboutActivity.class);
        TextView version = (TextView) about.findViewById(R.id.textview_version);
        // The app name is the second child of the version text's parent layout, so this depends on
        // that layout's order.
        assertEquals(about.getString(R.string.app_name), ((TextView) ((LinearLayout) version.getParent()).getChildAt(1)).getText().toString());
        assertEquals("版本 2.1.1", version.getText().toString());
        assertUpCloses(about);
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheStoresWebPage() {
        MainActivity main = TestSupport.startMain();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.ralvotra.minnajapan"));
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=tw.com.ralvotra.minnajapan"));
        // With activity checking on, starting an intent nothing resolves fails, so only the web
        // intent can start here.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, viewer());
        shadowOf(main).clickMenuItem(R.id.action_rating);
        assertTrue(web.filterEquals(shadowOf(main).getNextStartedActivity()));

        shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, viewer());
        shadowOf(main).clickMenuItem(R.id.action_rating);
        assertTrue(market.filterEquals(shadowOf(main).getNextStartedActivity()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Clicks the menu item, checks which screen the intent targets, and builds that screen from
     * the same intent, made visible so its views are laid out.
     */
    private static AppCompatActivity follow(MainActivity main, int menuItem, Class<? extends AppCompatActivity> screen) {
        assertTrue(shadowOf(main).clickMenuItem(menuItem));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * The home item must finish the screen it is pressed on.
     */
    private static void assertUpCloses(AppCompatActivity activity) {
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /**
     * A minimal ResolveInfo, enough for the shadow package manager to treat an intent as
     * resolvable.
     */
    private static ResolveInfo viewer() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "viewer";
        return info;
    }
}
