/*
 * Shows an about screen whose toolbar carries an up arrow and a title from a string resource, and
 * whose version line fills the about_version format with the build's version name.
 */
package tw.com.ralvotra.minnajapan;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow and title are set only when getSupportActionBar returns a bar, so a null
        // bar skips them.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.title_activity_about));
        }

        // The version comes from BuildConfig, so it follows the build without a string to update.
        TextView textViewVersion = (TextView) findViewById(R.id.textview_version);
        textViewVersion.setText(String.format(getResources().getString(R.string.about_version), BuildConfig.VERSION_NAME));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        switch (item.getItemId()) {
            // The up arrow arrives as android.R.id.home; finish() returns to whichever screen
            // started this one.
            case android.R.id.home:
                finish();
                break;
            default:
                // Other items go to the base class, whose result is returned unchanged.
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }
}
