package com.talverix.musicplayerapp;

import android.support.v7.app.AppCompatActivity;

public class Play extends AppCompatActivity {
}
