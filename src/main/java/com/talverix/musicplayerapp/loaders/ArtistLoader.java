package com.talverix.musicplayerapp.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.talverix.musicplayerapp.Beans.Artist;

import java.util.ArrayList;

/**
 * Reads the artists of the media library with their album and song counts.
 */
public class ArtistLoader {

    /** sortOrder is an order of the artists table, such as artist_key, or null for its default. */
    public static ArrayList<Artist> getArtists(Context context, String sortOrder) {
        ArrayList<Artist> artists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                null, null, sortOrder);
        if (cursor == null) {
            return artists;
        }
        while (cursor.moveToNext()) {
            artists.add(new Artist(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), 0, 0));
        }
        cursor.close();
        return artists;
    }
}
