package com.talverix.musicplayerapp.Beans;

/**
 * A playlist of the media library, or one of the built-in lists that PlaylistLoader puts first.
 */
public class Playlist {

    public final long id;
    public final String name;
    private long dateAdded;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Seconds since the epoch; 0 for the built-in lists. */
    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }
}
