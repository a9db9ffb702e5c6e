/*
 * Checks AppData's path scan, genre queries and folder split over four songs added before each
 * test: two under /music/rock, one directly in /music and one in /musicbox.
 */
package com.talverix.musicplayerapp.utils;

import android.content.Context;

import com.talverix.musicplayerapp.Beans.Genres_Bean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static com.talverix.musicplayerapp.LibraryFixture.addSong;
import static com.talverix.musicplayerapp.LibraryFixture.start;
import static com.talverix.musicplayerapp.LibraryFixture.titles;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    private Context context;

    @Before
    public void setUp() {
        context = start();
        addSong(context, "Beta", "Ann", "One", "Rock", "/music/Beta.mp3");
        addSong(context, "Alpha", "Ann", "One", "Jazz", "/music/rock/Alpha.mp3");
        addSong(context, "Delta", "Bob", "Two", "Rock", "/music/rock/Delta.mp3");
        addSong(context, "Gamma", "Bob", "Two", "Rock", "/musicbox/Gamma.mp3");
    }

    @Test
    public void scanFindsTheSongsUnderAPathInTitleOrder() {
        // With true the scan includes subfolders, giving Alpha, Beta, Delta in title order, while
        // /musicbox/Gamma.mp3 stays out even though its path starts with /music. With false only
        // Beta remains, and a file path matches just that file.
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), titles(AppData.getSongsInPath(context, "/music", true)));
        assertEquals(Collections.singletonList("Beta"), titles(AppData.getSongsInPath(context, "/music", false)));
        assertEquals(Collections.singletonList("Alpha"),
                titles(AppData.getSongsInPath(context, "/music/rock/Alpha.mp3", true)));
    }

    @Test
    public void genreSongsLoadInTheRequestedOrder() {
        // The genres are Jazz and Rock, and the test expects Rock at index 1; its songs Beta,
        // Delta and Gamma come back in descending order as Gamma, Delta, Beta.
        Genres_Bean rock = AppData.getGenres(context).get(1);
        assertEquals("Rock", rock.getGenreName());
        assertEquals(Arrays.asList("Gamma", "Delta", "Beta"),
                titles(AppData.getGenreSongs(context, rock.getGenreId(), AppData.getSortOrder(1, 2))));
    }

    @Test
    public void folderContentsSplitSubfoldersFromSongFiles() {
        // getFolderContents is passed only a path, so the static allSongs is first filled with
        // every song, scanned from the root with subfolders.
        AppData.allSongs = AppData.getSongsInPath(context, "/", true);
        Map<String, Object> contents = AppData.getFolderContents("/music");
        assertEquals(Collections.singleton("rock"), contents.get("dir"));
        assertEquals(Collections.singletonList("Beta.mp3"), contents.get("song"));
    }
}
