package com.talverix.musicplayerapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.talverix.musicplayerapp.loaders.SongLoader;

/**
 * Edits names and tags in the media library. Each call answers false when no song changed, for
 * example when the device does not let the app write another app's media.
 */
public class ArtistEditor {

    /**
     * Gives every song of the artist the new artist name, in the media library and in
     * AppData.allSongs, from which the Songs tab reloads.
     */
    public static boolean renameArtist(Context context, long artistId, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ARTIST, name);
        boolean renamed = update(context, values, MediaStore.Audio.Media.ARTIST_ID, artistId);
        for (int i = 0; renamed && i < AppData.allSongs.size(); i++) {
            if (AppData.allSongs.get(i).getArtistId() == artistId) {
                AppData.allSongs.set(i, SongLoader.getSong(context, AppData.allSongs.get(i).getId()));
            }
        }
        return renamed;
    }

    /** Gives every song of the album the new album name. */
    public static boolean renameAlbum(Context context, long albumId, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM, name);
        return update(context, values, MediaStore.Audio.Media.ALBUM_ID, albumId);
    }

    public static boolean updateTrackInfo(Context context, long songId, String title, String artist, String album) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        return update(context, values, MediaStore.Audio.Media._ID, songId);
    }

    private static boolean update(Context context, ContentValues values, String idColumn, long id) {
        try {
            return context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    idColumn + " = ?", new String[]{String.valueOf(id)}) > 0;
        } catch (SecurityException | UnsupportedOperationException e) {
            e.printStackTrace();
            return false;
        }
    }
}
