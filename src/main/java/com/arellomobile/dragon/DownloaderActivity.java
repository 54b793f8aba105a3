package com.arellomobile.dragon;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown while the expansion file is missing. Downloading it is Google Play's service, behind Play's
 * licence check, which this build can't pass: the screen says so, and closes on resume once the
 * file is there, so that GameActivity's resume starts the game.
 */
public class DownloaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // The string is found by name; a missing name gives id 0, and setText then throws.
        text.setText(DragonApplication.getInstance().getResourceId("downloader_missing", "string"));
        setContentView(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a file that arrived while the screen was away closes it.
        if (DownloadableResources.areOk(this)) {
            finish();
        }
    }
}
