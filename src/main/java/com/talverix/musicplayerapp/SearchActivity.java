package com.talverix.musicplayerapp;

import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;

public class SearchActivity extends AppCompatActivity {

    public static Bitmap backgroundBitmap;
}
