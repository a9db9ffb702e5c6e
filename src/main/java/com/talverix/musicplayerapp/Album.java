/*
 * Displays the songs of one category and runs every per-song action on them: play, play next,
 * queue, share, delete, edit tags, add to or remove from a playlist, and set as ringtone. The
 * category is an artist, album or genre (FRAGMENT_TYPE plus ID extras), or a playlist slot when
 * isFromPlaylist is set. onCreate reads the extras and the saved sort settings, then loads the
 * list on a background thread into a PlaybackState adapter. The loaded list is mirrored into the
 * shared AppData.currentSongs, and most later actions index that list with adapter row positions,
 * so the two must stay in the same order. A row tap plays the song through the static MusicService
 * state and opens Play. A long press starts a support ActionMode, and its selection drives the
 * multi-song commands. Dialogs are rebuilt each time they open and send their buttons back to
 * onClick.
 */
package com.talverix.musicplayerapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Playlist;
import com.talverix.musicplayerapp.Beans.ShareSong;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.adapters.PlaybackState;
import com.talverix.musicplayerapp.adapters.PlaylistAdapter;
import com.talverix.musicplayerapp.media.MediaLoader;
import com.talverix.musicplayerapp.databinding.ShareMultiSongBinding;
import com.talverix.musicplayerapp.databinding.ShareSongItemBinding;
import com.talverix.musicplayerapp.loaders.AlbumSongLoader;
import com.talverix.musicplayerapp.loaders.PlaylistLoader;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.loaders.SongLoader;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.playlist.PlaylistSongAdder;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.ArtistEditor;
import com.talverix.musicplayerapp.utils.ImageUtils;
import com.talverix.musicplayerapp.utils.LocaleHelper;
import com.talverix.musicplayerapp.utils.Preferences;
import com.talverix.musicplayerapp.utils.QueueManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the three PlaybackState listener interfaces, so the adapter calls back into playSong
 * for taps, onSongLongPress for long presses and showSongMenu for a row's overflow button. Each
 * loader registers this activity on the adapter it creates or refreshes.
 */
public class Album extends AppCompatActivity implements View.OnClickListener, PlaybackState.OnSongClickListener, PlaybackState.OnSongSelectListener, PlaybackState.OnSongMenuListener {
    public static boolean initialized;
    /**
     * Set by serviceConnection once binding completes, and still null before that. The playback
     * paths check it and, when it is null, call playSong on a newly constructed MusicService
     * instead, after setting the static song list and position.
     */
    public static MusicService musicService;
    /**
     * Replaced by a new instance each time setupSongAdapter or loadFilteredSongs runs, but only
     * refreshed in place by loadSongsForCategory and loadSongsByFragmentType. Its selection and
     * song list are what the action mode, dialogs and delete or remove logic read.
     */
    public static PlaybackState songAdapter;
    public MenuItem menuRemoveItem;
    PlaylistAdapter playlistAdapter;
    Animation fadeInAnimation;
    private Dialog sortDialog;
    private Dialog shareDialog;
    private Dialog savePlaylistDialog;
    private Dialog deleteDialog;
    private Dialog removeFromPlaylistDialog;
    private Dialog addToPlaylistDialog;
    private Dialog multiShareDialog;
    private AppBarLayout appBarLayout;
    private LinearLayout shareContentLayout;
    private LinearLayout sortHolderLayout;
    private LinearLayout normalLandingLayout;
    private LinearLayout songMenuContainer;
    private LinearLayout imageContainer;
    private LinearLayout albumTopView;
    private ImageButton shareAppButton;
    private ImageButton equalizerButton;
    private ImageButton sortTypeButton;
    private ImageButton playButton;
    private ImageButton searchButton;
    private ImageButton settingButton;
    private ImageButton overflowMenuButton;
    private RadioButton sortByNameButton;
    private RadioButton sortByArtistButton;
    private RadioButton sortByAlbumButton;
    private RadioButton sortByDateButton;
    private RadioButton sortAscendingButton;
    private RadioButton sortDescendingButton;
    private ActionMode actionMode;
    public LinearLayout multiMenuLayout;
    public LinearLayout createPlaylistLayout;
    public LinearLayout removeMenuLayout;
    public LinearLayout deleteMenuLayout;
    public LinearLayout playlistMenuLayout;
    private ActionModeCallback actionModeCallback;
    private ShareMultiSongBinding shareMultiBinding;
    private CircleImageView shareImage;
    private TextView shareShareButton;
    private TextView shareCancelButton;
    private EditText shareTextEdit;
    private TextView albumNameView;
    private CoordinatorLayout mainContent;
    private RelativeLayout rlMain;
    private TextView totalTracksView;
    private TextView sortHeadingView;
    private TextView sortDoneButton;
    private TextView sortCancelButton;
    private TextView deleteCancelButton;
    private TextView deleteOkButton;
    private TextView removeCancelButton;
    private TextView removeOkButton;
    private TextView addToPlaylistHeading;
    private TextView savePlaylistNameView;
    private TextView savePlaylistHeading;
    private TextView playlistDoneButton;
    private TextView playlistCancelButton;
    private ImageView sortImage;
    private ImageView addToPlaylistImage;
    private ImageView savePlaylistImage;
    private ImageView playlistDialogImage;
    private TextView noSongText;
    /**
     * Chooses between the two loading paths. True means playlist slots handled by setupSongAdapter
     * or loadSongsForCategory; false means artist, album or genre lists handled by
     * loadFilteredSongs or loadSongsByFragmentType.
     */
    private boolean isFromPlaylist;
    private EditText playlistNameEdit;
    private CircleImageView albumArtView;
    private NestedScrollView scrollView;
    private RecyclerView playlistRecycler;
    private RecyclerView songRecycler;
    private String albumName = "";
    /**
     * From the ID extra, default 0. In the artist, album and genre path, 0 shows the no-song text
     * without querying. In playlist mode it is the playlist id passed to PlaylistSongLoader and to
     * removeSongFromPlaylist.
     */
    private Long categoryId;
    private TextView deleteTextView;
    /**
     * Both the loader switch and the sort-preference switches compare this against "Artist",
     * "Album", "Genres" and "Playlist". Any other value loads nothing and keeps the default sort
     * settings.
     */
    private String fragmentType = "";
    /**
     * File path used by the ringtone code. showSongMenu sets it from the tapped row, and
     * updateSelectionState sets it when exactly one row is selected.
     */
    private String currentSongPath = "";
    /**
     * POSITION extra. In playlist mode, 0, 1 and 2 are built-in lists (MediaLoader most-played,
     * all songs newest first, MediaLoader recently played). Anything above 2 is a user playlist
     * loaded by categoryId and is the only case that offers removing songs.
     */
    private int categoryPosition;
    private boolean scrollEnabled = false;
    /**
     * True only between opening the sort dialog and applying or cancelling it. applySortSettings
     * reads the radio buttons only while this is true. Otherwise it just saves and reloads with
     * the stored sortType and sortOrder, which is how the delete and remove paths reuse it.
     */
    boolean sortDialogOpen = false;
    private boolean serviceBound = false;
    /**
     * Row index that the single-song popup, share, delete, remove and add-to-playlist actions act
     * on when nothing is multi-selected. It is an index into both the adapter list and
     * AppData.currentSongs.
     */
    private int songPosition = 0;
    /**
     * Request code passed whenever Play is started for a result. onActivityResult has no branch
     * for it, so nothing runs when Play returns.
     */
    private int requestCode = 21212;
    /**
     * Background resource from Preferences. It is applied to the root layouts and to each dialog's
     * image view before Blurry draws the blurred screen capture into that view.
     */
    private int themeBackground = 0;
    /**
     * menu_size plus banner_size in pixels. In layout type 1 it is subtracted from the screen
     * height to size the song list container.
     */
    private int menuHeight = 0;
    /**
     * Sort field code: 1 name, 2 artist, 3 album, 5 date added, as set from the radio buttons.
     * AppData.getSortOrder turns it and sortOrder into the order string the loaders and
     * sortSongList take.
     */
    private int sortType = 1;
    /**
     * 1 means ascending; updateSortRadioButtons treats any other value as descending, and
     * applySortSettings stores 2 for descending.
     */
    private int sortOrder = 1;
    private SharedPreferences pref;
    /**
     * Reads the dialog choice into the sort fields, persists it for the current fragmentType and
     * reloads the list in place. Example: Artist and Descending checked give sortType 2 and
     * sortOrder 2, which are saved and then passed through AppData.getSortOrder to the loader. If
     * no radio is checked, the previous values are kept.
     */
    private void applySortSettings() {
        if (sortDialogOpen) {
            if (sortByNameButton.isChecked()) {
                sortType = 1;
            } else if (sortByArtistButton.isChecked()) {
                sortType = 2;
            } else if (sortByAlbumButton.isChecked()) {
                sortType = 3;
            } else if (sortByDateButton.isChecked()) {
                sortType = 5;
            }

            if (sortAscendingButton.isChecked()) {
                sortOrder = 1;
            } else if (sortDescendingButton.isChecked()) {
                sortOrder = 2;
            }
        }

        // sortDialog is only created by showSortDialog, so it may still be null when the delete or
        // remove paths call this with sortDialogOpen false; the flag check avoids dismissing a
        // dialog that was never built.
        if (sortDialogOpen) {
            sortDialog.dismiss();
        }
        sortDialogOpen = false;
        // Saved before reloading so that loadSortPreferences, which runs again when songs are
        // added from another screen, returns the order now on display.
        saveSortPreferences();

        // These two loaders refresh the existing adapter instead of creating a new one, so the
        // RecyclerView keeps its adapter and scroll state.
        if (isFromPlaylist) {
            loadSongsForCategory(AppData.getSortOrder(sortType, sortOrder));
        } else {
            loadSongsByFragmentType(AppData.getSortOrder(sortType, sortOrder));
        }
    }

    /**
     * Created in onCreate and released in onDestroy. Used only to pull the embedded picture of
     * MusicService.currentSongUri for the share card.
     */
    private MediaMetadataRetriever metadataRetriever;
    private List<Playlist> playlists;
    private byte[] albumArtBytes;
    /**
     * Set by the ringtone code before any permission check. It is read again after the system
     * write-settings screen returns (onActivityResult 198) or a permission result arrives, so it
     * must survive until then.
     */
    private Uri ringtoneUri;
    private Dialog editTrackDialog;
    private EditText editTrackNameEdit;
    private EditText editAlbumNameEdit;
    private EditText editArtistNameEdit;
    /**
     * Nonzero while a tag edit is pending. After the reload, the loaders match the edited song by
     * the edit-text values, scroll to it, then reset this and the three edit fields to 0 and null.
     */
    private long editTrackId;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabSearch;
    private FloatingActionButton fabSort;
    private FloatingActionButton fabShuffle;
    private FloatingActionButton fabAddToPlaylist;
    /**
     * Song chosen from a row's popup for add-to-playlist. It is used only if the user then picks
     * the create-playlist entry, and it is cleared once added.
     */
    private Song pendingSong = null;
    public LinearLayout topLandingLayout;
    /**
     * Time of the last accepted row tap in SystemClock.elapsedRealtime milliseconds, used by
     * playSong to drop taps less than a second apart.
     */
    private long lastClickTime = 0;

