package com.talverix.musicplayerapp.interfaces;

/**
 * A results page of the search screen: it shows what matches the typed text. The search screen
 * hands each typed text to its pages through this one call; the artist and album pages take it
 * under their own names (ArtistFilterable, SearchListener).
 */
public interface SearchQueryListener {

    void onSearchQuery(String query);
}
