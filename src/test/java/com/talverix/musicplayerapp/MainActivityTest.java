/*
 * Robolectric tests of the main screen's six tabs over three songs: One and Two by Band, Three by
 * Alone, in the genres Rock and Pop. setUp clears static state, fills the media library, runs
 * SplashActivity to load songs as the app does, binds a live MusicService and opens MainActivity.
 * Helpers show a tab and lay its RecyclerView out so rows can be read and clicked. Tests
 * long-press rows to open the selection bar, tap its actions, and check the started screen, the
 * service queue, AppData.currentSongs, dialogs or the ringtone. The last test checks that a rename
 * in one tab reloads the other tabs.
 */
package com.talverix.musicplayerapp;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Indexed by tab position. list(tab) relies on this order matching the pager's: Songs,
     * Artists, Albums, Genres, Playlists, Files.
     */
    private static final int[] LISTS = {R.id.song_view, R.id.artist_view, R.id.album_view, R.id.gener_view,
            R.id.playlist_view, R.id.myfiles_recycler_view};

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Ids in insertion order: One, Two, Three. The ringtone check uses ids.get(1), Two's id.
     */
    private final List<Long> ids = new ArrayList<>();
    private MainActivity main;

    /**
     * Three songs in the media stand-in, loaded by the start as the app does; the playback service
     * runs and binds; then the main screen opens.
     */
    @Before
    public void setUp() {
        // These static fields outlive a single test, so they are cleared first; otherwise a queue
        // or flag from one test could change the next.
        AppData.currentSongs = new ArrayList<>();
        AppData.fromSongList = AppData.playRequested = AppData.fromMiniPlayer = false;
        MusicService.songs = null;
        MainActivity.reloadSongs = MainActivity.needsReload = false;
        LibraryFixture.start();
        // AsyncTasks run inline on the calling thread, so library loads have finished before the
        // looper is idled and the asserts run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String[] song : new String[][]{{"One", "Band", "First", "Rock"}, {"Two", "Band", "Second", "Pop"},
                {"Three", "Alone", "Third", "Rock"}}) {
            // Relative paths put empty files under external storage, which also gives the Files
            // tab something to list.
            ids.add(LibraryFixture.addSong(context, song[0], song[1], song[2], song[3], "Music/" + song[0] + ".mp3"));
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MusicService.class),
                service.onBind(new Intent()));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the tabs have loaded and bound their lists before any test starts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the tab and lays its list out, so that its rows are bound. */
    private RecyclerView list(int tab) {
        // Idling after the page change lets the pager create that tab's fragment and view.
        main.getViewPager().setCurrentItem(tab);
        idle();
        RecyclerView list = ((FragmentPagerAdapter) main.getViewPager().getAdapter()).getItem(tab).getView().findViewById(LISTS[tab]);
        // A RecyclerView binds no rows until it is measured and laid out. 480 × 1600 is tall
        // enough for every row here, so each position has a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private View row(int tab, int position) {
        return list(tab).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows' titles, or with subtitles "title/subtitle". */
    private List<String> rows(int tab, boolean subtitles) {
        RecyclerView list = list(tab);
        List<String> rows = new ArrayList<>();
        // Assumes every row fits in the laid-out area; otherwise findViewHolderForAdapterPosition
        // returns null.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            String text = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
            rows.add(subtitles ? text + "/" + ((TextView) row.findViewById(R.id.row_subtitle)).getText() : text);
        }
        return rows;
    }

    private View bar(int id) {
        return main.findViewById(id);
    }

    private void tap(int id) {
        bar(id).performClick();
        idle();
    }

    private String startedScreen() {
        Intent next = shadowOf(main).getNextStartedActivity();
        // An explicit intent gives the class name, an implicit one its action, and no started
        // screen gives null.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void opensOnTheSongsTabWithTheLibraryListed() {
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        assertEquals("Songs", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        // Rows are sorted by title, so Three comes before Two.
        assertEquals(Arrays.asList("One/Band", "Three/Alone", "Two/Band"), rows(0, true));
    }

    /** The storage permission the tabs ask for at start reaches them through the main screen. */
    @Test
    public void theListsLoadOnceStorageIsGranted() {
        // With write permission denied, the newly built screen must ask for it. Granting it and
        // forwarding the result should then load the Artists and Albums tabs.
        shadowOf(context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("Alone", "Band"), rows(1, false));
        assertEquals(Arrays.asList("First", "Second", "Third"), rows(2, false));
    }

    @Test
    public void switchingTabsShowsEachList() {
        assertEquals(Arrays.asList("Alone", "Band"), rows(1, false));
        assertEquals(Arrays.asList("First", "Second", "Third"), rows(2, false));
        assertEquals(Arrays.asList("Pop", "Rock"), rows(3, false));
        // The Playlists tab lists its three built-in lists in alphabetical order.
        assertEquals(Arrays.asList("Most played", "Recently added", "Recently played"), rows(4, false));
        // The Files tab shows a single row for the library's files.
        assertEquals(1, rows(5, false).size());
    }

    /** Songs tab: One, Three, Two. Each action of the bar on "Two", selected by a long press. */
    @Test
    public void theSongsBarRunsEachActionOnTheSelectedRows() {
        // Position 2 on the sorted Songs tab is Two.
        row(0, 2).performLongClick();
        assertEquals(View.VISIBLE, bar(R.id.selection_bar).getVisibility());
        assertEquals("1 selected", ((TextView) bar(R.id.selection_count)).getText().toString());
        // Shuffle is not offered on the Songs tab.
        assertEquals(View.GONE, bar(R.id.selection_shuffle).getVisibility());
        // Play is started with a queue of Two only, and the bar closes once the action has run.
        tap(R.id.selection_play);
        assertEquals(Play.class.getName(), startedScreen());
        assertEquals(Arrays.asList("Two"), LibraryFixture.titles(MusicService.getSongs()));
        assertEquals(View.GONE, bar(R.id.selection_bar).getVisibility());

        // One is queued to play next and Three is added to the queue, so all three titles end up
        // queued.
        row(0, 0).performLongClick();
        tap(R.id.selection_play_next);
        row(0, 1).performLongClick();
        tap(R.id.selection_add_to_queue);
        assertTrue(LibraryFixture.titles(MusicService.getSongs()).containsAll(Arrays.asList("One", "Two", "Three")));

        // With Two selected again, each action should open its own dialog.
        row(0, 2).performLongClick();
        tap(R.id.selection_add_to_playlist);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.play_list_view));
        tap(R.id.selection_delete);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_ok));
        tap(R.id.selection_share);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(R.id.selection_ringtone);
        // Two becomes the default phone ringtone.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(1)),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    /** Each other tab's bar offers its tab's actions and hands them to it. */
    @Test
    public void theOtherTabsBarsHandTheirActionsToTheirTab() {
        // Position 1 on the Artists tab is Band. Shuffle is offered there while add-to-queue is
        // hidden.
        row(1, 1).performLongClick();
        assertEquals(View.VISIBLE, bar(R.id.selection_shuffle).getVisibility());
        assertEquals(View.GONE, bar(R.id.selection_add_to_queue).getVisibility());
        tap(R.id.selection_shuffle);
        assertEquals(Play.class.getName(), startedScreen());
        // Shuffling Band makes its two songs the current songs.
        assertTrue(LibraryFixture.titles(AppData.currentSongs).containsAll(Arrays.asList("One", "Two")));

        // Album First holds only One, and genre Pop (row 0) holds only Two.
        row(2, 0).performLongClick();
        tap(R.id.selection_play);
        assertEquals(Arrays.asList("One"), LibraryFixture.titles(AppData.currentSongs));
        row(3, 0).performLongClick();
        tap(R.id.selection_play);
        assertEquals(Arrays.asList("Two"), LibraryFixture.titles(AppData.currentSongs));

        // Row 0 is Most played. Deleting is offered and asks for confirmation in a dialog.
        row(4, 0).performLongClick();
        assertEquals(View.VISIBLE, bar(R.id.selection_delete).getVisibility());
        tap(R.id.selection_delete);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A folder can't be a ringtone.
        row(5, 0).performLongClick();
        assertEquals(View.GONE, bar(R.id.selection_ringtone).getVisibility());
        // Playing the folder row queues all three songs.
        tap(R.id.selection_play);
        assertEquals(Play.class.getName(), startedScreen());
        assertEquals(3, MusicService.getSongs().size());
    }

    @Test
    public void backOrAnotherTabEndsTheSelection() {
        row(0, 0).performLongClick();
        // With a selection open, back ends the selection instead of closing the screen.
        main.onBackPressed();
        assertEquals(View.GONE, bar(R.id.selection_bar).getVisibility());
        assertFalse(main.isFinishing());
        assertFalse(row(0, 0).isActivated());

        row(1, 0).performLongClick();
        assertTrue(row(1, 0).isActivated());
        // Showing another tab ends the selection made in tab 1.
        list(2);
        assertEquals(View.GONE, bar(R.id.selection_bar).getVisibility());
        assertFalse(row(1, 0).isActivated());
    }

    /**
     * An artist renamed in the Artists tab shows renamed in the Songs and Albums tabs; an artist
     * edited in the Songs tab, in the Artists and Albums tabs.
     */
    @Test
    public void aRenameInOneTabReloadsTheOtherTabsThatShowIt() {
        // Band, at row 1 of Artists, is renamed Group through the row's menu.
        row(1, 1).findViewById(R.id.row_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_edit_artist_info, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_artist_name)).setText("Group");
        edit.findViewById(R.id.btn_Edit_done).performClick();
        idle();
        assertEquals(Arrays.asList("One/Group", "Three/Alone", "Two/Group"), rows(0, true));
        assertEquals(Arrays.asList("First/Group", "Second/Group", "Third/Alone"), rows(2, true));

        // Row 1 of Songs is Three. Editing its artist to Solo must show up in the Artists and
        // Albums tabs.
        row(0, 1).findViewById(R.id.row_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.editInfo, 0);
        edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_artist_name)).setText("Solo");
        edit.findViewById(R.id.btn_Edit_done).performClick();
        idle();
        assertEquals(Arrays.asList("Group", "Solo"), rows(1, false));
        assertEquals(Arrays.asList("First/Group", "Second/Group", "Third/Solo"), rows(2, true));
    }
}
