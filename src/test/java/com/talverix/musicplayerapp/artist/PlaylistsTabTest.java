/*
 * Drives the Playlists tab of MainActivity under Robolectric through its views, popup menus and
 * dialogs, and checks what it lists, what it plays and what it writes to the media store. setUp
 * seeds the fixture library and its play history, clears the static song, playlist and queue state
 * in AppData, MusicService and QueueManager, then builds the activity and moves the pager to the
 * tab. Checks go through shown(), which lays the RecyclerView out so its rows exist; row() and
 * menu() build on it. started() consumes launched intents one at a time, so each expected launch
 * must be read in the order it happened.
 */
package com.talverix.musicplayerapp.artist;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.AddSongInPlayListActivity;
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.LibraryFixture;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.loaders.PlaylistLoader;
import com.talverix.musicplayerapp.media.MediaLoader;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.playlist.PlaylistSongAdder;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.QueueManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Playlists tab of the launched main screen, over three songs (added Alpha, Beta, Gamma from
 * newest to oldest; Gamma played twice, Beta once) and the playlists Jazz (empty) and Road
 * (Gamma, Beta; newer than Jazz).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTabTest {

    /**
     * These three rows always come first, at positions 0 to 2, so the user playlists start at
     * position 3 (Jazz) and 4 (Road) in the tests below.
     */
    private static final List<String> BUILT_IN = Arrays.asList("Most played", "Recently added", "Recently played");

    private Context context;
    private MainActivity main;
    /**
     * The tab's playlist RecyclerView, looked up once in setUp from the fragment's rootView; the
     * helpers measure and lay out this same instance.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        context = LibraryFixture.start();
        long alpha = LibraryFixture.addSong(context, "Alpha", "Ann", "One", "Pop", "Music/a.mp3");
        long beta = LibraryFixture.addSong(context, "Beta", "Bob", "Two", "Pop", "Music/b.mp3");
        long gamma = LibraryFixture.addSong(context, "Gamma", "Cid", "Three", "Pop", "Music/c.mp3");
        // DATE_ADDED is in seconds; 300, 200 and 100 make Recently added play Alpha, Beta, Gamma
        // in that order.
        dateAdded(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, alpha, 300);
        dateAdded(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, beta, 200);
        dateAdded(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, gamma, 100);
        // Jazz gets 100 and Road 200, so sorting by date descending must put Road before Jazz.
        dateAdded(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, PlaylistCreator.createPlaylist(context, "Jazz"), 100);
        long road = PlaylistCreator.createPlaylist(context, "Road");
        dateAdded(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, road, 200);
        PlaylistSongAdder.addToPlaylist(context, new long[]{gamma, beta}, road);
        MediaLoader history = new MediaLoader();
        // The history reads Beta, Gamma, Gamma: Gamma is both the most played (2) and the latest
        // played, so Most played and Recently played each give Gamma, Beta, and Alpha appears in
        // neither.
        for (long id : new long[]{beta, gamma, gamma}) history.addPlayedSong(context, id);
        // AppData, MusicService and QueueManager keep static fields, so they are cleared here
        // before the activity reads them; otherwise songs, playlists or a queued count left by
        // another test would change the rows and queues.
        AppData.allSongs.clear();
        // The tab and the built-in lists read songs from AppData.allSongs, so it is filled from
        // the fixture files under external storage before the activity starts.
        AppData.allSongs.addAll(AppData.getSongsInPath(context, Environment.getExternalStorageDirectory().getPath(), true));
        AppData.allPlaylists.clear();
        AppData.userPlaylists.clear();
        AppData.currentSongs = new ArrayList<>();
        MusicService.songs = null;
        MusicService.isRunning = false;
        MusicService.songPosition = 0;
        QueueManager.getInstance().setQueuedCount(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 4 of the pager is the Playlists tab; tab() still finds the fragment by type rather
        // than by page.
        main.getViewPager().setCurrentItem(4);
        list = tab().rootView.findViewById(R.id.playlist_view);
    }

    /**
     * Overwrites DATE_ADDED (seconds) on the row with this _id in the given media table, songs or
     * playlists.
     */
    private void dateAdded(Uri uri, long id, long seconds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_ADDED, seconds);
        context.getContentResolver().update(uri, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Searches the activity's fragments for the first PlaylistFragment; fails the test with an
     * AssertionError if none is attached.
     */
    private PlaylistFragment tab() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlaylistFragment) return (PlaylistFragment) fragment;
        }
        throw new AssertionError("no playlists tab");
    }

    /** Lays the tab's list out and gives the names its rows show. */
    private List<String> shown() {
        // Runs posted main-looper work first, so adapter updates made by clicks or dialogs reach
        // the list before it is laid out.
        shadowOf(main.getMainLooper()).idle();
        // An exact 480 by 3000 box is tall enough that every row in these tests is bound, so
        // getChildCount covers the whole list and the names come back in adapter order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return names;
    }

    /**
     * Builds the expected list: the three built-in names, then the given playlist names in the
     * order passed.
     */
    private List<String> shownAfterBuiltIns(String... names) {
        List<String> expected = new ArrayList<>(BUILT_IN);
        expected.addAll(Arrays.asList(names));
        return expected;
    }

    /**
     * Lays the list out first because findViewHolderForAdapterPosition returns null for a position
     * that has no bound row, and the .itemView call would then throw.
     */
    private View row(int position) {
        shown();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens the row's overflow menu, then calls the shown popup's listener directly with the item
     * found by id, as a real tap on that menu item would.
     */
    private void menu(int position, int item) {
        row(position).findViewById(R.id.row_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next launch,
     * or null when none is left.
     */
    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Checks that a Play screen was launched and that the queue handed over in
     * AppData.currentSongs has exactly these titles in this order.
     */
    private void assertPlayed(String... titles) {
        assertEquals(Play.class.getName(), started().getComponent().getClassName());
        assertEquals(Arrays.asList(titles), LibraryFixture.titles(AppData.currentSongs));
    }

    /**
     * Always the most recently shown dialog, so after a click opens a new one the helpers act on
     * that one.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types the name into the open playlist name dialog and presses Done. */
    private static void name(String name) {
        ((EditText) dialog().findViewById(R.id.et_play_list_name)).setText(name);
        // Done both validates and saves; an empty or blank name only shows a toast.
        dialog().findViewById(R.id.btn_playlist_done).performClick();
    }

    /** Taps the "Create playlist" row of the open add-to-playlist dialog. */
    private static void createFromChooser() {
        RecyclerView chooser = dialog().findViewById(R.id.play_list_view);
        // The chooser is not in a window that lays it out, so it is sized by hand here to bind
        // position 0, the Create playlist row.
        chooser.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chooser.layout(0, 0, 480, 800);
        chooser.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    @Test
    public void listsTheBuiltInListsThenThePlaylistsAndPlaysEach() {
        // The user playlists follow the built-ins, Jazz before Road.
        assertEquals(shownAfterBuiltIns("Jazz", "Road"), shown());
        menu(0, R.id.action_play);
        // Row 0, Most played: Gamma (2 plays) then Beta (1); the unplayed Alpha is left out.
        assertPlayed("Gamma", "Beta");
        menu(1, R.id.action_play);
        // Row 1, Recently added: the DATE_ADDED values 300, 200, 100 give Alpha, Beta, Gamma.
        assertPlayed("Alpha", "Beta", "Gamma");
        menu(2, R.id.action_play);
        // Row 2, Recently played: Gamma was played last, then Beta.
        assertPlayed("Gamma", "Beta");
        menu(4, R.id.action_play);
        // Row 4 is Road; the expected order is Beta, Gamma, not the Gamma, Beta order the songs
        // were added in. Row 3, the empty Jazz, is not played.
        assertPlayed("Beta", "Gamma");
    }

    @Test
    public void sortsThePlaylistsByDate() {
        tab().rootView.findViewById(R.id.fabSort).performClick();
        dialog().findViewById(R.id.sort_by_date).performClick();
        dialog().findViewById(R.id.sort_by_descending).performClick();
        dialog().findViewById(R.id.btn_sort_done).performClick();
        // Road (200) now precedes Jazz (100), while the built-ins stay on top.
        assertEquals(shownAfterBuiltIns("Road", "Jazz"), shown());
    }

    @Test
    public void createsAPlaylistButNotWithAnEmptyName() {
        View create = tab().rootView.findViewById(R.id.fabCreatePlaylist);
        create.performClick();
        // A name of only spaces is refused with the empty-name toast and creates nothing.
        name("  ");
        assertEquals(context.getString(R.string.PlayList_Name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        create.performClick();
        name("Blues");
        // After the refusal, the second try with Blues succeeds; the list holds Blues, Jazz and
        // Road after the built-ins.
        assertEquals(shownAfterBuiltIns("Blues", "Jazz", "Road"), shown());
    }

    @Test
    public void tapOpensThePlaylistInAlbum() {
        // Moves the clock forward two seconds before the tap on Road.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        row(4).performClick();
        Intent intent = started();
        assertEquals(Album.class.getName(), intent.getComponent().getClassName());
        assertEquals("Playlist", intent.getStringExtra("FRAGMENT_TYPE"));
        assertEquals("Road", intent.getStringExtra("ALBUM_NAME"));
        // The ID extra must match the playlist at index 4 of AppData.allPlaylists, the same
        // position as the tapped row.
        assertEquals(AppData.allPlaylists.get(4).id, intent.getLongExtra("ID", 0));
    }

    @Test
    public void rowMenuQueuesRenamesDeletesAndAddsSongs() {
        // Starts the service queue with a single song, the first of allSongs, which the assertion
        // shows is Alpha.
        MusicService.setSongs(new ArrayList<>(AppData.allSongs.subList(0, 1)));
        menu(4, R.id.action_play_next);
        menu(2, R.id.action_play_next);
        // Each play-next batch lands after the earlier one, in the order chosen: Road's Beta,
        // Gamma, then Recently played's Gamma, Beta.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "Gamma", "Beta"), LibraryFixture.titles(MusicService.songs));
        menu(4, R.id.action_edit);
        name("Trip");
        // After the rename, row 3 is still Jazz, which is the row deleted here.
        menu(3, R.id.action_delete);
        dialog().findViewById(R.id.btn_delete_ok).performClick();
        assertEquals(shownAfterBuiltIns("Trip"), shown());
        // The rename is written to the media store, not just to the row.
        assertEquals("Trip", PlaylistLoader.getPlaylists(context, false).get(0).name);
        // With Jazz gone, the renamed Trip has moved up to row 3.
        menu(3, R.id.add_more_songs);
        Intent intent = started();
        assertEquals(AddSongInPlayListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(AppData.allPlaylists.get(3).id, intent.getLongExtra("selectedPlaylistId", 0));
        assertEquals("Trip", intent.getStringExtra("selectedPlaylistName"));
    }

    @Test
    public void selectionBarPlaysAndDeletesTheSelectedPlaylists() {
        row(0).performLongClick();
        row(1).performClick();
        main.findViewById(R.id.selection_play).performClick();
        // Playing two built-in rows concatenates their queues in row order, duplicates kept: Most
        // played then Recently added.
        assertPlayed("Gamma", "Beta", "Alpha", "Beta", "Gamma");
        assertEquals(View.GONE, main.findViewById(R.id.selection_bar).getVisibility());
        row(3).performLongClick();
        row(4).performClick();
        // Long-click on Jazz starts a new selection and the tap on Road adds it, so both user
        // playlists are deleted together.
        main.findViewById(R.id.selection_delete).performClick();
        dialog().findViewById(R.id.btn_delete_ok).performClick();
        assertEquals(BUILT_IN, shown());
        // Both deletes reach the media store, so no user playlist is left there.
        assertTrue(PlaylistLoader.getPlaylists(context, false).isEmpty());
    }

    @Test
    public void aRowDeleteAfterABackedOutSelectionDeleteDeletesThatRow() {
        row(4).performLongClick();
        main.findViewById(R.id.selection_delete).performClick();
        // Backs out of the confirm dialog and then out of selection mode, leaving Road selected in
        // neither.
        dialog().onBackPressed();
        main.onBackPressed();
        menu(3, R.id.action_delete);
        dialog().findViewById(R.id.btn_delete_ok).performClick();
        // Only Jazz, the row whose menu was used, is deleted; Road, selected before the back
        // presses, stays.
        assertEquals(shownAfterBuiltIns("Road"), shown());
    }

    @Test
    public void playlistsMadeOnOtherScreensShowInTheTab() {
        // Page 0 is the Songs tab; its first row is long-clicked to start a selection there.
        main.getViewPager().setCurrentItem(0);
        shadowOf(main.getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.song_view)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        main.findViewById(R.id.selection_add_to_playlist).performClick();
        createFromChooser();
        name("Songs tab");
        // The picker is built with no intent extras, and its first song row is tapped before the
        // add button opens the chooser.
        ActivityController<AddSongInPlayListActivity> picker = Robolectric.buildActivity(AddSongInPlayListActivity.class).setup();
        shadowOf(main.getMainLooper()).idle();
        ((RecyclerView) picker.get().findViewById(R.id.rvSongList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.get().findViewById(R.id.tvAdd).performClick();
        createFromChooser();
        name("Picker");
        // The picker is torn down before returning to the Playlists tab, whose list must then
        // include both new playlists after Jazz and Road, in the order they were made.
        picker.pause().stop().destroy();
        main.getViewPager().setCurrentItem(4);
        assertEquals(shownAfterBuiltIns("Jazz", "Road", "Songs tab", "Picker"), shown());
    }
}
