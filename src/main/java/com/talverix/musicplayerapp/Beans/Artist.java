package com.talverix.musicplayerapp.Beans;

/**
 * An artist of the media library. start and end mark the part of the name that matched a search.
 */
public class Artist {

    public final long id;
    public final String name;
    public final int albumCount;
    public final int songCount;
    public final int start;
    public final int end;

    public Artist(long id, String name, int albumCount, int songCount, int start, int end) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.songCount = songCount;
        this.start = start;
        this.end = end;
    }
}
