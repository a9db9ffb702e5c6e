/*
 * Robolectric tests of the Play screen, reached the way a user reaches it: Band is selected in the
 * Artists tab and played, and Play is built from the intent MainActivity starts. setUp clears
 * static queue state, adds One and Two by Band and Three by Alone, runs SplashActivity, binds a
 * live MusicService and opens MainActivity. Tests then check the queue and the shown title and
 * artist, and drive the next, previous and play/pause buttons against MusicService's static state.
 */
package com.talverix.musicplayerapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.utils.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private Play play;

    /**
     * Three songs, two of them by Band; the service runs and binds. Band is selected in the
     * Artists tab and played, which opens Play.
     */
    @Before
    public void setUp() {
        AppData.currentSongs = new ArrayList<>();
        AppData.fromSongList = AppData.playRequested = AppData.fromMiniPlayer = false;
        MusicService.songs = null;
        LibraryFixture.start();
        // AsyncTasks run inline so that songs are loaded before the tabs read them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String[] song : new String[][]{{"One", "Band"}, {"Two", "Band"}, {"Three", "Alone"}}) {
            // Each song's album is named after its title, and all share the genre Pop.
            LibraryFixture.addSong(context, song[0], song[1], song[0], "Pop", "Music/" + song[0] + ".mp3");
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MusicService.class),
                service.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Songs tab gave the service its queue itself, and said so, before the Artists tab is shown.
        MusicService.setSongs(new ArrayList<>(AppData.allSongs));
        AppData.fromSongList = true;
        main.getViewPager().setCurrentItem(1);
        idle();
        RecyclerView artists = ((FragmentPagerAdapter) main.getViewPager().getAdapter()).getItem(1).getView().findViewById(R.id.artist_view);
        // Measuring and laying out the list creates its row views. Row 1 is Band, since Alone
        // sorts first.
        artists.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        artists.layout(0, 0, 480, 1600);
        artists.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        main.findViewById(R.id.selection_play).performClick();
        // Play is built from the very intent MainActivity started, then idled so playback begins.
        play = Robolectric.buildActivity(Play.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) play.findViewById(R.id.play_title)).getText().toString();
    }

    private void tap(int id) {
        play.findViewById(id).performClick();
        idle();
    }

    @Test
    public void playingSelectedArtistsStartsTheFirstOfTheirSongs() {
        // Playing the artist replaces the full queue set in setUp with Band's two songs.
        assertEquals(Arrays.asList("One", "Two"), LibraryFixture.titles(MusicService.getSongs()));
        assertTrue(MusicService.isPlaying());
        assertEquals("One", title());
        assertEquals("Band", ((TextView) play.findViewById(R.id.play_artist)).getText().toString());
    }

    @Test
    public void nextAndPreviousChangeTheSong() {
        tap(R.id.play_next);
        // Next moves to queue position 1 and keeps playing.
        assertEquals(1, MusicService.getSongPosition());
        assertTrue(MusicService.isPlaying());
        assertEquals("Two", title());
        tap(R.id.play_previous);
        assertEquals("One", title());
    }

    @Test
    public void pauseAndPlay() {
        ImageButton button = play.findViewById(R.id.play_pause);
        tap(R.id.play_pause);
        assertFalse(MusicService.isPlaying());
        // While paused, the button shows the play icon; after the second tap it shows the pause
        // icon.
        assertEquals(R.drawable.song_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        tap(R.id.play_pause);
        assertTrue(MusicService.isPlaying());
        assertEquals(R.drawable.song_play_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
