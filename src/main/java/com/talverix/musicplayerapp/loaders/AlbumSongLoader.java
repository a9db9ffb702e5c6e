/*
 * Fetches the music songs of one album by handing SongLoader.getSongs a media query narrowed to
 * that album's id, in the caller's sortOrder.
 */
package com.talverix.musicplayerapp.loaders;

import android.content.Context;
import android.provider.MediaStore;

import com.talverix.musicplayerapp.Beans.Song;

import java.util.ArrayList;

/**
 * Reads the songs of one album.
 */
public class AlbumSongLoader {

    public static ArrayList<Song> getAlbumSongs(Context context, long albumId, String sortOrder) {
        // _ID is the id column here because the rows come from the audio media table itself, not
        // from a members table.
        return SongLoader.getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                SongLoader.IS_MUSIC + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?",
                new String[]{String.valueOf(albumId)}, sortOrder);
    }
}
