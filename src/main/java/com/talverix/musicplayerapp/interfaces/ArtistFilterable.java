package com.talverix.musicplayerapp.interfaces;

/**
 * The artists page of the search screen: it shows the artists whose name holds the typed text.
 */
public interface ArtistFilterable {

    void filter(String text);
}
