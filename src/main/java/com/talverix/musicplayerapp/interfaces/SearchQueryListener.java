package com.talverix.musicplayerapp.interfaces;

/**
 * The songs page of the search screen: it shows the songs whose title holds the typed text.
 */
public interface SearchQueryListener {

    void onSearchQuery(String query);
}
