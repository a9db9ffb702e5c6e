/*
 * Lays single rows of each row adapter out in a real RecyclerView, checks the text and state they
 * bind, then presses them and compares the callbacks received. Every callback appends a short
 * entry such as "tap 1" to one shared list, so a single list equality checks both the order of the
 * events and the positions they carry. The album adapter's rename dialog reports instead through a
 * small hosted fragment, and the files adapter adds a separate entry for a folder's menu.
 */
package com.talverix.musicplayerapp.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.AlbumBeanNew;
import com.talverix.musicplayerapp.Beans.Artist;
import com.talverix.musicplayerapp.Beans.Genres_Bean;
import com.talverix.musicplayerapp.Beans.Myfiles_Bean;
import com.talverix.musicplayerapp.Beans.Playlist;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each adapter shows its rows from beans, marks the selected ones and hands a tap, a long press
 * and the menu button to its listener (this test) with the row's position.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest implements SongAdapter2.ClickListener, SongAdapter2.LongClickListener,
        SongAdapter2.MenuClickListener, PlaybackState.OnSongClickListener, PlaybackState.OnSongSelectListener,
        PlaybackState.OnSongMenuListener, PlaylistAdapter.PlaylistClickListener, PlaylistAdapter.ItemLongClickListener,
        PlaylistAdapter.ItemMenuClickListener, ItemAdapter.OnItemClickListener, ItemAdapter.OnItemLongClickListener,
        ArtistAdapter.OnItemMenuClickListener, MyFilesAdapter.RowListener {

    /**
     * The list is static so the nested Host fragment can write to it too, and it is cleared before
     * each test because a static list outlives a single test.
     */
    private static final List<String> calls = new ArrayList<>();
    private FragmentActivity activity;

    @Before
    public void setUp() {
        calls.clear();
        // A started activity gives the lists a window to lay out in and gives the adapters a
        // context.
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    /** Lays the adapter out in a list of the activity and gives the row at position. */
    private RowAdapter.RowHolder row(RowAdapter adapter, int position) {
        // Each call builds a fresh list and replaces the content view, so the rows are bound again
        // from the adapter's current beans; this is how a test sees state that an earlier tap
        // changed.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Without a measure and layout pass the list creates no view holders, and the lookup below
        // would return null; a height of 1600 px leaves room for every row of these short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return (RowAdapter.RowHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Taps the row, long-presses it and presses its menu button. */
    private static void press(RowAdapter.RowHolder row) {
        // The three presses are made in the same order as the entries the tests expect: tap, then
        // long, then menu.
        row.itemView.performClick();
        row.itemView.performLongClick();
        row.menu.performClick();
    }

    private static ArrayList<Song> songs() {
        ArrayList<Song> songs = new ArrayList<>();
        for (long id = 1; id <= 3; id++) {
            // Ids 1 to 3 give the titles Song 1 to Song 3 and the artists Artist 1 to Artist 3, so
            // position 1 holds Song 2.
            songs.add(new Song(id, "Song " + id, 0, 0, "Artist " + id, "Album", null, 1000, 0L, "/music/" + id + ".mp3", id, 10, id));
        }
        return songs;
    }

    @Test
    public void songAdapter2() {
        SongAdapter2 adapter = new SongAdapter2(activity, songs(), false);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        adapter.setMenuClickListener(this);
        // The selection is set before the row is bound, so the row comes up activated.
        adapter.toggleSelection(1);
        RowAdapter.RowHolder row = row(adapter, 1);
        assertEquals("Song 2", row.title.getText().toString());
        assertEquals("Artist 2", row.subtitle.getText().toString());
        assertTrue(row.itemView.isActivated());
        press(row);
        assertEquals(Arrays.asList("tap 1", "long 1", "menu 1"), calls);
    }

    @Test
    public void playbackState() {
        PlaybackState adapter = new PlaybackState(activity, songs());
        adapter.setOnSongClickListener(this);
        adapter.setOnSongSelectListener(this);
        adapter.setOnSongMenuListener(this);
        // The current song index and highlightPlaying are set before binding; with both set, the
        // row at the playing position, 2, is marked selected and the other rows are not.
        Preferences.setCurrentSongIndex(activity, 2);
        PlaybackState.highlightPlaying = true;
        assertTrue(row(adapter, 2).itemView.isSelected());
        RowAdapter.RowHolder row = row(adapter, 1);
        assertFalse(row.itemView.isSelected());
        press(row);
        assertEquals(Arrays.asList("tap 1", "long 1", "menu 1"), calls);
    }

    @Test
    public void songAdapterTicksSongs() {
        ArrayList<Song> songs = songs();
        SongAdapter adapter = new SongAdapter(activity, songs);
        // The tap marks the bean at position 1 as selected, and the fresh layouts below rebind the
        // rows so that only that row shows its tick.
        row(adapter, 1).itemView.performClick();
        assertTrue(songs.get(1).isSelected);
        assertTrue(row(adapter, 1).check.isChecked());
        assertFalse(row(adapter, 0).check.isChecked());
    }

    @Test
    public void playlistAdapter() {
        // Row 0 is the Create Playlist entry, so the playlist Road sits at position 1.
        List<Playlist> playlists = Arrays.asList(new Playlist(-7, "Create Playlist"), new Playlist(5, "Road"));
        // Built with false, the adapter hides the menu button of each row.
        PlaylistAdapter chooser = new PlaylistAdapter(activity, playlists, false);
        assertEquals(View.GONE, row(chooser, 1).menu.getVisibility());
        PlaylistAdapter adapter = new PlaylistAdapter(activity, playlists, true);
        adapter.setOnPlaylistClickListener(this);
        adapter.setItemLongClickListener(this);
        adapter.setItemMenuClickListener(this);
        RowAdapter.RowHolder row = row(adapter, 1);
        assertEquals("Road", row.title.getText().toString());
        press(row);
        assertEquals(Arrays.asList("tap 1", "long 1", "menu 1"), calls);
    }

    @Test
    public void artistAdapter() {
        // The Fragment is never attached, yet the artist rows still bind and report their presses.
        ArtistAdapter adapter = new ArtistAdapter(new Fragment(), Arrays.asList(
                new Artist(1, "Abba", 1, 2, 0, 0), new Artist(2, "Blue Sky", 3, 12, 5, 8)));
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnItemMenuClickListener(this);
        RowAdapter.RowHolder row = row(adapter, 1);
        assertEquals("Blue Sky", row.title.getText().toString());
        // The subtitle is built from the artist's third and fourth constructor values: 3 albums
        // and 12 tracks.
        assertEquals("3 albums, 12 tracks", row.subtitle.getText().toString());
        press(row);
        assertEquals(Arrays.asList("tap 1", "long 1", "menu 1"), calls);
    }

    @Test
    public void albumAdapterRenamesThroughItsFragment() {
        // commitNow adds the fragment to the activity right away, before the adapter is built
        // around it.
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        AlbumAdapter adapter = new AlbumAdapter(host, Arrays.asList(
                new AlbumBeanNew(1, "First", "Abba", 1, 2, 1999, 0, 0), new AlbumBeanNew(2, "Second", "Blue Sky", 2, 5, 2001, 0, 0)));
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        RowAdapter.RowHolder row = row(adapter, 1);
        assertEquals("Blue Sky", row.subtitle.getText().toString());
        // No menu listener is set here, so the menu button adds no entry to the list; instead it
        // opens the rename dialog, filled with the album's name and id.
        press(row);
        assertEquals(Arrays.asList("tap 1", "long 1"), calls);
        assertEquals("Second", adapter.albumNameEdit.getText().toString());
        assertEquals(2, adapter.editAlbumId);
        // The dialog's done button reaches Host.onClick, which logs "done".
        adapter.editDialog.findViewById(R.id.btn_Edit_done).performClick();
        assertEquals(Arrays.asList("tap 1", "long 1", "done"), calls);
    }

    @Test
    public void genresAdapter() {
        GenresAdapter adapter = new GenresAdapter(activity, Arrays.asList(new Genres_Bean(1, "Jazz"), new Genres_Bean(2, "Rock")));
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        RowAdapter.RowHolder row = row(adapter, 1);
        assertEquals("Rock", row.title.getText().toString());
        // Only the tap and the long press are checked for genre rows, since no menu listener is
        // set on this adapter.
        row.itemView.performClick();
        row.itemView.performLongClick();
        assertEquals(Arrays.asList("tap 1", "long 1"), calls);
    }

    @Test
    public void myFilesAdapterOpensTheFolderOrTheFileMenu() {
        ArrayList<Myfiles_Bean> items = new ArrayList<>();
        for (String name : new String[]{"Music", "a.mp3"}) {
            Myfiles_Bean item = new Myfiles_Bean();
            item.setFolderName(name);
            item.setFolder(name.equals("Music"));
            items.add(item);
        }
        // The test itself serves as the adapter's row listener; the adapter starts with an empty
        // list and gets its rows through setItems.
        MyFilesAdapter adapter = new MyFilesAdapter(this, new ArrayList<Myfiles_Bean>());
        adapter.setItems(items);
        // The menu button of the folder row at position 0 reports through showFolderMenu, while
        // the file row at position 1 reports the usual tap, long and menu calls.
        row(adapter, 0).menu.performClick();
        RowAdapter.RowHolder row = row(adapter, 1);
        assertEquals("a.mp3", row.title.getText().toString());
        press(row);
        assertEquals(Arrays.asList("folder menu 0", "tap 1", "long 1", "menu 1"), calls);
    }

    /** An album list's fragment: it handles the rename dialog's buttons. */
    public static class Host extends Fragment implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Any view other than the done button is logged as "cancel".
            calls.add(v.getId() == R.id.btn_Edit_done ? "done" : "cancel");
        }
    }

    /**
     * The listener interfaces name their callbacks differently, or reuse a name with other
     * parameters; every tap callback logs "tap", every long press "long" and every menu button
     * "menu", so each adapter test can expect the same entries.
     */
    @Override
    public void onItemClick(View view, int position) {
        calls.add("tap " + position);
    }

    @Override
    public void playSong(View view, int position) {
        calls.add("tap " + position);
    }

    @Override
    public void onPlaylistClick(View view, int position) {
        calls.add("tap " + position);
    }

    /**
     * This shares its name with playSong(View, int) above but has a different signature, so it
     * implements a different interface method.
     */
    @Override
    public void playSong(int position) {
        calls.add("tap " + position);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        calls.add("long " + position);
    }

    @Override
    public void onSongLongPress(View view, int position) {
        calls.add("long " + position);
    }

    @Override
    public void onRowLongPress(int position) {
        calls.add("long " + position);
    }

    @Override
    public void onMenuClick(View view, int position) {
        calls.add("menu " + position);
    }

    @Override
    public void onItemMenuClick(View view, int position) {
        calls.add("menu " + position);
    }

    @Override
    public void showSongMenu(View view, int position) {
        calls.add("menu " + position);
    }

    @Override
    public void showSongMenu(int position, View v) {
        calls.add("menu " + position);
    }

    @Override
    public void showFolderMenu(int position, View v) {
        calls.add("folder menu " + position);
    }
}
