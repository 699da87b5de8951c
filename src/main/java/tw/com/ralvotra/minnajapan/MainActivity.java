/*
 * Hosts the app's main screen: a navigation drawer that swaps one fragment at a time into a
 * content frame, and an options menu that starts the search, guide and about screens or opens the
 * store rating page. onCreate first makes sure the two bundled asset files exist as copies in
 * external storage. It then loads each shared helper's serialized archive from that same folder.
 * onPostCreate opens the copied book file through the shared MinnaBook, opens a WordMarkDAO and
 * shows the first drawer entry, so the copy must happen before the open. onDestroy closes the book
 * and the DAO again.
 */
package tw.com.ralvotra.minnajapan;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tw.com.ralvotra.utility.FileUtility;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Also serves as the name of the SharedPreferences file that holds the copy flag.
     */
    private static final String TAG = "MainActivity";
    /**
     * Tag given to the purchase screen so onActivityResult can find it again in the fragment
     * manager.
     */
    private static final String PURCHASE = "purchase";

    /**
     * Read by exit(); onPostCreate clears it while the book is opening and sets it again in both
     * outcomes.
     */
    private boolean mCanExit = true;
    private boolean mIsBookOpen = false;

    /**
     * Stays null when the book fails to open, which is why onDestroy checks it before closing.
     */
    private WordMarkDAO mWordMarkDAO = null;

    /**
     * Preference key recording that the first-run asset copy has been done.
     */
    private static final String BUILDIN_MOVED = "BuildInMoved";

    /**
     * Index 0 is the book file that openBook opens, and index 1 is the SQLite file. Both are
     * filled from string resources in onCreate before any copy or comparison iterates over them.
     */
    private final String[] _assetsFiles = new String[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must come before the copy step below, which loops over these names.
        _assetsFiles[0] = getResources().getString(R.string.syd_filename);
        _assetsFiles[1] = getResources().getString(R.string.sqlite_filename);

        SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean bMoved = preferences.getBoolean(BUILDIN_MOVED, false);
        // On first launch the assets are copied unconditionally and the flag is stored. On later
        // launches they are copied again only when isAssetFilesTheSame finds a stored copy missing
        // or of a different size.
        if(bMoved == false){
            moveBuildInContentToStorage();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(BUILDIN_MOVED, true);
            // commit() writes synchronously, so the flag is stored before setup continues.
            editor.commit();
        }
        else {
            if(!isAssetFilesTheSame()) {
                moveBuildInContentToStorage();
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            // The toggle ties the toolbar's drawer icon to the drawer, and syncState makes the
            // icon match the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //bookmark holder data
        String bookmarkArchiveFilename = String.format("%sbookmark.ser", FileUtility.getExternalStoragePath(this));
        // Each shared helper below is filled from its own .ser archive, whose name is appended
        // directly to the storage path, for example path + "bookmark.ser".
        BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
        sharedBookmarkHelper.loadBookmarksFromFile(bookmarkArchiveFilename);

        //note holder data
        String noteArchiveFilename = String.format("%sNoteArchive.ser", FileUtility.getExternalStoragePath(this));
        NoteHelper sharedNoteHelper = NoteHelper.getSharedInstance();
        sharedNoteHelper.loadNotesFromFile(noteArchiveFilename);

        //vocabulary test holder data
        String vocTestStatesFilename = String.format("%sVocTestStates.ser", FileUtility.getExternalStoragePath(this));
        VocTestStateHelper sharedVocTestStateHelper = VocTestStateHelper.getSharedInstance();
        sharedVocTestStateHelper.loadVocTestStatesFromFile(vocTestStatesFilename);

        //practice state holder data
        String practiceStatesFilename = String.format("%sPracticeStates.ser", FileUtility.getExternalStoragePath(this));
        PracticeStateHelper sharedPracticeStateHelper = PracticeStateHelper.getSharedInstance();
        sharedPracticeStateHelper.loadPracticeStatesFromFile(practiceStatesFilename);

        //video note holder data
        String videoNotesFilename = String.format("%sVideoNotes.ser", FileUtility.getExternalStoragePath(this));
        VideoNoteHelper sharedVideoNoteHelper = VideoNoteHelper.getSharedInstance();
        sharedVideoNoteHelper.loadNotesFromFile(videoNotesFilename);

        //purchased product helper
        String purchsedArchiveFilename = String.format("%sPurIDsArchive.ser", FileUtility.getExternalStoragePath(this));
        PurchasedProductHelper sharedPurchasedProductHelper = PurchasedProductHelper.getSharedInstance();
        sharedPurchasedProductHelper.loadProductIDsFromFile(purchsedArchiveFilename);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the book file opened in onPostCreate and, if it was created, the word-mark
        // database.
        MinnaBook sharedMinnaBook = MinnaBook.getSharedInstance();
        sharedMinnaBook.closeSydFile();

        if (mWordMarkDAO != null) {
            mWordMarkDAO.close();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // mCanExit stays false only while openBook runs. Both branches set it true again, so after
        // a failed open the user can still leave once the alert is shown.
        mCanExit = false;
        mIsBookOpen = false;
        if (openBook() == true) {
            mCanExit = true;
            mIsBookOpen = true;

            // The DAO is created only after a successful open.
            mWordMarkDAO = new WordMarkDAO(this);
            mWordMarkDAO.open();
        } else {
            showAlertMessage(getResources().getString(R.string.msg_fail_to_open_content));
            mCanExit = true;
        }

        // Checking and dispatching the first menu item puts that entry's fragment on screen when
        // the activity starts.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.getMenu().getItem(0).setChecked(true);
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the purchase screen, found by the PURCHASE tag that
        // onNavigationItemSelected gives it. Nothing is forwarded when no fragment with that tag
        // is present.
        Fragment purchaseFragment = getFragmentManager().findFragmentByTag(PURCHASE);
        if (purchaseFragment != null)
            purchaseFragment.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first instead of leaving the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean bRet = true;
        // Search, user guide and about each start their own activity and report the item as
        // handled.
        if (R.id.action_search == id) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else if (R.id.action_user_guide == id) {
            Intent intent = new Intent(this, UserGuideActivity.class);
            startActivity(intent);
        } else if (R.id.action_about_app == id) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else {
            // The market: URI is tried first. If no activity can handle it, the
            // ActivityNotFoundException falls back to the store's web page for the same package
            // id. The return value still comes from the superclass.
            if(R.id.action_rating == id){
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = true;
        // The back key is consumed here and routed to exit(), which finishes only when mCanExit is
        // true. Other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                break;
            default:
                bRet = super.onKeyDown(keyCode, event);
                break;
        }

        return bRet;
    }

    /**
     * Finishing is gated on mCanExit so the screen is not closed while onPostCreate is still
     * opening the book.
     */
    private void exit() {
        if (mCanExit == true) {
            finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The tag stays empty for every screen except purchase. An unknown id leaves fragment
        // null, so only the drawer closes and the title is unchanged, yet the item is still
        // reported as handled.
        Fragment fragment = null;
        String tagOfFragment = "";
        String titleOfFragment = "";
        if (id == R.id.nav_catalog) {
            fragment = new CatalogFragment();
            titleOfFragment = getString(R.string.app_name);
        } else if (id == R.id.nav_studygoal) {
            fragment = new AllStudyGoalFragment();
            titleOfFragment = getString(R.string.drawer_studygoal);
        } else if (id == R.id.nav_bookmark) {
            fragment = new BookmarkFragment();
            titleOfFragment = getString(R.string.drawer_bookmark);
        } else if (id == R.id.nav_note) {
            fragment = new NoteFragment();
            titleOfFragment = getString(R.string.drawer_note);
        } else if(id == R.id.nav_manage_video){
            fragment = new PurchaseFragment();
            tagOfFragment = PURCHASE;
            titleOfFragment = getString(R.string.drawer_manage_video);
        } else if(id == R.id.nav_video_storage_setting){
            fragment = new StorageOptionsFragment();
            titleOfFragment = getString(R.string.drawer_video_storage_setting);
        } else if(id == R.id.nav_practice){
            fragment = new PracticeFragment();
            titleOfFragment = getString(R.string.drawer_minnajapan_practice);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            // replace drops whatever fragment is in content_frame, so only one drawer screen
            // exists at a time.
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, tagOfFragment)
                    .commit();

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(titleOfFragment);
            }
        }

        return true;
    }

    /**
     * Copies each file named in _assetsFiles from the APK assets into the storage folder,
     * overwriting any existing copy. The folder is created first if it is missing, and mkdir
     * creates only the last level. An IOException on one file is printed and the loop goes on, so
     * one failed file does not stop the other from being copied.
     */
    private void moveBuildInContentToStorage(){
        AssetManager assetManager = getAssets();
        String outPath = String.format("%s", FileUtility.getExternalStoragePath(this));

        if (!FileUtility.isDirectoryExist(outPath)) {
            new File(outPath).mkdir();
        }

        for (String filename : _assetsFiles) {
            try {
                // The nested try/finally blocks close the output and then the input even when
                // copying throws.
                InputStream in = assetManager.open(filename);
                try {
                    File outFile = new File(outPath, filename);
                    OutputStream out = new FileOutputStream(outFile);
                    try {
                        copyFile(in, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams in 1 KB chunks and writes only the bytes actually read. For example, a 2500-byte
     * asset is written as 1024, 1024 and 452 bytes. Neither stream is closed here; the caller
     * closes them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns true only when every asset already has a stored copy whose length equals the size
     * reported by the asset stream's available(). The first missing file, size mismatch or
     * IOException returns false, and onCreate then copies all assets again. As a side effect it
     * creates the storage folder if it is absent.
     */
    private boolean isAssetFilesTheSame(){
        boolean bRet = true;
        AssetManager assetManager = getAssets();
        String outPath = String.format("%s", FileUtility.getExternalStoragePath(this));

        if (!FileUtility.isDirectoryExist(outPath)) {
            new File(outPath).mkdir();
        }

        for (String filename : _assetsFiles){
            try {
                File outFile = new File(outPath, filename);
                if(!outFile.exists()){
                    bRet = false;
                    break;
                }
                else {
                    InputStream in = assetManager.open(filename);
                    long srcSize;
                    try {
                        // The stream is closed in finally right after reading its size, even if
                        // available() throws.
                        srcSize = in.available();
                    } finally {
                        in.close();
                    }
                    long destSize = outFile.length();
                    if(srcSize != destSize){
                        bRet = false;
                        break;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                bRet = false;
                break;
            }
        }

        return bRet;
    }

    private boolean openBook() {
        // Opens the copy in external storage, not the asset itself, so it depends on the copy made
        // in onCreate. It returns whatever MinnaBook reports.
        String sydFile = String.format("%s%s", FileUtility.getExternalStoragePath(this), _assetsFiles[0]);
        MinnaBook sharedMinnaBook = MinnaBook.getSharedInstance();

        return sharedMinnaBook.openSydFile(sydFile);
    }

    /**
     * The dialog has a single button that only dismisses it; the activity stays open.
     */
    private void showAlertMessage(String alertMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        builder.setNeutralButton(
                getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        builder.create().show();
    }
}
