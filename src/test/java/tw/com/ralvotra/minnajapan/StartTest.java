package tw.com.ralvotra.minnajapan;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensTheBookAndShowsTheCatalog() {
        MainActivity activity = TestSupport.startMain();
        TestSupport.letAudioPlay();
        ListView list = (ListView) activity.findViewById(R.id.listview1);
        assertEquals(2, list.getAdapter().getCount());
    }
}
