package com.talverix.musicplayerapp.interfaces;

/**
 * The albums page of the search screen: it shows the albums whose title holds the typed text.
 */
public interface SearchListener {

    void filterAlbums(String text);
}
