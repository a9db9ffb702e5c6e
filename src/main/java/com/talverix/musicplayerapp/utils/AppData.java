package com.talverix.musicplayerapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Genres_Bean;
import com.talverix.musicplayerapp.Beans.Playlist;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.loaders.SongLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The state the screens share: the library, the songs handed to the player, the playlists and
 * flags, and the library queries that need no loader of their own.
 */
public class AppData {

    /** The action that starts MusicService in the foreground. */
    public static final String ACTION_START_SERVICE = "net.innova_bd.www.musicplayerclient.action.startforeground";
    /** Set on that start by a screen that asked to play the songs it left in currentSongs. */
    public static final String EXTRA_PLAY = "play";

    /** The whole library, filled by the start and again after edits and deletes. */
    public static ArrayList<Song> allSongs = new ArrayList<>();
    /** The songs a screen shows and hands to the player, and the index to start from. */
    public static List<Song> currentSongs = new ArrayList<>();
    public static int playPosition;
    /** The playlists tab's list: the three built-in lists, then userPlaylists. */
    public static ArrayList<Playlist> allPlaylists = new ArrayList<>();
    public static ArrayList<Playlist> userPlaylists = new ArrayList<>();

    /** The art shown for a song without its own; defaultArtIndex picks one. */
    public static final int[] defaultArts = {R.drawable.blues_back, R.drawable.club_back,
            R.drawable.european_music_back, R.drawable.raggae_back, R.drawable.rock_img};
    public static int defaultArtIndex;

    /** Ads show unless bought off; see Preferences.isAdFree. */
    public static boolean showAds = true;
    /** Set by the start, so that the songs tab does not send an empty library back to it. */
    public static boolean justLaunched;
    public static boolean isFromPlaylist;
    public static boolean resumePlayback;
    public static boolean fromSongList;
    public static boolean fromMiniPlayer;
    public static boolean playbackCompleted;
    public static boolean playerScreenSync;
    public static boolean playRequested;
    public static boolean playerOpened;
    public static boolean longPressMode;
    public static boolean equalizerEnabled;

    /**
     * The music of the media library whose file is path, or lies under the folder path: anywhere
     * below it when recursive, otherwise directly in it. Ordered by title.
     */
    public static ArrayList<Song> getSongsInPath(Context context, String path, boolean recursive) {
        String folder = path.endsWith("/") ? path : path + "/";
        ArrayList<Song> songs = SongLoader.getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, SongLoader.IS_MUSIC + " AND (" + MediaStore.Audio.Media.DATA + " = ? OR "
                        + MediaStore.Audio.Media.DATA + " LIKE ?)", new String[]{path, folder + "%"},
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        // LIKE ignores case and reads _ and % in the path as wildcards, so the paths are checked again.
        for (Iterator<Song> iterator = songs.iterator(); iterator.hasNext(); ) {
            String data = iterator.next().getData();
            boolean inFolder = data.startsWith(folder) && (recursive || data.indexOf('/', folder.length()) < 0);
            if (!data.equals(path) && !inFolder) {
                iterator.remove();
            }
        }
        return songs;
    }

    /**
     * What the folder browser shows in path, taken from allSongs: under "dir" the HashSet of the
     * subfolders that hold songs, under "song" the ArrayList of the names of the song files in it.
     */
    public static Map<String, Object> getFolderContents(String path) {
        String folder = path + "/";
        HashSet<String> dirs = new HashSet<>();
        ArrayList<String> songs = new ArrayList<>();
        for (Song song : allSongs) {
            String data = song.getData();
            if (data != null && data.startsWith(folder)) {
                int slash = data.indexOf('/', folder.length());
                if (slash < 0) {
                    songs.add(data.substring(folder.length()));
                } else {
                    dirs.add(data.substring(folder.length(), slash));
                }
            }
        }
        Map<String, Object> contents = new HashMap<>();
        contents.put("dir", dirs);
        contents.put("song", songs);
        return contents;
    }

    /** The genres of the media library by name. */
    public static ArrayList<Genres_Bean> getGenres(Context context) {
        ArrayList<Genres_Bean> genres = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null,
                MediaStore.Audio.Genres.DEFAULT_SORT_ORDER);
        if (cursor == null) {
            return genres;
        }
        while (cursor.moveToNext()) {
            genres.add(new Genres_Bean(cursor.getLong(0), cursor.getString(1)));
        }
        cursor.close();
        return genres;
    }

    public static ArrayList<Song> getGenreSongs(Context context, long genreId, String sortOrder) {
        return SongLoader.getSongs(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                MediaStore.Audio.Genres.Members.AUDIO_ID, SongLoader.IS_MUSIC, null, sortOrder);
    }

    /**
     * The media-library order for a song sort: type 2 artist, 3 album, 5 date added, any other
     * title; order 2 descending, any other ascending.
     */
    public static String getSortOrder(int sortType, int sortOrder) {
        String column;
        switch (sortType) {
            case 2:
                column = MediaStore.Audio.Media.ARTIST;
                break;
            case 3:
                column = MediaStore.Audio.Media.ALBUM;
                break;
            case 5:
                column = MediaStore.Audio.Media.DATE_ADDED;
                break;
            default:
                column = MediaStore.Audio.Media.TITLE_KEY;
        }
        return sortOrder == 2 ? column + " DESC" : column;
    }

    /** Logs a step of the start-up with the time since boot, to see where the time goes. */
    public static void logTime(String step) {
        Log.d("AppData", step + " " + SystemClock.elapsedRealtime() + " ms");
    }
}
