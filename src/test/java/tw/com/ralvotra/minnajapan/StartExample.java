package tw.com.ralvotra.minnajapan;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example, not a test: Robolectric plays the Android host, starts MainActivity as the
 * launcher would and prints what the first screen shows. Run it with `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(activity.getSupportActionBar().getTitle());
        ListView listView = (ListView) activity.findViewById(R.id.listview1);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            System.out.println("  " + ((TextView) row.findViewById(R.id.textview_chaptername)).getText());
        }
    }
}
