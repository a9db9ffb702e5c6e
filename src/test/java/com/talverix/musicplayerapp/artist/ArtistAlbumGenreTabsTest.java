/*
 * Drives the Artists, Albums and Genres tabs of MainActivity through their lists: the default and
 * chosen sort orders, opening a row's detail screen, row menus that play, queue or rename, and
 * multi-selection that plays or shuffles. Each test first fills the media library through
 * LibraryFixture and resets the static playback and library state the app keeps between tests,
 * then starts the activity. The helpers show a tab, lay its list out, read the row titles, work
 * the sort and rename dialogs and click popup items. The assertions read the started intents,
 * AppData.currentSongs and MusicService's song list.
 */
package com.talverix.musicplayerapp.artist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.LibraryFixture;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.loaders.SongLoader;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.QueueManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Artists, Albums and Genres tabs of the main screen over a library of three songs: One and
 * Two by Band (albums First and Second), Three by Alone (album Third); One and Three are Rock, Two
 * is Pop.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistAlbumGenreTabsTest {

    private Context context;
    private MainActivity main;
    /**
     * These are the ids of One and Two, used to put those songs straight into the playback list.
     */
    private long one, two;
    /**
     * This is the view of the tab shown last; sort() looks for its sort button here, so show()
     * must run first.
     */
    private View tabView;

    @Before
    public void setUp() {
        context = LibraryFixture.start();
        // AsyncTask work runs inline as soon as it is submitted, so lists loaded in the background
        // are filled before the next step reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        one = LibraryFixture.addSong(context, "One", "Band", "First", "Rock", "a/1.mp3");
        two = LibraryFixture.addSong(context, "Two", "Band", "Second", "Pop", "a/2.mp3");
        LibraryFixture.addSong(context, "Three", "Alone", "Third", "Rock", "a/3.mp3");
        // AppData, MusicService and QueueManager keep static state, and resetting it stops one
        // test's songs or queue from leaking into the next.
        AppData.allSongs.clear();
        AppData.allSongs.addAll(AppData.getSongsInPath(context, "/", true));
        AppData.currentSongs = new ArrayList<>();
        MusicService.songs = null;
        MusicService.isRunning = false;
        MusicService.songPosition = 0;
        QueueManager.getInstance().setQueuedCount(0);
        MainActivity.needsReload = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted to the main looper while it was being set up.
        shadowOf(Looper.getMainLooper()).idle();
        // The taps wait a second after the last one, counted from the boot.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    /** Shows the tab at position and gives its list. */
    private RecyclerView show(int position, int listId) {
        // The index in the fragment list is taken to match the pager position: 1 is Artists, 2 is
        // Albums and 3 is Genres.
        main.getViewPager().setCurrentItem(position);
        tabView = main.getSupportFragmentManager().getFragments().get(position).getView();
        return tabView.findViewById(listId);
    }

    /** The row at position, after laying the list out. */
    private static View row(RecyclerView list, int position) {
        // A measure and layout pass must happen before a view holder exists for the position; 1600
        // px is tall enough for all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row's title view is read in adapter order, laying the list out again each
            // time.
            titles.add(((TextView) row(list, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void sort(int... radios) {
        // The radio buttons are clicked in the order given, then done is pressed; idling
        // afterwards lets the list reload in its new order.
        tabView.findViewById(R.id.fabSort).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int radio : radios) dialog.findViewById(radio).performClick();
        dialog.findViewById(R.id.btn_sort_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Each call pops the oldest intent the activity started, so successive calls return
        // successive intents.
        return shadowOf(main).getNextStartedActivity();
    }

    private void rename(String name) {
        // Both the artist and the album rename dialogs are filled through the et_artist_name
        // field.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_artist_name)).setText(name);
        dialog.findViewById(R.id.btn_Edit_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickMenuItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly, with the item found by its id, without ever
        // showing the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    private List<String> queued() {
        return LibraryFixture.titles(AppData.currentSongs);
    }

    @Test
    public void artistsListSortAndOpen() {
        RecyclerView list = show(1, R.id.artist_view);
        // The default order is by name, so Alone comes before Band.
        assertEquals(Arrays.asList("Alone", "Band"), titles(list));
        // Sorting by track count in descending order puts Band, with two tracks, before Alone,
        // with one.
        sort(R.id.sort_by_tracks, R.id.sort_by_descending);
        assertEquals(Arrays.asList("Band", "Alone"), titles(list));

        row(list, 0).performClick();
        Intent album = nextStarted();
        assertEquals(Album.class.getName(), album.getComponent().getClassName());
        assertEquals("Band", album.getStringExtra("ALBUM_NAME"));
        assertEquals("Artist", album.getStringExtra("FRAGMENT_TYPE"));
        // The ID extra holds the artist's id, and that artist's songs are One and Two.
        assertEquals(Arrays.asList("One", "Two"),
                LibraryFixture.titles(SongLoader.getArtistSongs(context, album.getLongExtra("ID", 0), "title_key")));
    }

    @Test
    public void artistRowMenuPlaysQueuesAndRenames() {
        RecyclerView list = show(1, R.id.artist_view);
        // The playback list is [One, Two], with One playing at position 0.
        MusicService.setSongs(new ArrayList<>(Arrays.asList(SongLoader.getSong(context, one), SongLoader.getSong(context, two))));

        row(list, 0).findViewById(R.id.row_menu).performClick();
        clickMenuItem(R.id.action_play_next);
        // Row 0 is Alone after the default sort, and Play next puts its only song, Three, right
        // after the playing One.
        assertEquals(Arrays.asList("One", "Three", "Two"), LibraryFixture.titles(MusicService.getSongs()));

        row(list, 1).findViewById(R.id.row_menu).performClick();
        clickMenuItem(R.id.action_play);
        assertEquals(Play.class.getName(), nextStarted().getComponent().getClassName());
        // Playing Band opens the player and puts its songs, One and Two, in AppData.currentSongs.
        assertEquals(Arrays.asList("One", "Two"), queued());

        row(list, 0).findViewById(R.id.row_menu).performClick();
        clickMenuItem(R.id.action_edit_artist_info);
        rename("Solo");
        // Renaming Alone to Solo sorts the list again by name, so Band now comes first.
        assertEquals(Arrays.asList("Band", "Solo"), titles(list));
    }

    @Test
    public void artistsSelectionPlays() {
        RecyclerView list = show(1, R.id.artist_view);
        // The long press on Band starts a selection, and the tap on Alone adds it.
        row(list, 1).performLongClick();
        row(list, 0).performClick();
        assertEquals("2 selected", ((TextView) main.findViewById(R.id.selection_count)).getText().toString());
        main.findViewById(R.id.selection_play).performClick();
        assertEquals(Play.class.getName(), nextStarted().getComponent().getClassName());
        // The queue follows the order of the list, with Alone's Three first and then Band's songs,
        // not the order in which the rows were picked.
        assertEquals(Arrays.asList("Three", "One", "Two"), queued());
        // Playing ends the selection and hides the bar.
        assertEquals(View.GONE, main.findViewById(R.id.selection_bar).getVisibility());
    }

    @Test
    public void albumsListSortOpenSelectAndRename() {
        RecyclerView list = show(2, R.id.album_view);
        assertEquals(Arrays.asList("First", "Second", "Third"), titles(list));
        // Sorting by album name in descending order reverses the default First, Second, Third.
        sort(R.id.sort_by_album, R.id.sort_by_descending);
        assertEquals(Arrays.asList("Third", "Second", "First"), titles(list));

        row(list, 0).performClick();
        Intent album = nextStarted();
        assertEquals("Third", album.getStringExtra("ALBUM_NAME"));
        assertEquals("Album", album.getStringExtra("FRAGMENT_TYPE"));

        row(list, 0).performLongClick();
        row(list, 2).performClick();
        main.findViewById(R.id.selection_shuffle).performClick();
        assertEquals(Play.class.getName(), nextStarted().getComponent().getClassName());
        // Shuffle mixes the order, so only the set of queued songs is compared: the songs of Third
        // and First.
        assertEquals(new HashSet<>(Arrays.asList("One", "Three")), new HashSet<>(queued()));

        // On album rows the menu button opens the rename dialog directly, with no popup; Later
        // then falls between Third and First in descending order.
        row(list, 1).findViewById(R.id.row_menu).performClick();
        rename("Later");
        assertEquals(Arrays.asList("Third", "Later", "First"), titles(list));
    }

    @Test
    public void genresListOpenAndSelect() {
        RecyclerView list = show(3, R.id.gener_view);
        // The genres list by name: Pop, then Rock.
        assertEquals(Arrays.asList("Pop", "Rock"), titles(list));

        row(list, 1).performClick();
        Intent genre = nextStarted();
        assertEquals("Rock", genre.getStringExtra("ALBUM_NAME"));
        assertEquals("Genres", genre.getStringExtra("FRAGMENT_TYPE"));
        assertEquals(Arrays.asList("One", "Three"), LibraryFixture.titles(AppData.getGenreSongs(context,
                genre.getLongExtra("ID", 0), "title_key")));

        row(list, 0).performLongClick();
        row(list, 1).performClick();
        main.findViewById(R.id.selection_play).performClick();
        assertEquals(Play.class.getName(), nextStarted().getComponent().getClassName());
        // Pop's Two comes first, then Rock's One and Three.
        assertEquals(Arrays.asList("Two", "One", "Three"), queued());
    }
}
