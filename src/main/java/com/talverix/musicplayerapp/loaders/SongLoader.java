package com.talverix.musicplayerapp.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.talverix.musicplayerapp.Beans.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads songs from the media library. The other loaders share getSongs, which turns the rows of any
 * audio uri into Songs.
 */
public class SongLoader {

    /** Only music, not ringtones, alarms or notification sounds. */
    public static final String IS_MUSIC = MediaStore.Audio.Media.IS_MUSIC + " != 0";

    public static ArrayList<Song> getArtistSongs(Context context, long artistId, String sortOrder) {
        return getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                IS_MUSIC + " AND " + MediaStore.Audio.Media.ARTIST_ID + " = ?",
                new String[]{String.valueOf(artistId)}, sortOrder);
    }

    /** The song with this id, or null when the media library no longer holds it. */
    public static Song getSong(Context context, long id) {
        List<Song> songs = getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)},
                null);
        return songs.isEmpty() ? null : songs.get(0);
    }

    /**
     * The songs of the rows that uri, selection and sortOrder give. idColumn names the column that
     * holds the song's id: _id for audio media, audio_id for the members of a playlist or genre.
     * The genre column exists from API 30; before it songs carry no genre.
     */
    public static ArrayList<Song> getSongs(Context context, Uri uri, String idColumn, String selection,
                                           String[] selectionArgs, String sortOrder) {
        List<String> projection = new ArrayList<>(Arrays.asList(idColumn, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ARTIST_ID));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            projection.add(MediaStore.Audio.Media.GENRE);
        }
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, projection.toArray(new String[0]), selection,
                selectionArgs, sortOrder);
        if (cursor == null) {
            return songs;
        }
        int genre = cursor.getColumnIndex(MediaStore.Audio.Media.GENRE);
        while (cursor.moveToNext()) {
            songs.add(new Song(cursor.getLong(0), cursor.getString(1), 0, 0, cursor.getString(2),
                    cursor.getString(3), genre < 0 ? null : cursor.getString(genre), cursor.getLong(4),
                    cursor.getLong(5), cursor.getString(6), cursor.getLong(7), cursor.getLong(8),
                    cursor.getLong(9)));
        }
        cursor.close();
        return songs;
    }
}
