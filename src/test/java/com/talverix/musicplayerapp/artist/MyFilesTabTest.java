/*
 * Drives the My files tab of MainActivity: browsing folders, tapping a file to play its folder,
 * row popup menus, and multi-selection actions that play, queue, add to playlists, share and set
 * the ringtone. setUp adds four songs to the media library, rebuilds AppData.allSongs from the
 * storage root and clears the static playback and playlist state. launch() then makes MusicService
 * bindable, opens the tab and walks down to Music. The helpers find rows by the name shown in the
 * tab's static adapter and idle the main looper after each action so the list reflects it. Results
 * are read from MusicService, AppData, playlists and started intents.
 */
package com.talverix.musicplayerapp.artist;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Myfiles_Bean;
import com.talverix.musicplayerapp.LibraryFixture;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.SearchActivity;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.Setting;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.QueueManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The My files tab of MainActivity over a folder of files that the media stand-in lists:
 * Music holds the folder Rock (b.mp3, a.mp3), c.mp3 and d.mp3.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFilesTabTest {
    private Context context;
    private MainActivity activity;
    /**
     * This is the id of D, used to check the ringtone URI.
     */
    private long d;

    @Before
    public void setUp() {
        context = LibraryFixture.start();
        LibraryFixture.addSong(context, "B", "Band", "Album", "Rock", "Music/Rock/b.mp3");
        LibraryFixture.addSong(context, "A", "Band", "Album", "Rock", "Music/Rock/a.mp3");
        LibraryFixture.addSong(context, "C", "Band", "Album", "Rock", "Music/c.mp3");
        d = LibraryFixture.addSong(context, "D", "Band", "Album", "Rock", "Music/d.mp3");
        AppData.allSongs.clear();
        // The path is "/" plus the first segment of the external storage path, so every added song
        // lies under it.
        AppData.allSongs.addAll(AppData.getSongsInPath(context, "/" + Environment.getExternalStorageDirectory().getAbsolutePath().split("/")[1], true));
        AppData.currentSongs = new ArrayList<>();
        AppData.playPosition = 0;
        AppData.playRequested = false;
        AppData.userPlaylists.clear();
        MusicService.songs = null;
        MusicService.songPosition = 0;
        MusicService.isRunning = false;
        // Static fields survive between tests, so the fragment's service reference is reset along
        // with the playback state.
        MyFilesFragment.musicService = null;
        QueueManager.getInstance().setQueuedCount(0);
    }

    /** Opens the tab, with the playback service bindable (and running when asked), and walks down to Music. */
    private void launch(boolean serviceRunning) {
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class);
        // The service is created only when asked; either way, binding to MusicService returns this
        // service's binder.
        if (serviceRunning) service.create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MusicService.class), service.get().onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pager item 5 is the My files tab.
        activity.getViewPager().setCurrentItem(5);
        String[] parts = Environment.getExternalStorageDirectory().getAbsolutePath().split("/");
        // Splitting an absolute path leaves an empty parts[0]; the walk taps the segments from
        // parts[2] onward, then Music.
        for (int i = 2; i < parts.length; i++) tap(parts[i]);
        tap("Music");
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Myfiles_Bean bean : MyFilesFragment.adapter.getItems()) names.add(bean.getFolderName());
        return names;
    }

    private View row(String name) {
        // Idling first lets pending list updates finish; the position is the index of the name
        // among the adapter's items, so the name must be listed.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.myfiles_recycler_view);
        return list.findViewHolderForAdapterPosition(names().indexOf(name)).itemView;
    }

    private void tap(String name) {
        row(name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(String row, int item) {
        row(row).findViewById(R.id.row_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(String... rows) {
        // The long press on the first row starts the selection, and the later rows are tapped to
        // add them.
        row(rows[0]).performLongClick();
        for (int i = 1; i < rows.length; i++) tap(rows[i]);
    }

    private void action(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles() {
        return LibraryFixture.titles(MusicService.getSongs());
    }

    private List<String> playlistTitles(long playlist) {
        // The playlist's songs are read in play order, so the order in which they were added is
        // checked.
        return LibraryFixture.titles(PlaylistSongLoader.getPlaylistSongs(context, playlist, MediaStore.Audio.Playlists.Members.PLAY_ORDER));
    }

    /** Picks a row of the add-to-playlist dialog: 0 is "Create playlist", then the playlists. */
    private static void pickPlaylist(int position) {
        RecyclerView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.play_list_view);
        // measure(0, 0) passes unspecified specs, which lets the dialog's list size itself before
        // the layout creates its rows.
        playlists.measure(0, 0);
        playlists.layout(0, 0, 480, 800);
        playlists.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The system chooser was opened with the files given (the songs and the picture of them). */
    private void assertShared(int files) {
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser wraps the send intent, and the send intent's stream list holds the shared
        // files.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(files, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    private void assertPlayOpened() {
        assertEquals(Play.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppData.playRequested);
    }

    @Test
    public void listsFoldersThenFilesAndClimbsBackWithTheBackKey() {
        launch(false);
        // Folders come before files, and within Rock the files list by name, a before b, although
        // b was added first.
        assertEquals(Arrays.asList("Rock", "c.mp3", "d.mp3"), names());
        tap("Rock");
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), names());
        activity.onBackPressed();
        assertEquals(Arrays.asList("Rock", "c.mp3", "d.mp3"), names());
        // Pressing back past the top folder leaves the files view, and the pager ends on item 2.
        for (int i = 0; i < 4; i++) activity.onBackPressed();
        assertEquals(2, activity.getViewPager().getCurrentItem());
    }

    @Test
    public void tappingAFileHandsItsFolderFromThatFileToPlay() {
        launch(false);
        tap("Rock");
        tap("b.mp3");
        // Tapping b.mp3 queues the folder's songs, A and B, and starts at b's index, 1.
        assertEquals(Arrays.asList("A", "B"), LibraryFixture.titles(AppData.currentSongs));
        assertEquals(1, AppData.playPosition);
        assertEquals(AppData.ACTION_START_SERVICE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertPlayOpened();
    }

    @Test
    public void rowMenusQueueAfterTheLastSongPlayAFolderAndAddToAPlaylist() {
        launch(true);
        tap("d.mp3");
        // Tapping d.mp3 loads Music's files, C and D, and plays position 1.
        assertEquals(Arrays.asList("C", "D"), titles());
        assertEquals(1, MusicService.getSongPosition());
        assertPlayOpened();
        menu("c.mp3", R.id.play_next);
        // Play next on c.mp3 adds C right after the playing D, which is also the last song.
        assertEquals(Arrays.asList("C", "D", "C"), titles());

        menu("Rock", R.id.action_play);
        // Playing the folder Rock replaces the queue with its songs and starts from position 0.
        assertEquals(Arrays.asList("A", "B"), titles());
        assertEquals(0, MusicService.getSongPosition());
        assertPlayOpened();

        menu("c.mp3", R.id.action_add_playlist);
        // Choosing to create a playlist opens a second dialog that asks for its name.
        pickPlaylist(0);
        Dialog save = ShadowDialog.getLatestDialog();
        ((TextView) save.findViewById(R.id.et_play_list_name)).setText("Mix");
        save.findViewById(R.id.btn_playlist_done).performClick();
        // userPlaylists was cleared in setUp, so index 0 holds the new Mix.
        assertEquals(Arrays.asList("C"), playlistTitles(AppData.userPlaylists.get(0).id));
    }

    @Test
    public void rowMenuSharesAndSetsTheRingtone() {
        launch(false);
        menu("c.mp3", R.id.share);
        Dialog share = ShadowDialog.getLatestDialog();
        // The share text is built from the song's title and artist.
        assertEquals("Listening to C by Band", ((TextView) share.findViewById(R.id.share_edit_text)).getText().toString());
        share.findViewById(R.id.btn_share_share).performClick();
        // Sharing c alone gives 2 files.
        assertShared(2);

        // Setting the ringtone needs WRITE_SETTINGS to be granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        menu("d.mp3", R.id.set_as_ringtone);
        // The default ringtone becomes D's media URI: the external audio content URI with D's id
        // appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, d),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void selectionQueuesPlaysAndAddsToAPlaylist() {
        launch(true);
        tap("d.mp3");
        select("c.mp3");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selection_bar).getVisibility());
        action(R.id.selection_play_next);
        // Play next with a selection adds C after the playing D, just as the row menu does.
        assertEquals(Arrays.asList("C", "D", "C"), titles());
        select("Rock");
        action(R.id.selection_add_to_queue);
        // Selecting a folder queues its songs, A and B, at the end.
        assertEquals(Arrays.asList("C", "D", "C", "A", "B"), titles());

        select("d.mp3", "Rock");
        action(R.id.selection_play);
        // The songs come in list order, Rock's A and B before d, even though d was picked first;
        // playback starts at position 0.
        assertEquals(Arrays.asList("A", "B", "D"), titles());
        assertEquals(0, MusicService.getSongPosition());
        assertPlayOpened();

        long playlist = PlaylistCreator.createPlaylist(context, "Mix");
        select("Rock");
        action(R.id.selection_add_to_playlist);
        // Mix is the only playlist, so it is the row that follows the first one.
        pickPlaylist(1);
        assertEquals(Arrays.asList("A", "B"), playlistTitles(playlist));
    }

    @Test
    public void aSecondQueuedBatchGoesAfterTheWholeFirstOne() {
        launch(true);
        tap("d.mp3");
        select("Rock");
        action(R.id.selection_add_to_queue);
        select("c.mp3");
        action(R.id.selection_add_to_queue);
        // The second C goes after A and B, the whole first batch, not right after the playing D.
        assertEquals(Arrays.asList("C", "D", "A", "B", "C"), titles());
    }

    @Test
    public void selectionSharesAndSetsTheRingtone() {
        launch(false);
        select("c.mp3", "Rock");
        action(R.id.selection_share);
        Dialog share = ShadowDialog.getLatestDialog();
        // The dialog lists three songs: c plus Rock's a and b.
        assertEquals(3, ((RecyclerView) share.findViewById(R.id.song_recycler_view)).getAdapter().getItemCount());
        share.findViewById(R.id.share_button).performClick();
        // The three songs give 3 + 1 = 4 files.
        assertShared(4);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        select("d.mp3");
        action(R.id.selection_ringtone);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, d),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // After the back press, the tap on c.mp3 plays Music's files instead of adding to a
        // selection, and the list is still Music.
        activity.onBackPressed();
        tap("c.mp3");
        assertEquals(Arrays.asList("C", "D"), LibraryFixture.titles(AppData.currentSongs));
    }

    @Test
    public void searchAndSettingsButtonsOpenTheirScreens() {
        launch(false);
        // The search and settings buttons sit in the tab's view, which is the list's parent.
        View tab = (View) activity.findViewById(R.id.myfiles_recycler_view).getParent();
        tab.findViewById(R.id.fabSearch).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The files tab opens the search with FROM set to "song".
        assertEquals("song", search.getStringExtra("FROM"));
        tab.findViewById(R.id.fabSetting).performClick();
        assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
