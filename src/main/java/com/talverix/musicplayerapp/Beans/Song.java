package com.talverix.musicplayerapp.Beans;

/**
 * One song of the media library. start and end mark the part of the title that matched a search,
 * 0 and 0 when nothing is highlighted. isSelected is the tick of the song pickers.
 */
public class Song {

    private final long id;
    private final String title;
    private final int start;
    private final int end;
    private final String artist;
    private final String album;
    private final String genre;
    private final long length;
    private final Long dateAdded;
    private final String data;
    private final long albumId;
    private final long size;
    private final long artistId;
    public boolean isSelected;

    public Song(long id, String title, int start, int end, String artist, String album, String genre, long length,
                Long dateAdded, String data, long albumId, long size, long artistId) {
        this.id = id;
        this.title = title;
        this.start = start;
        this.end = end;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.length = length;
        this.dateAdded = dateAdded;
        this.data = data;
        this.albumId = albumId;
        this.size = size;
        this.artistId = artistId;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /** The genre's name, or null where the media library keeps no genre with its songs. */
    public String getGenre() {
        return genre;
    }

    /** The duration in milliseconds. */
    public long getLength() {
        return length;
    }

    /** Seconds since the epoch, as the media library stores it. */
    public Long getDateAdded() {
        return dateAdded;
    }

    /** The path of the song's file. */
    public String getData() {
        return data;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getSize() {
        return size;
    }

    public long getArtistId() {
        return artistId;
    }
}
