package com.talverix.musicplayerapp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.talverix.musicplayerapp.Beans.Song;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The media stand-in with songs in it, for the tests. */
public final class LibraryFixture {

    /** Registers the media stand-in and gives the app's context. */
    public static Context start() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        return RuntimeEnvironment.getApplication();
    }

    /** Adds a song to the media library and gives its id. */
    public static long addSong(Context context, String title, String artist, String album, String genre, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.GENRE, genre);
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DURATION, 180000);
        return ContentUris.parseId(context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    public static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }
}
