/*
 * Writes playlist names to the media library: createPlaylist inserts a row and reads the new id
 * from the returned uri, while renamePlaylist updates the name of the row with a given id.
 */
package com.talverix.musicplayerapp.playlist;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Creates and renames playlists in the media library.
 */
public class PlaylistCreator {

    /** The new playlist's id, or -1 when the media library refuses it. */
    public static long createPlaylist(Context context, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // insert answers with the new row's uri, whose last segment parseId reads as the id; a
        // null uri means nothing was inserted.
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    public static void renamePlaylist(Context context, String name, long id) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(id)});
    }
}
