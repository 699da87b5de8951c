/*
 * Checks what starting MainActivity does with the files and state in external storage. The assets
 * minnabook.syd and practice.sqlite are copied, and the "BuildInMoved" preference is set. A
 * purchase saved to PurIDsArchive.ser is loaded back. A stored book whose size differs from the
 * asset is replaced, while a same-sized bad one is kept and raises an alert. A last test walks
 * every drawer item and checks the fragment and title each one shows.
 */
package tw.com.ralvotra.minnajapan;

import android.app.AlertDialog;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import tw.com.ralvotra.utility.FileUtility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Some paths are joined with new File and some by appending the name to this path.
     */
    private final String mStorage = FileUtility.getExternalStoragePath(mContext);

    @Test
    public void startCopiesTheAssetsLoadsTheSavedStateAndShowsTheCatalog() throws IOException {
        // A purchase saved by an earlier run, then forgotten in memory: only the start can bring it back.
        String unit1 = PurchaseListAdapter.getProductID(0);
        PurchasedProductHelper purchased = PurchasedProductHelper.getSharedInstance();
        purchased.loadProductIDsFromFile(mStorage + "PurIDsArchive.ser");
        purchased.addProductID(unit1);
        assertTrue(purchased.saveProductIDsToFile());
        // Loading a file that does not exist leaves the unit out of memory, so the later check
        // passes only if startup reads the archive again.
        purchased.loadProductIDsFromFile(mStorage + "none.ser");

        MainActivity activity = TestSupport.startMain();
        // Equal sizes show that startup copied the assets.
        assertEquals(asset("minnabook.syd").length, new File(mStorage, "minnabook.syd").length());
        assertEquals(asset("practice.sqlite").length, new File(mStorage, "practice.sqlite").length());
        assertTrue(mContext.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("BuildInMoved", false));
        assertTrue(purchased.isProductPurchased(unit1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.listview1);
        assertEquals(2, list.getAdapter().getCount());
        // The rows can be read as children because startMain has laid the list out.
        assertEquals("第1課　自我介紹", ((TextView) list.getChildAt(0).findViewById(R.id.textview_chaptername)).getText().toString());
        assertEquals("第2課　這是什麼", ((TextView) list.getChildAt(1).findViewById(R.id.textview_chaptername)).getText().toString());
    }

    @Test
    public void aStoredBookIsCopiedAgainWhenItsSizeDiffersAndABadBookGivesTheAlert() throws IOException {
        // With the flag already set, a copy is decided by comparing sizes; practice.sqlite is
        // pre-written with the asset's size.
        mContext.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("BuildInMoved", true).commit();
        Files.write(new File(mStorage, "practice.sqlite").toPath(), asset("practice.sqlite"));
        File book = new File(mStorage, "minnabook.syd");
        // A 2-byte book differs in size from the asset, so startup replaces it and no alert
        // appears.
        Files.write(book.toPath(), new byte[] {'S', 'Y'});
        TestSupport.startMain();
        assertEquals(asset("minnabook.syd").length, book.length());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // As large as the asset, so it is kept, but it is no book.
        byte[] bad = asset("minnabook.syd");
        // Changing only the first byte keeps the size, so the file is not replaced and opening it
        // fails.
        bad[0] = 'X';
        Files.write(book.toPath(), bad);
        TestSupport.startMain();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(mContext.getString(R.string.msg_fail_to_open_content), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void eachDrawerItemShowsItsScreenAndTitle() {
        MainActivity activity = TestSupport.startMain();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // The classes are in the drawer menu's order, and the next assertion checks there are
        // exactly that many items.
        Class<?>[] screens = {CatalogFragment.class, AllStudyGoalFragment.class, BookmarkFragment.class, NoteFragment.class,
                PurchaseFragment.class, StorageOptionsFragment.class, PracticeFragment.class};
        assertEquals(screens.length, nav.getMenu().size());
        // The loop runs backwards so each switch leaves a different screen, and the last one shown
        // is the catalog.
        for (int i = screens.length - 1; i >= 0; i--) {
            MenuItem item = nav.getMenu().getItem(i);
            assertTrue(nav.getMenu().performIdentifierAction(item.getItemId(), 0));
            TestSupport.idle();
            assertEquals(screens[i], activity.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
            // The catalog's title is the app name, not its menu item's title.
            String title = i == 0 ? activity.getString(R.string.app_name) : item.getTitle().toString();
            assertEquals(title, activity.getSupportActionBar().getTitle());
        }
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = mContext.getAssets().open(name)) {
            // available() is taken as the full size, and the assertion checks that a single read
            // filled the array.
            byte[] data = new byte[in.available()];
            assertEquals(data.length, in.read(data));
            return data;
        }
    }
}
