package tw.com.ralvotra.minnajapan;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the tests: the app started as the launcher starts it. */
class TestSupport {
    /** Page screens and their item keys by type: 0 study goal, 1 conversation, 2 short talk. */
    static final Class<?>[] PAGES = {StudyGoalActivity.class, ConversationActivity.class, ShortTalkActivity.class};
    static final String[] PAGE_KEYS = {"StudyGoalIndex", "ConversationIndexKey", "ShortTalkIndexKey"};

    /** MainActivity created, started, post-created and resumed: assets copied, state loaded, book opened. */
    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume().visible().get();
        idle();
        return activity;
    }

    /**
     * Starts the app, opens a chapter, picks its vocabulary tab and clicks a row there
     * (0 list, 1 memo, 2 test); returns the intent that row starts.
     */
    static Intent vocabularyRowIntent(int chapterIndex, int row) {
        ListView rows = tabList(startMain(), chapterIndex, R.id.btn_voc);
        rows.performItemClick(null, row, row);
        return shadowOf((Activity) rows.getContext()).getNextStartedActivity();
    }

    /** The chapter's list of the tab `tab` in ContentActivity. */
    static ListView tabList(MainActivity main, int chapter, int tab) {
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                new Intent(main, ContentActivity.class).putExtra("ChapterIndex", chapter)).setup().get();
        content.findViewById(tab).performClick();
        idle();
        return (ListView) content.findViewById(R.id.listview1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's MediaPlayer plays only what it has media info for: give the book's mp3 60 s. */
    static void letAudioPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * With the audio ending 300 ms into the clip that the button `play` plays, the player
     * completes on its own: the next tap plays again.
     */
    static void assertPlaysAgainAfterTheAudiosEnd(Activity screen, View play) {
        MediaPlayer player = ReflectionHelpers.getField(screen, "mMediaPlayer");
        play.performClick();
        ShadowMediaPlayer.MediaInfo shortAudio = new ShadowMediaPlayer.MediaInfo(player.getCurrentPosition() + 300, 0);
        shadowOf(player).getMediaInfo().duration = shortAudio.duration;
        shadowOf(player).getMediaInfo().events = shortAudio.events;
        play.performClick();
        play.performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(player.isPlaying());
        play.performClick();
        assertTrue(player.isPlaying());
    }

    /** Starts the screen `from` started last, checked to be `screen`. */
    static <T extends Activity> T startNext(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        return activity;
    }

    static void assertStartedPage(Activity from, int type, int chapter, int item) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PAGES[type].getName(), next.getComponent().getClassName());
        assertEquals(chapter, next.getIntExtra("ChapterIndex", -1));
        assertEquals(item, next.getIntExtra(PAGE_KEYS[type], -1));
    }

    /** A page screen with the extras the lists give it. */
    static Activity startPage(Activity from, int type, int chapter, int item) {
        Intent intent = new Intent(from, PAGES[type]).putExtra("ChapterIndex", chapter).putExtra(PAGE_KEYS[type], item);
        return Robolectric.buildActivity(PAGES[type].asSubclass(Activity.class), intent).setup().get();
    }

    /** The view of the page shown now. */
    static View page(Activity pager) {
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.viewpager);
        return ((FragmentPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem()).getView();
    }

    static String pageHtml(Activity pager) {
        return shadowOf((WebView) page(pager).findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
    }

    /** Follows the page's voice link as its WebView would: the slice plays and pauses at its end. */
    static void assertLinkPlaysSlice(Activity pager, int begin, int end) {
        String link = "voctime://mebook/?" + begin + "#" + end;
        assertTrue(pageHtml(pager).contains(link));
        WebView webView = (WebView) page(pager).findViewById(R.id.content_webview);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        MediaPlayer player = ReflectionHelpers.getField(pager, "mMediaPlayer");
        ShadowLooper.idleMainLooper(end - begin - 100, TimeUnit.MILLISECONDS);
        assertTrue(player.isPlaying());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= end && player.getCurrentPosition() < end + 100);
    }

    static void assertBookmarkToggles(Activity pager, int type, int chapter, int item) {
        BookmarkInfo mark = new BookmarkInfo();
        mark.bookmarkType = type;
        mark.chapterIndex = chapter;
        mark.itemIndex = item;
        pager.findViewById(R.id.btn_content_bookmark).performClick();
        assertTrue(BookmarkHelper.getSharedInstance().isBookmarkExist(mark));
        assertEquals(View.VISIBLE, page(pager).findViewById(R.id.imageview_bookmark).getVisibility());
        pager.findViewById(R.id.btn_content_delbookmark).performClick();
        assertFalse(BookmarkHelper.getSharedInstance().isBookmarkExist(mark));
    }

    /** Writes `text` in the page's NoteActivity and returns its intent. */
    static Intent writeNote(Activity pager, String text) {
        pager.findViewById(R.id.btn_content_note).performClick();
        Intent noteIntent = shadowOf(pager).peekNextStartedActivity();
        NoteActivity note = startNext(pager, NoteActivity.class);
        ((EditText) note.findViewById(R.id.edittext_note)).setText(text);
        note.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(pager).receiveResult(noteIntent, shadowOf(note).getResultCode(), null);
        return noteIntent;
    }

    /** Picks a drawer item; returns the list it shows. */
    static ListView openDrawerItem(MainActivity main, int itemId) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(itemId));
        idle();
        return (ListView) main.findViewById(R.id.listview1);
    }

    /** Picks the context item R.id.item_delete on a row of the drawer screen's list. */
    static void deleteRow(MainActivity main, final int row) {
        main.getFragmentManager().findFragmentById(R.id.content_frame).onContextItemSelected(
                new RoboMenuItem(R.id.item_delete) {
                    @Override
                    public ContextMenu.ContextMenuInfo getMenuInfo() {
                        return new AdapterView.AdapterContextMenuInfo(null, row, row);
                    }
                });
    }

    static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }
}
