package tw.com.ralvotra.minnajapan;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Video management: the unit list, Delete, and downloads from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    // Unit 1 is stored under its product ID and served under its iOS product ID; likewise unit 2.
    private static final String UNIT1_FILE = "4719180192523.mp4";
    /**
     * UNIT1_FILE is the stored file name; unit 2's stored name, 4719180192530.mp4, appears inline
     * in the tests.
     */
    private static final String UNIT1_URL = "/4719180188083.mp4";
    private static final String UNIT2_URL = "/4719180188090.mp4";

    /**
     * Maps a request path to the body served for it.
     */
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /**
     * Maps a request path to the path it redirects to; serve checks this first, so a moved path
     * answers 302 even if it also has a body.
     */
    private final Map<String, String> mMoved = new HashMap<>();
    /**
     * serve runs on the server's pool threads while the test reads this list, hence the
     * copy-on-write list.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private volatile CountDownLatch mHold;  // when set, a body pauses after its first 16 KB
    private volatile boolean mWhole;  // when set, Range is ignored: 200 with the whole body
    private HttpServer mServer;
    private MainActivity mActivity;
    private ListView mList;
    private String mStorage;

    @Before
    public void setUp() throws IOException {
        // The port must match the one written into the Location header in serve; backlog 0 takes
        // the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        mServer.createContext("/", this::serve);
        // A cached pool gives each request its own thread, so a response held on mHold does not
        // block the next request.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();

        mActivity = TestSupport.startMain();
        mList = TestSupport.openDrawerItem(mActivity, R.id.nav_manage_video);
        // File names are appended to this path directly.
        mStorage = StorageHelper.getAppStoragePath(mActivity);
    }

    @After
    public void tearDown() {
        // Releases a handler thread waiting on the latch, so it does not sit out its 30-second
        // wait after the test.
        if (mHold != null) mHold.countDown();
        mServer.stop(0);
    }

    @Test
    public void listOffersDownloadPerUnitAndDeleteRemovesTheFile() throws IOException {
        PurchaseListAdapter adapter = (PurchaseListAdapter) mList.getAdapter();
        // There are 13 rows: the bundle in row 0, then units 1 to 12.
        assertEquals(13, adapter.getCount());
        View bundle = adapter.getView(0, null, mList);
        assertEquals(mActivity.getString(R.string.inapp_name_all), ((TextView) bundle.findViewById(R.id.textview_item_name)).getText().toString());
        assertEquals(View.INVISIBLE, bundle.findViewById(R.id.button_price).getVisibility());
        for (int i = 1; i <= 12; i++) {
            assertEquals("unit " + i, mActivity.getString(R.string.download), button(adapter.getView(i, null, mList)).getText().toString());
        }

        File video = new File(mStorage + UNIT1_FILE);
        // A 10-byte file under unit 1's stored name is enough for its row to offer Delete; the
        // content is not checked.
        Files.write(video.toPath(), new byte[10]);
        View row = adapter.getView(1, null, mList);
        assertEquals(mActivity.getString(R.string.delete), button(row).getText().toString());
        button(row).performClick();
        TestSupport.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(mActivity.getString(R.string.msg_confirm_for_deleting_unit), mActivity.getString(R.string.inapp_name_u1)),
                shadowOf(confirm).getMessage().toString());
        // The positive button confirms the deletion; the same row view is then expected to switch
        // back to Download.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(video.exists());
        assertEquals(mActivity.getString(R.string.download), button(row).getText().toString());
    }

    @Test
    public void downloadWritesThePartFileRenamesItOrReportsAMissingFile() throws Exception {
        // With no hold, the 40000-byte body arrives in one request.
        byte[] body = content(40000);
        mFiles.put(UNIT1_URL, body);
        View row = download(1);
        assertArrayEquals(body, Files.readAllBytes(new File(mStorage + UNIT1_FILE).toPath()));
        // The part file is the stored name plus "_"; it must be gone once it is renamed.
        assertFalse(new File(mStorage + UNIT1_FILE + "_").exists());
        // A download with no part file asks for "bytes=0-".
        assertEquals(Arrays.asList(UNIT1_URL + " bytes=0-"), mRequests);
        assertEquals(String.format(mActivity.getString(R.string.msg_download_successfully), mActivity.getString(R.string.inapp_name_u1)), lastMessage());
        assertEquals(mActivity.getString(R.string.delete), button(row).getText().toString());

        // Unit 2 is not on the server: 404.
        row = download(2);
        assertEquals(mActivity.getString(R.string.msg_fail_to_download_content_file), lastMessage());
        assertEquals(mActivity.getString(R.string.download), button(row).getText().toString());
        // 4719180192530.mp4 is unit 2's stored name; a 404 must leave no file behind.
        assertFalse(new File(mStorage + "4719180192530.mp4").exists());
    }

    @Test
    public void cancelledDownloadIsContinuedAndAFullPartFileIsDroppedOn416() throws Exception {
        // 65536 bytes is four 16384-byte chunks. The hold makes serve send the first chunk and
        // then wait.
        byte[] body = content(65536);
        mFiles.put(UNIT1_URL, body);
        mHold = new CountDownLatch(1);
        View row = childOf(1);
        File part = new File(mStorage + UNIT1_FILE + "_");
        button(row).performClick();
        TestSupport.idle();
        assertEquals(mActivity.getString(R.string.cancel_download), button(row).getText().toString());
        // The part file reaching 16384 bytes shows the held first chunk has been written.
        waitUntil(() -> part.length() == 16384);
        // A second press on a running row cancels it, and the label switches back at once, before
        // the task ends.
        button(row).performClick();  // cancel
        assertEquals(mActivity.getString(R.string.download), button(row).getText().toString());
        // Releasing the server lets the stream finish or break. The part file still holding 16384
        // bytes afterwards shows nothing was appended after the cancel.
        mHold.countDown();
        waitUntil(() -> progress(row) != View.VISIBLE);
        assertEquals(16384, part.length());

        mHold = null;
        download(1);
        // The second request resumes from the part file's length, 16384.
        assertEquals(UNIT1_URL + " bytes=16384-", mRequests.get(1));
        assertArrayEquals(body, Files.readAllBytes(new File(mStorage + UNIT1_FILE).toPath()));

        // A part file as long as the whole content asks past the end: 416 deletes it, and the
        // next press starts again from byte 0.
        new File(mStorage + UNIT1_FILE).delete();
        // A part file of 65536 bytes makes the next request "bytes=65536-", which serve answers
        // with 416 because from reaches the body length.
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(body);
        }
        download(1);
        assertEquals(mActivity.getString(R.string.msg_fail_to_download_content_file), lastMessage());
        assertFalse(part.exists());
        assertFalse(new File(mStorage + UNIT1_FILE).exists());
        download(1);
        // Once the part file has been dropped, the next download starts again from byte 0.
        assertEquals(UNIT1_URL + " bytes=0-", mRequests.get(mRequests.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(new File(mStorage + UNIT1_FILE).toPath()));
    }

    @Test
    public void aWholeBodyAnsweringARangeReplacesThePartFile() throws Exception {
        byte[] body = content(3000);
        mFiles.put(UNIT1_URL, body);
        mFiles.put("/store/2.mp4", body);
        mMoved.put(UNIT2_URL, "/store/2.mp4");
        // With mWhole set, serve answers 200 with the whole body from byte 0, whatever the Range
        // asks.
        mWhole = true;
        // A 1000-byte part file for each unit makes both requests ask for "bytes=1000-".
        Files.write(new File(mStorage + UNIT1_FILE + "_").toPath(), Arrays.copyOf(body, 1000));
        Files.write(new File(mStorage + "4719180192530.mp4_").toPath(), Arrays.copyOf(body, 1000));
        download(1);
        download(2);
        // Unit 2's request is redirected, and the same Range is sent to the new path.
        assertEquals(Arrays.asList(UNIT1_URL + " bytes=1000-", UNIT2_URL + " bytes=1000-", "/store/2.mp4 bytes=1000-"), mRequests);
        assertArrayEquals(body, Files.readAllBytes(new File(mStorage + UNIT1_FILE).toPath()));
        // Both files equal the 3000-byte body, not the 1000-byte prefix plus the body, so the
        // whole body replaced the part.
        assertArrayEquals(body, Files.readAllBytes(new File(mStorage + "4719180192530.mp4").toPath()));
    }

    @Test
    public void oneRedirectIsFollowedWithTheRangeASecondIsNot() throws Exception {
        byte[] body = content(3000);
        mFiles.put("/store/1.mp4", body);
        mMoved.put(UNIT1_URL, "/store/1.mp4");
        download(1);
        // One redirect is followed, with the same "bytes=0-" sent to the new path.
        assertEquals(Arrays.asList(UNIT1_URL + " bytes=0-", "/store/1.mp4 bytes=0-"), mRequests);
        assertArrayEquals(body, Files.readAllBytes(new File(mStorage + UNIT1_FILE).toPath()));

        // Unit 2 now takes two hops: UNIT2_URL to /hop/2.mp4 to /store/1.mp4.
        mMoved.put(UNIT2_URL, "/hop/2.mp4");
        mMoved.put("/hop/2.mp4", "/store/1.mp4");
        download(2);
        assertEquals(mActivity.getString(R.string.msg_fail_to_download_content_file), lastMessage());
        // Four requests in all means only UNIT2_URL and /hop/2.mp4 were asked this time; the
        // second redirect was not followed.
        assertEquals(4, mRequests.size());
        assertFalse(new File(mStorage + "4719180192530.mp4").exists());
    }

    /** Presses the row's Download and waits for the task to end. */
    private View download(int position) throws InterruptedException {
        // The visible child is used, not a new getView, so the test sees the same row that the
        // task updates.
        View row = childOf(position);
        button(row).performClick();
        waitUntil(() -> progress(row) != View.VISIBLE);
        return row;
    }

    private View childOf(int position) {
        // getChildAt counts only visible children, hence the first visible position is subtracted.
        return mList.getChildAt(position - mList.getFirstVisiblePosition());
    }

    private static Button button(View row) {
        return (Button) row.findViewById(R.id.button_price);
    }

    /**
     * The progress bar's visibility is what the tests poll to tell whether a download task is
     * still running.
     */
    private static int progress(View row) {
        return row.findViewById(R.id.progress_downloading).getVisibility();
    }

    private static String lastMessage() {
        // Returns the message of the latest dialog shown, whichever message that is.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static byte[] content(int size) {
        byte[] body = new byte[size];
        // The value shifts with i/256, so consecutive 256-byte blocks differ and a misplaced chunk
        // fails the array check. For example, i = 256 gives (byte) 7937, which is 1, while i = 0
        // gives 0.
        for (int i = 0; i < size; i++) body[i] = (byte) (i * 31 + i / 256);
        return body;
    }

    /** The download runs on a real background thread; its result is posted to the main looper. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1500 turns of 20 ms, about 30 seconds. Each turn idles the main looper so
        // results posted from the download thread run.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        // Fails the test if the condition never held before the turns ran out.
        assertTrue(done.getAsBoolean());
    }

    /** Serves mFiles honouring "Range: bytes=N-" (206, or 416 past the end) unless mWhole, mMoved as 302, else 404. */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // A missing Range header is logged as "null"; the tests compare entries such as
        // "/4719180188083.mp4 bytes=0-".
        mRequests.add(path + " " + range);
        byte[] body = mFiles.get(path);
        // Redirects are checked before bodies, so a path in both maps is always moved.
        if (mMoved.containsKey(path)) {
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:8765" + mMoved.get(path));
            ex.sendResponseHeaders(302, -1);
        } else if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            // All non-digits are stripped from the header, so "bytes=16384-" gives 16384. Only
            // open-ended ranges of that form parse this way.
            int from = range == null || mWhole ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from >= body.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
            } else {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                // The length sent is what remains from the start, as 65536 - 16384 = 49152. The
                // status is 200 for no Range or mWhole, else 206.
                ex.sendResponseHeaders(range == null || mWhole ? 200 : 206, body.length - from);
                OutputStream out = ex.getResponseBody();
                // The volatile field is read once, so the wait and the rest of the write use the
                // same latch even if a test changes it meanwhile.
                CountDownLatch hold = mHold;
                try {
                    if (hold != null) {
                        // The first 16384 bytes from the start are sent and flushed so the client
                        // can write them before the wait.
                        out.write(body, from, 16384);
                        out.flush();
                        hold.await(30, TimeUnit.SECONDS);
                        // The start is advanced past the chunk already sent, so the final write
                        // sends only the rest.
                        from += 16384;
                    }
                    out.write(body, from, body.length - from);
                } catch (IOException | InterruptedException ignored) {
                    // the client went away
                }
            }
        }
        // The exchange is closed on every path, including redirects, errors and a client that went
        // away.
        ex.close();
    }
}
