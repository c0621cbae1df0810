package com.cyvinor.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.cyvinor.R;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.utilities.Utilities;

/**
 * Shown by the main screen when zones still need Cast setup; sends the user to Google Home. Main
 * sets a flag when it shows this screen; only leaving for Google Home clears it, so that Later and
 * Back hold and the main screen checks again after Google Home.
 */
public class Activity_ConfigureChromecast extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_chromecast);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ((Button) findViewById(R.id.goNowButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only place this screen clears the flag. It is cleared before the
                // other app opens, whether or not the launch works.
                VsslGlobalState.getInstance().isShowingGoogleCastSetupActivity = false;
                Utilities.launchAnotherApp(Activity_ConfigureChromecast.this, "com.google.android.apps.chromecast.app");
            }
        });

        ((Button) findViewById(R.id.laterButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later closes without touching the flag.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is consumed, and only Up closes the screen.
        return true;
    }
}
