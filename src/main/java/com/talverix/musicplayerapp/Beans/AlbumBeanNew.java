package com.talverix.musicplayerapp.Beans;

/**
 * An album of the media library. start and end mark the part of the title that matched a search.
 */
public class AlbumBeanNew {

    public final long id;
    public final String title;
    public final String artistName;
    public final long artistId;
    public final int songCount;
    public final int year;
    public final int start;
    public final int end;

    public AlbumBeanNew(long id, String title, String artistName, long artistId, int songCount, int year, int start,
                        int end) {
        this.id = id;
        this.title = title;
        this.artistName = artistName;
        this.artistId = artistId;
        this.songCount = songCount;
        this.year = year;
        this.start = start;
        this.end = end;
    }
}
