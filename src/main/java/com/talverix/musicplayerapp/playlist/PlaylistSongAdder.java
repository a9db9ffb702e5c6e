package com.talverix.musicplayerapp.playlist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.Set;

/**
 * Adds songs to, and removes them from, a playlist of the media library.
 */
public class PlaylistSongAdder {

    /**
     * Appends the songs that the playlist does not hold yet, in the given order. The callers pass
     * the playlist's current songs together with the new ones, so those already in it are skipped.
     */
    public static void addToPlaylist(Context context, long[] songIds, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Set<Long> members = new HashSet<>();
        int playOrder = 0;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                members.add(cursor.getLong(0));
                playOrder = Math.max(playOrder, cursor.getInt(1) + 1);
            }
            cursor.close();
        }
        for (long songId : songIds) {
            if (members.add(songId)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder++);
                resolver.insert(uri, values);
            }
        }
    }

    public static void removeSongFromPlaylist(Context context, long songId, long playlistId) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{String.valueOf(songId)});
    }
}
