/*
 * Renames an artist through ArtistEditor and checks, through SongLoader, which songs carry the new
 * name.
 */
package com.talverix.musicplayerapp.utils;

import android.content.Context;

import com.talverix.musicplayerapp.loaders.SongLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.talverix.musicplayerapp.LibraryFixture.addSong;
import static com.talverix.musicplayerapp.LibraryFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArtistEditorTest {

    @Test
    public void renamingAnArtistChangesItsSongsOnly() {
        Context context = start();
        long first = addSong(context, "Zulu", "Old", "Blue", "Rock", "/music/1.mp3");
        long second = addSong(context, "Yankee", "Old", "Red", "Rock", "/music/2.mp3");
        long other = addSong(context, "Xray", "Other", "Blue", "Rock", "/music/3.mp3");
        // The artist id comes from Zulu. Yankee shares the artist Old, so it is renamed as well,
        // while Xray by Other keeps its artist, and renameArtist is expected to return true.
        assertTrue(ArtistEditor.renameArtist(context, SongLoader.getSong(context, first).getArtistId(), "New"));
        assertEquals("New", SongLoader.getSong(context, first).getArtist());
        assertEquals("New", SongLoader.getSong(context, second).getArtist());
        assertEquals("Other", SongLoader.getSong(context, other).getArtist());
        // An artist the library does not hold changes nothing, which the screens report.
        assertFalse(ArtistEditor.renameArtist(context, 999, "None"));
    }
}
