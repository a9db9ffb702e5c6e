/*
 * Exercises the Album screen under Robolectric against a real MusicService and its static queue.
 * setUp fills the library, makes AsyncTasks run inline, resets the static fields the screen and
 * service share, binds a created MusicService so the screen's bindService reaches it, and starts
 * Three playing alone. Each test launches the screen with an intent like its caller's, drives
 * rows, popup menus, the selection bar and dialogs through the helpers, and checks rows, the
 * MusicService queue, started intents and the MediaStore. The helpers idle the main looper after
 * each click so posted work lands before the checks.
 */
package com.talverix.musicplayerapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Artist;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.loaders.ArtistLoader;
import com.talverix.musicplayerapp.adapters.PlaybackState;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.loaders.SongLoader;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.playlist.PlaylistSongAdder;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.Preferences;
import com.talverix.musicplayerapp.utils.QueueManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Album screen, launched with the extras its callers send, over a library of One and Two by
 * Band and Three by Alone, with the playback service running and bound.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Media ids of the three songs, used to build the expected content and file URIs.
     */
    private long one, two, three;
    private Album album;
    /**
     * The service created in setUp; the screen binds to it, and one test destroys it to start with
     * no player.
     */
    private MusicService service;

    @Before
    public void setUp() {
        LibraryFixture.start();
        // AsyncTasks then run at once on the calling thread, so loads finish within the click that
        // starts them; aSortChangesTheRowsOnTheMainThread swaps this to queue them instead.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        one = addSong("One", "Band", "First", "a/1.mp3");
        two = addSong("Two", "Band", "Second", "a/2.mp3");
        three = addSong("Three", "Alone", "Third", "a/3.mp3");
        // These statics survive from one test to the next, so each is reset before the screen
        // reads it.
        AppData.currentSongs = new ArrayList<>();
        AppData.playRequested = false;
        Album.musicService = null;
        QueueManager.getInstance().setQueuedCount(0);
        service = Robolectric.buildService(MusicService.class).create().get();
        // Any bindService for MusicService now gets this service's binder, so the screen drives
        // the same instance whose queue the tests read.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MusicService.class),
                service.onBind(new Intent()));
        // Three is queued and played alone, so queue checks have a song ahead of what the screen
        // adds, giving Three, One after play next.
        MusicService.setSongs(new ArrayList<>(Arrays.asList(SongLoader.getSong(context, three))));
        MusicService.setSongPosition(0);
        service.playSong(true);
        // The taps wait a second after the last one, counted from the boot.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    private long addSong(String title, String artist, String albumName, String path) {
        return LibraryFixture.addSong(context, title, artist, albumName, "Rock", path);
    }

    private Uri file(long id) {
        // Shares carry file URIs built from the song's data path, unlike uri(), the MediaStore
        // content URI used for the current song and the ringtone.
        return Uri.fromFile(new File(SongLoader.getSong(context, id).getData()));
    }

    private static Uri uri(long id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private void launch(Intent intent) {
        // Each launch replaces album, and idling lets the screen's load post its rows.
        album = Robolectric.buildActivity(Album.class, intent).setup().get();
        idle();
    }

    /** As the Artists tab opens an artist. */
    private void launchArtist(String name) {
        // Stays 0 if no artist has that name.
        long id = 0;
        for (Artist artist : ArtistLoader.getArtists(context, null)) {
            if (artist.name.equals(name)) id = artist.id;
        }
        launch(new Intent(context, Album.class).putExtra("ALBUM_NAME", name).putExtra("FRAGMENT_TYPE", "Artist")
                .putExtra("ID", id).putExtra("isAuto", false).putExtra("isFromPlaylist", false));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView list = album.findViewById(R.id.album_list_view);
        // Exactly 480 by 1600 leaves room for every row here; findViewHolderForAdapterPosition
        // returns null for rows not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // The count comes from the adapter, not the children, so a row missing from layout throws
        // in row() instead of being skipped.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) album.findViewById(id)).getText().toString();
    }

    private void menu(int position, int item) {
        row(position).findViewById(R.id.row_menu).performClick();
        clickPopup(item);
    }

    private static void clickPopup(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible, so a menu that hides an action fails here instead of being
        // called anyway.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        // The listener is called straight through the shadow rather than through a drawn popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** Long-presses the rows, then picks the item from the selection bar's popup. */
    private void select(int item, int... positions) {
        // Each long press adds a row to the selection.
        for (int position : positions) row(position).performLongClick();
        // The selection bar is searched for in the whole window; its first RelativeLayout opens
        // the popup of bulk actions.
        View bar = find(album.getWindow().getDecorView(), ActionBarContextView.class);
        find(bar, RelativeLayout.class).performClick();
        clickPopup(item);
    }

    private static View find(View view, Class<?> type) {
        // Depth-first, so the first match in child order wins, the view itself included.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(int id) {
        // Always acts on the newest dialog, so a click after one that opened a dialog targets the
        // new one.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private void sort(int... radios) {
        album.findViewById(R.id.btn_album_sort_type).performClick();
        // Each radio is set in the sort dialog before Done applies them.
        for (int radio : radios) click(radio);
        click(R.id.btn_sort_done);
    }

    private Intent nextStarted() {
        return shadowOf(album).getNextStartedActivity();
    }

    private static List<String> queue() {
        return LibraryFixture.titles(MusicService.getSongs());
    }

    /** The files the share sheet opened last sends. */
    private List<Uri> shared() {
        Intent chooser = nextStarted();
        // Shares go out wrapped in a chooser; the inner send intent holds the files in
        // EXTRA_STREAM.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void artistHeaderPlayShuffleAndEqualizer() {
        launchArtist("Band");
        assertEquals("Band", text(R.id.album_name));
        // The label is followed by a space and the count of Band's two songs.
        assertEquals(context.getString(R.string.Total_Tracks) + " 2", text(R.id.album_total_track));
        assertNotNull(((ImageView) album.findViewById(R.id.album_album_art)).getDrawable());
        assertEquals(Arrays.asList("One", "Two"), rows());

        album.findViewById(R.id.fabShuffle).performClick();
        idle();
        assertEquals(Play.class.getName(), nextStarted().getComponent().getClassName());
        // The queue is the rows in their shown order, starting at position 0.
        assertEquals(rows(), queue());
        assertEquals(0, MusicService.getSongPosition());
        assertEquals(uri(MusicService.getSongs().get(0).getId()), MusicService.currentSongUri);

        row(1).performClick();
        idle();
        Intent play = nextStarted();
        assertEquals(Play.class.getName(), play.getComponent().getClassName());
        // The tapped row's position reaches the player as songPosition, and the same rows become
        // the queue.
        assertEquals(1, play.getIntExtra("songPosition", 0));
        assertEquals(rows(), queue());
        assertTrue(MusicService.isPlaying());
        assertEquals(uri(MusicService.getSongs().get(1).getId()), MusicService.currentSongUri);

        album.findViewById(R.id.btn_album_equalizer).performClick();
        // With the service bound and playing, the button opens the Equalizer screen.
        assertEquals(Equalizer.class.getName(), nextStarted().getComponent().getClassName());

        // Another artist's screen leaves the playing queue alone.
        launchArtist("Alone");
        // Band's two songs are still the queue after opening Alone, which lists only Three.
        assertEquals(2, MusicService.getSongs().size());
    }

    @Test
    public void theSystemPanelAnsweringBeforeAnythingPlayedKeepsTheScreen() {
        // Nothing has played: no service, no player.
        idle();
        // Destroying the service leaves no player, so nothing has an audio session yet.
        service.onDestroy();
        // With EQUALIZER_TYPE set to 0 the button starts an activity for a result.
        context.getSharedPreferences("MUSIC_PLAYER", 0).edit().putInt("EQUALIZER_TYPE", 0).commit();
        launchArtist("Band");
        album.findViewById(R.id.btn_album_equalizer).performClick();
        Intent panel = shadowOf(album).getNextStartedActivityForResult().intent;
        // The default of -1 tells a missing extra apart from the session 0 sent with no player.
        assertEquals(0, panel.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        shadowOf(album).receiveResult(panel, Activity.RESULT_OK, null);
        // An OK answer from the panel leaves the screen open.
        assertFalse(album.isFinishing());
    }

    @Test
    public void sortsTheSongs() {
        launchArtist("Band");
        sort(R.id.sort_by_name, R.id.sort_by_descending);
        assertEquals(Arrays.asList("Two", "One"), rows());
        // The chosen order is stored as the artist sort order and reads back as 2.
        assertEquals(2, Preferences.getArtistSortOrder(context));

        // The built-in lists (here the whole library, newest first) are sorted in memory.
        AppData.allSongs.clear();
        // Recently added lists from AppData.allSongs, so it is filled first.
        AppData.allSongs.addAll(AppData.getSongsInPath(context, "/", true));
        launch(new Intent(context, Album.class).putExtra("ALBUM_NAME", "Recently added").putExtra("FRAGMENT_TYPE", "Playlist")
                .putExtra("isFromPlaylist", true).putExtra("POSITION", 1).putExtra("ID", -2L));
        sort(R.id.sort_by_artist, R.id.sort_by_assending);
        // Alone sorts before Band, so Three leads, then One and Two.
        assertEquals(Arrays.asList("Three", "One", "Two"), rows());
    }

    /** A sort changes the rows' list on the main thread, which draws it, not on the loading thread. */
    @Test
    public void aSortChangesTheRowsOnTheMainThread() throws InterruptedException {
        AppData.allSongs.clear();
        AppData.allSongs.addAll(AppData.getSongsInPath(context, "/", true));
        launch(new Intent(context, Album.class).putExtra("ALBUM_NAME", "Recently added").putExtra("FRAGMENT_TYPE", "Playlist")
                .putExtra("isFromPlaylist", true).putExtra("POSITION", 1).putExtra("ID", -2L));
        // The rows before the sort, to check they stay until the main looper runs.
        List<String> shown = rows();
        List<Runnable> loads = new ArrayList<>();
        // From here AsyncTasks are queued, not run, so the sort's load can be run on another
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        sort(R.id.sort_by_name, R.id.sort_by_descending);
        // The first queued task is the sort's load, run on a thread of its own.
        Thread loading = new Thread(loads.get(0));
        loading.start();
        loading.join();
        // After the load has finished off the main thread, the adapter still holds the old order.
        assertEquals(shown, LibraryFixture.titles(((PlaybackState) list().getAdapter()).getSongList()));
        idle();
        // Idling the main looper applies the result: by name descending, Two, Three, One.
        assertEquals(Arrays.asList("Two", "Three", "One"), rows());
    }

    @Test
    public void afterASortShuffleAndTapsPlayTheRowsShown() {
        // All three songs are Rock, so the genre lists the whole library.
        launch(new Intent(context, Album.class).putExtra("ALBUM_NAME", "Rock").putExtra("FRAGMENT_TYPE", "Genres")
                .putExtra("ID", AppData.getGenres(context).get(0).getGenreId()));
        sort(R.id.sort_by_name, R.id.sort_by_descending);
        assertEquals(Arrays.asList("Two", "Three", "One"), rows());
        // The adapter holds AppData.currentSongs itself, so the sorted order is the one shuffle
        // reads.
        assertSame(AppData.currentSongs, ((PlaybackState) list().getAdapter()).getSongList());
        album.findViewById(R.id.fabShuffle).performClick();
        idle();
        assertEquals(rows(), queue());
    }

    @Test
    public void rowMenuActions() {
        // Mix is made before the screen opens so the playlist dialog lists it.
        long mix = PlaylistCreator.createPlaylist(context, "Mix");
        launchArtist("Band");

        menu(0, R.id.play_next);
        // Play next on One puts it right after the playing Three.
        assertEquals(Arrays.asList("Three", "One"), queue());

        menu(1, R.id.action_add_playlist);
        RecyclerView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.play_list_view);
        playlists.measure(0, 0);
        playlists.layout(0, 0, 480, 800);
        // Position 1 is Mix; position 0 is the entry that asks for a new name, as selectionActions
        // uses it.
        playlists.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Arrays.asList("Two"), LibraryFixture.titles(PlaylistSongLoader.getPlaylistSongs(context, mix, "play_order")));

        // Setting the ringtone needs WRITE_SETTINGS.
        shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        menu(0, R.id.set_as_ringtone);
        // The default ringtone becomes One's content URI.
        assertEquals(uri(one), RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        menu(1, R.id.share);
        // The share dialog fills in a line naming the title and artist.
        assertTrue(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.share_edit_text)).getText().toString()
                .contains("Two by Band"));
        click(R.id.btn_share_share);
        assertEquals(file(two), shared().get(0));

        menu(0, R.id.edit_track_tag);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_track_name)).setText("Uno");
        click(R.id.btn_Edit_done);
        assertEquals("Uno", SongLoader.getSong(context, one).getTitle());
        // The rows reload after the edit and read Two, Uno, so row 0 is Two for the delete below.
        assertEquals(Arrays.asList("Two", "Uno"), rows());

        // The path is read first, since the song's record is gone after the delete.
        String path = SongLoader.getSong(context, two).getData();
        menu(0, R.id.action_delete);
        click(R.id.btn_delete_ok);
        assertNull(SongLoader.getSong(context, two));
        // Deleting removes both the MediaStore record and the file.
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("Uno"), rows());
    }

    @Test
    public void selectionActions() {
        // As in the app, the main screen's tabs stand behind the Album screen.
        AppData.allSongs.clear();
        AppData.allSongs.addAll(AppData.getSongsInPath(context, "/", true));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        launchArtist("Band");

        // Rows 0 and 1 are selected; Play queues them in row order and starts One.
        select(R.id.mnuPlay, 0, 1);
        assertEquals(Play.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Arrays.asList("One", "Two"), queue());
        assertEquals(uri(one), MusicService.currentSongUri);

        // The queue is reset to Three alone before the queue actions.
        MusicService.setSongs(new ArrayList<>(Arrays.asList(SongLoader.getSong(context, three))));
        select(R.id.mnuPlayNext, 1);
        select(R.id.mnuAddToQueue, 0);
        // Play next puts Two straight after Three, and add to queue puts One behind it.
        assertEquals(Arrays.asList("Three", "Two", "One"), queue());

        select(R.id.mnuShare, 1);
        // A single song goes out through btn_share_share, as from the row menu.
        click(R.id.btn_share_share);
        assertEquals(file(two), shared().get(0));

        select(R.id.mnuShare, 0, 1);
        click(R.id.share_button);
        // Several selected songs go out together as files in row order.
        assertEquals(Arrays.asList(file(one), file(two)), shared().subList(0, 2));

        select(R.id.mnuAddToPlaylist, 0, 1);
        RecyclerView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.play_list_view);
        playlists.measure(0, 0);
        playlists.layout(0, 0, 480, 800);
        // Position 0 asks for a new playlist's name, set to Duo below.
        playlists.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_play_list_name)).setText("Duo");
        click(R.id.btn_playlist_done);
        // The newest user playlist is Duo, holding both selected songs in order.
        assertEquals(Arrays.asList("One", "Two"), LibraryFixture.titles(PlaylistSongLoader.getPlaylistSongs(context,
                AppData.userPlaylists.get(AppData.userPlaylists.size() - 1).id, "play_order")));
        // Finishing the action closes the selection bar.
        assertNotEquals(View.VISIBLE, find(album.getWindow().getDecorView(), ActionBarContextView.class).getVisibility());
    }

    @Test
    public void playlistOpensFromThePlaylistsTabAndRemovesASong() {
        long mix = PlaylistCreator.createPlaylist(context, "Mix");
        PlaylistSongAdder.addToPlaylist(context, new long[]{one, three}, mix);
        AppData.allSongs.clear();
        AppData.allSongs.addAll(AppData.getSongsInPath(context, "/", true));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Page 4 holds the Playlists tab, the fifth fragment in the manager.
        main.getViewPager().setCurrentItem(4);
        RecyclerView playlists = main.getSupportFragmentManager().getFragments().get(4).getView().findViewById(R.id.playlist_view);
        playlists.measure(0, 0);
        playlists.layout(0, 0, 480, 1600);
        playlists.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The intent the tab started is replayed to open the Album screen as the app would.
        launch(shadowOf(main).getNextStartedActivity());

        assertEquals("Mix", text(R.id.album_name));
        assertEquals(Arrays.asList("One", "Three"), rows());
        album.findViewById(R.id.fabAddToPlayList).performClick();
        // The add button opens the song picker on this playlist's id.
        assertEquals(mix, nextStarted().getLongExtra("selectedPlaylistId", 0));

        menu(0, R.id.action_remove);
        click(R.id.btn_delete_ok);
        // After the confirm, One is gone from Mix and Three remains.
        assertEquals(Arrays.asList("Three"), LibraryFixture.titles(PlaylistSongLoader.getPlaylistSongs(context, mix, "play_order")));
        // The rows reload without One.
        assertEquals(Arrays.asList("Three"), rows());
    }
}
