/*
 * Holds a genre's id and name, both fixed at construction and read through the two getters.
 */
package com.talverix.musicplayerapp.Beans;

/**
 * A genre of the media library.
 */
public class Genres_Bean {

    private final long genreId;
    private final String genreName;

    public Genres_Bean(long genreId, String genreName) {
        this.genreId = genreId;
        this.genreName = genreName;
    }

    public long getGenreId() {
        return genreId;
    }

    public String getGenreName() {
        return genreName;
    }
}
