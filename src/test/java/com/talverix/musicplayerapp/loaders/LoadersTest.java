/*
 * Checks the artist, album and song loaders against a four-song library set up before each test:
 * Ann has three songs on the albums Blue and Red, and Bob has one song on Blue. Song lists are
 * compared by title through LibraryFixture.titles.
 */
package com.talverix.musicplayerapp.loaders;

import android.content.Context;

import com.talverix.musicplayerapp.Beans.AlbumBeanNew;
import com.talverix.musicplayerapp.Beans.Artist;
import com.talverix.musicplayerapp.utils.AppData;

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

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    private Context context;

    @Before
    public void setUp() {
        context = start();
        addSong(context, "Beta", "Ann", "Blue", "Rock", "/music/1.mp3");
        addSong(context, "Alpha", "Ann", "Red", "Rock", "/music/2.mp3");
        addSong(context, "Gamma", "Ann", "Blue", "Rock", "/music/3.mp3");
        addSong(context, "Delta", "Bob", "Blue", "Jazz", "/music/4.mp3");
    }

    @Test
    public void artistSongsLoadInTheRequestedOrder() {
        // Sorting by artist_key puts Ann before Bob, so index 0 is Ann, with 3 songs on 2 albums.
        List<Artist> artists = ArtistLoader.getArtists(context, "artist_key");
        assertEquals("Ann", artists.get(0).name);
        assertEquals(3, artists.get(0).songCount);
        assertEquals(2, artists.get(0).albumCount);
        // The test expects getSortOrder(1, 1) to give titles ascending and getSortOrder(1, 2) to
        // give them descending; because the songs were inserted as Beta, Alpha, Gamma, either
        // result shows the sort was applied.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"),
                titles(SongLoader.getArtistSongs(context, artists.get(0).id, AppData.getSortOrder(1, 1))));
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"),
                titles(SongLoader.getArtistSongs(context, artists.get(0).id, AppData.getSortOrder(1, 2))));
    }

    @Test
    public void albumSongsLoadInTheRequestedOrder() {
        // Blue sorts before Red by album_key and holds Beta, Gamma and Delta from both artists,
        // which in descending order gives Gamma, Delta, Beta.
        AlbumBeanNew blue = AlbumLoader.getAlbums(context, "album_key").get(0);
        assertEquals("Blue", blue.title);
        assertEquals(3, blue.songCount);
        assertEquals(Arrays.asList("Gamma", "Delta", "Beta"),
                titles(AlbumSongLoader.getAlbumSongs(context, blue.id, AppData.getSortOrder(1, 2))));
    }
}
