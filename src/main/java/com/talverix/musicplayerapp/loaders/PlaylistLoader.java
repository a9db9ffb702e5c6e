/*
 * Reads the playlists of the media library through one private query, which turns each row of id,
 * name and date added into a Playlist in the library's default playlist order. getPlaylists can
 * put three built-in lists with negative ids before the stored ones. getPlaylist narrows the same
 * query to one id, and deletePlaylist removes a row by its id.
 */
package com.talverix.musicplayerapp.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads, and deletes, the playlists of the media library.
 */
public class PlaylistLoader {

    private static final String[] PROJECTION = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME,
            MediaStore.Audio.Playlists.DATE_ADDED};

    /**
     * The playlists by name. With withDefaults the three built-in lists come first, in the order the
     * screens expect: most played, recently added, recently played.
     */
    public static List<Playlist> getPlaylists(Context context, boolean withDefaults) {
        List<Playlist> playlists = new ArrayList<>();
        if (withDefaults) {
            // The negative ids -1, -2 and -3 mark the built-in lists, which have no row in the
            // media library.
            playlists.add(new Playlist(-1, context.getString(R.string.Most_played)));
            playlists.add(new Playlist(-2, context.getString(R.string.Recently_added)));
            playlists.add(new Playlist(-3, context.getString(R.string.Recently_played)));
        }
        playlists.addAll(query(context, null, null));
        return playlists;
    }

    /** The playlist with this id, or null when there is none. */
    public static Playlist getPlaylist(Context context, long id) {
        List<Playlist> playlists = query(context, MediaStore.Audio.Playlists._ID + " = ?",
                new String[]{String.valueOf(id)});
        // The id selects at most one row, so the list holds zero playlists or one.
        return playlists.isEmpty() ? null : playlists.get(0);
    }

    public static void deletePlaylist(Context context, long id) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(id)});
    }

    private static List<Playlist> query(Context context, String selection, String[] selectionArgs) {
        List<Playlist> playlists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                PROJECTION, selection, selectionArgs, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
        // A null cursor, when the resolver gives no answer, yields an empty list, so getPlaylists
        // still returns the built-in lists.
        if (cursor == null) {
            return playlists;
        }
        while (cursor.moveToNext()) {
            // The indexes 0, 1 and 2 follow the column order of PROJECTION, so the two must change
            // together.
            Playlist playlist = new Playlist(cursor.getLong(0), cursor.getString(1));
            playlist.setDateAdded(cursor.getLong(2));
            playlists.add(playlist);
        }
        cursor.close();
        return playlists;
    }
}
