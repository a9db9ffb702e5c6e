package com.talverix.musicplayerapp.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.talverix.musicplayerapp.Beans.AlbumBeanNew;

import java.util.ArrayList;

/**
 * Reads the albums of the media library with their artist, song count and first year.
 */
public class AlbumLoader {

    /** sortOrder is an order of the albums table, such as album_key, or null for its default. */
    public static ArrayList<AlbumBeanNew> getAlbums(Context context, String sortOrder) {
        ArrayList<AlbumBeanNew> albums = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ARTIST_ID,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.FIRST_YEAR},
                null, null, sortOrder);
        if (cursor == null) {
            return albums;
        }
        while (cursor.moveToNext()) {
            albums.add(new AlbumBeanNew(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getLong(3), cursor.getInt(4), cursor.getInt(5), 0, 0));
        }
        cursor.close();
        return albums;
    }
}
