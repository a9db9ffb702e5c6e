/*
 * Creates playlists with PlaylistCreator, fills and empties them with PlaylistSongAdder, and reads
 * them back with PlaylistLoader and PlaylistSongLoader, using three songs added before each test.
 */
package com.talverix.musicplayerapp.playlist;

import android.content.Context;

import com.talverix.musicplayerapp.Beans.Playlist;
import com.talverix.musicplayerapp.loaders.PlaylistLoader;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.talverix.musicplayerapp.LibraryFixture.addSong;
import static com.talverix.musicplayerapp.LibraryFixture.start;
import static com.talverix.musicplayerapp.LibraryFixture.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Context context;
    private long first, second, third;

    @Before
    public void setUp() {
        context = start();
        // The titles run against the alphabet, so a list ordered by play_order (Zulu, Yankee,
        // Xray) can be told apart from one sorted by title (Xray, Yankee, Zulu).
        first = addSong(context, "Zulu", "Ann", "Blue", "Rock", "/music/1.mp3");
        second = addSong(context, "Yankee", "Ann", "Blue", "Rock", "/music/2.mp3");
        third = addSong(context, "Xray", "Ann", "Blue", "Rock", "/music/3.mp3");
    }

    @Test
    public void songsAreAddedOnceInTheirOrderAndRemoved() {
        long id = PlaylistCreator.createPlaylist(context, "Road");
        PlaylistSongAdder.addToPlaylist(context, new long[]{first, second}, id);
        // The screens pass the songs already in the playlist along with the new one.
        PlaylistSongAdder.addToPlaylist(context, new long[]{first, second, third}, id);
        // Getting three titles rather than five means the adder skipped the two songs already in
        // the playlist and appended only Xray after them.
        assertEquals(Arrays.asList("Zulu", "Yankee", "Xray"),
                titles(PlaylistSongLoader.getPlaylistSongs(context, id, "play_order")));
        PlaylistSongAdder.removeSongFromPlaylist(context, second, id);
        // Removing Yankee leaves the other two songs in their play order.
        assertEquals(Arrays.asList("Zulu", "Xray"), titles(PlaylistSongLoader.getPlaylistSongs(context, id, "play_order")));
    }

    @Test
    public void playlistIsListedAfterTheBuiltInsRenamedAndDeleted() {
        long id = PlaylistCreator.createPlaylist(context, "Road");
        List<Playlist> playlists = PlaylistLoader.getPlaylists(context, true);
        // With true, the list is expected to open with three built-in entries, Most played at
        // index 0 and Recently played at index 2, so the created playlist is at index 3.
        assertEquals(4, playlists.size());
        assertEquals("Most played", playlists.get(0).name);
        assertEquals("Recently played", playlists.get(2).name);
        assertEquals(id, playlists.get(3).id);
        PlaylistCreator.renamePlaylist(context, "Trip", id);
        assertEquals("Trip", PlaylistLoader.getPlaylist(context, id).name);
        PlaylistLoader.deletePlaylist(context, id);
        assertNull(PlaylistLoader.getPlaylist(context, id));
        // After the delete, getPlaylists with false is expected to be empty, so false leaves the
        // built-in entries out.
        assertTrue(PlaylistLoader.getPlaylists(context, false).isEmpty());
    }
}
