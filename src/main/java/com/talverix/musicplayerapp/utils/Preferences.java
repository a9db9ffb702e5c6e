package com.talverix.musicplayerapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The settings the screens read and write, kept in the app's "MUSIC_PLAYER" SharedPreferences, the
 * file that also holds the equalizer settings. Sort types and orders start at 1 (title or name,
 * ascending).
 */
public class Preferences {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("MUSIC_PLAYER", Context.MODE_PRIVATE);
    }

    private static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    private static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /** The drawable behind the screens and dialogs; 0, no background, until one is chosen. */
    public int getBackgroundResource(Context context) {
        return getInt(context, "THEME_BACKGROUND", 0);
    }

    public static void setBackgroundResource(Context context, int resId) {
        putInt(context, "THEME_BACKGROUND", resId);
    }

    /** The order of the song lists: 1 title, 2 artist, 3 album, 5 date added, 6 most played. */
    public static int getSongSortType(Context context) {
        return getInt(context, "SONG_SORT_TYPE", 1);
    }

    public static void setSongSortType(Context context, int sortType) {
        putInt(context, "SONG_SORT_TYPE", sortType);
    }

    /** 1 ascending, 2 descending, for the song lists. */
    public static int getSongSortOrder(Context context) {
        return getInt(context, "SONG_SORT_ORDER", 1);
    }

    public static void setSongSortOrder(Context context, int sortOrder) {
        putInt(context, "SONG_SORT_ORDER", sortOrder);
    }

    /** The order of the artists tab: 1 artist, 2 tracks, 3 albums. */
    public static int getArtistListSortType(Context context) {
        return getInt(context, "ARTIST_LIST_SORT_TYPE", 1);
    }

    public static void setArtistListSortType(Context context, int sortType) {
        putInt(context, "ARTIST_LIST_SORT_TYPE", sortType);
    }

    public static int getArtistListSortOrder(Context context) {
        return getInt(context, "ARTIST_LIST_SORT_ORDER", 1);
    }

    public static void setArtistListSortOrder(Context context, int sortOrder) {
        putInt(context, "ARTIST_LIST_SORT_ORDER", sortOrder);
    }

    /** The order of the albums tab: 1 album, 2 tracks, 3 year, 4 artist. */
    public static int getAlbumSortBy(Context context) {
        return getInt(context, "ALBUM_LIST_SORT_BY", 1);
    }

    public static void setAlbumSortBy(Context context, int sortBy) {
        putInt(context, "ALBUM_LIST_SORT_BY", sortBy);
    }

    /** The direction of the albums tab and of the songs of an album. */
    public static int getAlbumSortOrder(Context context) {
        return getInt(context, "ALBUM_SORT_ORDER", 1);
    }

    public static void setAlbumSortOrder(Context context, int sortOrder) {
        putInt(context, "ALBUM_SORT_ORDER", sortOrder);
    }

    /** The order of the songs of an album, with the codes of getSongSortType. */
    public static int getAlbumSortType(Context context) {
        return getInt(context, "ALBUM_SORT_TYPE", 1);
    }

    public static void setAlbumSortType(Context context, int sortType) {
        putInt(context, "ALBUM_SORT_TYPE", sortType);
    }

    /** The order of the songs of an artist. */
    public static int getArtistSortType(Context context) {
        return getInt(context, "ARTIST_SORT_TYPE", 1);
    }

    public static void setArtistSortType(Context context, int sortType) {
        putInt(context, "ARTIST_SORT_TYPE", sortType);
    }

    public static int getArtistSortOrder(Context context) {
        return getInt(context, "ARTIST_SORT_ORDER", 1);
    }

    public static void setArtistSortOrder(Context context, int sortOrder) {
        putInt(context, "ARTIST_SORT_ORDER", sortOrder);
    }

    /** The order of the songs of a genre. */
    public static int getGenreSortType(Context context) {
        return getInt(context, "GENRE_SORT_TYPE", 1);
    }

    public static void setGenreSortType(Context context, int sortType) {
        putInt(context, "GENRE_SORT_TYPE", sortType);
    }

    public static int getGenreSortOrder(Context context) {
        return getInt(context, "GENRE_SORT_ORDER", 1);
    }

    public static void setGenreSortOrder(Context context, int sortOrder) {
        putInt(context, "GENRE_SORT_ORDER", sortOrder);
    }

    /** The order of the playlists tab (1 name, 2 date added) and of the songs of a playlist. */
    public static int getPlaylistSortType(Context context) {
        return getInt(context, "PLAYLIST_SORT_TYPE", 1);
    }

    public static void setPlaylistSortType(Context context, int sortType) {
        putInt(context, "PLAYLIST_SORT_TYPE", sortType);
    }

    public static int getPlaylistSortOrder(Context context) {
        return getInt(context, "PLAYLIST_SORT_ORDER", 1);
    }

    public static void setPlaylistSortOrder(Context context, int sortOrder) {
        putInt(context, "PLAYLIST_SORT_ORDER", sortOrder);
    }

    /** 1 is the standard layout of the song screens; Setting chooses it. */
    public static int getLayoutType(Context context) {
        return getInt(context, "LAYOUT_TYPE", 1);
    }

    public static void setLayoutType(Context context, int layoutType) {
        putInt(context, "LAYOUT_TYPE", layoutType);
    }

    /** The columns of the genre grid: 2 gives three, any other value two. */
    public static int getGridType(Context context) {
        return getInt(context, "GRID_TYPE", 1);
    }

    public static void setGridType(Context context, int gridType) {
        putInt(context, "GRID_TYPE", gridType);
    }

    /** The language code LocaleHelper applies; empty for the device's language. */
    public static String getLanguage(Context context) {
        return prefs(context).getString("LANGUAGE", "");
    }

    public static void setLanguage(Context context, String language) {
        prefs(context).edit().putString("LANGUAGE", language).apply();
    }

    /** How often the songs tab was opened, for the rating prompt. */
    public static int getLaunchCount(Context context) {
        return getInt(context, "LAUNCH_COUNT", 0);
    }

    public static void setLaunchCount(Context context, int count) {
        putInt(context, "LAUNCH_COUNT", count);
    }

    public static int getRatePromptCount(Context context) {
        return getInt(context, "RATE_PROMPT_COUNT", 0);
    }

    public static void setRatePromptCount(Context context, int count) {
        putInt(context, "RATE_PROMPT_COUNT", count);
    }

    public static boolean isRated(Context context) {
        return getBoolean(context, "RATED");
    }

    public static void setRated(Context context, boolean rated) {
        putBoolean(context, "RATED", rated);
    }

    public static void setRatingReminder(Context context, boolean remind) {
        putBoolean(context, "RATING_REMINDER", remind);
    }

    /** The user's country, by default the country of the device's language. */
    public static String getCountryCode(Context context) {
        return prefs(context).getString("COUNTRY_CODE", Locale.getDefault().getCountry());
    }

    /** Whether the user has paid to remove the ads; nothing here sells that, so it stays false. */
    public static boolean isAdFree(Context context) {
        return getBoolean(context, "AD_FREE");
    }

    public static boolean isShuffleOn(Context context) {
        return getBoolean(context, "SHUFFLE");
    }

    public static void setShuffleOn(Context context, boolean on) {
        putBoolean(context, "SHUFFLE", on);
    }

    /** The row of the playing song in the list that started it. */
    public static int getCurrentSongIndex(Context context) {
        return getInt(context, "CURRENT_SONG_INDEX", 0);
    }

    public static void setCurrentSongIndex(Context context, int index) {
        putInt(context, "CURRENT_SONG_INDEX", index);
    }

    /** Where playback of the last song stopped, in milliseconds; 0 when nothing was played. */
    public static long getPlaybackPosition(Context context) {
        return getLong(context, "PLAYBACK_POSITION");
    }

    public static void setPlaybackPosition(Context context, long position) {
        putLong(context, "PLAYBACK_POSITION", position);
    }

    /** The id of the song played last, which the songs tab parks in the mini player. */
    public static long getLastSongId(Context context) {
        return getLong(context, "LAST_SONG_ID");
    }

    public static void setLastSongId(Context context, long songId) {
        putLong(context, "LAST_SONG_ID", songId);
    }
}
