/*
 * Exercises the Songs tab of MainActivity under Robolectric: listing and sorting, tap-to-play
 * through a real MusicService, the mini player, row and home popup menus, the selection bar,
 * playlists, tag edits, sharing, deletion, ringtones, the sleep timer and the rating dialogs.
 * setUp seeds three songs, resets the static state held by AppData, MainActivity, MusicService and
 * QueueManager, and registers a created service so the activity's bind reaches that same instance.
 * Helpers that tap something then run the main looper for a second or more, so posted work
 * finishes and the next tap falls outside the tab's tap guard. Playback checks read MusicService's
 * static queue and position; list checks read the adapter's songs.
 */
package com.talverix.musicplayerapp.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.Equalizer;
import com.talverix.musicplayerapp.LibraryFixture;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.SearchActivity;
import com.talverix.musicplayerapp.Setting;
import com.talverix.musicplayerapp.Beans.Playlist;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SongsTabTest {

    private Context context;
    private MainActivity activity;
    private SongsFragment tab;
    private MusicService service;

    /**
     * Three songs (added in the order Charlie, Alpha, Bravo), the service running and bindable,
     * and the main screen on the Songs tab.
     */
    @Before
    public void setUp() {
        context = LibraryFixture.start();
        // Each entry is title, artist, album; the artist and album letters run in different orders
        // from the titles, so each sort gives a distinct order.
        String[][] songs = {{"Charlie", "Bob", "Amber"}, {"Alpha", "Carol", "Blue"}, {"Bravo", "Alice", "Cyan"}};
        for (int i = 0; i < songs.length; i++) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    LibraryFixture.addSong(context, songs[i][0], songs[i][1], songs[i][2], "Pop", songs[i][0] + ".mp3"));
            ContentValues added = new ContentValues();
            // DATE_ADDED becomes 1000, 1001 and 1002 for Charlie, Alpha and Bravo, so date
            // descending gives Bravo, Alpha, Charlie.
            added.put(MediaStore.Audio.Media.DATE_ADDED, 1000 + i);
            context.getContentResolver().update(uri, added, null, null);
        }
        AppData.allSongs.clear();
        // Loads the fixture songs from the root path into the static list the tab shows.
        AppData.allSongs.addAll(AppData.getSongsInPath(context, "/", true));
        // Static flags and the service queue survive between tests, so they are set to a
        // fresh-launch state before the activity is built.
        AppData.justLaunched = true;
        AppData.playbackCompleted = false;
        MainActivity.reloadSongs = false;
        MusicService.songs = null;
        MusicService.songPosition = 0;
        QueueManager.getInstance().setQueuedCount(0);
        // The service is created directly and its binder registered for MusicService's component,
        // so the activity's bind returns this instance and the tests can inspect it through the
        // service field.
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MusicService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Assumes the first attached fragment is the Songs tab.
        tab = (SongsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Two seconds let the launch work settle and put the first tap of each test past the
        // guard.
        idle(2);
    }

    /** Runs the main looper for the given seconds; past the tab's guard against taps within a second. */
    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private View row(int position) {
        // Reads the bound row for this adapter position; a position without a bound row would make
        // this throw.
        return tab.songRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        // Clicks a view inside the tab, then runs a second of looper time so its work completes
        // and the next tap is not swallowed by the guard.
        tab.getView().findViewById(id).performClick();
        idle(1);
    }

    private String text(int id) {
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    private List<String> shown() {
        // Reads the adapter's current songs, not laid-out rows, so sorting and filtering show up
        // here at once.
        return LibraryFixture.titles(tab.getSongAdapter().getSongs());
    }

    private static void choose(PopupMenu popup, int itemId) {
        // Calls the popup's listener directly with the item found by id, then runs a second of
        // looper time.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle(1);
    }

    private void rowMenu(int position, int itemId) {
        row(position).findViewById(R.id.row_menu).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), itemId);
    }

    private void homeMenu(int itemId) {
        click(R.id.btn_menu);
        choose(ShadowPopupMenu.getLatestPopupMenu(), itemId);
    }

    private static void press(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(1);
    }

    /**
     * Long-clicks every given row in turn; the selection tests rely on each long click adding its
     * row, and idle once after all of them.
     */
    private void select(int... positions) {
        for (int position : positions) {
            row(position).performLongClick();
        }
        idle(1);
    }

    /**
     * The selection bar lives on the activity, not inside the tab's view.
     */
    private void bar(int id) {
        activity.findViewById(id).performClick();
        idle(1);
    }

    /** Taps the row and consumes the Play screen it opens. */
    private void play(int position) {
        row(position).performClick();
        // Two seconds leave room for the playback start and keep the next tap past the guard.
        idle(2);
        assertEquals(Play.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent sharedIntent() {
        // Sharing goes through a chooser; the real intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Uri fileUri(Song song) {
        // Share streams are compared as file URIs built from each song's absolute data path.
        return Uri.parse("file://" + new File(song.getData()).getAbsolutePath());
    }

    @Test
    public void listsAllSongsByTitle() {
        // The default order is by title ascending.
        assertEquals("3 songs", text(R.id.tv_total_song_view));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), shown());
        assertEquals("Bravo", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tapPlaysTheSongInTheServiceAndOpensPlay() {
        play(1);
        // The tap hands the whole shown list to the service and starts at the tapped position, 1
        // being Bravo.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), LibraryFixture.titles(MusicService.getSongs()));
        assertEquals(1, MusicService.getSongPosition());
        assertTrue(MusicService.isPlaying());

        // Without a running service the queue waits in AppData and the service is started.
        MusicService.isRunning = false;
        // Cleared so getNextStartedService returns the start caused by this tap alone.
        shadowOf(activity).clearStartedServices();
        play(2);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), LibraryFixture.titles(AppData.currentSongs));
        assertEquals(2, AppData.playPosition);
        assertEquals(AppData.ACTION_START_SERVICE, shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void miniPlayerShowsThePlayingSongAndPlaysPausesSkipsAndShuffles() {
        play(0);
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.songs_play_menu).getVisibility());
        assertEquals("Alpha", text(R.id.songs_name));
        assertEquals("Carol", text(R.id.songs_artist));
        click(R.id.songs_play);
        // The same button toggles: the first click pauses, the second resumes.
        assertFalse(MusicService.isPlaying());
        click(R.id.songs_play);
        assertTrue(MusicService.isPlaying());
        click(R.id.songs_next_btn);
        // Next moves from position 0 (Alpha) to 1 (Bravo) and keeps playing; the mini player's
        // title follows.
        assertEquals(1, MusicService.getSongPosition());
        assertTrue(MusicService.isPlaying());
        assertEquals("Bravo", text(R.id.songs_name));

        click(R.id.btn_shuffle_landing);
        assertTrue(Preferences.isShuffleOn(context));
        assertEquals("Shuffle is ON", ShadowToast.getTextOfLatestToast());
        // A fixed shuffle order makes the next step predictable: after position 1 comes 2.
        MusicService.shuffleOrder = Arrays.asList(1, 2, 0);
        click(R.id.songs_next_btn);
        assertEquals(2, MusicService.getSongPosition());

        click(R.id.songs_play_menu);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Play.class.getName(), open.getComponent().getClassName());
        // Tapping the mini player opens Play at the playing position, 2.
        assertEquals(2, open.getExtras().getInt("songPosition"));
    }

    @Test
    public void playingAfterAStartWithTheStopActionRunsInTheForeground() {
        // A start that restores the saved song starts the service with the stop action.
        service.onStartCommand(new Intent("net.innova_bd.www.musicplayerclient.action.stopforeground"), 0, 1);
        // Playing after that start must keep the service in the foreground, with a notification
        // titled after the playing song.
        play(0);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Alpha", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void theSavedPositionBelongsToTheSavedSong() {
        play(0);
        MusicService.seekTo(20000);
        // Runs queued looper tasks without moving the clock, so the seek is applied before the
        // pause.
        ShadowLooper.idleMainLooper();
        click(R.id.songs_play);
        // Pausing stores the 20000 ms seek position.
        assertEquals(20000, Preferences.getPlaybackPosition(context));
        click(R.id.songs_play);
        // Completing the song moves on to Bravo; the saved song id becomes Bravo's and its
        // position restarts at 0.
        shadowOf(MusicService.player).invokeCompletionListener();
        idle(1);
        assertEquals(tab.getSongAdapter().getSongs().get(1).getId(), Preferences.getLastSongId(context));
        assertEquals(0, Preferences.getPlaybackPosition(context));
    }

    /**
     * Opens the sort dialog, picks a field and a direction, confirms, and checks the dialog
     * closed.
     */
    private void sortBy(int type, int order) {
        click(R.id.btn_sort_type);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(type).performClick();
        dialog.findViewById(order).performClick();
        press(dialog, R.id.btn_sort_done);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sortDialogOrdersByEachFieldBothWaysAndKeepsTheChoice() {
        sortBy(R.id.sort_by_album, R.id.sort_by_assending);
        // Albums Amber, Blue, Cyan belong to Charlie, Alpha, Bravo.
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), shown());
        sortBy(R.id.sort_by_date_added, R.id.sort_by_descending);
        // DATE_ADDED 1002, 1001, 1000 descending: Bravo, Alpha, Charlie.
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), shown());
        sortBy(R.id.sort_by_artist, R.id.sort_by_assending);
        // Artists Alice, Bob, Carol belong to Bravo, Charlie, Alpha.
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), shown());
        sortBy(R.id.sort_by_name, R.id.sort_by_descending);
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), shown());
        // The last choice, name descending, is stored as type 1 and order 2.
        assertEquals(1, Preferences.getSongSortType(context));
        assertEquals(2, Preferences.getSongSortOrder(context));

        // Nothing played yet: no most-played list, and the order stays.
        sortBy(R.id.sort_by_most_played, R.id.sort_by_descending);
        assertEquals("Most Played List Not Available", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), shown());
        play(1);
        sortBy(R.id.sort_by_most_played, R.id.sort_by_descending);
        // After one play of Bravo, most played lists only Bravo, and the stored type becomes 6.
        assertEquals(Arrays.asList("Bravo"), shown());
        assertEquals(6, Preferences.getSongSortType(context));
    }

    @Test
    public void rowMenuPlaysNextAndOpensTheAlbumAndTheArtist() {
        // Charlie, at position 2, is the last song of the three-song queue, so the play-next songs
        // follow it.
        play(2);
        rowMenu(0, R.id.play_next);
        rowMenu(1, R.id.play_next);
        // After the last song, in the order they were chosen.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Alpha", "Bravo"), LibraryFixture.titles(MusicService.getSongs()));

        // Captured before the menu actions so the album and artist ids can be checked against
        // Bravo's.
        Song bravo = tab.getSongAdapter().getSongs().get(1);
        rowMenu(1, R.id.go_to_album);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(Album.class.getName(), album.getComponent().getClassName());
        // Bravo's album is Cyan and its artist Alice; both screens use the Album activity, told
        // apart by FRAGMENT_TYPE.
        assertEquals("Cyan", album.getStringExtra("ALBUM_NAME"));
        assertEquals("Album", album.getStringExtra("FRAGMENT_TYPE"));
        assertEquals(bravo.getAlbumId(), album.getLongExtra("ID", -1));
        rowMenu(1, R.id.go_to_artist);
        Intent artist = shadowOf(activity).getNextStartedActivity();
        assertEquals("Alice", artist.getStringExtra("ALBUM_NAME"));
        assertEquals("Artist", artist.getStringExtra("FRAGMENT_TYPE"));
        assertEquals(bravo.getArtistId(), artist.getLongExtra("ID", -1));
    }

    @Test
    public void playNextWithNothingQueuedMakesTheSongsTheQueue() {
        select(0, 2);
        bar(R.id.selection_play_next);
        // With no queue at all, the two selected songs become the whole queue in list order.
        assertEquals(Arrays.asList("Alpha", "Charlie"), LibraryFixture.titles(MusicService.getSongs()));
        assertEquals("Added to Next", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewQueuePlaysNextRightAfterThePlayingSong() {
        play(0);
        rowMenu(1, R.id.play_next);
        rowMenu(2, R.id.play_next);
        // Tapping a song again builds a new queue from the list, dropping Bravo and Charlie queued
        // before; the next play-next then lands right after the playing Alpha.
        play(0);
        rowMenu(2, R.id.play_next);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo", "Charlie"), LibraryFixture.titles(MusicService.getSongs()));
    }

    /** Taps the row of the "add to playlist" dialog: 0 makes a new playlist, the others are the stored ones. */
    private static void pickPlaylist(int position) {
        android.support.v7.widget.RecyclerView lists = ShadowDialog.getLatestDialog().findViewById(R.id.play_list_view);
        // The dialog's list is not laid out on its own; measure with zero specs and a 1000 by 1000
        // layout bind its rows so the tapped position exists.
        lists.measure(0, 0);
        lists.layout(0, 0, 1000, 1000);
        lists.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(1);
    }

    @Test
    public void addsASongToAPlaylistAndSavesTheSelectionAsANewOne() {
        // Mix is the only stored playlist, so it is row 1 of the add-to-playlist dialog.
        long mix = PlaylistCreator.createPlaylist(context, "Mix");
        rowMenu(2, R.id.add_to_playlist);
        pickPlaylist(1);
        // Charlie (row 2) is now Mix's only song.
        assertEquals(Arrays.asList("Charlie"), LibraryFixture.titles(PlaylistSongLoader.getPlaylistSongs(context, mix, "play_order")));

        rowMenu(0, R.id.add_to_playlist);
        pickPlaylist(0);
        // Confirming the new-playlist dialog with the name left empty only shows the toast.
        press(ShadowDialog.getLatestDialog(), R.id.btn_playlist_done);
        assertEquals(context.getString(R.string.PlayList_Name_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        select(0, 1);
        bar(R.id.selection_add_to_playlist);
        pickPlaylist(0);
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.et_play_list_name)).setText("Road");
        press(save, R.id.btn_playlist_done);
        // Saving from the selection bar also ends the selection.
        assertEquals(View.GONE, activity.findViewById(R.id.selection_bar).getVisibility());
        // The newest playlist is expected at the end of AppData.allPlaylists; it holds the two
        // selected songs, Alpha and Bravo.
        Playlist road = AppData.allPlaylists.get(AppData.allPlaylists.size() - 1);
        assertEquals("Road", road.name);
        assertEquals(Arrays.asList("Alpha", "Bravo"), LibraryFixture.titles(PlaylistSongLoader.getPlaylistSongs(context, road.id, "play_order")));
    }

    private void retitle(int position, String title) {
        // Opens the edit-info dialog for the row, replaces the track name and confirms.
        rowMenu(position, R.id.editInfo);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_track_name)).setText(title);
        press(edit, R.id.btn_Edit_done);
    }

    @Test
    public void rowMenuEditsTheTagsAndKeepsTheWholeList() {
        retitle(0, "Zulu");
        // The renamed Alpha moves to the end of the title order, and AppData.allSongs still holds
        // all three songs with the new title.
        assertEquals(Arrays.asList("Bravo", "Charlie", "Zulu"), shown());
        assertEquals(Arrays.asList("Bravo", "Charlie", "Zulu"), LibraryFixture.titles(AppData.allSongs));
    }

    @Test
    public void editingAMostPlayedSongKeepsTheWholeLibrary() {
        play(1);
        sortBy(R.id.sort_by_most_played, R.id.sort_by_descending);
        retitle(0, "Zulu");
        // The most-played view shows only the edited song, while AppData.allSongs keeps all three,
        // with Bravo renamed in place between Alpha and Charlie.
        assertEquals(Arrays.asList("Zulu"), shown());
        assertEquals(Arrays.asList("Alpha", "Zulu", "Charlie"), LibraryFixture.titles(AppData.allSongs));
    }

    @Test
    public void theMiniPlayerIsNoLongerPolledOnceItsViewIsDestroyed() {
        // The button is captured before its view is torn down, so its drawable can be read after
        // the detach.
        ImageView button = tab.getView().findViewById(R.id.songs_play);
        activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        idle(1);
        MusicService.setSongs(new ArrayList<>(AppData.allSongs));
        service.playSong(true);
        idle(1);
        // The detached view's button must still show the song_play drawable, so starting playback
        // did not update it.
        assertEquals(R.drawable.song_play, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private void writeSettings(int mode) {
        // Sets this app's app-op mode for writing system settings; the ringtone test flips it
        // between denied and allowed.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void setsTheRingtoneOnceSettingsMayBeWritten() {
        Song bravo = tab.getSongAdapter().getSongs().get(1);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, bravo.getId());
        writeSettings(AppOpsManager.MODE_ERRORED);
        rowMenu(1, R.id.set_as_ringtone);
        // Without write access, choosing the ringtone first opens the system screen that grants
        // it.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with access granted completes the change, making Bravo's
        // content URI the default ringtone.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        select(0, 2);
        // The tap while selecting takes Alpha back off the selection, so Charlie (position 2) is
        // the song set as ringtone.
        row(0).performClick();
        bar(R.id.selection_ringtone);
        assertEquals(context.getString(R.string.Ringtone_changed_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tab.getSongAdapter().getSongs().get(2).getId()),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rowMenuSharesTheSongFile() {
        rowMenu(1, R.id.share);
        Dialog share = ShadowDialog.getLatestDialog();
        // The share dialog's text names the song and its artist.
        assertEquals("Listening to Bravo by Alice", ((TextView) share.findViewById(R.id.share_edit_text)).getText().toString());
        press(share, R.id.btn_share_share);
        ArrayList<Uri> files = sharedIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(fileUri(tab.getSongAdapter().getSongs().get(1)), files.get(0));
        // The stream list holds two entries, Bravo's file first.
        assertEquals(2, files.size());
    }

    @Test
    public void homeMenuSharesThePlayingSongsFile() {
        play(2);
        // Sharing from the home menu uses the playing song, Charlie.
        homeMenu(R.id.action_share);
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals("Listening to Charlie by Bob", ((TextView) share.findViewById(R.id.share_edit_text)).getText().toString());
        press(share, R.id.btn_share_share);
        ArrayList<Uri> files = sharedIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(fileUri(tab.getSongAdapter().getSongs().get(2)), files.get(0));
    }

    @Test
    public void rowMenuDeletesTheSongFileAndRow() {
        Song bravo = tab.getSongAdapter().getSongs().get(1);
        rowMenu(1, R.id.delete);
        press(ShadowDialog.getLatestDialog(), R.id.btn_delete_ok);
        // Deleting removes the song's file as well as the row and its AppData.allSongs entry.
        assertFalse(new File(bravo.getData()).exists());
        assertEquals(Arrays.asList("Alpha", "Charlie"), shown());
        assertEquals(2, AppData.allSongs.size());
    }

    @Test
    public void selectionBarPlaysQueuesAndAddsTheSelectedSongs() {
        play(0);
        select(1, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selection_bar).getVisibility());
        // The selection bar shows the count before the word from the selected string resource.
        assertEquals("2 " + context.getString(R.string.selected),
                ((TextView) activity.findViewById(R.id.selection_count)).getText().toString());
        bar(R.id.selection_add_to_queue);
        assertEquals(View.GONE, activity.findViewById(R.id.selection_bar).getVisibility());
        // Add to queue appends the selected songs at the end of the queue and ends the selection.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Bravo", "Charlie"), LibraryFixture.titles(MusicService.getSongs()));
        select(2);
        bar(R.id.selection_play_next);
        // Play next places Charlie at index 1, right after the playing Alpha.
        assertEquals("Charlie", MusicService.getSongs().get(1).getTitle());

        select(2, 1);
        bar(R.id.selection_play);
        assertEquals(Play.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Selected as Charlie then Bravo, the songs are queued in list order, Bravo first.
        assertEquals(Arrays.asList("Bravo", "Charlie"), LibraryFixture.titles(MusicService.getSongs()));
        assertTrue(MusicService.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.selection_bar).getVisibility());
    }

    @Test
    public void selectionBarSharesSeveralSongsAndDeletesThem() {
        select(0, 2);
        bar(R.id.selection_share);
        Dialog share = ShadowDialog.getLatestDialog();
        press(share, R.id.share_button);
        ArrayList<Uri> files = sharedIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<Song> songs = tab.getSongAdapter().getSongs();
        // The first two streams are the files of the selected Alpha and Charlie, in list order.
        assertEquals(Arrays.asList(fileUri(songs.get(0)), fileUri(songs.get(2))), files.subList(0, 2));

        select(0, 2);
        bar(R.id.selection_delete);
        press(ShadowDialog.getLatestDialog(), R.id.btn_delete_ok);
        assertEquals(Arrays.asList("Bravo"), shown());
    }

    @Test
    public void sharesTheApp() {
        click(R.id.btn_app_share);
        Intent share = sharedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text begins with the app's store page link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItRunsOut() {
        play(0);
        homeMenu(R.id.action_sleeper);
        Dialog timer = ShadowDialog.getLatestDialog();
        View wheel = timer.findViewById(R.id.wheel_for_sleep_timer);
        // The third child of the wheel is taken as the minutes NumberPicker, and its first child
        // as the picker's text field.
        EditText minutes = (EditText) ((NumberPicker) ((android.view.ViewGroup) wheel).getChildAt(2)).getChildAt(0);
        minutes.setText("01");
        // Losing focus makes the picker take the typed 01 as its value.
        minutes.getOnFocusChangeListener().onFocusChange(minutes, false);
        press(timer, R.id.done_btn_sleep);
        idle(50);
        // After 50 seconds playback continues; by 65 seconds the one-minute timer has paused it.
        assertTrue(MusicService.isPlaying());
        idle(15);
        assertFalse(MusicService.isPlaying());
    }

    @Test
    public void ratingLeadsToTheStoreOrToFeedback() {
        // A launch count of 3 makes the newly built MainActivity show the rating dialog.
        Preferences.setLaunchCount(context, 3);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        press(rate, R.id.yesButton);
        Dialog awesome = ShadowDialog.getLatestDialog();
        press(awesome, R.id.yesButton);
        Intent store = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Five stars lead to a second dialog whose yes opens a VIEW intent, and the rating is
        // stored.
        assertTrue(Preferences.isRated(context));

        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(2);
        press(rate, R.id.yesButton);
        press(ShadowDialog.getLatestDialog(), R.id.yesButton);
        // The same rating dialog is reused: two stars and two yes presses lead to a SEND intent
        // instead.
        assertEquals(Intent.ACTION_SEND, shadowOf(second).getNextStartedActivity().getAction());
    }

    @Test
    public void buttonsOpenSearchSettingsAndTheEqualizer() {
        click(R.id.btn_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Search is told it was opened from the song list.
        assertEquals("song", search.getStringExtra("FROM"));
        click(R.id.btn_setting);
        assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.btn_equalizer);
        assertEquals(Equalizer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The Settings item in the home menu opens the same screen as the settings button.
        homeMenu(R.id.action_settings);
        assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
