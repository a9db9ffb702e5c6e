package com.talverix.musicplayerapp;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The grid layout of the app's RecyclerViews, with spanCount columns.
 */
public class MyGridLayoutManager extends GridLayoutManager {

    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
