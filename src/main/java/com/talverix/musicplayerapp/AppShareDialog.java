package com.talverix.musicplayerapp;

import android.content.Intent;
import android.view.View;

import com.music.nicatsoft.R;

/**
 * Shares the app's link ("invite friends") through the system chooser, over a blurred copy of the
 * caller's background.
 */
public class AppShareDialog extends ShareDialog {

    public AppShareDialog() {
    }

    public AppShareDialog(String playUrl, View background) {
        super(playUrl, background, null);
    }

    @Override
    Intent shareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, playUrl);
        return intent;
    }
}
