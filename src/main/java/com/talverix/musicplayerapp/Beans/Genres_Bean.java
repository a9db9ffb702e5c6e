package com.talverix.musicplayerapp.Beans;

/**
 * A genre of the media library.
 */
public class Genres_Bean {

    private final long genreId;
    private final String genereName;

    public Genres_Bean(long genreId, String genereName) {
        this.genreId = genreId;
        this.genereName = genereName;
    }

    public long getGenreId() {
        return genreId;
    }

    public String getGenereName() {
        return genereName;
    }
}
