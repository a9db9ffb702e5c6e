package com.talverix.musicplayerapp.loaders;

import android.content.Context;
import android.provider.MediaStore;

import com.talverix.musicplayerapp.Beans.Song;

import java.util.ArrayList;

/**
 * Reads the songs of one playlist of the media library.
 */
public class PlaylistSongLoader {

    /** sortOrder is play_order for the playlist's own order, or a song order such as title_key. */
    public static ArrayList<Song> getPlaylistSongs(Context context, long playlistId, String sortOrder) {
        return SongLoader.getSongs(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null, sortOrder);
    }
}
