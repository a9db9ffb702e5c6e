/*
 * Drives the song picker under Robolectric and checks what its rows show and what it writes back.
 * setUp fills the media library through LibraryFixture, makes the playlist Road holding Beta,
 * refills the static AppData.allSongs that the picker lists, and starts the picker on Road. Each
 * test reads the rows through shown(), which idles the main looper first, then clicks the search
 * box, the sort dialog, rows or the Add button and checks rows, toasts, Road's songs in play order
 * or the activity's result. Four tests reopen the picker with no extras through
 * openWithoutPlaylist.
 */
package com.talverix.musicplayerapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.playlist.PlaylistSongAdder;
import com.talverix.musicplayerapp.utils.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding songs to the playlist Road (holding Beta) from the song picker, opened as the Playlists tab
 * opens it, over the songs Alpha, Beta and Gamma by Ann, Bob and Cid.
 */
@RunWith(RobolectricTestRunner.class)
public class AddSongInPlayListActivityTest {

    private Context context;
    /**
     * Id of the playlist made in setUp; the picker is started on it and
     * addsTheTickedSongsToThePlaylist reads its songs back.
     */
    private long road;
    private AddSongInPlayListActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        context = LibraryFixture.start();
        LibraryFixture.addSong(context, "Alpha", "Ann", "One", "Pop", "Music/a.mp3");
        long beta = LibraryFixture.addSong(context, "Beta", "Bob", "Two", "Pop", "Music/b.mp3");
        LibraryFixture.addSong(context, "Gamma", "Cid", "Three", "Pop", "Music/c.mp3");
        road = PlaylistCreator.createPlaylist(context, "Road");
        PlaylistSongAdder.addToPlaylist(context, new long[]{beta}, road);
        // AppData.allSongs is static and outlives each test, so it is cleared before being
        // refilled from the files under external storage; withNoSongsTheAddButtonAsksForOne clears
        // it to get an empty picker.
        AppData.allSongs.clear();
        AppData.allSongs.addAll(AppData.getSongsInPath(context, Environment.getExternalStorageDirectory().getPath(), true));
        // With these extras the picker ticks Road's members and Add writes straight to Road;
        // without them, as in openWithoutPlaylist, Add asks for a playlist instead.
        Intent intent = new Intent(context, AddSongInPlayListActivity.class)
                .putExtra("selectedPlaylistId", road).putExtra("selectedPlaylistName", "Road");
        screen = Robolectric.buildActivity(AddSongInPlayListActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.rvSongList);
    }

    /** The titles of the rows, each ticked one followed by "+". */
    private List<String> shown() {
        // Idling runs the list updates the picker posts after a search, sort or tap; without it
        // the children would still show the previous rows.
        shadowOf(screen.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A ticked row reads as, for example, "Beta+", so one string list checks both the
            // order and the ticks.
            boolean ticked = ((CheckBox) row.findViewById(R.id.row_check)).isChecked();
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText() + (ticked ? "+" : ""));
        }
        return titles;
    }

    @Test
    public void listsAllSongsWithTheMembersTickedSearchesAndSorts() {
        assertEquals("Add to Road", ((TextView) screen.findViewById(R.id.tvAdd)).getText().toString());
        // Beta is ticked on open because Road already holds it.
        assertEquals(Arrays.asList("Alpha", "Beta+", "Gamma"), shown());
        screen.findViewById(R.id.searchView).performClick();
        ((EditText) screen.findViewById(R.id.et_search_text)).setText("M");
        // Of Alpha, Beta and Gamma only Gamma holds an "m", and every path holds "M" in "Music",
        // so this holds only if the match ignores case and leaves the path out.
        assertEquals(Arrays.asList("Gamma"), shown());
        // Back leaves the search and shows every row again before the sort.
        screen.findViewById(R.id.btnBack).performClick();
        screen.findViewById(R.id.btn_sort).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sort_by_artist).performClick();
        dialog.findViewById(R.id.sort_by_descending).performClick();
        dialog.findViewById(R.id.btn_sort_done).performClick();
        // By artist descending, Cid, Bob, Ann gives Gamma, Beta, Alpha, and Beta keeps its tick
        // through the sort.
        assertEquals(Arrays.asList("Gamma", "Beta+", "Alpha"), shown());
    }

    @Test
    public void addsTheTickedSongsToThePlaylist() {
        // The rows must be drawn before a view holder at position 0 exists to click.
        shown();
        // Tapping a row ticks it; row 0 is Alpha, not yet in Road.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.findViewById(R.id.tvAdd).performClick();
        // Alpha comes after Beta, which Road already held, so adding appends to the playlist.
        assertEquals(Arrays.asList("Beta", "Alpha"), LibraryFixture.titles(PlaylistSongLoader.getPlaylistSongs(context, road, "play_order")));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // After adding, the picker reports RESULT_OK and closes itself.
        assertTrue(screen.isFinishing());
    }

    /** Opens the picker without a playlist, as the Album screen opens it. */
    private void openWithoutPlaylist() {
        // The intent carries no playlist id or name.
        screen = Robolectric.buildActivity(AddSongInPlayListActivity.class, new Intent(context, AddSongInPlayListActivity.class)).setup().get();
        list = screen.findViewById(R.id.rvSongList);
        shown();
    }

    @Test
    public void anEmptyNewPlaylistNameKeepsTheNameDialogOpen() {
        openWithoutPlaylist();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.findViewById(R.id.tvAdd).performClick();
        // Without a playlist, Add opens a dialog listing playlists to choose from.
        RecyclerView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.play_list_view);
        // The dialog's list has no view holders until measured and laid out by hand; measure(0, 0)
        // passes unspecified specs.
        playlists.measure(0, 0);
        playlists.layout(0, 0, 480, 800);
        // Position 0 opens a second dialog that asks for a new playlist's name.
        playlists.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        // Done is pressed with the name field still empty.
        save.findViewById(R.id.btn_playlist_done).performClick();
        assertEquals(context.getString(R.string.PlayList_Name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        // The name dialog and the picker both stay open, so a name can be typed and tried again.
        assertTrue(save.isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theTicksOutlastTypingASearchAndLeavingIt() {
        openWithoutPlaylist();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.findViewById(R.id.searchView).performClick();
        EditText search = screen.findViewById(R.id.et_search_text);
        search.setText("a");
        // Every title holds "a", and Alpha's tick from before the search shows in the results.
        assertEquals(Arrays.asList("Alpha+", "Beta", "Gamma"), shown());
        search.setText("ta");
        // "ta" narrows the rows to Beta, which is then row 0 and gets ticked next.
        assertEquals(Arrays.asList("Beta"), shown());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.findViewById(R.id.btnBack).performClick();
        // Both ticks survive leaving the search, the one made before it and the one made within
        // it.
        assertEquals(Arrays.asList("Alpha+", "Beta+", "Gamma"), shown());
    }

    @Test
    public void withNoSongsTheAddButtonAsksForOne() {
        AppData.allSongs.clear();
        openWithoutPlaylist();
        screen.findViewById(R.id.tvAdd).performClick();
        // The text is compared as a literal rather than read from a string resource.
        assertEquals("Please select at least single song to add", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /** Songs without an album come first in a sort by album, in the order they were listed. */
    @Test
    public void songsWithoutAnAlbumKeepTheirOrderInASortByAlbum() {
        // Null is passed as the album of Delta and Echo.
        LibraryFixture.addSong(context, "Delta", "Dan", null, "Pop", "Music/d.mp3");
        LibraryFixture.addSong(context, "Echo", "Eve", null, "Pop", "Music/e.mp3");
        AppData.allSongs.clear();
        // The list is rebuilt so the two new songs reach the picker.
        AppData.allSongs.addAll(AppData.getSongsInPath(context, Environment.getExternalStorageDirectory().getPath(), true));
        openWithoutPlaylist();
        screen.findViewById(R.id.btn_sort).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sort_by_album).performClick();
        dialog.findViewById(R.id.sort_by_assending).performClick();
        dialog.findViewById(R.id.btn_sort_done).performClick();
        // Ascending by album, the two without one lead as Delta, Echo, then One before Three and
        // Two puts Alpha next; only the first three rows are checked.
        assertEquals(Arrays.asList("Delta", "Echo", "Alpha"), shown().subList(0, 3));
    }
}
