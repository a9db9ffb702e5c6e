package com.talverix.musicplayerapp.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.loaders.SongLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The play history, kept in the app's own database: how often each song was played and which was
 * played last. It gives the built-in lists most played and recently played.
 */
public class MediaLoader {

    /** Counts one play of the song and makes it the most recent one. */
    public void addPlayedSong(Context context, long songId) {
        SQLiteDatabase db = new History(context).getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO history (song_id) VALUES (?)", new Object[]{songId});
        db.execSQL("UPDATE history SET play_count = play_count + 1,"
                + " last_played = (SELECT MAX(last_played) FROM history) + 1 WHERE song_id = ?", new Object[]{songId});
        db.close();
    }

    /** The played songs, the most often played first. */
    public ArrayList<Song> getMostPlayedSongs(Context context) {
        return getPlayedSongs(context, "play_count DESC, last_played DESC");
    }

    /** The played songs, the last played first. */
    public ArrayList<Song> getRecentlyPlayedSongs(Context context) {
        return getPlayedSongs(context, "last_played DESC");
    }

    /** The played songs in the given order, leaving out those the media library no longer holds. */
    private ArrayList<Song> getPlayedSongs(Context context, String orderBy) {
        Map<Long, Song> library = new HashMap<>();
        for (Song song : SongLoader.getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, SongLoader.IS_MUSIC, null, null)) {
            library.put(song.getId(), song);
        }
        ArrayList<Song> songs = new ArrayList<>();
        SQLiteDatabase db = new History(context).getReadableDatabase();
        Cursor cursor = db.query("history", new String[]{"song_id"}, null, null, null, null, orderBy);
        while (cursor.moveToNext()) {
            Song song = library.get(cursor.getLong(0));
            if (song != null) {
                songs.add(song);
            }
        }
        cursor.close();
        db.close();
        return songs;
    }

    /** last_played counts up with each play, so the order of plays survives plays within a millisecond. */
    private static class History extends SQLiteOpenHelper {

        History(Context context) {
            super(context.getApplicationContext(), "history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history (song_id INTEGER PRIMARY KEY, play_count INTEGER NOT NULL DEFAULT 0,"
                    + " last_played INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
