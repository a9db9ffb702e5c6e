package com.talverix.musicplayerapp.interfaces;

/**
 * The artists page of the search screen: it shows the artists whose name holds the typed text.
 */
public interface ArtistFilterable extends SearchQueryListener {

    void filter(String text);

    @Override
    default void onSearchQuery(String query) {
        filter(query);
    }
}
