/*
 * Tests the chapter screen. The four tab buttons swap the fragment in layout_content, each
 * fragment getting the chapter index. A tab whose node is missing from the book is disabled. Play,
 * repeat and stop drive the MediaPlayer over the chapter's slice, which comes from chapterTInfo.
 * Private fields are read by reflection, so renaming mMediaPlayer, mAudioBeginTime or
 * mAudioEndTime breaks these tests.
 */
package tw.com.ralvotra.minnajapan;

import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    @Test
    public void eachTabShowsItsListOfTheChapterAndATabWithoutItsNodeIsDisabled() {
        TestSupport.startMain();
        ContentActivity activity = open(1);
        assertEquals("第2課　這是什麼", ((TextView) activity.findViewById(R.id.textview_title)).getText().toString());
        assertEquals(activity.getString(R.string.course), activity.getSupportActionBar().getTitle());
        // Before any button is pressed, the study goal tab is shown.
        assertTab(activity, StudyGoalFragment.class);
        int[] buttons = {R.id.btn_voc, R.id.btn_conversation, R.id.btn_shorttalk, R.id.btn_studygoal};
        Class<?>[] tabs = {VocabularyFragment.class, ConversationFragment.class, ShortTalkFragment.class, StudyGoalFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            TestSupport.idle();
            assertTab(activity, tabs[i]);
        }

        // The sample book has every node: take two out of chapter 1 (the next startMain reads the book again).
        SydWrapper syd = SydWrapper.getSharedInstance();
        SyTreeNode<SyItem> chapter = syd.findChapterNodeWithIndex(0);
        // Removes the vocabulary and short-talk nodes from the shared in-memory tree; the chapter
        // is opened afterwards so it sees their absence.
        chapter.getChildren().removeAll(Arrays.asList(syd.findVocNode(chapter), syd.findShortTalkNode(chapter)));
        ContentActivity missing = open(0);
        assertFalse(missing.findViewById(R.id.btn_voc).isEnabled());
        assertFalse(missing.findViewById(R.id.btn_shorttalk).isEnabled());
        assertTrue(missing.findViewById(R.id.btn_conversation).isEnabled());
        assertTrue(missing.findViewById(R.id.btn_studygoal).isEnabled());
    }

    @Test
    public void theChapterSlicePlaysStopsAtItsEndRepeatsAndStops() {
        TestSupport.startMain();
        TestSupport.letAudioPlay();
        ContentActivity activity = open(1);
        MediaPlayer player = getField(activity, "mMediaPlayer");
        View play = activity.findViewById(R.id.btn_play);
        // Before play, the player already sits at the slice's begin, 20000 ms.
        assertEquals(20000, player.getCurrentPosition());

        play.performClick();
        // Still playing at 19.9 s and stopped at 20.1 s: playback halts at the slice's end, about
        // 20 s after its begin, and rewinds to the begin.
        advance(19900);
        assertTrue(player.isPlaying());
        advance(200);
        assertFalse(player.isPlaying());
        assertEquals(20000, player.getCurrentPosition());
        assertEquals(R.drawable.contentmenu_btn_play, shadowOf(play.getBackground()).getCreatedFromResId());

        // With repeat on, after 25 s it is still playing below 40000 ms, so it wrapped back to the
        // start instead of running past the end.
        activity.findViewById(R.id.btn_repeat).performClick();
        play.performClick();
        advance(25000);
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 40000);

        // Stop halts the player and rewinds it to the slice's begin.
        activity.findViewById(R.id.btn_stop).performClick();
        TestSupport.idle();
        assertFalse(player.isPlaying());
        assertEquals(20000, player.getCurrentPosition());

        // A second press turns repeat off again before the shared replay check.
        activity.findViewById(R.id.btn_repeat).performClick();
        TestSupport.assertPlaysAgainAfterTheAudiosEnd(activity, play);
        assertEquals(20000, player.getCurrentPosition());
    }

    @Test
    public void theSliceIsReadFromTinfoInTenthsOfASecondAndAnIncompleteOnePlaysNothing() {
        TestSupport.startMain();
        TestSupport.letAudioPlay();
        ChapterInfo chapter = MinnaBook.getSharedInstance().getArrayOfChapterInfo().get(0);
        // Times are minutes:seconds:tenths, so 1:05:3 is 60000 + 5000 + 300 = 65300 ms and 1:20:7
        // is 80700 ms.
        assertEquals("wavetime=0:00:0-0:20:0", chapter.chapterTInfo);
        chapter.chapterTInfo = "wavetime=1:05:3-1:20:7";
        ContentActivity activity = open(0);
        assertEquals(65300, (int) getField(activity, "mAudioBeginTime"));
        assertEquals(80700, (int) getField(activity, "mAudioEndTime"));

        // The end lacks its tenths, so only the begin (10500) is read and the end stays 0. The
        // audio still counts as initialized, but play starts nothing.
        chapter.chapterTInfo = "wavetime=0:10:5-0:12";
        activity = open(0);
        assertEquals(10500, (int) getField(activity, "mAudioBeginTime"));
        assertEquals(0, (int) getField(activity, "mAudioEndTime"));
        assertTrue(activity.mAudioInitialized);
        activity.findViewById(R.id.btn_play).performClick();
        assertFalse(((MediaPlayer) getField(activity, "mMediaPlayer")).isPlaying());
    }

    /**
     * setup runs the activity through create, start and resume; idling then runs anything it
     * posted.
     */
    private static ContentActivity open(int chapterIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class);
        intent.putExtra("ChapterIndex", chapterIndex);
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * Every tab fragment must carry ChapterIndex 1, the chapter opened first in the test.
     */
    private static void assertTab(ContentActivity activity, Class<?> tab) {
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.layout_content);
        assertEquals(tab, shown.getClass());
        assertEquals(1, shown.getArguments().getInt("ChapterIndex", -1));
    }

    /**
     * Moves simulated time forward on the main looper, so callbacks posted for the slice's end
     * run.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
