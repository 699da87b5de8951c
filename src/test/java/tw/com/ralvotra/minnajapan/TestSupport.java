package tw.com.ralvotra.minnajapan;

import android.os.Looper;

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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's MediaPlayer plays only what it has media info for: give the book's mp3 60 s. */
    static void letAudioPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
}
