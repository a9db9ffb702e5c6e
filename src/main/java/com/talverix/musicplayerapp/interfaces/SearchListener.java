package com.talverix.musicplayerapp.interfaces;

/**
 * The albums page of the search screen: it shows the albums whose title holds the typed text.
 */
public interface SearchListener extends SearchQueryListener {

    void filterAlbums(String text);

    @Override
    default void onSearchQuery(String query) {
        filterAlbums(query);
    }
}
