/*
 * Records plays with MediaLoader and checks the recently played and most played lists built from
 * them.
 */
package com.talverix.musicplayerapp.media;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.talverix.musicplayerapp.LibraryFixture.addSong;
import static com.talverix.musicplayerapp.LibraryFixture.start;
import static com.talverix.musicplayerapp.LibraryFixture.titles;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {

    @Test
    public void playedSongsShowInRecentlyAndMostPlayed() {
        Context context = start();
        long alpha = addSong(context, "Alpha", "Ann", "Blue", "Rock", "/music/1.mp3");
        long beta = addSong(context, "Beta", "Ann", "Blue", "Rock", "/music/2.mp3");
        addSong(context, "Gamma", "Ann", "Blue", "Rock", "/music/3.mp3");
        MediaLoader history = new MediaLoader();
        // Beta is played twice and Alpha once, last. The recent list expects Alpha first and Beta
        // only once despite its two plays, the most played list expects Beta (2) before Alpha (1),
        // and the unplayed Gamma is in neither.
        history.addPlayedSong(context, beta);
        history.addPlayedSong(context, beta);
        history.addPlayedSong(context, alpha);
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(history.getRecentlyPlayedSongs(context)));
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(history.getMostPlayedSongs(context)));
    }
}
