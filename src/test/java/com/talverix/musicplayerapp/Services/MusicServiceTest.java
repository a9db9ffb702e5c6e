/*
 * Runs MusicService under Robolectric with a three-song queue. The tests check foreground playback
 * and the wake lock, advancing on completion (plain or shuffled), falling back to AppData's songs
 * when no queue is set, pause and resume at the saved position, and the play history. setUp starts
 * the service with ACTION_START_SERVICE and takes the instance from its binder. It then sets the
 * static queue and position, which the service, its player and wakeLock share across tests.
 */
package com.talverix.musicplayerapp.Services;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;

import com.talverix.musicplayerapp.LibraryFixture;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.loaders.SongLoader;
import com.talverix.musicplayerapp.media.MediaLoader;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds One, Two and Three at indices 0 to 2, in the order they were added.
     */
    private final List<Song> queue = new ArrayList<>();
    private ServiceController<MusicService> controller;
    private MusicService service;

    /** Three songs in the media stand-in, each with media info for the player, queued from the first. */
    @Before
    public void setUp() {
        LibraryFixture.start();
        for (String title : new String[]{"One", "Two", "Three"}) {
            // addSong returns the new media id, which getSong turns into the Song that gets
            // queued.
            queue.add(SongLoader.getSong(context, LibraryFixture.addSong(context, title, "Band", "Album", "Pop", title + ".mp3")));
        }
        // startCommand is called with flags 0 and start id 1.
        controller = Robolectric.buildService(MusicService.class,
                new Intent(AppData.ACTION_START_SERVICE)).create().startCommand(0, 1);
        service = ((MusicService.MusicBinder) controller.get().onBind(new Intent())).getService();
        MusicService.setSongs(queue);
        MusicService.setSongPosition(0);
    }

    private void play() {
        // After playSong, the main looper is idled so callbacks posted by the player run before
        // anything is asserted.
        service.playSong(true);
        shadowOf(context.getMainLooper()).idle();
    }

    @Test
    public void playsTheQueuedSongInTheForeground() {
        play();
        assertTrue(MusicService.isPlaying());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, queue.get(0).getId()),
                MusicService.currentSongUri);
        assertTrue(MusicService.wakeLock.isHeld());
        assertEquals("One", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        // The stop-foreground action is delivered as a second start command, with id 2.
        controller.withIntent(new Intent("net.innova_bd.www.musicplayerclient.action.stopforeground")).startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionPlaysTheNextSongOrTheShuffleOrder() {
        play();
        // Simulates the end of the track, so position 0 moves to 1 and playback goes on.
        shadowOf(MusicService.player).invokeCompletionListener();
        shadowOf(context.getMainLooper()).idle();
        assertEquals(1, MusicService.getSongPosition());
        assertTrue(MusicService.isPlaying());

        Preferences.setShuffleOn(context, true);
        // From position 1, the order [2, 1, 0] leads to 0, where plain advancing would give 2.
        MusicService.shuffleOrder = Arrays.asList(2, 1, 0);
        shadowOf(MusicService.player).invokeCompletionListener();
        assertEquals(0, MusicService.getSongPosition());
    }

    @Test
    public void startedWithoutAQueuePlaysTheSongsAScreenLeft() {
        // The first service is destroyed and the queue cleared, so the new one must take
        // AppData.currentSongs and playPosition 2; EXTRA_PLAY makes it start playing Three.
        controller.destroy();
        MusicService.songs = null;
        AppData.currentSongs = new ArrayList<>(queue);
        AppData.playPosition = 2;
        Robolectric.buildService(MusicService.class, new Intent(AppData.ACTION_START_SERVICE)
                .putExtra(AppData.EXTRA_PLAY, true)).create().startCommand(0, 1);
        shadowOf(context.getMainLooper()).idle();
        assertEquals("Three", MusicService.getSongs().get(MusicService.getSongPosition()).getTitle());
        assertTrue(MusicService.isPlaying());
    }

    @Test
    public void pausesAndResumesWhereItStopped() {
        play();
        // Seeks to 20000 ms. Pausing must then save that position to Preferences and release the
        // wake lock, and resuming must carry on from the same position.
        MusicService.seekTo(20000);
        shadowOf(context.getMainLooper()).idle();
        service.pause();
        assertFalse(MusicService.isPlaying());
        assertFalse(MusicService.wakeLock.isHeld());
        assertEquals(20000, Preferences.getPlaybackPosition(context));
        service.resume();
        assertTrue(MusicService.isPlaying());
        assertEquals(20000, MusicService.player.getCurrentPosition());
    }

    @Test
    public void recordsEachPlayInTheHistory() {
        play();
        // Plays One and then Three; the history lists the most recent first.
        MusicService.setSongPosition(2);
        play();
        List<Song> recent = new MediaLoader().getRecentlyPlayedSongs(context);
        assertEquals("Three", recent.get(0).getTitle());
        assertEquals("One", recent.get(1).getTitle());
    }
}
