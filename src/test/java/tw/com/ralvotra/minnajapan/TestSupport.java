package tw.com.ralvotra.minnajapan;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the tests: the app started as the launcher starts it. */
class TestSupport {
    /** MainActivity created, started, post-created and resumed: assets copied, state loaded, book opened. */
    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume().visible().get();
        idle();
        return activity;
    }

    /**
     * Starts the app, opens a chapter from the catalog, picks its vocabulary tab and clicks a row
     * there (0 list, 1 memo, 2 test); returns the intent that row starts.
     */
    static Intent vocabularyRowIntent(int chapterIndex, int row) {
        MainActivity main = startMain();
        ListView catalog = (ListView) main.findViewById(R.id.listview1);
        catalog.performItemClick(null, chapterIndex, chapterIndex);
        Intent chapter = shadowOf(main).getNextStartedActivity();
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, chapter).setup().get();
        content.findViewById(R.id.btn_voc).performClick();
        idle();
        ListView rows = (ListView) content.findViewById(R.id.layout_content).findViewById(R.id.listview1);
        rows.performItemClick(null, row, row);
        return shadowOf(content).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's MediaPlayer plays only what it has media info for: give the book's mp3 60 s. */
    static void letAudioPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
}
