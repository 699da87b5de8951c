/*
 * Tests the vocabulary list screen of chapter 1, opened from its vocabulary tab. It checks the
 * rows' text, plays one row's audio slice, and stars and unstars a word. Reopening the screen
 * shows that the star was kept.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VocListTest {
    @Test
    public void listShowsTheWordsPlaysOneAndKeepsItsStar() {
        TestSupport.letAudioPlay();
        // Row 0 of the vocabulary tab opens the list screen.
        Intent intent = TestSupport.vocabularyRowIntent(1, 0);
        assertEquals(VocListActivity.class.getName(), intent.getComponent().getClassName());
        VocListActivity activity = Robolectric.buildActivity(VocListActivity.class, intent).setup().get();
        TestSupport.idle();
        ListView list = (ListView) activity.findViewById(R.id.listview1);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("ほん【本】① 書", TestSupport.rowText(list, 0, R.id.textViewName));
        // The tone ⓪ shows as ⓞ.
        assertEquals("かばん【鞄】ⓞ 包包", TestSupport.rowText(list, 1, R.id.textViewName));

        // A row plays its word's slice (0:28-0:29) and the player pauses at the slice's end.
        list.performItemClick(null, 1, 1);
        TestSupport.idle();
        MediaPlayer player = ReflectionHelpers.getField(activity, "mMediaPlayer");
        assertTrue(player.isPlaying());
        // The row's slice starts at 28000 ms.
        assertEquals(28000, player.getCurrentPosition());
        // 28000 + 1200 = 29200, so the player must have paused between 29000 and 29200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 29000 && player.getCurrentPosition() < 29200);

        View star = list.getAdapter().getView(0, null, list).findViewById(R.id.btn_star);
        // A null tag means the word is not starred; the tag "Mark" means it is starred.
        assertNull(star.getTag());
        star.performClick();
        WordMarkDAO dao = WordMarkDAO.getSharedInstance();
        // The star is stored under the chapter index and the word's kana.
        assertEquals(1, dao.getWordMarkValue(1, "ほん"));

        // Reopened, the list shows the star again; unstarring stores 0.
        activity = Robolectric.buildActivity(VocListActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.listview1);
        star = list.getAdapter().getView(0, null, list).findViewById(R.id.btn_star);
        assertEquals("Mark", star.getTag());
        assertNull(list.getAdapter().getView(1, null, list).findViewById(R.id.btn_star).getTag());
        star.performClick();
        assertNull(star.getTag());
        // Unstarring keeps the record with a value of 0.
        assertEquals(0, dao.getRecord(1, "ほん").markValue);
        // Run last, after the rows and stars are checked.
        TestSupport.assertPlaysAgainAfterTheAudiosEnd(activity, activity.findViewById(R.id.btn_content_play));
    }
}
