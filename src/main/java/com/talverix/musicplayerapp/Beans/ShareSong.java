package com.talverix.musicplayerapp.Beans;

import android.graphics.drawable.Drawable;

/**
 * One row of the share-several-songs dialog: the song's art, its "Listening to" text in HTML and
 * the path of its file.
 */
public class ShareSong {

    private Drawable drawable;
    private String text;
    private String data;

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