    /**
     * Makes the song at currentSongPath the default ringtone. It looks up the MediaStore audio row
     * whose DATA equals the file's absolute path and builds its content URI from the first match's
     * _ID. With no match, a new row with the path and file name as title is inserted and that URI
     * is used. From Android M on, the change goes through setRingtoneWithPermission, because
     * writing system settings needs the user's grant.
     */
    private void setTrackAsRingtone() {
        try {
            File file = new File(currentSongPath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, AppData.currentSongs.get(songPosition).getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            Uri uri;
            String[] mediaProjection = {MediaStore.MediaColumns._ID};

            String where = MediaStore.MediaColumns.DATA + " = ? ";
            String[] whereArgs = {file.getAbsolutePath()};

            // The selection uses a bound argument, so a path containing quotes cannot break the
            // WHERE clause. A cursor with one or more rows counts as already indexed.
            Cursor mediaCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaProjection, where, whereArgs, null);
            if (mediaCursor != null && mediaCursor.getCount() >= 1) {
                mediaCursor.moveToNext();
                long audioId = mediaCursor.getLong(0);
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
            } else {
                ContentValues newValues = new ContentValues();
                newValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                newValues.put(MediaStore.MediaColumns.TITLE, file.getName());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newValues);
            }
            // The cursor is closed on both branches. An exception thrown before this point skips
            // the close and is only logged by the catch below.
            if (mediaCursor != null) {
                mediaCursor.close();
            }

            ringtoneUri = uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setRingtoneWithPermission(this);
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                Toast.makeText(Album.this, getResources().getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Rebuilds AppData.allSongs on an AsyncTask background thread after a tag edit. The list is
     * cleared before scanning, so other screens reading it in the meantime see it empty or partly
     * filled.
     */
    private void reloadSongLibrary() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AppData.allSongs.clear();
                // Keeps only the first segment of the external storage path as the scan root.
                // Example: "/storage/emulated/0" splits into "", "storage", "emulated", "0", so
                // index 1 gives "/storage".
                String externalMemoryRoot = "/" + Environment.getExternalStorageDirectory().getAbsolutePath().split("/")[1];
                AppData.allSongs.addAll(AppData.getSongsInPath(Album.this, externalMemoryRoot, true));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }

    /**
     * Rebuilds the add-to-playlist choices. Index 0 is always a sentinel entry with id -7 labelled
     * Create Playlist, followed by copies (id, name, date added) of the playlists from
     * PlaylistLoader. The dialog's click handler relies on position 0 being the sentinel.
     */
    private void loadPlaylistChoices() {
        List<Playlist> savedPlaylists = new ArrayList<Playlist>();
        savedPlaylists = PlaylistLoader.getPlaylists(Album.this, false);
        // The list is cleared in place when it exists, so the save-playlist code that appends to
        // it afterwards works on the same object.
        if (playlists == null) {
            playlists = new ArrayList<>();
        } else {
            playlists.clear();
        }
        playlists.add(new Playlist(-7, getResources().getString(R.string.Create_Playlist)));
        if (savedPlaylists != null && savedPlaylists.size() > 0) {
            for (int i = 0; i < savedPlaylists.size(); i++) {
                Playlist playList = new Playlist(savedPlaylists.get(i).id, savedPlaylists.get(i).name);
                playList.setDateAdded(savedPlaylists.get(i).getDateAdded());
                playlists.add(playList);
            }
        }
    }

    /**
     * Receives the binder from the bindService calls in onStart and startMusicService and stores
     * the service in the static musicService field. Disconnection only clears serviceBound;
     * musicService keeps its last value.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;

        }
    };

    /**
     * Copies the stored sortType and sortOrder into the freshly inflated radio buttons. An unknown
     * sortType (such as 4) falls back to the name button, and any sortOrder other than 1 checks
     * descending.
     */
    private void updateSortRadioButtons() {
        switch (sortType) {
            case 1:
                sortByNameButton.setChecked(true);
                sortByArtistButton.setChecked(false);
                sortByAlbumButton.setChecked(false);
                sortByDateButton.setChecked(false);
                break;

            case 2:
                sortByNameButton.setChecked(false);
                sortByArtistButton.setChecked(true);
                sortByAlbumButton.setChecked(false);
                sortByDateButton.setChecked(false);
                break;

            case 3:
                sortByNameButton.setChecked(false);
                sortByArtistButton.setChecked(false);
                sortByAlbumButton.setChecked(true);
                sortByDateButton.setChecked(false);
                break;

            case 5:
                sortByNameButton.setChecked(false);
                sortByArtistButton.setChecked(false);
                sortByAlbumButton.setChecked(false);
                sortByDateButton.setChecked(true);
                break;

            default:
                sortByNameButton.setChecked(true);
                sortByArtistButton.setChecked(false);
                sortByAlbumButton.setChecked(false);
                sortByDateButton.setChecked(false);
                break;
        }

        if (sortOrder == 1) {
            sortAscendingButton.setChecked(true);
            sortDescendingButton.setChecked(false);
        } else {
            sortAscendingButton.setChecked(false);
            sortDescendingButton.setChecked(true);
        }
    }

    /**
     * Same rescan as reloadSongLibrary, but it runs on the calling thread. The delete path calls
     * it on the main thread so AppData.allSongs no longer lists the deleted files before other
     * screens read it.
     */
    private void refreshSongCache() {
        Log.e("SonsFragment", "UpdatedSongList");
        AppData.allSongs.clear();
        String externalMemoryRoot = "/" + Environment.getExternalStorageDirectory().getAbsolutePath().split("/")[1];
        AppData.allSongs.addAll(AppData.getSongsInPath(this, externalMemoryRoot, true));
    }

    /**
     * Every getResources().getString call in this activity resolves through the context returned
     * by LocaleHelper.wrap, because it replaces the base context before any view or string is
     * loaded.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Visibility flags for the action-mode popup, written by updateSelectionState. The start
     * values (play-next and ringtone on, play off) match the state for a single selected row.
     */
    boolean canPlayNext = true;
    boolean canSetRingtone = true;
    boolean canPlay = false;
    public MenuItem playNextItem;
    public MenuItem setRingtoneItem;
    public MenuItem playItem;
    public MenuItem addToPlaylistItem;
    /**
     * Lets the delete and remove paths stop onDestroyActionMode from clearing the adapter
     * selection after onItemsRemoved has already updated it. The callback sets it back to true
     * every time.
     */
    private boolean clearSelectionOnExit = true;
    /**
     * Song whose tags the edit dialog shows. showEditTrackDialog requires it to be non-null, and
     * the done and cancel handlers clear it.
     */
    private Song editTargetSong;

    @Override
    public void onSongLongPress(View view, int position) {
        toggleSongSelection(position);
    }

    /**
     * Contextual bar for multi-selection. Its menu holds one custom action view (mnuList) that
     * opens showPopupMenu, so the commands normally arrive through the popup's listener.
     * onActionItemClicked handles the same ids if an item is pressed directly on the bar.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, final Menu menu) {
            getMenuInflater().inflate(R.menu.test_menu, menu);

            // A custom layout is inflated as the action view, so a tap on it goes to this click
            // listener and opens the popup anchored at the view.
            RelativeLayout listItem = (RelativeLayout) getLayoutInflater().inflate(R.layout.action_menu_layout, null, false);
            menu.findItem(R.id.mnuList).setActionView(listItem);
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(view);
                }
            });

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on invalidate. Item visibility
            // is recomputed each time showPopupMenu builds the popup instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mnuPlay:
                    playSelectedSongs();
                    return true;
                case R.id.mnuPlayNext:
                    playSelectedNext();
                    return true;
                case R.id.mnuAddToQueue:
                    addSelectedToQueue();
                    return true;
                case R.id.mnuAddToPlaylist:
                    // showAddToPlaylistDialog must run before the Blurry call, because that is
                    // where addToPlaylistImage is assigned. loadPlaylistChoices must run before
                    // both, so the adapter gets the current playlists.
                    loadPlaylistChoices();
                    showAddToPlaylistDialog();
                    jp.wasabeef.blurry.Blurry.with(Album.this).radius(7).sampling(8).async().capture(mainContent).into(addToPlaylistImage);
                    addToPlaylistDialog.show();
                    return true;
                case R.id.mnuSetAsRingtone:
                    setTrackAsRingtone();
                    return true;
                case R.id.mnuShare:
                    // Both share dialogs are built here, and showSelectedShareDialog then shows
                    // the single or multi version depending on how many rows are selected.
                    showShareDialog();
                    showMultiShareDialog();
                    showSelectedShareDialog();
                    return true;
                case R.id.mnuDelete:
                    // A new delete dialog is built each time so its buttons are the current
                    // deleteOkButton and deleteCancelButton that onClick compares against.
                    showDeleteDialog();
                    deleteDialog.show();
                    return true;
                case R.id.mnuRemoveFromPlaylist:
                    loadPlaylistChoices();
                    showRemoveFromPlaylistDialog();
                    removeFromPlaylistDialog.show();
                    return true;
                case android.R.id.home:
                    clearActionMode();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // After a delete or removal clearSelectionOnExit is false, so the adapter's selection is not
            // cleared a second time. It is set back to true for the next action mode.
            if (clearSelectionOnExit) {
                songAdapter.clearSelection();
            }
            clearSelectionOnExit = true;
            actionMode = null;
        }

        /**
         * Builds the selection popup with the current visibility flags. The remove item is shown
         * only for user playlists (playlist mode with categoryPosition above 2), where
         * add-to-playlist is hidden instead. Ringtone and play-next need exactly one selected row,
         * and Play needs two or more.
         */
        public void showPopupMenu(View view) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(Album.this, R.style.PopupMenu);
            // create a Popup Menu, giving wrapper as an argument
            // the context of wrapper will then be used for
            // the Popup Menu and all its items
            PopupMenu popupMenu = new PopupMenu(wrapper, view);
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu dismissedPopup) {

                }
            });
            Menu mSortMenu = popupMenu.getMenu();
            // add the popup menu items from the menu xml
            // resource
            popupMenu.getMenuInflater().inflate(
                    R.menu.song_action_mode, mSortMenu);
            // The titles are set from string resources at runtime, so the popup follows the
            // activity's wrapped resources rather than the menu file's text.
            MenuItem track = mSortMenu.findItem(R.id.mnuPlay);
            track.setTitle(getResources().getString(R.string.Play));
            track = mSortMenu.findItem(R.id.mnuAddToPlaylist);
            track.setTitle(getResources().getString(R.string.Add_to_Playlist));
            track = mSortMenu.findItem(R.id.mnuSetAsRingtone);
            track.setTitle(getResources().getString(R.string.Set_as_ringtone));
            track = mSortMenu.findItem(R.id.mnuShare);
            track.setTitle(getResources().getString(R.string.Share_Track));
            track = mSortMenu.findItem(R.id.mnuDelete);
            track.setTitle(getResources().getString(R.string.Delete));
            track = mSortMenu.findItem(R.id.mnuPlayNext);
            track.setTitle(getResources().getString(R.string.play_Next));
            track = mSortMenu.findItem(R.id.mnuAddToQueue);
            track.setTitle(getResources().getString(R.string.Add_to_Queue));
            track = mSortMenu.findItem(R.id.mnuRemoveFromPlaylist);
            track.setTitle(getResources().getString(R.string.Remove_from_playlist));

            // Stored in fields so the visibility checks below can change them; the popup is
            // rebuilt on every tap.
            playNextItem = mSortMenu.findItem(R.id.mnuPlayNext);
            setRingtoneItem = mSortMenu.findItem(R.id.mnuSetAsRingtone);
            playItem = mSortMenu.findItem(R.id.mnuPlay);
            addToPlaylistItem = mSortMenu.findItem(R.id.mnuAddToPlaylist);
            menuRemoveItem = mSortMenu.findItem(R.id.mnuRemoveFromPlaylist);

            if (isFromPlaylist && categoryPosition > 2) {
                addToPlaylistItem.setVisible(false);
                menuRemoveItem.setVisible(true);
            } else {
                addToPlaylistItem.setVisible(true);
                menuRemoveItem.setVisible(false);
            }

            // canPlayNext is true only when exactly one row is selected. It controls
            // play-next, not any removal item.
            if (canPlayNext) {
                playNextItem.setVisible(true);
            } else {
                playNextItem.setVisible(false);
            }

            // canSetRingtone is true only when a single row is selected, because
            // setTrackAsRingtone reads the one path kept in currentSongPath.
            if (canSetRingtone) {
                setRingtoneItem.setVisible(true);
            } else {
                setRingtoneItem.setVisible(false);
            }

            // canPlay is set true only for two or more selected rows; a single selected row is
            // played with a normal tap after leaving selection.
            if (canPlay) {
                playItem.setVisible(true);
            } else {
                playItem.setVisible(false);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Respond to menu item click.
                    switch (item.getItemId()) {
                        case R.id.mnuPlay:
                            playSelectedSongs();
                            return true;
                        case R.id.mnuAddToPlaylist:
                            loadPlaylistChoices();
                            showAddToPlaylistDialog();
                            jp.wasabeef.blurry.Blurry.with(Album.this).radius(7).sampling(8).async().capture(mainContent).into(addToPlaylistImage);
                            addToPlaylistDialog.show();
                            return true;
                        case R.id.mnuSetAsRingtone:
                            setTrackAsRingtone();
                            return true;
                        case R.id.mnuPlayNext:
                            playSelectedNext();
                            return true;
                        case R.id.mnuAddToQueue:
                            addSelectedToQueue();
                            return true;
                        case R.id.mnuShare:
                            showShareDialog();
                            showMultiShareDialog();
                            showSelectedShareDialog();
                            return true;
                        case R.id.mnuDelete:
                            showDeleteDialog();
                            deleteDialog.show();
                            return true;
                        case R.id.mnuRemoveFromPlaylist:
                            showRemoveFromPlaylistDialog();
                            removeFromPlaylistDialog.show();
                            return true;
                        case android.R.id.home:
                            clearActionMode();
                            return true;
                        default:
                            return false;
                    }
                }

            });
            // show the popup menu
            popupMenu.show();
        }
    }

    /**
     * RecyclerView adapter for the multi-share dialog, showing one row per ShareSong with its HTML
     * text and its album art drawable. Rows are inflated from share_multiple_song_layout and
     * reached through data binding.
     */
    private class ShareSongAdapter extends RecyclerView.Adapter {
        private ArrayList<ShareSong> shareSongs;

        public ShareSongAdapter(ArrayList<ShareSong> shareSongList) {
            this.shareSongs = shareSongList;
        }

        @Override
        public int getItemCount() {
            return shareSongs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createShareViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindShareItem((ShareSongViewHolder) viewHolder, position);
        }

        public void bindShareItem(ShareSongViewHolder viewHolder, int position) {
            // The text carries <b> tags around title and artist, so Html.fromHtml is needed to
            // render them bold.
            viewHolder.binding.songText.setText(Html.fromHtml(shareSongs.get(position).getText()));
            // A ShareSong gets a drawable only when album art was found, so rows without art fall
            // back to rock_img.
            if (shareSongs.get(position).getDrawable() != null) {
                viewHolder.binding.songImage.setImageDrawable(shareSongs.get(position).getDrawable());
            } else {
                viewHolder.binding.songImage.setImageResource(R.drawable.rock_img);
            }

            // Applies the binding at once, so a recycled row shows the new text and image in this
            // bind pass.
            viewHolder.binding.executePendingBindings();
        }

        public ShareSongViewHolder createShareViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.share_multiple_song_layout, parent, false);
            return new ShareSongViewHolder(view);
        }

        class ShareSongViewHolder extends RecyclerView.ViewHolder {
            ShareSongItemBinding binding;

            public ShareSongViewHolder(View itemView) {
                super(itemView);
                // DataBindingUtil.bind attaches the generated binding to the already inflated row
                // view, so each holder keeps one binding for its lifetime.
                binding = (ShareSongItemBinding) DataBindingUtil.bind(itemView);
            }
        }
    }

    /**
     * Handles a long press, or a tap while in selection. It starts the action mode on first use,
     * toggles the row and updates the title. Example: rows 3 and 7 selected gives the title "2
     * selected". When the count drops to 0 the action mode is finished. updateSelectionState then
     * refreshes the popup flags.
     */
    public void toggleSongSelection(int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        // getSelectedCount toggles the row as a side effect, so it must run exactly once per press
        // or the row would flip back.
        int songCount = getSelectedCount(position);
        if (songCount == 0) {
            clearActionMode();
        } else {
            actionMode.setTitle(String.valueOf(songCount) + " " + getResources().getString(R.string.selected));
            actionMode.invalidate();
        }

        // When the count reaches zero, the adapter's selection state is reset directly as well as
        // through the action mode's destroy callback.
        if (songAdapter.getSelectedItemCount() == 0) {
            songAdapter.clearSelection();
        }
        updateSelectionState(position);
    }

    /**
     * Overflow menu for one row. songPosition and currentSongPath are recorded first because every
     * item handler, and the dialogs it opens, read them. A playlist screen inflates the menu that
     * contains a remove item; other screens inflate the one without it.
     */
    @Override
    public void showSongMenu(View view, final int position) {
        songPosition = position;
        currentSongPath = AppData.currentSongs.get(songPosition).getData();
        ContextThemeWrapper wrapper = new ContextThemeWrapper(Album.this, R.style.PopupMenu);
        // create a Popup Menu, giving wrapper as an argument
        // the context of wrapper will then be used for
        // the Popup Menu and all its items
        PopupMenu popupMenu = new PopupMenu(wrapper, view);
        // add the popup menu items from the menu xml
        // resource
        popupMenu.getMenuInflater().inflate(isFromPlaylist ? R.menu.popup_menu_album : R.menu.popup_menu_album_without_remove, popupMenu.getMenu());

        // Built-in playlist slots (POSITION 0 to 2) are not real playlists, so removing a song
        // from them is hidden.
        if (isFromPlaylist && getIntent().getIntExtra("POSITION", 0) <= 2) {
            popupMenu.getMenu().findItem(R.id.action_remove).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Respond to menu item click.
                switch (item.getItemId()) {
                    case R.id.share:
                        try {
                            showShareDialog();
                            shareDialog.show();
                            try {
                                // The share picture comes from the embedded art of
                                // MusicService.currentSongUri, with blues_back when there is none.
                                // The text below comes from the tapped row.
                                metadataRetriever.setDataSource(Album.this, MusicService.currentSongUri);
                                albumArtBytes = metadataRetriever.getEmbeddedPicture();
                                if (albumArtBytes != null) {
                                    Bitmap songImage = BitmapFactory.decodeByteArray(albumArtBytes, 0, albumArtBytes.length);
                                    BitmapDrawable artDrawable = new BitmapDrawable(getResources(), songImage);
                                    if (songImage != null) {
                                        shareImage.setImageDrawable(artDrawable);
                                    }
                                } else {
                                    shareImage.setImageResource(R.drawable.blues_back);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            int currentSongPosition = songPosition;

                            String textSharing = getResources().getString(R.string.Listening_to) + " <b>" + AppData.currentSongs.get(currentSongPosition).getTitle() + "</b> " + getResources().getString(R.string.by) + " <b>" + AppData.currentSongs.get(currentSongPosition).getArtist() + "</b>";
                            shareTextEdit.setText(Html.fromHtml(textSharing));

                        } catch (Exception shareError) {
                            shareError.printStackTrace();
                        }

                        return false;
                    case R.id.action_add_playlist:
                        loadPlaylistChoices();
                        showAddToPlaylistDialog();
                        // Stored so that choosing Create Playlist can still add this song after
                        // the dialog chain. Picking an existing playlist reads the row at
                        // songPosition instead.
                        pendingSong = songAdapter.getSongList().get(songPosition);
                        jp.wasabeef.blurry.Blurry.with(Album.this).radius(7).sampling(8).async().capture(mainContent).into(addToPlaylistImage);
                        addToPlaylistDialog.show();
                        return false;
                    case R.id.set_as_ringtone:
                        // Same MediaStore lookup, insert and permission sequence as
                        // setTrackAsRingtone, applied to the tapped row's path.
                        try {
                            File file = new File(currentSongPath);
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                            values.put(MediaStore.MediaColumns.TITLE, AppData.currentSongs.get(songPosition).getTitle());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                            Uri uri;
                            String[] mediaProjection = {MediaStore.MediaColumns._ID};

                            String where = MediaStore.MediaColumns.DATA + " = ? ";
                            String[] whereArgs = {file.getAbsolutePath()};

                            Cursor mediaCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaProjection, where, whereArgs, null);
                            if (mediaCursor != null && mediaCursor.getCount() >= 1) {
                                mediaCursor.moveToNext();
                                long audioId = mediaCursor.getLong(0);
                                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
                            } else {
                                ContentValues newValues = new ContentValues();
                                newValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                                newValues.put(MediaStore.MediaColumns.TITLE, file.getName());
                                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newValues);
                            }
                            if (mediaCursor != null) {
                                mediaCursor.close();
                            }

                            ringtoneUri = uri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                setRingtoneWithPermission(Album.this);
                            } else {
                                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                                Toast.makeText(Album.this, getResources().getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                        return false;
                    case R.id.play_next:
                        // Play-next inserts after the songs queued so far. Example: song position
                        // 2, queued count 1, list size 10 gives an insert at index 3 and a count
                        // of 2, so the next play-next lands at index 4.
                        MusicService.startQueue();
                        if (QueueManager.getInstance().getQueuedCount() <= 0) {
                            QueueManager.getInstance().setQueuedCount(1);
                        }

                        // Clamp: if the target index would reach past the end of the queue, the
                        // offset is cut so the index becomes size. Example: queue size 4,
                        // current position 2, offset 3 gives 4 <= 5, so offset becomes 4 - 2 =
                        // 2 and the index is 4.
                        if (MusicService.getSongs().size() <= MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount()) {
                            QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());
                        }
                        MusicService.getSongs().add(MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount(), AppData.currentSongs.get(songPosition));
                        // Incremented after each insert so later play-next or queue additions go
                        // behind this song instead of in front of it.
                        QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + 1);
                        return false;
                    case R.id.action_delete:
                        showDeleteDialog();
                        deleteDialog.show();
                        return false;
                    case R.id.action_remove:
                        showRemoveFromPlaylistDialog();
                        removeFromPlaylistDialog.show();
                        return false;
                    case R.id.edit_track_tag:
                        // Assigned before building the dialog, because showEditTrackDialog reads
                        // editTargetSong to fill in the fields and set editTrackId.
                        editTargetSong = AppData.currentSongs.get(songPosition);
                        showEditTrackDialog();
                        editTrackDialog.show();
                        return false;
                    default:
                        return false;
                }
            }

        });
        // show the popup menu
        popupMenu.show();

    }

    /**
     * Toggles the row in the adapter and returns how many rows are selected afterwards.
     */
    public int getSelectedCount(int position) {
        songAdapter.toggleSelection(position);
        return songAdapter.getSelectedItemCount();
    }

    /**
     * Sets the popup flags from the selection count. Two or more rows allow Play only. Exactly one
     * row allows play-next and ringtone and takes currentSongPath from the row at position. With
     * none, the flags keep their values and SongsFragment.playbackRequested is cleared. Callers
     * pass 0 after clearing the selection, which only matters for the single-row case.
     */
    public void updateSelectionState(int position) {
        if (songAdapter.getSelectedItemCount() > 1) {
            canPlayNext = false;
            canSetRingtone = false;
            canPlay = true;
        } else if (songAdapter.getSelectedItemCount() > 0) {
            currentSongPath = AppData.currentSongs.get(position).getData();
            canPlayNext = true;
            canSetRingtone = true;
            canPlay = false;
        }

        if (songAdapter.getSelectedItemCount() == 0) {
            com.talverix.musicplayerapp.artist.SongsFragment.playbackRequested = false;
        }
    }

    /**
     * With exactly one selected row, the single share card is filled with its album art from
     * ImageUtils.getAlbumArt and a bold title-by-artist line. Otherwise one ShareSong is built per
     * selected row for the multi-share list. songPosition is moved to the selected row so the
     * Share button sends that song's file.
     */
    public void showSelectedShareDialog() {
        if (songAdapter.getSelectedPositions().size() == 1) {
            songPosition = (Integer) songAdapter.getSelectedPositions().get(0);
            shareDialog.show();
            try {
                Bitmap albumImage = ImageUtils.getAlbumArt(this, AppData.currentSongs.get(songPosition).getAlbumId());
                if (albumImage != null) {
                    BitmapDrawable draw = new BitmapDrawable(getResources(), albumImage);
                    shareImage.setImageDrawable(draw);
                } else {
                    // Falls back to the artwork picked by AppData.defaultArtIndex, which playSong
                    // sets from the playing position.
                    shareImage.setImageResource(AppData.defaultArts[AppData.defaultArtIndex]);
                }
            } catch (Exception error) {
                error.printStackTrace();
            }

            String textSharing = getResources().getString(R.string.Listening_to) + " <b>" + AppData.currentSongs.get((Integer) songAdapter.getSelectedPositions().get(0)).getTitle() + "</b> " + getResources().getString(R.string.by) + " <b>" + AppData.currentSongs.get((Integer) songAdapter.getSelectedPositions().get(0)).getArtist() + "</b>";
            shareTextEdit.setText(Html.fromHtml(textSharing));

        } else {
            try {
                multiShareDialog.show();
                ArrayList<ShareSong> shareSongList = new ArrayList<>();

                // Each ShareSong always gets its text but only gets a drawable when art was found,
                // which lets ShareSongAdapter pick its fallback image. An exception for one row is
                // logged and the row is still added.
                for (int i = 0; i < songAdapter.getSelectedItemCount(); i++) {
                    ShareSong shareInfo = new ShareSong();
                    int selectedPosition = (Integer) songAdapter.getSelectedPositions().get(i);
                    try {
                        Bitmap albumImage = ImageUtils.getAlbumArt(this, AppData.currentSongs.get(selectedPosition).getAlbumId());

                        if (albumImage != null) {
                            BitmapDrawable artDrawable = new BitmapDrawable(getResources(), albumImage);
                            shareImage.setImageDrawable(artDrawable);
                            shareInfo.setDrawable(artDrawable);
                        } else {
                            shareImage.setImageResource(AppData.defaultArts[AppData.defaultArtIndex]);
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }

                    try {
                        String textSharing = getResources().getString(R.string.Listening_to) + " <b>" + AppData.currentSongs.get(selectedPosition).getTitle() + "</b> " + getResources().getString(R.string.by) + " <b>" + AppData.currentSongs.get(selectedPosition).getArtist() + "</b>";
                        shareInfo.setText(textSharing);

                    } catch (Exception error) {
                        error.printStackTrace();
                    }

                    shareSongList.add(shareInfo);
                }

                // The list is attached after the dialog is shown; the RecyclerView lays itself out
                // once it has both a layout manager and an adapter.
                shareMultiBinding.songRecyclerView.setLayoutManager(new MyLinearLayoutManager(this));
                ShareSongAdapter shareAdapter = new ShareSongAdapter(shareSongList);
                shareMultiBinding.songRecyclerView.setAdapter(shareAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the selected rows from the first one. Each selected adapter row is matched by id
     * against AppData.currentSongs, so songs come out in selection order, and a duplicated id adds
     * every match. A running service gets the list through the static setters. Otherwise
     * AppData.currentSongs is replaced by a copy of the selection and playPosition is set to 0
     * before the service is started.
     */
    public void playSelectedSongs() {
        List<Song> songs = new ArrayList<>();

        for (int i = 0; i < songAdapter.getSelectedItemCount(); i++) {
            for (int j = 0; j < AppData.currentSongs.size(); j++) {
                if (songAdapter.getSongList().get((Integer) songAdapter.getSelectedPositions().get(i)).getId() == AppData.currentSongs.get(j).getId()) {
                    songs.add(AppData.currentSongs.get(j));
                }
            }
        }

        AppData.playRequested = true;
        if (MusicService.isRunning) {
            MusicService service;
            if (musicService != null) {
                MusicService.setSongs(songs);
                MusicService.setSongPosition(0);
                service = musicService;
            } else {
                MusicService.setSongs(songs);
                MusicService.setSongPosition(0);
                service = new MusicService();
            }
            service.playSong(true);

        } else {
            AppData.playPosition = 0;
            AppData.currentSongs = new ArrayList<>(songs);
            startMusicService();
        }

        AppData.playerOpened = true;
        // Called after playback starts and before clearActionMode, which finishes the mode and
        // clears the adapter selection through onDestroyActionMode.
        updateSelectionState(0);
        startActivity(new Intent(this, Play.class));
        clearActionMode();
    }

    /**
     * Appends the selected songs behind the queued ones using QueueManager's count. Example: song
     * position 5, count 1 puts the first song at 6 and the second at 7, so selection order is
     * kept. An out-of-range songPosition returns without finishing the action mode.
     */
    public void addSelectedToQueue() {
        if (songPosition >= AppData.currentSongs.size()) {
            return;
        }

        if (songAdapter.getSelectedPositions() != null && !songAdapter.getSelectedPositions().isEmpty()) {
            MusicService.startQueue();
            for (int i = 0; i < songAdapter.getSelectedPositions().size(); i++) {
                Song newSong = AppData.currentSongs.get((Integer) songAdapter.getSelectedPositions().get(i));
                if (QueueManager.getInstance().getQueuedCount() <= 0) {
                    QueueManager.getInstance().setQueuedCount(1);
                }

                if (MusicService.getSongs().size() <= MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount()) {
                    QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());
                }

                MusicService.getSongs().add(MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount(), newSong);
                QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + 1);
            }

            Toast.makeText(this, "Added in Queue", Toast.LENGTH_SHORT).show();
        }
        clearActionMode();
    }

    /**
     * Adds the selected songs right after the current song. With an existing queue each song goes
     * to position + 1, so later selections land in front of earlier ones. Example: A then B at
     * position 3 gives B at 4 and A at 5. The queued count is still updated for later queue
     * additions.
     */
    public void playSelectedNext() {
        if (songAdapter.getSelectedPositions() != null && !songAdapter.getSelectedPositions().isEmpty()) {
            // With nothing queued yet, the songs are appended, so the queue keeps their order.
            boolean newQueue = MusicService.startQueue();
            for (int i = 0; i < songAdapter.getSelectedPositions().size(); i++) {
                Song newSong = AppData.currentSongs.get((Integer) songAdapter.getSelectedPositions().get(i));
                if (QueueManager.getInstance().getQueuedCount() <= 0) {
                    QueueManager.getInstance().setQueuedCount(1);
                }

                if (MusicService.getSongs().size() <= MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount()) {
                    QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());
                }
                MusicService.getSongs().add(newQueue ? MusicService.getSongs().size() : MusicService.getSongPosition() + 1, newSong);
                QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + 1);
            }

            Toast.makeText(this, "Added to Next", Toast.LENGTH_SHORT).show();
        }
        clearActionMode();
    }

    /**
     * Does nothing when no action mode is active. Otherwise onDestroyActionMode runs and clears
     * the selection unless clearSelectionOnExit is false.
     */
    public void clearActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Dispatches on request code: 101 when AddSongInPlayListActivity returns OK, 1 for the system
     * audio-effect panel, 555 for the gallery picker used by the share image, and 198 for the
     * write-settings screen opened for the ringtone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 101) {
            // Songs may have been added, so the sort settings are read again and a new adapter is
            // built with the full builders rather than refreshed in place.
            loadSortPreferences();
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                if (isFromPlaylist) {
                    setupSongAdapter(AppData.getSortOrder(sortType, sortOrder));
                } else {
                    loadFilteredSongs(AppData.getSortOrder(sortType, sortOrder));
                }
            } else {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        Album.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        101
                );
            }
        } else if (resultCode == RESULT_OK && requestCode == 1) {
            System.out.println("RESULT_OK");
            // Equalizer with priority 0 on the player's session, switched on after the system
            // panel returns RESULT_OK.
            // With no player yet the panel had session 0, and there is no session to switch on.
            if (MusicService.player == null) {
                return;
            }
            android.media.audiofx.Equalizer mEqualizer = new android.media.audiofx.Equalizer(0, MusicService.player.getAudioSessionId());
            mEqualizer.setEnabled(true);
        } else if (requestCode == 555) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    final Uri imageUri = data.getData();
                    final String[] selectedImagePath = new String[1];
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Reads the file path of the picked image from its DATA column, then decodes
                    // it scaled down towards 800 by 800 to limit memory before showing it in the
                    // share card.
                    Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    selectedImagePath[0] = cursor.getString(columnIndex);
                    cursor.close();
                    Bitmap mBitmap = decodeScaledBitmap(selectedImagePath[0], 800, 800);
                    shareImage.setImageBitmap(mBitmap);
                }
            }
        }
        // A separate if, not an else-if. The result code is not checked because
        // Settings.System.canWrite reports directly whether the user granted the permission.
        if (requestCode == 198) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(this)) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.Sorry_without_permission_we_can_not_set_ringtone), Toast.LENGTH_LONG).show();
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the subsample factor from the smaller of the two rounded side ratios, so neither
     * side falls much below the request. Example: 3000 by 2000 for 800 by 800 gives widthRatio 4
     * and heightRatio 3 (2.5 rounds up), so 3. BitmapFactory rounds that down to a power of two
     * and decodes at half size, 1500 by 1000.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Renders the view into an ARGB_8888 bitmap at its current size. The background, or white when
     * there is none, is drawn first so the shared image has no transparent areas. The view must
     * already be laid out, because Bitmap.createBitmap rejects a width or height of 0.
     */
    private Bitmap captureViewBitmap(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Two-pass decode: the first pass only reads the image size, and the second decodes pixels
     * with the computed inSampleSize.
     */
    private Bitmap decodeScaledBitmap(String path, int dstWidth, int dstHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, dstWidth, dstHeight);

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Refreshes the existing adapter in playlist mode after a sort change, removal or tag edit.
     * User playlists are reloaded from the store with the order string. The built-in slots are
     * re-sorted in memory with sortSongList, because their loaders take no order. It then
     * re-registers the listeners, updates the count, and scrolls to a just-edited song.
     */
    private void loadSongsForCategory(final String sortOrder) {
        new AsyncTask<Void, Void, Void>() {
            // the user playlist's songs, loaded off the main thread for onPostExecute
            private List<Song> albumSongs;

            @Override
            protected Void doInBackground(Void... voids) {
                // Only user playlists need a query; for the built-in slots albumSongs stays null
                // and is not used.
                if (categoryPosition > 2) {
                    List<Song> albumSongs = PlaylistSongLoader.getPlaylistSongs(Album.this, categoryId, sortOrder);
                    this.albumSongs = albumSongs;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The adapter's list changes here, on the main thread, which draws it.
                if (categoryPosition > 2) {
                    songAdapter.setSongList(albumSongs);
                } else {
                    sortSongList(sortOrder);
                    songAdapter.setSongList(AppData.currentSongs);
                }
                songAdapter.notifyDataSetChanged();
                songAdapter.setOnSongClickListener(Album.this);
                songAdapter.setOnSongSelectListener(Album.this);
                songAdapter.setOnSongMenuListener(Album.this);
                // AppData.currentSongs is refilled from the adapter and handed back to it, so row
                // positions and the shared list stay in the same order for the index-based
                // actions.
                if (categoryPosition > 2) {
                    AppData.currentSongs.clear();
                    AppData.currentSongs.addAll(songAdapter.getSongList());
                    songAdapter.setSongList(AppData.currentSongs);
                }
                // With an empty list the count label keeps its previous text.
                if (AppData.currentSongs.size() != 0) {
                    totalTracksView.setText(getResources().getString(R.string.Total_Tracks) + " " + AppData.currentSongs.size());
                }

                // The edited song is found by comparing title, album and artist with the values
                // still in the edit fields, because the fields keep the new text until this match
                // clears them. Example: after renaming to "Intro", the first row titled "Intro"
                // with the same album and artist is scrolled into view.
                if (editTrackId > 0 && editTrackNameEdit != null) {
                    for (int i = 0; i < AppData.currentSongs.size(); i += 1) {
                        if (AppData.currentSongs.get(i).getTitle().equals(editTrackNameEdit.getText().toString()) &&
                                AppData.currentSongs.get(i).getAlbum().equals(editAlbumNameEdit.getText().toString()) &&
                                AppData.currentSongs.get(i).getArtist().equals(editArtistNameEdit.getText().toString())) {
                            songRecycler.scrollToPosition(i);
                            editTrackId = 0;
                            editTrackNameEdit = null;
                            editArtistNameEdit = null;
                            editAlbumNameEdit = null;
                            break;
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * In-place refresh for artist, album and genre lists. The background thread picks the loader
     * by fragmentType with the same categoryId and order string as loadFilteredSongs. The main
     * thread then swaps the adapter's list, mirrors it into AppData.currentSongs and scrolls to a
     * just-edited song, as loadSongsForCategory does.
     */
    private void loadSongsByFragmentType(final String sortOrder) {
        new AsyncTask<Void, Void, Void>() {
            // loaded off the main thread for onPostExecute
            List<Song> loadedSongs = null;

            @Override
            protected Void doInBackground(Void... voids) {
                switch (fragmentType) {
                    case "Artist":
                        loadedSongs = SongLoader.getArtistSongs(Album.this, categoryId, sortOrder);
                        break;

                    case "Album":
                        loadedSongs = AlbumSongLoader.getAlbumSongs(Album.this, categoryId, sortOrder);
                        break;

                    case "Genres":
                        loadedSongs = AppData.getGenreSongs(Album.this, categoryId, sortOrder);
                        break;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The adapter takes the list here, on the main thread, which draws it.
                // A fragment type other than the three cases leaves loadedSongs null, and that
                // null is what the adapter receives.
                songAdapter.setSongList(loadedSongs);
                songAdapter.notifyDataSetChanged();
                songAdapter.setOnSongClickListener(Album.this);
                songAdapter.setOnSongSelectListener(Album.this);
                songAdapter.setOnSongMenuListener(Album.this);
                // Cleared and refilled instead of replaced, so any other holder of the
                // AppData.currentSongs object sees the new order.
                AppData.currentSongs.clear();
                AppData.currentSongs.addAll(songAdapter.getSongList());
                songAdapter.setSongList(AppData.currentSongs);
                if (AppData.currentSongs.size() != 0) {
                    totalTracksView.setText(getResources().getString(R.string.Total_Tracks) + " " + AppData.currentSongs.size());
                }

                if (editTrackId > 0 && editTrackNameEdit != null) {
                    for (int i = 0; i < AppData.currentSongs.size(); i += 1) {
                        if (AppData.currentSongs.get(i).getTitle().equals(editTrackNameEdit.getText().toString()) &&
                                AppData.currentSongs.get(i).getAlbum().equals(editAlbumNameEdit.getText().toString()) &&
                                AppData.currentSongs.get(i).getArtist().equals(editArtistNameEdit.getText().toString())) {
                            songRecycler.scrollToPosition(i);
                            editTrackId = 0;
                            editTrackNameEdit = null;
                            editArtistNameEdit = null;
                            editAlbumNameEdit = null;
                            break;
                        }
                    }
                }
            }
        }.execute();

    }

    /**
     * Builds a new adapter for playlist mode from categoryPosition. It loads MediaLoader
     * most-played songs for 0, all songs newest first for 1, MediaLoader recently played songs for
     * 2, and the user playlist by categoryId otherwise. The adapter is created on the background
     * thread but attached to the RecyclerView only in onPostExecute on the main thread.
     */
    private void setupSongAdapter(final String sortOrder) {
        // The shared list is emptied before loading, so the "isEmpty" check in onPostExecute tells
        // whether the branch filled it.
        if (AppData.currentSongs != null) {
            AppData.currentSongs.clear();
        } else {
            AppData.currentSongs = new ArrayList<>();
        }

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... objects) {

                if (categoryPosition == 0) {
                    try {
                        MediaLoader mediaLoader = new MediaLoader();
                        AppData.currentSongs.addAll(mediaLoader.getMostPlayedSongs(Album.this));
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                    songAdapter = new PlaybackState(Album.this, AppData.currentSongs);

                } else if (categoryPosition == 1) {
                    // A copy is sorted so the library order in AppData.allSongs is left unchanged.
                    AppData.currentSongs = new ArrayList<>(AppData.allSongs);
                    Collections.sort(AppData.currentSongs, new Comparator<Song>() {
                        @Override
                        public int compare(Song song, Song t1) {
                            // Arguments are reversed for newest first. Example: dates added 100
                            // and 200 put the 200 song at the top.
                            return t1.getDateAdded().compareTo(song.getDateAdded());
                        }
                    });

                    songAdapter = new PlaybackState(Album.this, AppData.currentSongs);

                } else if (categoryPosition == 2) {
                    try {
                        MediaLoader mediaLoader = new MediaLoader();
                        AppData.currentSongs = new ArrayList<>(mediaLoader.getRecentlyPlayedSongs(Album.this));

                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                    songAdapter = new PlaybackState(Album.this, AppData.currentSongs);

                } else {
                    if (categoryId > 0) {
                        // User playlists are loaded with the chosen order string; the three
                        // built-in slots ignore sortOrder here.
                        final List<Song> songList = PlaylistSongLoader.getPlaylistSongs(Album.this, categoryId, sortOrder);
                        songAdapter = new PlaybackState(Album.this, songList);
                    }
                }
                return "Executed";
            }

            @Override
            protected void onPostExecute(String s) {
                // With no songs, the no-song text shows and shuffle is hidden. Add-to-playlist is
                // hidden only for the built-in slots, so an empty user playlist can still be
                // filled.
                if (songAdapter.getItemCount() <= 0) {
                    noSongText.setText(getResources().getString(R.string.no_song_found));
                    noSongText.setVisibility(View.VISIBLE);
                    fabShuffle.setVisibility(View.GONE);
                    if (categoryPosition <= 2) {
                        fabAddToPlaylist.setVisibility(View.GONE);
                    }
                } else {
                    noSongText.setVisibility(View.GONE);
                    // For user playlists the shared list is still empty at this point, so it is
                    // filled from the adapter to keep row positions and AppData.currentSongs in
                    // the same order.
                    if (AppData.currentSongs.isEmpty()) {
                        AppData.currentSongs.addAll(songAdapter.getSongList());
                    }
                }

                songAdapter.setOnSongClickListener(Album.this);
                songAdapter.setOnSongSelectListener(Album.this);
                songAdapter.setOnSongMenuListener(Album.this);
                songRecycler.setAdapter(songAdapter);
                if (AppData.currentSongs.size() != 0) {
                    totalTracksView.setText(getResources().getString(R.string.Total_Tracks) + " " + AppData.currentSongs.size());
                }
                updateAlbumHeader();

            }
        }.execute();
    }

    /**
     * Builds a new adapter for an artist, album or genre from categoryId and the order string. A
     * zero id or null fragmentType shows the no-song text without starting the task.
     */
    private void loadFilteredSongs(final String sortOrder) {
        if (AppData.currentSongs != null) {
            AppData.currentSongs.clear();
        } else {
            AppData.currentSongs = new ArrayList<Song>();
        }

        try {
            if (fragmentType == null || categoryId == 0) {
                AppData.currentSongs.clear();
                noSongText.setText(getResources().getString(R.string.no_song_found));
                noSongText.setVisibility(View.VISIBLE);
            } else {
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected void onPreExecute() {

                    }

                    @Override
                    protected String doInBackground(String... args) {

                        // The null case is excluded by the check above, so switching on the String
                        // cannot throw here. An unknown type leaves songAdapter as it was.
                        switch (fragmentType) {
                            case "Artist":
                                songAdapter = new PlaybackState(Album.this, SongLoader.getArtistSongs(Album.this, categoryId, sortOrder));
                                break;

                            case "Album":
                                songAdapter = new PlaybackState(Album.this, AlbumSongLoader.getAlbumSongs(Album.this, categoryId, sortOrder));
                                break;

                            case "Genres":
                                songAdapter = new PlaybackState(Album.this, AppData.getGenreSongs(Album.this, categoryId, sortOrder));
                                break;

                            default:
                                break;
                        }
                        return "Executed";
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if (songAdapter.getItemCount() <= 0) {
                            AppData.currentSongs.clear();
                            noSongText.setText(getResources().getString(R.string.no_song_found));
                            noSongText.setVisibility(View.VISIBLE);
                            fabShuffle.setVisibility(View.GONE);
                            fabAddToPlaylist.setVisibility(View.GONE);
                        } else {
                            noSongText.setVisibility(View.GONE);
                            // The shared list now refers to the adapter's own list, so index-based
                            // actions and the adapter see the same order.
                            AppData.currentSongs = songAdapter.getSongList();
                        }

                        songAdapter.setOnSongClickListener(Album.this);
                        songAdapter.setOnSongSelectListener(Album.this);
                        songAdapter.setOnSongMenuListener(Album.this);
                        songRecycler.setAdapter(songAdapter);
                        if (AppData.currentSongs.size() != 0) {
                            totalTracksView.setText(getResources().getString(R.string.Total_Tracks) + " " + AppData.currentSongs.size());
                        }
                        updateAlbumHeader();
                    }
                }.execute();

                // mark the currently playing song if it is in this list
                if (MusicService.isPlaying()) {
                    int size = AppData.currentSongs.size();
                    for (int i = 0; i < size; i += 1) {
                        // On an id match, the row index is stored through
                        // Preferences.setCurrentSongIndex and PlaybackState.highlightPlaying is
                        // set, so the adapter can mark the playing row.
                        if (MusicService.songs.get(MusicService.songPosition).getId() == AppData.currentSongs.get(i).getId()) {
                            Preferences.setCurrentSongIndex(this, i);
                            songAdapter.notifyDataSetChanged();
                            PlaybackState.highlightPlaying = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Sorts AppData.currentSongs in memory for the order strings "title_key", "artist", "album"
     * and "date_added", each with a " DESC" variant. Text keys are compared lowercase, so "beta"
     * and "Alpha" order as Alpha, beta. Any other string leaves the order unchanged. An empty or
     * null list returns at once.
     */
    private void sortSongList(String sortOrder) {
        if (AppData.currentSongs == null || AppData.currentSongs.isEmpty()) {
            return;
        }
        switch (sortOrder) {
            case "title_key":
                Collections.sort(AppData.currentSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song t1) {
                        return song.getTitle().toLowerCase().compareTo(t1.getTitle().toLowerCase());
                    }
                });
                break;
            case "title_key DESC":
                Collections.sort(AppData.currentSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song t1) {
                        return t1.getTitle().toLowerCase().compareTo(song.getTitle().toLowerCase());
                    }
                });
                break;
            case "artist DESC":
                Collections.sort(AppData.currentSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song t1) {
                        return t1.getArtist().toLowerCase().compareTo(song.getArtist().toLowerCase());
                    }
                });
                break;
            case "artist":
                Collections.sort(AppData.currentSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song t1) {
                        return song.getArtist().toLowerCase().compareTo(t1.getArtist().toLowerCase());
                    }
                });
                break;
            case "album":
                Collections.sort(AppData.currentSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song t1) {
                        return song.getAlbum().toLowerCase().compareTo(t1.getAlbum().toLowerCase());
                    }
                });
                break;
            case "album DESC":
                Collections.sort(AppData.currentSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song t1) {
                        return t1.getAlbum().toLowerCase().compareTo(song.getAlbum().toLowerCase());
                    }
                });
                break;
            case "date_added":
                Collections.sort(AppData.currentSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song t1) {
                        return song.getDateAdded().compareTo(t1.getDateAdded());
                    }
                });
                break;
            case "date_added DESC":
                Collections.sort(AppData.currentSongs, new Comparator<Song>() {
                    @Override
                    public int compare(Song song, Song t1) {
                        return t1.getDateAdded().compareTo(song.getDateAdded());
                    }
                });
                break;
        }
    }

    /**
     * Deletes the MediaStore audio row whose _ID matches the given id. IN with one bound argument
     * matches a single id, the same as equality.
     */
    private void deleteSongFromMediaStore(String songId) {
        String where = MediaStore.Audio.Media._ID + " IN (?)";
        String[] selectionArgs = {songId};
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(uri, where, selectionArgs);
    }

    /**
     * Builds the add-to-playlist dialog over the playlists list. Position 0, the Create Playlist
     * sentinel, switches to the save dialog. Any other position loads that playlist's songs in
     * play_order and appends the songs to add. It then drops later entries with a repeated id and
     * passes every remaining id, including ones already in the playlist, to
     * PlaylistSongAdder.addToPlaylist. Example: existing ids 4 and 9 plus a new 9 become 4, 9.
     */
    private void showAddToPlaylistDialog() {
        addToPlaylistDialog = new Dialog(Album.this);
        addToPlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addToPlaylistDialog.setContentView(R.layout.add_to_playlist);
        playlistRecycler = addToPlaylistDialog.findViewById(R.id.play_list_view);
        playlistDialogImage = addToPlaylistDialog.findViewById(R.id.imgView);
        playlistMenuLayout = addToPlaylistDialog.findViewById(R.id.play_list_menu);
        // Same view as playlistDialogImage; the Blurry calls write into it through this field.
        addToPlaylistImage = addToPlaylistDialog.findViewById(R.id.imgView);
        addToPlaylistHeading = addToPlaylistDialog.findViewById(R.id.add_to_playList_heading);
        playlistDialogImage.setBackgroundResource(themeBackground);
        addToPlaylistHeading.setText(getResources().getString(R.string.Add_to_Playlist));

        playlistAdapter = new PlaylistAdapter(this, playlists, false);
        playlistAdapter.setOnPlaylistClickListener(new PlaylistAdapter.PlaylistClickListener() {
            @Override
            public void onPlaylistClick(View view, int position) {
                if (position == 0) {
                    updateSelectionState(0);
                    addToPlaylistDialog.dismiss();
                    showSavePlaylistDialog();
                    jp.wasabeef.blurry.Blurry.with(Album.this).radius(7).sampling(8).async().capture(mainContent).into(savePlaylistImage);
                    savePlaylistDialog.show();
                } else {
                    List<Song> songsToAdd = PlaylistSongLoader.getPlaylistSongs(Album.this, playlists.get(position).id, "play_order");

                    if (songsToAdd == null) {
                        songsToAdd = new ArrayList<>();
                    }

                    // No selection means the dialog came from a row's popup, so the row at
                    // songPosition is the one added.
                    if (songAdapter.getSelectedItemCount() == 0) {
                        songsToAdd.add(songAdapter.getSongList().get(songPosition));
                        for (int i = 0; i < songsToAdd.size(); i += 1) {
                            // j is not advanced after a removal because the next element shifts
                            // into index j.
                            for (int j = i + 1; j < songsToAdd.size(); ) {
                                if (songsToAdd.get(i).getId() == songsToAdd.get(j).getId()) {
                                    songsToAdd.remove(j);
                                } else {
                                    j += 1;
                                }
                            }
                        }
                    } else {
                        for (int j = 0; j < songAdapter.getSelectedItemCount(); j += 1) {
                            int position1 = (Integer) songAdapter.getSelectedPositions().get(j);
                            // Guards against a listed position that the adapter no longer reports
                            // as selected.
                            if (songAdapter.isSelected(position1)) {
                                songsToAdd.add(AppData.currentSongs.get(position1));
                            }

                        }
                    }

                    for (int i = 0; i < songsToAdd.size(); i += 1) {
                        for (int j = i + 1; j < songsToAdd.size(); ) {
                            if (songsToAdd.get(i).getId() == songsToAdd.get(j).getId()) {
                                songsToAdd.remove(j);
                            } else {
                                j += 1;
                            }
                        }
                    }
                    if (songsToAdd.size() > 0) {
                        long[] songIds = new long[songsToAdd.size()];
                        for (int i = 0; i < songsToAdd.size(); i += 1) {
                            songIds[i] = songsToAdd.get(i).getId();
                        }
                        PlaylistSongAdder.addToPlaylist(Album.this, songIds, playlists.get(position).id);
                    }
                    updateSelectionState(0);
                    clearActionMode();
                    addToPlaylistDialog.dismiss();
                }
            }
        });
        playlistRecycler.setLayoutManager(new MyLinearLayoutManager(this));
        playlistRecycler.setAdapter(playlistAdapter);
    }

    /**
     * Builds the name-entry dialog. Both buttons route to onClick, where done creates the playlist
     * and adds the selected rows or pendingSong.
     */
    private void showSavePlaylistDialog() {
        savePlaylistDialog = new Dialog(Album.this);
        savePlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        savePlaylistDialog.setContentView(R.layout.save_play_list);
        createPlaylistLayout = savePlaylistDialog.findViewById(R.id.create_new_playlist);
        savePlaylistHeading = savePlaylistDialog.findViewById(R.id.save_playlis_as_heading);
        savePlaylistImage = savePlaylistDialog.findViewById(R.id.imgView);
        savePlaylistNameView = savePlaylistDialog.findViewById(R.id.save_playlist_name);
        playlistNameEdit = savePlaylistDialog.findViewById(R.id.et_play_list_name);
        playlistCancelButton = savePlaylistDialog.findViewById(R.id.btn_playlist_cancel);
        playlistDoneButton = savePlaylistDialog.findViewById(R.id.btn_playlist_done);

        savePlaylistImage.setBackgroundResource(themeBackground);
        savePlaylistNameView.setText(getResources().getString(R.string.Name));
        savePlaylistHeading.setText(getResources().getString(R.string.Save_Playlist_as));
        playlistDoneButton.setText(getResources().getString(R.string.Done));
        playlistCancelButton.setText(getResources().getString(R.string.Cancel));
        playlistCancelButton.setOnClickListener(this);
        playlistDoneButton.setOnClickListener(this);
    }

    /**
     * Builds the single-share card. Its Share, Cancel and image taps all go to onClick: the image
     * opens the gallery picker, and Share sends the song file plus a snapshot of
     * shareContentLayout.
     */
    private void showShareDialog() {
        shareDialog = new Dialog(Album.this);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setContentView(R.layout.sharelayout);
        shareContentLayout = shareDialog.findViewById(R.id.share_content);
        shareImage = shareDialog.findViewById(R.id.share_image);
        shareTextEdit = shareDialog.findViewById(R.id.share_edit_text);
        shareShareButton = shareDialog.findViewById(R.id.btn_share_share);
        shareCancelButton = shareDialog.findViewById(R.id.btn_share_cancel);
        shareCancelButton.setOnClickListener(this);
        shareShareButton.setOnClickListener(this);
        shareImage.setOnClickListener(this);
    }

    /**
     * The second setContentView replaces the first with the data-binding root, so
     * shareMultiBinding refers to the views that are actually shown.
     */
    private void showMultiShareDialog() {
        multiShareDialog = new Dialog(Album.this);
        multiShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        multiShareDialog.setContentView(R.layout.share_multi_song_dialog_layout);
        shareMultiBinding = (ShareMultiSongBinding) DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.share_multi_song_dialog_layout, null, false);
        multiShareDialog.setContentView(shareMultiBinding.getRoot());
        shareMultiBinding.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Uri> uris = new ArrayList<>();
                Song mcurrentSong;
                File songFile;
                Uri uri;
                new ImageUtils();
                for (int i = 0; i < songAdapter.getSelectedItemCount(); i++) {
                    mcurrentSong = songAdapter.getSongList().get((Integer) songAdapter.getSelectedPositions().get(i));
                    String filePath = mcurrentSong.getData();
                    songFile = new File(filePath);
                    uri = Uri.parse("file://" + songFile.getAbsolutePath());
                    uris.add(uri);
                }
                uris.add(ImageUtils.getImageUri(Album.this, captureViewBitmap(shareMultiBinding.songRecyclerView)));
                ShareDialog shareDialog = new ShareDialog("https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER", mainContent, uris);
                shareDialog.show(getSupportFragmentManager(), getResources().getString(R.string.Share_Using));
                multiShareDialog.dismiss();
                clearActionMode();

            }
        });

        shareMultiBinding.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                multiShareDialog.dismiss();
            }
        });

    }

    /**
     * Fills the three fields from editTargetSong and records its id in editTrackId. The caller
     * must set editTargetSong first, or getId throws.
     */
    private void showEditTrackDialog() {
        editTrackDialog = new Dialog(Album.this);
        editTrackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // SOFT_INPUT_ADJUST_RESIZE makes the dialog shrink instead of being covered when the
        // keyboard opens over the three fields.
        editTrackDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editTrackDialog.setContentView(R.layout.edit_track_layout);

        editTrackId = editTargetSong.getId();
        editTrackNameEdit = editTrackDialog.findViewById(R.id.et_track_name);
        editArtistNameEdit = editTrackDialog.findViewById(R.id.et_artist_name);
        editAlbumNameEdit = editTrackDialog.findViewById(R.id.et_album_name);

        editTrackNameEdit.setText(editTargetSong.getTitle());
        editArtistNameEdit.setText(editTargetSong.getArtist());
        editAlbumNameEdit.setText(editTargetSong.getAlbum());
        editTrackDialog.findViewById(R.id.imgEditView).setBackgroundResource(themeBackground);
        editTrackDialog.findViewById(R.id.btn_Edit_cancel).setOnClickListener(this);
        editTrackDialog.findViewById(R.id.btn_Edit_done).setOnClickListener(this);

    }

    /**
     * Inflates the sort dialog, labels the radios and checks the ones for the stored sortType and
     * sortOrder. The Done and Cancel buttons route to onClick, where done calls applySortSettings.
     */
    private void showSortDialog() {
        sortDialog = new Dialog(Album.this);
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setContentView(R.layout.sort_type_album_activity);
        sortHolderLayout = sortDialog.findViewById(R.id.Sort_holder);
        sortImage = sortDialog.findViewById(R.id.imgView);
        sortByNameButton = sortDialog.findViewById(R.id.sort_by_name);
        sortByArtistButton = sortDialog.findViewById(R.id.sort_by_artist);
        sortByAlbumButton = sortDialog.findViewById(R.id.sort_by_album);
        sortByDateButton = sortDialog.findViewById(R.id.sort_by_date_added);
        sortAscendingButton = sortDialog.findViewById(R.id.sort_by_assending);
        sortDescendingButton = sortDialog.findViewById(R.id.sort_by_descending);
        sortDoneButton = sortDialog.findViewById(R.id.btn_sort_done);
        sortCancelButton = sortDialog.findViewById(R.id.btn_sort_cancel);
        sortHeadingView = sortDialog.findViewById(R.id.tv_sort_heading);

        sortDoneButton.setOnClickListener(this);
        sortCancelButton.setOnClickListener(this);
        sortImage.setBackgroundResource(themeBackground);
        sortHeadingView.setText(getResources().getString(R.string.Sort));

        sortByNameButton.setText(getResources().getString(R.string.Title));
        sortByArtistButton.setText(getResources().getString(R.string.artists));
        sortByAlbumButton.setText(getResources().getString(R.string.albums));
        sortByDateButton.setText(getResources().getString(R.string.Date_added));
        sortAscendingButton.setText(getResources().getString(R.string.Short_in_Ascending_Order));
        sortDescendingButton.setText(getResources().getString(R.string.Short_in_descending_Order));

        sortDoneButton.setText(getResources().getString(R.string.Done));
        sortCancelButton.setText(getResources().getString(R.string.Cancel));

        updateSortRadioButtons();
    }

    /**
     * Builds the delete confirmation. Its OK and Cancel buttons share their ids with the remove
     * dialog, and onClick tells them apart by comparing the view with the remove buttons.
     */
    private void showDeleteDialog() {
        deleteDialog = new Dialog(Album.this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.delete_confirm);
        deleteMenuLayout = deleteDialog.findViewById(R.id.ll_delete_menu);
        deleteCancelButton = deleteDialog.findViewById(R.id.btn_delete_cancel);
        deleteOkButton = deleteDialog.findViewById(R.id.btn_delete_ok);
        deleteTextView = deleteDialog.findViewById(R.id.delete_text);
        deleteTextView.setText(getResources().getString(R.string.Are_you_sure_you_want_to_delete_selected_track));

        deleteOkButton.setText(getResources().getString(R.string.Done));
        deleteCancelButton.setText(getResources().getString(R.string.Cancel));

        deleteCancelButton.setOnClickListener(this);
        deleteOkButton.setOnClickListener(this);
    }

    /**
     * Reuses the delete_confirm layout with different text; the button fields kept here are what
     * onClick compares against to choose removal instead of file deletion.
     */
    private void showRemoveFromPlaylistDialog() {
        removeFromPlaylistDialog = new Dialog(Album.this);
        removeFromPlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        removeFromPlaylistDialog.setContentView(R.layout.delete_confirm);
        removeMenuLayout = removeFromPlaylistDialog.findViewById(R.id.ll_delete_menu);
        removeCancelButton = removeFromPlaylistDialog.findViewById(R.id.btn_delete_cancel);
        removeOkButton = removeFromPlaylistDialog.findViewById(R.id.btn_delete_ok);

        TextView delete = removeFromPlaylistDialog.findViewById(R.id.delete_text);
        delete.setText(getResources().getString(R.string.Are_you_sure_you_want_to_remove_this_song_from_playlist));

        removeOkButton.setText(getResources().getString(R.string.Done));
        removeCancelButton.setText(getResources().getString(R.string.Cancel));

        removeCancelButton.setOnClickListener(this);
        removeOkButton.setOnClickListener(this);
    }

    /**
     * Shows the category name and the first song's album art. Without art, the default picture at
     * categoryPosition modulo the number of defaults is used: position 7 with 5 defaults gives
     * index 2. An empty list throws on get(0), which is caught, leaving the art unchanged.
     */
    private void updateAlbumHeader() {
        albumNameView.setText(albumName);
        try {
            Bitmap albumImage = ImageUtils.getAlbumArt(Album.this, AppData.currentSongs.get(0).getAlbumId());
            if (albumImage != null) {
                BitmapDrawable draw = new BitmapDrawable(getResources(), albumImage);
                albumArtView.setImageDrawable(draw);
            } else {
                albumArtView.setImageResource(AppData.defaultArts[categoryPosition % AppData.defaultArts.length]);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each category type has its own stored sort pair. An unlisted type keeps the current values,
     * which start at 1 and 1.
     */
    private void loadSortPreferences() {
        switch (fragmentType) {
            case "Album":
                sortType = Preferences.getAlbumSortType(this);
                sortOrder = Preferences.getAlbumSortOrder(this);
                break;

            case "Artist":
                sortType = Preferences.getArtistSortType(this);
                sortOrder = Preferences.getArtistSortOrder(this);
                break;

            case "Genres":
                sortType = Preferences.getGenreSortType(this);
                sortOrder = Preferences.getGenreSortOrder(this);
                break;

            case "Playlist":
                sortType = Preferences.getPlaylistSortType(this);
                sortOrder = Preferences.getPlaylistSortOrder(this);
                break;
        }
    }

    /**
     * Writes to the same per-type keys that loadSortPreferences reads, so each category type keeps
     * its own order.
     */
    private void saveSortPreferences() {
        switch (fragmentType) {
            case "Album":
                Preferences.setAlbumSortType(this, sortType);
                Preferences.setAlbumSortOrder(this, sortOrder);
                break;

            case "Artist":
                Preferences.setArtistSortType(this, sortType);
                Preferences.setArtistSortOrder(this, sortOrder);
                break;

            case "Genres":
                Preferences.setGenreSortType(this, sortType);
                Preferences.setGenreSortOrder(this, sortOrder);
                break;

            case "Playlist":
                Preferences.setPlaylistSortType(this, sortType);
                Preferences.setPlaylistSortOrder(this, sortOrder);
                break;
        }
    }

    /**
     * Sets the ringtone when writing system settings is allowed. From M on that is
     * Settings.System.canWrite; before M it is the WRITE_SETTINGS permission check. Without the
     * grant on M and above, the system screen for this package opens with request code 198, and
     * onActivityResult finishes the job with the stored ringtoneUri.
     */
    public void setRingtoneWithPermission(Activity activity) {
        boolean status;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            status = Settings.System.canWrite(activity);
        } else {
            int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_SETTINGS);
            status = permission == PackageManager.PERMISSION_GRANTED;
        }

        if (status) {
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            Toast.makeText(getBaseContext(), getResources().getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            startActivityForResult(intent, 198);
        }
    }

    /**
     * Row tap. While rows are selected the tap toggles selection instead. Otherwise the list and
     * tapped position go to MusicService, or the service is started when it is not running, and
     * Play opens with the position in its extras.
     */
    @Override
    public void playSong(View view, int position) {
        try {
            if (songAdapter.getSelectedItemCount() > 0) {
                toggleSongSelection(position);
            } else {
                // Debounce: taps at 5000 ms and 5600 ms are 600 ms apart, so the second is
                // ignored.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Intent playIntent = new Intent(this, Play.class);
                AppData.playPosition = position;
                AppData.playRequested = true;

                if (MusicService.isRunning) {
                    MusicService service;
                    // If the service runs but is not bound, a fresh MusicService object is used
                    // only to call playSong. The static list and position are set first so
                    // either object plays the same queue.
                    if (musicService != null) {
                        MusicService.setSongs(new ArrayList<>(AppData.currentSongs));
                        MusicService.setSongPosition(position);
                        service = musicService;
                    } else {
                        MusicService.setSongPosition(position);
                        MusicService.setSongs(new ArrayList<>(AppData.currentSongs));
                        service = new MusicService();
                    }
                    service.playSong(true);
                } else {
                    startMusicService();
                }

                // Example: song position 12 with 5 artwork drawables gives defaultArtIndex 2.
                AppData.defaultArtIndex = MusicService.getSongPosition() % AppData.defaultArts.length;
                AppData.playerOpened = true;
                Bundle mBundle = new Bundle();
                mBundle.putInt("songPosition", position);
                playIntent.putExtras(mBundle);
                startActivityForResult(playIntent, requestCode);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Wires the views, sizes the header and list for the screen, reads the intent extras, then
     * loads the song list once storage permission is granted. The FABs are set up after the load
     * call. This works because onPostExecute, which hides some of them, runs on the main thread
     * only after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        AdView mAdView = findViewById(R.id.adView);
        // The banner loads only when the stored country code is not "IN", the ad-free flag is off
        // and a network is available. Otherwise the view is hidden.
        if (!"IN".equalsIgnoreCase(Preferences.getCountryCode(this))
                && !Preferences.isAdFree(this) && ImageUtils.isNetworkAvailable(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
        } else {
            mAdView.setVisibility(View.GONE);

        }

        mainContent = findViewById(R.id.main_content);
        rlMain = findViewById(R.id.rlMain);
        themeBackground = new Preferences().getBackgroundResource(this);
        if (mainContent != null) {
            mainContent.setBackgroundResource(themeBackground);
        }

        if (rlMain != null) {
            rlMain.setBackgroundResource(themeBackground);
        }

        ImageButton backButton = findViewById(R.id.btn_back);
        // The borderless ripple attribute exists from Lollipop on. Older versions get no
        // background on the back button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
            backButton.setClickable(true);
            backButton.setBackgroundResource(outValue.resourceId);

        } else {
            backButton.setBackgroundResource(0);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        albumNameView = findViewById(R.id.album_name);
        appBarLayout = findViewById(R.id.MyAppbar);

        imageContainer = findViewById(R.id.llImage);
        albumTopView = findViewById(R.id.album_top_view);
        normalLandingLayout = findViewById(R.id.ll_album_normal_landing);
        multiMenuLayout = findViewById(R.id.ll_long_multiple_menu_);
        topLandingLayout = findViewById(R.id.ll_long_single_press_);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        songMenuContainer = findViewById(R.id.album_song_menu_container);
        menuHeight = getResources().getDimensionPixelSize(R.dimen.menu_size) + getResources().getDimensionPixelSize(R.dimen.banner_size);
        // In layout type 1 on screens up to 800 by 480 pixels, the header, the app bar and the art
        // container are sized from 41 percent of the height. Example: height 800 gives 328 px for
        // the header and 328 minus dimen_100 for both sides of the art. The list container is the
        // screen height minus menuHeight; the other layout uses the height minus dimen_120.
        if (Preferences.getLayoutType(this) == 1) {
            if (height <= 800 && width <= 480) {
                albumNameView.setTextSize(18.0f);
                albumNameView.setPadding(4, 4, 4, 4);
                int temp = (41 * height) / 100;
                ViewGroup.LayoutParams params = albumTopView.getLayoutParams();
                params.height = temp;
                ViewGroup.LayoutParams imageParams = imageContainer.getLayoutParams();
                imageParams.height = temp - getResources().getDimensionPixelSize(R.dimen.dimen_100);
                ViewGroup.LayoutParams width1 = imageContainer.getLayoutParams();
                width1.width = temp - getResources().getDimensionPixelSize(R.dimen.dimen_100);
                ViewGroup.LayoutParams appBarParams = appBarLayout.getLayoutParams();
                appBarParams.height = temp;
            }
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height - menuHeight);
            songMenuContainer.setLayoutParams(listParams);
        } else {
            LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) songMenuContainer.getLayoutParams();
            listParams.height = height - getResources().getDimensionPixelSize(R.dimen.dimen_120);
            songMenuContainer.setLayoutParams(listParams);
        }

        scrollView = findViewById(R.id.scrool_view);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the scroll view itself does not scroll
                // while scrollEnabled is false.
                return !scrollEnabled;
            }
        });
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // The extras are read before the load call below, because the loaders and the sort
        // preference lookup depend on them.
        isFromPlaylist = getIntent().getBooleanExtra("isFromPlaylist", false);
        categoryId = getIntent().getLongExtra("ID", 0);
        albumName = getIntent().getStringExtra("ALBUM_NAME");
        fragmentType = getIntent().getStringExtra("FRAGMENT_TYPE");
        categoryPosition = getIntent().getIntExtra("POSITION", 0);
        initialized = false;
        pref = getSharedPreferences("MUSIC_PLAYER", MODE_PRIVATE);
        metadataRetriever = new MediaMetadataRetriever();
        playlists = new ArrayList<>();

        totalTracksView = findViewById(R.id.album_total_track);
        noSongText = findViewById(R.id.tvNoSong);
        albumArtView = findViewById(R.id.album_album_art);

        songRecycler = findViewById(R.id.album_list_view);
        songRecycler.setLayoutManager(new MyLinearLayoutManager(this));

        shareAppButton = findViewById(R.id.btn_album_app_share);
        equalizerButton = findViewById(R.id.btn_album_equalizer);
        sortTypeButton = findViewById(R.id.btn_album_sort_type);
        playButton = findViewById(R.id.btn_album_play);
        searchButton = findViewById(R.id.btn_album_search);
        settingButton = findViewById(R.id.btn_album_setting);
        searchButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        sortTypeButton.setOnClickListener(this);
        equalizerButton.setOnClickListener(this);
        shareAppButton.setOnClickListener(this);

        // Loaded before the order string is built, so the first list uses the saved order.
        loadSortPreferences();

        // Request code 101 for the permission is answered in onRequestPermissionsResult.
        // onActivityResult also uses 101 for AddSongInPlayListActivity, but the two arrive through
        // different callbacks.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            if (isFromPlaylist) {
                setupSongAdapter(AppData.getSortOrder(sortType, sortOrder));
            } else {
                loadFilteredSongs(AppData.getSortOrder(sortType, sortOrder));
            }
        } else {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    Album.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101
            );
        }

        fabMenu = findViewById(R.id.fabMenu);
        fabSearch = findViewById(R.id.fabSearch);
        fabSort = findViewById(R.id.fabSort);
        fabShuffle = findViewById(R.id.fabShuffle);
        fabAddToPlaylist = findViewById(R.id.fabAddToPlayList);
        fabMenu.setClosedOnTouchOutside(true);
        fabSearch.setLabelText(getResources().getString(R.string.Search));
        fabSort.setLabelText(getResources().getString(R.string.Sort));
        fabShuffle.setLabelText(getResources().getString(R.string.Shuffle));
        fabSearch.setOnClickListener(this);
        fabSort.setOnClickListener(this);
        fabShuffle.setOnClickListener(this);

        // In a user playlist the button adds more songs to it; elsewhere it offers adding songs to
        // a playlist.
        if (isFromPlaylist && categoryPosition > 2) {
            fabAddToPlaylist.setLabelText(getResources().getString(R.string.add_more_songs));
        } else {
            fabAddToPlaylist.setLabelText(getResources().getString(R.string.add_songs_to_playlist));
        }
        fabAddToPlaylist.setOnClickListener(this);

        overflowMenuButton = findViewById(R.id.btn_menu);
        overflowMenuButton.setOnClickListener(this);
        // Must exist before the first long press, since toggleSongSelection passes it to
        // startSupportActionMode.
        actionModeCallback = new ActionModeCallback();

        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_album);
        albumArtView.startAnimation(fadeIn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (!com.talverix.musicplayerapp.artist.SongsFragment.isFreshSession && MusicService.player != null) {
                Preferences.setPlaybackPosition(this, MusicService.player.getCurrentPosition());
            }
            metadataRetriever.release();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (!com.talverix.musicplayerapp.artist.SongsFragment.isFreshSession && MusicService.player != null) {
                Preferences.setPlaybackPosition(this, MusicService.player.getCurrentPosition());
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (fabMenu.isOpened()) {
            fabMenu.close(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_album_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                searchIntent.putExtra("FROM", "song");
                startActivity(searchIntent);
                break;

            case R.id.btn_album_setting:
                Intent intent = new Intent(this, Setting.class);
                startActivity(intent);
                break;

            case R.id.btn_album_play:
                // Plays the whole list from the first song, in the same way as playSong but with
                // position 0 and no debounce.
                if (AppData.currentSongs.size() != 0) {

                    AppData.playRequested = true;
                    if (MusicService.isRunning) {
                        MusicService service;
                        if (musicService != null) {
                            MusicService.setSongPosition(0);
                            MusicService.setSongs(new ArrayList<>(AppData.currentSongs));
                            service = musicService;
                        } else {
                            MusicService.setSongs(new ArrayList<>(AppData.currentSongs));
                            MusicService.setSongPosition(0);
                            service = new MusicService();
                        }
                        service.playSong(true);
                    } else {
                        AppData.playPosition = 0;
                        startMusicService();
                    }

                    AppData.playerOpened = true;
                    Intent playIntent = new Intent(this, Play.class);
                    startActivityForResult(playIntent, requestCode);
                }
                break;

            case R.id.btn_album_sort_type:
                // Set before building the dialog so that Done makes applySortSettings read the
                // radio buttons.
                sortDialogOpen = true;
                showSortDialog();
                jp.wasabeef.blurry.Blurry.with(Album.this).radius(7).sampling(8).async().capture(mainContent).into(sortImage);
                sortDialog.show();
                break;

            case R.id.btn_album_app_share:
                // Artist and album screens share a card with the first song's art and the category
                // name. Any other type opens the app share dialog with the store link instead.
                if (fragmentType.equalsIgnoreCase("Artist")) {
                    showShareDialog();
                    shareDialog.show();
                    try {
                        Bitmap albumImage = ImageUtils.getAlbumArt(Album.this, AppData.currentSongs.get(0).getAlbumId());
                        if (albumImage != null) {

                            Drawable draw = new BitmapDrawable(getResources(), albumImage);
                            shareImage.setImageDrawable(draw);
                        } else {
                            shareImage.setImageResource(AppData.defaultArts[AppData.defaultArtIndex]);
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }

                    String textSharing = getResources().getString(R.string.Listening_to) + " " + getResources().getString(R.string.Artist) + " <b>" + albumName + "</b>";
                    shareTextEdit.setText(Html.fromHtml(textSharing));

                } else if (fragmentType.equalsIgnoreCase("Album")) {
                    showShareDialog();
                    shareDialog.show();
                    try {
                        Bitmap albumImage = ImageUtils.getAlbumArt(Album.this, AppData.currentSongs.get(0).getAlbumId());
                        if (albumImage != null) {

                            Drawable draw = new BitmapDrawable(getResources(), albumImage);
                            shareImage.setImageDrawable(draw);
                        } else {
                            shareImage.setImageResource(AppData.defaultArts[AppData.defaultArtIndex]);
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }

                    String textSharing = getResources().getString(R.string.Listening_to) + " " + getResources().getString(R.string.Album) + " <b>" + albumName + "</b>";
                    shareTextEdit.setText(Html.fromHtml(textSharing));

                } else {
                    AppShareDialog dialog = new AppShareDialog("https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER", mainContent);
                    dialog.show(getSupportFragmentManager(), getResources().getString(R.string.Share_Using));
                }
                break;

            case R.id.btn_album_equalizer:

                // EQUALIZER_TYPE 1, the default, opens the in-app Equalizer. Any other value opens
                // the system audio-effect panel for the player's session, or session 0 with no
                // player, using request code 1.
                if (pref.getInt("EQUALIZER_TYPE", 1) == 1) {
                    Intent intentEq = new Intent(this, Equalizer.class);
                    startActivity(intentEq);
                } else {
                    Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                            MusicService.player == null ? 0 : MusicService.player.getAudioSessionId());
                    startActivityForResult(i, 1);
                }

                break;

            case R.id.btn_menu:
                ContextThemeWrapper menuWrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
                PopupMenu topMenu = new PopupMenu(menuWrapper, v);
                topMenu.getMenuInflater().inflate(R.menu.popup_menu_album_top, topMenu.getMenu());
                if (isFromPlaylist && categoryPosition > 2) {
                    topMenu.getMenu().findItem(R.id.action_add_songs_to_play_list).setTitle(getResources().getString(R.string.add_more_songs));
                } else {
                    topMenu.getMenu().findItem(R.id.action_add_songs_to_play_list).setTitle(getResources().getString(R.string.add_songs_to_playlist));
                }
                topMenu.getMenu().findItem(R.id.action_settings).setTitle(getResources().getString(R.string.Setting));
                topMenu.getMenu().findItem(R.id.action_invite_friend).setTitle(getResources().getString(R.string.Invite_Friends));
                // Hidden when the screen is not a user playlist and has no songs to add.
                if ((!isFromPlaylist || categoryPosition <= 2)
                        && (AppData.currentSongs == null || AppData.currentSongs.isEmpty())) {
                    topMenu.getMenu().findItem(R.id.action_add_songs_to_play_list).setVisible(false);
                }
                topMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_add_songs_to_play_list:
                                Intent addSongsIntent = new Intent(Album.this, AddSongInPlayListActivity.class);
                                // Only user playlists pass their id and name, so
                                // AddSongInPlayListActivity adds into that playlist; otherwise it
                                // opens without a target.
                                if (isFromPlaylist && categoryPosition > 2) {
                                    // The POSITION extra is used as an index into
                                    // AppData.allPlaylists.
                                    int index = getIntent().getIntExtra("POSITION", 0);
                                    addSongsIntent.putExtra("selectedPlaylistId", AppData.allPlaylists.get(index).id);
                                    addSongsIntent.putExtra("selectedPlaylistName", AppData.allPlaylists.get(index).name);
                                }
                                startActivityForResult(addSongsIntent, 101);
                                break;
                            case R.id.action_invite_friend:
                                AppShareDialog inviteDialog = new AppShareDialog("https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER", mainContent);
                                inviteDialog.show(getSupportFragmentManager(), getResources().getString(R.string.Share_Using));
                                break;
                            case R.id.action_settings:
                                startActivity(new Intent(Album.this, Setting.class));
                                break;
                        }
                        return false;
                    }
                });
                topMenu.show();
                break;

            case R.id.btn_ringtone:
                setTrackAsRingtone();
                break;

            case R.id.btn_share:
                Log.e("Case", " 16");
                try {
                    showShareDialog();
                    shareDialog.show();
                    try {
                        // Picture from MusicService.currentSongUri with european_music_back as
                        // fallback, and text from the first selected row.
                        metadataRetriever.setDataSource(Album.this, MusicService.currentSongUri);
                        albumArtBytes = metadataRetriever.getEmbeddedPicture();
                        if (albumArtBytes != null) {
                            Bitmap songImage = BitmapFactory.decodeByteArray(albumArtBytes, 0, albumArtBytes.length);
                            BitmapDrawable artDrawable = new BitmapDrawable(getResources(), songImage);
                            if (songImage != null) {
                                shareImage.setImageDrawable(artDrawable);
                            }
                        } else {
                            shareImage.setImageResource(R.drawable.european_music_back);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int currentSongPosition = (Integer) songAdapter.getSelectedPositions().get(0);
                    String textSharing = getResources().getString(R.string.Listening_to) + " <b>" + AppData.currentSongs.get(currentSongPosition).getTitle() + "</b> " + getResources().getString(R.string.by) + " <b>" + AppData.currentSongs.get(currentSongPosition).getArtist() + "</b>";
                    shareTextEdit.setText(Html.fromHtml(textSharing));
                } catch (Exception error) {
                    error.printStackTrace();
                }
                break;

            case R.id.btn_playlist:
                Log.e("Case", " 12");
                loadPlaylistChoices();
                showAddToPlaylistDialog();
                jp.wasabeef.blurry.Blurry.with(Album.this).radius(7).sampling(8).async().capture(mainContent).into(addToPlaylistImage);
                addToPlaylistDialog.show();
                break;

            case R.id.btn_long_multiple_playlist:
                Log.e("Case", " 22");
                loadPlaylistChoices();
                showAddToPlaylistDialog();
                jp.wasabeef.blurry.Blurry.with(Album.this).radius(7).sampling(8).async().capture(mainContent).into(addToPlaylistImage);
                addToPlaylistDialog.show();
                break;

            case R.id.btn_long_multiple_play:
                Log.e("Case", " 23");
                // Like playSelectedSongs, but playback always goes through a new MusicService
                // object and the selection is cleared without finishing the action mode.
                List<Song> selectedSongs = new ArrayList<>();

                for (int i = 0; i < songAdapter.getSelectedItemCount(); i++) {
                    for (int j = 0; j < AppData.currentSongs.size(); j++) {
                        if (songAdapter.getSongList().get((Integer) songAdapter.getSelectedPositions().get(i)).getId() == AppData.currentSongs.get(j).getId()) {
                            selectedSongs.add(AppData.currentSongs.get(j));
                        }
                    }
                }

                if (AppData.currentSongs != null) {
                    AppData.playRequested = true;

                    MusicService.setSongPosition(0);
                    MusicService.setSongs(selectedSongs);

                    MusicService player = new MusicService();
                    player.playSong(true);

                    songAdapter.clearSelection();
                    updateSelectionState(0);

                    Intent playIntent = new Intent(this, Play.class);
                    startActivityForResult(playIntent, requestCode);
                }
                break;

            case R.id.btn_long_multiple_close:
                Log.e("Case", " 25");
                // Leaves selection mode through the multi-select bar: clears the selection and
                // flag, hides the bar, and slides the normal header back in.
                com.talverix.musicplayerapp.artist.SongsFragment.playbackRequested = false;
                songAdapter.clearSelection();
                multiMenuLayout.setVisibility(View.GONE);
                normalLandingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.translet_right));
                normalLandingLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.btn_long_multiple_delete:
                showDeleteDialog();
                deleteDialog.show();
                break;

            case R.id.btn_delete:
                Log.e("Case", " 15");
                showDeleteDialog();
                deleteDialog.show();
                break;

            case R.id.btn_long_press_close:
                Log.e("Case", " 17");
                // Leaves single long-press mode: resets AppData.longPressMode and the playback
                // flag, swaps the headers back and clears the selection.
                AppData.longPressMode = false;
                com.talverix.musicplayerapp.artist.SongsFragment.playbackRequested = false;
                topLandingLayout.setVisibility(View.GONE);
                normalLandingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.translate_left));
                normalLandingLayout.setVisibility(View.VISIBLE);
                songAdapter.clearSelection();
                break;

            case R.id.share_image:
                Log.e("Case", " 33");
                // Picks a replacement share picture; onActivityResult with code 555 decodes it
                // into shareImage.
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickIntent, 555);
                break;

            case R.id.btn_delete_cancel:
                Log.e("Case", " 18");
                // Both confirmation dialogs use this id, so the view identity picks which one to
                // dismiss.
                Dialog dialog = (v == removeCancelButton) ? removeFromPlaylistDialog : deleteDialog;
                dialog.dismiss();
                clearActionMode();
                break;

            case R.id.btn_delete_ok:
                Log.e("Case", " 19");
                // The remove dialog's OK takes songs out of the user playlist categoryId and out
                // of AppData.currentSongs, matched by id. With no selection it removes the row at
                // songPosition and returns early if that song is not in the list.
                if (v == removeOkButton) {
                    removeFromPlaylistDialog.dismiss();
                    List<Song> playlistSongs = AppData.currentSongs;
                    if (playlistSongs == null) {
                        playlistSongs = new ArrayList<>();
                    }
                    if (songAdapter.getSelectedItemCount() == 0) {
                        Song songToRemove = songAdapter.getSongList().get(songPosition);
                        boolean removed = false;
                        for (int i = 0; i < playlistSongs.size(); i++) {
                            if (playlistSongs.get(i).getId() == songToRemove.getId()) {
                                PlaylistSongAdder.removeSongFromPlaylist(this, songToRemove.getId(), categoryId);
                                playlistSongs.remove(i);
                                removed = true;
                                break;
                            }
                        }
                        if (!removed) {
                            return;
                        }
                    } else {
                        for (int i = 0; i < songAdapter.getSelectedItemCount(); i++) {
                            int selectedPosition = (Integer) songAdapter.getSelectedPositions().get(i);
                            Song songToRemove = songAdapter.getSongList().get(selectedPosition);
                            for (int j = 0; j < playlistSongs.size(); j++) {
                                if (playlistSongs.get(j).getId() == songToRemove.getId()) {
                                    PlaylistSongAdder.removeSongFromPlaylist(this, songToRemove.getId(), categoryId);
                                    playlistSongs.remove(j);
                                    break;
                                }
                            }
                        }
                    }
                    // The adapter is told about the removal first. clearSelectionOnExit is then
                    // cleared so finishing the action mode does not clear the selection again.
                    // applySortSettings with sortDialogOpen false just reloads the playlist.
                    songAdapter.onItemsRemoved();
                    // clearSelectionOnExit is set false so onDestroyActionMode skips clearSelection;
                    // onItemsRemoved has already updated the adapter. The callback sets the flag
                    // back to true afterwards.
                    clearSelectionOnExit = false;
                    updateSelectionState(0);
                    clearActionMode();
                    applySortSettings();
                    return;
                }

                // File deletion: each target file is removed from storage, from
                // AppData.currentSongs and from MediaStore by id. The library cache is then
                // rebuilt so other screens stop listing the files.
                deleteDialog.dismiss();
                try {
                    if (songAdapter.getSelectedItemCount() == 0) {
                        // A single delete indexes both the adapter list and AppData.currentSongs
                        // with songPosition, which relies on the two having the same order.
                        Song songToDelete = songAdapter.getSongList().get(songPosition);
                        File file = new File(songToDelete.getData());
                        if (file.exists()) {
                            file.delete();
                        }
                        AppData.currentSongs.remove(songPosition);
                        deleteSongFromMediaStore(String.valueOf(songToDelete.getId()));
                    } else {
                        // collect the selected songs first so that removals do not shift the remaining positions
                        List<Song> songsToDelete = new ArrayList<>();
                        for (int i = 0; i < songAdapter.getSelectedItemCount(); i++) {
                            int selectedSongPosition = (Integer) songAdapter.getSelectedPositions().get(i);
                            songsToDelete.add(songAdapter.getSongList().get(selectedSongPosition));
                        }
                        for (Song songToDelete : songsToDelete) {
                            File file = new File(songToDelete.getData());
                            if (file.exists()) {
                                file.delete();
                            }
                            AppData.currentSongs.remove(songToDelete);
                            deleteSongFromMediaStore(String.valueOf(songToDelete.getId()));
                        }
                    }
                    songAdapter.onItemsRemoved();
                    clearSelectionOnExit = false;
                    updateSelectionState(0);
                    clearActionMode();
                    applySortSettings();
                    // Runs on the main thread after the reload has been started, so
                    // AppData.allSongs is rescanned before any other screen reads it.
                    refreshSongCache();
                    break;

                } catch (Exception error) {
                    error.printStackTrace();
                }
                break;

            case R.id.btn_share_cancel:
                Log.e("Case", " 31");
                shareDialog.dismiss();
                break;

            case R.id.btn_share_share:
                Log.e("Case", " 32");
                // The cursor is hidden while shareContentLayout is captured, so the snapshot has
                // no caret, and shown again afterwards.
                shareTextEdit.setCursorVisible(false);
                Song mcurrentSong = songAdapter.getSongList().get(songPosition);
                String filePath = mcurrentSong.getData();
                File songFile = new File(filePath);
                Uri imageUri = ImageUtils.getImageUri(Album.this, captureViewBitmap(shareContentLayout));
                Uri uri = Uri.parse("file://" + songFile.getAbsolutePath());
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(uri);
                uris.add(imageUri);
                // This local shares the field's name. this.shareDialog below refers to the card
                // dialog that is dismissed after the share sheet opens.
                ShareDialog shareDialog = new ShareDialog("https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER", mainContent, uris);
                shareDialog.show(getSupportFragmentManager(), getResources().getString(R.string.Share_Using));
                shareTextEdit.setCursorVisible(true);
                this.shareDialog.dismiss();
                clearActionMode();
                break;

            case R.id.btn_playlist_cancel:
                Log.e("Case", " 29");
                savePlaylistDialog.dismiss();
                playlistNameEdit.setText("");
                break;

            case R.id.btn_playlist_done:
                Log.e("Case", " 28");
                // -5 marks that no creation was tried, as with an empty name. Any of -5, -1, -2 or
                // -3 skips the registration and song adding, but the dialog still closes and the
                // selection is cleared.
                long playlist_id = -5;
                if (playlistNameEdit.getText() != null) {
                    String playList = playlistNameEdit.getText().toString().trim();

                    if (!playList.isEmpty()) {
                        playlist_id = PlaylistCreator.createPlaylist(Album.this, playList);
                    } else {
                        Toast.makeText(Album.this, getResources().getString(R.string.PlayList_Name_cannot_be_empty), Toast.LENGTH_SHORT).show();
                    }
                }

                if (playlist_id != -5 && playlist_id != -1 && playlist_id != -2 && playlist_id != -3) {
                    com.talverix.musicplayerapp.artist.PlaylistFragment.playlistAdapter.notifyDataSetChanged();
                    // The new playlist is added to both shared AppData playlist lists and to this
                    // screen's choices, so other screens see it without reloading.
                    Playlist newPlaylist = PlaylistLoader.getPlaylist(Album.this, playlist_id);
                    AppData.allPlaylists.add(newPlaylist);
                    AppData.userPlaylists.add(newPlaylist);
                    playlists.add(newPlaylist);

                    List<Song> songsToAdd = new ArrayList<>();
                    int total = AppData.currentSongs.size();

                    // Selected rows are matched by id against AppData.currentSongs. Without a
                    // selection, the song saved by the row popup is used once and then cleared.
                    if (songAdapter.getSelectedItemCount() != 0) {
                        for (int i = 0; i < songAdapter.getSelectedItemCount(); i++) {
                            for (int j = 0; j < total; j++) {
                                if (songAdapter.getSongList().get((Integer) songAdapter.getSelectedPositions().get(i)).getId() == AppData.currentSongs.get(j).getId()) {
                                    songsToAdd.add(AppData.currentSongs.get(j));
                                }
                            }
                        }
                    } else if (pendingSong != null) {
                        songsToAdd.add(pendingSong);
                        pendingSong = null;
                    }

                    com.talverix.musicplayerapp.artist.PlaylistFragment.playlistAdapter.notifyDataSetChanged();

                    if (songsToAdd.size() > 0) {
                        long[] songIds = new long[songsToAdd.size()];
                        for (int i = 0; i < songsToAdd.size(); i++) {
                            songIds[i] = songsToAdd.get(i).getId();
                        }
                        PlaylistSongAdder.addToPlaylist(this, songIds, playlist_id);
                    }
                }

                savePlaylistDialog.dismiss();
                playlistNameEdit.setText("");
                songAdapter.clearSelection();
                updateSelectionState(0);
                clearActionMode();

                com.talverix.musicplayerapp.artist.PlaylistFragment.playlistAdapter.notifyDataSetChanged();
                break;

            case R.id.btn_sort_cancel:
                // Closes without applying; the radio state is discarded because the next open
                // rebuilds the dialog from the stored values.
                sortDialog.dismiss();
                sortDialogOpen = false;
                break;

            case R.id.btn_sort_done:
                Log.e("Case", " 8");
                sortDialogOpen = true;
                applySortSettings();
                break;

            case R.id.fabShuffle:
                fabMenu.close(true);
                // The shared list is shuffled in place, so the screen shows the new order and
                // playback starts from its first entry.
                Collections.shuffle(AppData.currentSongs);
                songAdapter.notifyDataSetChanged();
                AppData.playRequested = true;

                if (MusicService.isRunning) {
                    if (musicService != null) {
                        MusicService.setSongPosition(0);
                    } else {
                        MusicService.setSongPosition(0);
                    }
                    MusicService.setSongs(new ArrayList<>(AppData.currentSongs));
                    (musicService != null ? musicService : new MusicService()).playSong(true);
                } else {
                    AppData.playPosition = 0;
                    startMusicService();
                }

                AppData.playerOpened = true;
                Intent shuffleIntent = new Intent(this, Play.class);
                startActivityForResult(shuffleIntent, requestCode);
                break;

            case R.id.fabSearch:
                fabMenu.close(true);
                Intent intentSearch = new Intent(this, SearchActivity.class);
                intentSearch.putExtra("FROM", "song");
                startActivity(intentSearch);
                break;

            case R.id.fabSort:
                fabMenu.close(true);
                sortDialogOpen = true;
                fabMenu.close(true);
                showSortDialog();
                // Captures rlMain for the blur, where the header sort button captures mainContent.
                jp.wasabeef.blurry.Blurry.with(Album.this).radius(7).sampling(8).async().capture(rlMain).into(sortImage);
                sortDialog.show();
                break;

            case R.id.fabAddToPlayList:
                fabMenu.close(true);
                Intent intentAddSong = new Intent(this, AddSongInPlayListActivity.class);
                // In playlist mode the POSITION extra is used as an index into
                // AppData.allPlaylists, and result 101 rebuilds the list when the activity returns
                // OK.
                if (isFromPlaylist) {
                    int index = getIntent().getIntExtra("POSITION", 0);
                    // Here any playlist-mode screen indexes AppData.allPlaylists by POSITION,
                    // including the built-in categories 0 to 2.
                    intentAddSong.putExtra("selectedPlaylistId", AppData.allPlaylists.get(index).id);
                    intentAddSong.putExtra("selectedPlaylistName", AppData.allPlaylists.get(index).name);
                }
                startActivityForResult(intentAddSong, 101);
                break;

            case R.id.btn_Edit_cancel:
                // Resets every edit field so the loaders' scroll-to-edited-song step does not run
                // on a later reload.
                editTrackDialog.dismiss();
                editTrackId = 0;
                editTrackNameEdit = null;
                editArtistNameEdit = null;
                editAlbumNameEdit = null;
                editTargetSong = null;
                break;

            case R.id.btn_Edit_done:
                // All three fields must be non-empty. The tags are written through ArtistEditor,
                // then the list reloads in place while the edit fields still hold the new values
                // for the scroll match.
                if (!TextUtils.isEmpty(editTrackNameEdit.getText())
                        && !TextUtils.isEmpty(editArtistNameEdit.getText().toString())
                        && !TextUtils.isEmpty(editAlbumNameEdit.getText())) {

                    editTrackDialog.dismiss();
                    MainActivity.reloadSongs = true;
                    ArtistEditor.updateTrackInfo(Album.this, editTrackId, editTrackNameEdit.getText().toString(), editArtistNameEdit.getText().toString(), editAlbumNameEdit.getText().toString());

                    if (isFromPlaylist) {
                        loadSongsForCategory(AppData.getSortOrder(sortType, sortOrder));
                    } else {
                        loadSongsByFragmentType(AppData.getSortOrder(sortType, sortOrder));
                    }
                    // A changed artist or album also sets MainActivity.needsReload, which a
                    // title-only change does not.
                    if (!editTargetSong.getArtist().equals(editArtistNameEdit.getText().toString())) {
                        MainActivity.needsReload = true;
                    }

                    if (!editTargetSong.getAlbum().equals(editAlbumNameEdit.getText().toString())) {
                        MainActivity.needsReload = true;
                    }
                    editTargetSong = null;
                    // The library cache is rebuilt in the background so other screens pick up the
                    // new tags.
                    reloadSongLibrary();
                } else {
                    Toast.makeText(Album.this, "Please fill all fields", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MusicService.isRunning) {
            if (!isFinishing()) {
                Intent intent = new Intent(this, MusicService.class);
                intent.setAction("net.innova_bd.www.musicplayerclient.action.stopforeground");
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (serviceBound) {
                serviceBound = false;
            }
            unbindService(serviceConnection);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds first so musicService is filled once connected, then starts the service with the play
     * extra. From O on it must be started with startForegroundService.
     */
    private void startMusicService() {
        try {
            if (!isFinishing()) {
                Intent service = new Intent(this, MusicService.class);
                service.setAction(AppData.ACTION_START_SERVICE);
                service.putExtra(AppData.EXTRA_PLAY, true);
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(service);
                } else {
                    startService(service);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 198) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                Toast.makeText(getBaseContext(), getResources().getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 101) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isFromPlaylist) {
                    setupSongAdapter(AppData.getSortOrder(sortType, sortOrder));
                } else {
                    loadFilteredSongs(AppData.getSortOrder(sortType, sortOrder));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
