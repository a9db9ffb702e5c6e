package com.talverix.musicplayerapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

/**
 * Shares the given files (the chosen songs and an image of them) with the app's link through the
 * system chooser, titled with the tag the dialog is shown under. While the chooser is open the
 * dialog covers the screen with a blurred copy of the caller's background, as the app's other
 * dialogs do, and it closes when the user comes back.
 */
public class ShareDialog extends DialogFragment {
    final String playUrl;
    private final View background;
    private final Bitmap backgroundBitmap;
    private final ArrayList<Uri> uris;
    private boolean chooserShown;

    /**
     * Used when the FragmentManager restores the dialog after its activity was re-created. It has
     * lost what it shares then, so it closes at once.
     */
    public ShareDialog() {
        this(null, null, null, null);
    }

    public ShareDialog(String playUrl, View background, ArrayList<Uri> uris) {
        this(playUrl, background, null, uris);
    }

    public ShareDialog(String playUrl, Bitmap background, ArrayList<Uri> uris) {
        this(playUrl, null, background, uris);
    }

    private ShareDialog(String playUrl, View background, Bitmap backgroundBitmap, ArrayList<Uri> uris) {
        this.playUrl = playUrl;
        this.background = background;
        this.backgroundBitmap = backgroundBitmap;
        this.uris = uris;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chooserShown = savedInstanceState != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        ImageView backdrop = new ImageView(getActivity());
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        dialog.setContentView(backdrop);
        if (background != null) {
            Blurry.with(getActivity()).radius(7).sampling(8).async().capture(background).into(backdrop);
        } else if (backgroundBitmap != null) {
            Blurry.with(getActivity()).radius(7).sampling(8).async().from(backgroundBitmap).into(backdrop);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chooserShown) {
            dismiss();
            return;
        }
        chooserShown = true;
        startActivity(Intent.createChooser(shareIntent(), getTag()));
    }

    /**
     * The files go as streams of any type, with the app's link as the text.
     */
    Intent shareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, playUrl);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
