package com.talverix.musicplayerapp.listeners;

/**
 * A tab of the main screen that MainActivity tells of the back key before it acts on it itself.
 */
public interface MainTabListener {

    void onBackPressed();
}
