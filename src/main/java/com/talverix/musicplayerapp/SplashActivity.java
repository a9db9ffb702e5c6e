/*
 * Gets the audio read permission for the running API level, asking for it if needed, then scans
 * external storage into the shared song list. A denied or cancelled request shows the splash
 * message instead of continuing.
 */
package com.talverix.musicplayerapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.LocaleHelper;

/**
 * The launcher. Loads the media library into AppData.allSongs, then opens MainActivity and
 * finishes. With an empty library it stays and says so, so that the empty-library redirect of
 * the Songs tab cannot loop.
 */
public class SplashActivity extends AppCompatActivity {

    private static final int STORAGE_PERMISSION = 1;

    /**
     * From API 33 audio is read with READ_MEDIA_AUDIO, and before that with READ_EXTERNAL_STORAGE.
     */
    private static String storagePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Set on every creation of this screen, before the permission check.
        AppData.justLaunched = true;
        if (ContextCompat.checkSelfPermission(this, storagePermission()) == PackageManager.PERMISSION_GRANTED) {
            loadLibrary();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{storagePermission()}, STORAGE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is cancelled, which shows the message as a denial
        // does.
        if (requestCode == STORAGE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadLibrary();
        } else {
            findViewById(R.id.splash_message).setVisibility(View.VISIBLE);
        }
    }

    /**
     * For a storage path of /storage/emulated/0 the split gives "", "storage", "emulated", "0", so
     * the scan root is /storage.
     */
    private void loadLibrary() {
        // The scan starts at the first path segment of the external storage, as the tabs' rescans do.
        String root = "/" + Environment.getExternalStorageDirectory().getAbsolutePath().split("/")[1];
        // Clearing first keeps a repeated load from adding the same songs twice.
        AppData.allSongs.clear();
        AppData.allSongs.addAll(AppData.getSongsInPath(this, root, true));
        if (AppData.allSongs.isEmpty()) {
            findViewById(R.id.splash_message).setVisibility(View.VISIBLE);
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps back from MainActivity from returning here.
        finish();
    }
}
