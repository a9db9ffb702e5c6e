package com.talverix.musicplayerapp.loaders;

import android.content.Context;
import android.provider.MediaStore;

import com.talverix.musicplayerapp.Beans.Song;

import java.util.List;

/**
 * Reads one song again from the media library, for example after its tags were edited.
 */
public class SongLoader2 {

    /** The song with this id, or null when the media library no longer holds it. */
    public static Song getSong(Context context, long id) {
        List<Song> songs = SongLoader.getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)},
                null);
        return songs.isEmpty() ? null : songs.get(0);
    }
}
