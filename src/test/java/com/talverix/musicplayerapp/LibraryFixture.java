package com.talverix.musicplayerapp;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.talverix.musicplayerapp.Beans.Song;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The media stand-in with songs in it, for the tests and the start. */
public final class LibraryFixture {

    /** Registers the media stand-in, grants the storage permissions and gives the app's context. */
    public static Context start() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
        return RuntimeEnvironment.getApplication();
    }

    /** Adds a song of three minutes to the media library, playable by the player, and gives its id. */
    public static long addSong(Context context, String title, String artist, String album, String genre, String path) {
        return addSong(context, title, artist, album, genre, 180000, path);
    }

    /**
     * Adds a song to the media library and gives its id. A relative path lies under the external
     * storage, where an empty file is made for it.
     */
    public static long addSong(Context context, String title, String artist, String album, String genre, long duration, String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(Environment.getExternalStorageDirectory(), path);
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.GENRE, genre);
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DURATION, duration);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The shadow MediaPlayer plays only the sources it was told of.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        return ContentUris.parseId(uri);
    }

    public static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }
}
