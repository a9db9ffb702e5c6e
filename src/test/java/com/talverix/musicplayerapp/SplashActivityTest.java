/*
 * Checks SplashActivity in both cases. With a song in the library it loads it into
 * AppData.allSongs, starts MainActivity and finishes. With an empty library it starts nothing,
 * stays open and shows its message.
 */
package com.talverix.musicplayerapp;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.music.nicatsoft.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Context context;

    @Before
    public void setUp() {
        // Each test starts from an empty library; only the first adds a song.
        context = LibraryFixture.start();
    }

    @Test
    public void opensMainActivityWithTheLibraryLoaded() {
        // Adds the song with a duration of 1000 ms.
        LibraryFixture.addSong(context, "Song", "Artist", "Album", "Rock", 1000, "Music/song.mp3");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("Song", com.talverix.musicplayerapp.utils.AppData.allSongs.get(0).getTitle());
    }

    @Test
    public void staysAndSaysSoWithAnEmptyLibrary() {
        // Nothing is added here, so setup runs against an empty library.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_message).getVisibility());
    }
}
