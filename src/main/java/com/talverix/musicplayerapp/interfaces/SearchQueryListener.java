package com.talverix.musicplayerapp.interfaces;

/**
 * A page of the search screen: it shows what matches the text the user types.
 */
public interface SearchQueryListener {

    void onSearchQuery(String query);
}
