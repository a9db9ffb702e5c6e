/*
 * Drives SearchActivity under Robolectric against a three-song library. The tests check that a
 * typed query filters the song, artist and album pages, and that row taps and row menus start the
 * right screens and change the MusicService queue, playlists, ringtone, tags and files. setUp
 * resets the static state the tests share: AppData.allSongs, the MusicService fields, the queued
 * count and the MainActivity reload flags. open must run before any helper that reads activity.
 * Each helper that acts on the UI then idles the main looper, so posted work has finished before
 * anything is asserted.
 */
package com.talverix.musicplayerapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.AlbumBeanNew;
import com.talverix.musicplayerapp.Beans.Artist;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.adapters.AlbumAdapter;
import com.talverix.musicplayerapp.adapters.ArtistAdapter;
import com.talverix.musicplayerapp.artist.AlbumFragment;
import com.talverix.musicplayerapp.artist.ArtistFragment2;
import com.talverix.musicplayerapp.artist.SongSearchFragment;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.loaders.SongLoader;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.QueueManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * The Robolectric application, used for the fixture, the loaders and every intent built here.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private SearchActivity activity;

    /** Three songs in the library, loaded as the splash screen loads them; nothing queued. */
    @Before
    public void setUp() {
        // The tests assume this insertion order shows up in AppData.allSongs: index 0 is Morning
        // Light, 1 is Night Light and 2 is Rain, by Storm on the album Light Years.
        LibraryFixture.start();
        // The query "light" matches two of these titles, one artist (Lightfoot) and one album
        // (Light Years), which the filter test relies on.
        LibraryFixture.addSong(context, "Morning Light", "Aurora", "Dawn", "Pop", "music/1.mp3");
        LibraryFixture.addSong(context, "Night Light", "Lightfoot", "Dusk", "Pop", "music/2.mp3");
        LibraryFixture.addSong(context, "Rain", "Storm", "Light Years", "Rock", "music/3.mp3");
        // allSongs is static, so it is cleared before refilling; without this, songs from an
        // earlier test would stay in the list.
        AppData.allSongs.clear();
        AppData.allSongs.addAll(AppData.getSongsInPath(context, "/", true));
        // Starts each test with nothing playing and no queue, so tests that never touch the
        // service see the same state.
        MusicService.isRunning = false;
        MusicService.songs = null;
        MusicService.songPosition = 0;
        QueueManager.getInstance().setQueuedCount(0);
        MainActivity.needsReload = MainActivity.reloadSongs = MainActivity.artistsChanged = false;
        // AsyncTask work now runs synchronously on the calling thread, so background loads finish
        // before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The FROM extra picks the page the pager opens on; "artist" gives item 1, as the first test
     * checks.
     */
    private void open(String from) {
        activity = Robolectric.buildActivity(SearchActivity.class, new Intent(context, SearchActivity.class)
                .putExtra("FROM", from)).setup().windowFocusChanged(true).get();
        idle();
    }

    /**
     * Runs every task pending on the paused main looper, including those posted by the calls just
     * made.
     */
    private void idle() {
        shadowOf(context.getMainLooper()).idle();
    }

    /**
     * Sets the query; the idle lets any work posted by the text change run before the lists are
     * read.
     */
    private void type(String text) {
        ((EditText) activity.findViewById(R.id.search_text)).setText(text);
        idle();
    }

    /**
     * Returns the RecyclerView with the given id from the first attached fragment of the given
     * class, and fails with that class if no such fragment is attached.
     */
    private RecyclerView list(Class<? extends Fragment> page, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) return fragment.getView().findViewById(id);
        }
        throw new AssertionError(page);
    }

    /** Taps the row, or its view id. */
    private void click(RecyclerView list, int row, int id) {
        // The row must already be laid out; for a row that is not bound,
        // findViewHolderForAdapterPosition gives null and this throws.
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        (id == 0 ? item : item.findViewById(id)).performClick();
        idle();
    }

    /** Picks item from the menu of the row. */
    private void menu(RecyclerView list, int row, int item) {
        // Taps the row's menu button, then calls the latest popup's listener directly with the
        // item found by id, so the popup never has to be shown.
        click(list, row, R.id.row_menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    private void songMenu(int row, int item) {
        menu(list(SongSearchFragment.class, R.id.song_search_view), row, item);
    }

    /**
     * Each call consumes the intent it returns, so successive calls walk through the activities
     * started in order.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Pops the next started activity and checks it is Album with the name, the page type and the
     * id; a missing ID extra reads as 0.
     */
    private void assertOpensInAlbum(String name, String type, long id) {
        Intent intent = nextStarted();
        assertEquals(Album.class.getName(), intent.getComponent().getClassName());
        assertEquals(name, intent.getStringExtra("ALBUM_NAME"));
        assertEquals(type, intent.getStringExtra("FRAGMENT_TYPE"));
        assertEquals(id, intent.getLongExtra("ID", 0));
    }

    /**
     * Reads the static song adapter, so it reflects whichever SongSearchFragment last set it.
     */
    private List<String> songs() {
        return LibraryFixture.titles(SongSearchFragment.songAdapter.getSongs());
    }

    private List<String> artists(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (Artist artist : ((ArtistAdapter) list.getAdapter()).getArtists()) names.add(artist.name);
        return names;
    }

    private List<String> albums() {
        List<String> titles = new ArrayList<>();
        for (AlbumBeanNew album : ((AlbumAdapter) list(AlbumFragment.class, R.id.album_view).getAdapter()).getAlbums()) {
            titles.add(album.title);
        }
        return titles;
    }

    @Test
    public void typingFiltersEachPageByNameAndAnEmptyQueryShowsAll() {
        open("artist");
        // Opening from "artist" puts the pager on item 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.search_pager)).getCurrentItem());
        RecyclerView artists = list(ArtistFragment2.class, R.id.artist_view);
        // "light" matches without regard to case: "Morning Light" passes, and "Aurora" and the
        // albums "Dawn" and "Dusk" drop out.
        type("light");
        assertEquals(Arrays.asList("Morning Light", "Night Light"), songs());
        assertEquals(Arrays.asList("Lightfoot"), artists(artists));
        assertEquals(Arrays.asList("Light Years"), albums());
        // An empty query brings back all three songs, artists and albums.
        type("");
        assertEquals(3, songs().size());
        assertEquals(Arrays.asList("Aurora", "Lightfoot", "Storm"), artists(artists));
        assertEquals(3, albums().size());
    }

    @Test
    public void tappingASongPlaysTheShownListFromItAndOpensPlay() {
        // Creates the service and registers its binder, so the activity's bindService receives
        // this instance.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MusicService.class),
                service.get().onBind(new Intent()));
        open("song");
        type("light");
        // Row 1 of the filtered list is Night Light, so the queue becomes the two shown songs at
        // position 1 and the current URI is that song's content URI.
        click(list(SongSearchFragment.class, R.id.song_search_view), 1, 0);
        assertEquals(Arrays.asList("Morning Light", "Night Light"), LibraryFixture.titles(MusicService.getSongs()));
        assertEquals(1, MusicService.getSongPosition());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AppData.allSongs.get(1).getId()), MusicService.currentSongUri);
        assertTrue(MusicService.isPlaying());
        assertEquals(Play.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void songMenuGoesToItsArtistAndAlbumAndQueuesItNext() {
        // The queue is Morning Light then Night Light, with position 0 from setUp; playing Rain
        // next inserts it at index 1, right after the current song.
        MusicService.setSongs(new ArrayList<>(AppData.allSongs.subList(0, 2)));
        open("song");
        Song rain = AppData.allSongs.get(2);
        // With no query, row 2 is Rain.
        songMenu(2, R.id.go_to_artist);
        assertOpensInAlbum("Storm", "Artist", rain.getArtistId());
        songMenu(2, R.id.go_to_album);
        assertOpensInAlbum("Light Years", "Album", rain.getAlbumId());
        songMenu(2, R.id.play_next);
        assertEquals(Arrays.asList("Morning Light", "Rain", "Night Light"), LibraryFixture.titles(MusicService.getSongs()));
    }

    @Test
    public void artistMenuQueuesItsSongsAfterThePlayingSong() {
        // Same queue as above; row 2 of the artist list is Storm, whose only song, Rain, lands
        // after the playing song.
        MusicService.setSongs(new ArrayList<>(AppData.allSongs.subList(0, 2)));
        open("artist");
        menu(list(ArtistFragment2.class, R.id.artist_view), 2, R.id.action_play_next);
        assertEquals(Arrays.asList("Morning Light", "Rain", "Night Light"), LibraryFixture.titles(MusicService.getSongs()));
    }

    @Test
    public void songMenuAddsItToAPlaylistAndSharesIt() {
        // Keeps the new playlist's id so its songs can be read back.
        long favourites = PlaylistCreator.createPlaylist(context, "Favourites");
        open("song");
        songMenu(2, R.id.add_to_playlist);
        // Tapping row 1 of the dialog's playlist list adds Rain to Favourites, as the next
        // assertion checks.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.play_list_view), 1, 0);
        assertEquals(Arrays.asList("Rain"), LibraryFixture.titles(PlaylistSongLoader.getPlaylistSongs(context, favourites, "play_order")));

        songMenu(2, R.id.share);
        Dialog share = ShadowDialog.getLatestDialog();
        // The share text is built from the song's title and artist.
        assertEquals("Listening to Rain by Storm", ((EditText) share.findViewById(R.id.share_edit_text)).getText().toString());
        share.findViewById(R.id.btn_share_share).performClick();
        idle();
        // The started intent is a chooser wrapping the real share intent under EXTRA_INTENT.
        List<Uri> streams = ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(new File(AppData.allSongs.get(2).getData())), streams.get(0));
        // Two streams go out, and the first is the song's own file.
        assertEquals(2, streams.size());
    }

    /** Nothing has played yet, and the song has no art of its own. */
    @Test
    public void theShareCardShowsTheSongsArtAndThenThePickedPicture() throws IOException {
        // Clears the current song, so the card cannot take art from a playing track.
        MusicService.currentSongUri = null;
        open("song");
        songMenu(2, R.id.share);
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.share_image);
        // Without art, the card shows the european_music_back drawable.
        assertEquals(R.drawable.european_music_back, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Tapping the image starts a picker; its result is fed back through receiveResult with the
        // URI of an 8×8 PNG, and the image then holds that 8-pixel-wide bitmap.
        image.performClick();
        File picture = new File(context.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void deletingRescansTheLibraryInTheBackground() {
        List<Runnable> background = new ArrayList<>();
        // Background tasks are now collected rather than run, so the test can count them and run
        // them itself.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        open("song");
        songMenu(2, R.id.delete);
        // Drops tasks queued while opening and using the menu, so only work started by the delete
        // confirmation is counted.
        background.clear();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_ok).performClick();
        assertEquals(1, background.size());
        // Runs the rescan by hand, then idles so the results posted to the main thread reach the
        // list.
        background.get(0).run();
        idle();
        assertEquals(Arrays.asList("Morning Light", "Night Light"), songs());
    }

    @Test
    public void songMenuSetsItAsRingtoneEditsItsTagsAndDeletesIt() {
        open("song");
        Song rain = AppData.allSongs.get(2);
        // Sets Rain as the system default ringtone, stored as its media content URI.
        songMenu(2, R.id.set_as_ringtone);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rain.getId()),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        songMenu(2, R.id.editInfo);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_track_name)).setText("Storm Rain");
        // Confirming the edit writes the new title to the media store and updates row 2 in place.
        edit.findViewById(R.id.btn_Edit_done).performClick();
        idle();
        assertEquals("Storm Rain", SongLoader.getSong(context, rain.getId()).getTitle());
        assertEquals("Storm Rain", songs().get(2));

        // Confirming the delete removes the row and the file, and a fresh path scan then finds 2
        // songs.
        songMenu(2, R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_ok).performClick();
        idle();
        assertEquals(Arrays.asList("Morning Light", "Night Light"), songs());
        assertFalse(new File(rain.getData()).exists());
        assertEquals(2, AppData.getSongsInPath(context, "/", true).size());
    }

    @Test
    public void tappingAnArtistOrAlbumOpensItInAlbum() {
        open("album");
        // "light" leaves Lightfoot at row 0 of the artist page and Light Years at row 0 of the
        // album page.
        type("light");
        click(list(ArtistFragment2.class, R.id.artist_view), 0, 0);
        // Lightfoot is the artist of allSongs.get(1).
        assertOpensInAlbum("Lightfoot", "Artist", AppData.allSongs.get(1).getArtistId());
        click(list(AlbumFragment.class, R.id.album_view), 0, 0);
        assertOpensInAlbum("Light Years", "Album", AppData.allSongs.get(2).getAlbumId());
    }

    /** Renames through the rename dialog that the row's menu opened. */
    private void rename(String name) {
        // Takes the latest dialog, which must be the rename dialog the row's menu just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_artist_name)).setText(name);
        dialog.findViewById(R.id.btn_Edit_done).performClick();
        idle();
    }

    /** While a query is typed; the Artists tab behind the search shows the new name when shown again. */
    @Test
    public void renamingAnArtistOrAlbumFromItsPageShowsAndOpensTheNewName() {
        // MainActivity is set up and then left stopped, so its Artists tab can be checked after it
        // is restarted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        open("artist");
        type("light");
        // Song ids are taken before the renames; the artist and album ids are read again
        // afterwards, so the assertions use whatever the store holds after the rename.
        long night = AppData.allSongs.get(1).getId(), rain = AppData.allSongs.get(2).getId();
        RecyclerView artists = list(ArtistFragment2.class, R.id.artist_view);
        menu(artists, 0, R.id.action_edit_artist_info);
        rename("Footlight");
        // After the rename the artist list holds all three artists, not just the match, with the
        // new name in Lightfoot's place.
        assertEquals(Arrays.asList("Aurora", "Footlight", "Storm"), artists(artists));
        click(artists, 1, 0);
        assertOpensInAlbum("Footlight", "Artist", SongLoader.getSong(context, night).getArtistId());
        // Bringing MainActivity back and showing tab 1 lets the test read the renamed artist from
        // the main screen's own list.
        main.restart().resume();
        main.get().getViewPager().setCurrentItem(1);
        idle();
        assertEquals("Footlight", artists(main.get().getSupportFragmentManager().getFragments().get(1).getView()
                .<RecyclerView>findViewById(R.id.artist_view)).get(1));

        // On the album page, the row's menu button opens the rename dialog directly, so no popup
        // item is picked.
        RecyclerView albums = list(AlbumFragment.class, R.id.album_view);
        click(albums, 0, R.id.row_menu);
        rename("Years of Light");
        // After the rename all three albums are listed, and the renamed one sits at row 2.
        assertEquals(Arrays.asList("Dawn", "Dusk", "Years of Light"), albums());
        click(albums, 2, 0);
        assertOpensInAlbum("Years of Light", "Album", SongLoader.getSong(context, rain).getAlbumId());
    }
}
