/*
 * Stand-in for the device's media library (the MediaStore provider that Android itself runs).
 * Not part of the app: a small ContentProvider over SQLite, registered under the authority "media"
 * by the start example and the tests, so that the app's MediaStore queries and edits run here.
 * It serves audio media, artists, albums, genres with their members and playlists with their
 * members, with the MediaStore column names, and passes projections, selections and sort orders
 * on to SQLite.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, ARTISTS = 3, ALBUMS = 4, GENRES = 5, GENRE_MEMBERS = 6,
            PLAYLISTS = 7, PLAYLIST_ID = 8, PLAYLIST_MEMBERS = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The first segment is a wildcard, so every volume name reaches the same tables, whereas
        // Android's provider keeps the internal and external volumes in separate databases.
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    private static final String AUDIO_COLUMNS = "_data, _display_name, title, title_key, artist, artist_id, artist_key,"
            + " album, album_id, album_key, genre, genre_id, duration, date_added, date_modified, mime_type, _size,"
            + " track, year, composer, is_music, is_ringtone, is_alarm, is_notification, is_podcast";

    /** Gives a song the id of the artist, album or genre of that name, or a new one. */
    private static String assignId(String name, String id) {
        return id + " = CASE WHEN NEW." + name + " IS NULL THEN NULL ELSE COALESCE((SELECT " + id + " FROM audio WHERE "
                + name + " = NEW." + name + " AND _id != NEW._id AND " + id + " IS NOT NULL LIMIT 1),"
                + " (SELECT IFNULL(MAX(" + id + "), 0) + 1 FROM audio)) END";
    }

    private static final String ASSIGN_IDS = " BEGIN UPDATE audio SET " + assignId("artist", "artist_id") + ", "
            + assignId("album", "album_id") + ", " + assignId("genre", "genre_id") + ","
            + " title_key = lower(NEW.title), artist_key = lower(NEW.artist), album_key = lower(NEW.album)"
            + " WHERE _id = NEW._id; END";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name makes SQLiteOpenHelper keep the data in memory, so each provider
        // instance starts with an empty library that is lost with it, unlike Android's provider,
        // which keeps its library in a database file on the device.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT,"
                        + " album_id INTEGER, album_key TEXT, genre TEXT, genre_id INTEGER, duration INTEGER,"
                        + " date_added INTEGER DEFAULT (strftime('%s','now')), date_modified INTEGER, mime_type TEXT,"
                        + " _size INTEGER, track INTEGER, year INTEGER, composer TEXT, is_music INTEGER DEFAULT 1,"
                        + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                        + " is_podcast INTEGER DEFAULT 0)");
                db.execSQL("CREATE TRIGGER audio_insert AFTER INSERT ON audio" + ASSIGN_IDS);
                db.execSQL("CREATE TRIGGER audio_update AFTER UPDATE OF title, artist, album, genre ON audio" + ASSIGN_IDS);
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio WHERE is_music != 0 GROUP BY artist_id");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key, artist, artist_id,"
                        + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear"
                        + " FROM audio WHERE is_music != 0 GROUP BY album_id");
                db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio"
                        + " WHERE genre_id IS NOT NULL GROUP BY genre_id");
                db.execSQL("CREATE VIEW genre_members AS SELECT _id, _id AS audio_id, " + AUDIO_COLUMNS + " FROM audio");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                        + " date_added INTEGER DEFAULT (strftime('%s','now')), date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW playlist_audio AS SELECT m._id AS _id, m.audio_id, m.playlist_id, m.play_order, "
                        + AUDIO_COLUMNS.replaceAll("(\\w+)", "a.$1") + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
                db.execSQL("CREATE TRIGGER audio_delete AFTER DELETE ON audio"
                        + " BEGIN DELETE FROM playlist_members WHERE audio_id = OLD._id; END");
                db.execSQL("CREATE TRIGGER playlist_delete AFTER DELETE ON playlists"
                        + " BEGIN DELETE FROM playlist_members WHERE playlist_id = OLD._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table or view a uri names, and the condition its path adds: {table, where, arg}. */
    private static String[] target(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO: return new String[]{"audio", null, null};
            case AUDIO_ID: return new String[]{"audio", "_id = ?", uri.getLastPathSegment()};
            case ARTISTS: return new String[]{"artists", null, null};
            case ALBUMS: return new String[]{"albums", null, null};
            case GENRES: return new String[]{"genres", null, null};
            case GENRE_MEMBERS: return new String[]{"genre_members", "genre_id = ?", uri.getPathSegments().get(3)};
            case PLAYLISTS: return new String[]{"playlists", null, null};
            case PLAYLIST_ID: return new String[]{"playlists", "_id = ?", uri.getLastPathSegment()};
            case PLAYLIST_MEMBERS: return new String[]{"playlist_members", "playlist_id = ?", uri.getPathSegments().get(3)};
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static String where(String[] target, String selection) {
        if (target[1] == null) return selection;
        return selection == null || selection.isEmpty() ? target[1] : target[1] + " AND (" + selection + ")";
    }

    private static String[] args(String[] target, String[] selectionArgs) {
        if (target[1] == null) return selectionArgs;
        String[] all = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        all[0] = target[2];
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        String table = "playlist_members".equals(target[0]) ? "playlist_audio" : target[0];
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where(target, selection),
                args(target, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = target(uri);
        ContentValues row = new ContentValues(values);
        if ("playlist_members".equals(target[0])) row.put("playlist_id", Long.parseLong(target[2]));
        long id = helper.getWritableDatabase().insert(target[0], null, row);
        if (id < 0) return null;
        changed(uri);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        int count = helper.getWritableDatabase().delete(target[0], where(target, selection), args(target, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        int count = helper.getWritableDatabase().update(target[0], values, where(target, selection), args(target, selectionArgs));
        changed(uri);
        return count;
    }

    private void changed(Uri uri) {
        Context context = getContext();
        if (context != null) context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Every uri gets a null type here, whereas Android's provider returns the MIME types of its
     * audio and playlist uris.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
