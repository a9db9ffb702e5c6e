/*
 * Shows the device's song library in a list that can be filtered by a search query, and lets the
 * user play songs or act on one through a per-song popup menu. The actions are opening its artist
 * or album, queueing it to play next, sharing, adding to a playlist, deleting, setting as ringtone
 * and editing its tags. The song data comes from the static lists in AppData, and playback goes
 * through MusicService's static song list and position, or through a bound service instance.
 * onCreateView builds the adapter and every dialog once per view. onMenuClick records the chosen
 * row in selectedIndex, and the dialog buttons handled in onClick later act on that row or on the
 * adapter's current selection.
 */
package com.talverix.musicplayerapp.artist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.Beans.Playlist;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.MyLinearLayoutManager;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.SearchActivity;
import com.talverix.musicplayerapp.ShareDialog;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.adapters.PlaylistAdapter;
import com.talverix.musicplayerapp.adapters.SongAdapter2;
import com.talverix.musicplayerapp.loaders.PlaylistLoader;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.loaders.SongLoader;
import com.talverix.musicplayerapp.interfaces.SearchQueryListener;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.playlist.PlaylistSongAdder;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.ArtistEditor;
import com.talverix.musicplayerapp.utils.ImageUtils;
import com.talverix.musicplayerapp.utils.Preferences;
import com.talverix.musicplayerapp.utils.QueueManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Serves as the listener for its own dialog buttons, for the adapter's row taps and row menus, and
 * for search queries from the host, so every button is routed into the single onClick switch.
 */
public class SongSearchFragment extends android.support.v4.app.Fragment implements View.OnClickListener, SongAdapter2.ClickListener, SongAdapter2.MenuClickListener, SearchQueryListener {
    /**
     * Static, and replaced by a new adapter on each onCreateView. rescanSongs, onResume and the
     * playlist and delete handlers all go through this field.
     */
    public static SongAdapter2 songAdapter;
    /**
     * Set to true both when the view is created and on every search query.
     */
    public static boolean isSearching = false;
    /**
     * Reset to 0 in onCreateView, together with isDeleteMode and isPlaylistMode, which are reset
     * to false.
     */
    public static long selectedPosition = 0;
    public static boolean isDeleteMode = false;

    public static boolean isPlaylistMode = false;
    /**
     * Set to true in onCreateView and never reset in this class.
     */
    public static boolean isActive = false;
    /**
     * Both handlers are recreated in onCreateView on the main thread, so anything posted to them
     * runs on the main looper.
     */
    public static Handler delayHandler;
    public static Handler mainHandler;
    /**
     * The list the song adapter is built over. onCreateView fills it with title-sorted copies of
     * the library, onSearchQuery rewrites it with the matches, and refreshSongList refills it with
     * the whole library.
     */
    public static List<Song> displayedSongs;
    public VerticalRecyclerViewFastScroller fastScroller;
    /**
     * Every entry is set back to false each time the view is created.
     */
    public static boolean[] selectedItems = new boolean[1500];
    android.support.v7.app.AlertDialog feedbackDialog;
    Animation fadeInAnimation;
    public RecyclerView songRecyclerView;
    public RecyclerView playlistRecyclerView;
    PlaylistAdapter playlistAdapter;
    public LinearLayout normalLandingLayout;
    public LinearLayout deleteMenuLayout;
    public LinearLayout songsPlayMenuLayout;
    public LinearLayout playListMenuLayout;
    public LinearLayout createPlaylistLayout;
    public LinearLayout shareContentLayout;
    public LinearLayout playMenuLayout;
    final List<Song> songBuffer = new ArrayList<>();
    private MyLinearLayoutManager layoutManager;
    private Dialog editDialog;
    /**
     * Id of the song open in the edit dialog, read by the Done handler. It is 0 when no edit is in
     * progress.
     */
    private long editSongId;
    private EditText trackNameInput;
    private EditText artistNameInput;
    private EditText albumNameInput;
    private ImageView addToPlaylistImage, addPlaylistImage;
    private TextView shareButton, shareCancelButton, addToPlaylistHeading;
    private Dialog deleteDialog, addToPlaylistDialog, savePlaylistDialog, shareDialog;
    private TextView deleteCancelButton, deleteOkButton;
    private TextView playlistCancelButton, playlistDoneButton;
    private ImageView savePlaylistImage;
    private TextView saveHeading, saveNameLabel;
    private EditText shareEditText, playlistNameInput;
    private CircleImageView shareImage;
    private SongSearchFragment hostFragment;
    private MediaMetadataRetriever metadataRetriever;
    /**
     * Raw bytes of the cover art embedded in the last song opened for sharing, or null when it has
     * none.
     */
    private byte[] embeddedPicture;
    /**
     * Position in the displayed list of the row whose popup menu was last opened. The single-song
     * delete, share, ringtone and add-to-playlist paths read it, and it is cast to int for list
     * access.
     */
    private long selectedIndex = 0;
    private String selectedSongPath = "";
    /**
     * Filled by the ringtone menu action just before setRingtone or RingtoneManager is called with
     * it.
     */
    private Uri ringtoneUri;
    /**
     * Shared with playlistAdapter. Position 0 is always the Create Playlist entry, and the saved
     * playlists follow it.
     */
    private List<Playlist> playlists;
    private MusicService musicService;
    /**
     * Song whose menu chose Add to playlist. The Create Playlist Done button adds it when nothing
     * is selected, then clears it.
     */
    private Song pendingSong = null;
    /**
     * Background drawable read from Preferences in onCreateView and applied to the image views of
     * the edit, save and add-to-playlist dialogs.
     */
    private int backgroundResId = 0;
    /**
     * Adapter position of the row being edited, or -1 when the edit dialog is not in use.
     */
    private int editPosition = -1;
    /**
     * Keeps the service instance from the binder so onItemClick can call playSong on it directly.
     * Disconnection leaves musicService unchanged.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Builds a fresh edit dialog on each call and prefills it with the song's title, artist and
     * album. Three text watchers keep the Done button unclickable and greyed out while any field
     * is empty. The watchers run only on edits, so the button starts in its layout state, and
     * onClick checks the fields again before saving.
     */
    private void showEditDialog(Song s) {
        editDialog = new Dialog(getActivity());
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editDialog.setContentView(R.layout.edit_track_layout);
        // Stored so the Done handler knows which MediaStore song to update.
        editSongId = s.getId();
        trackNameInput = (EditText) editDialog.findViewById(R.id.et_track_name);
        artistNameInput = (EditText) editDialog.findViewById(R.id.et_artist_name);
        albumNameInput = (EditText) editDialog.findViewById(R.id.et_album_name);
        trackNameInput.setText(s.getTitle());
        artistNameInput.setText(s.getArtist());
        albumNameInput.setText(s.getAlbum());
        // In each watcher the edited field's new text arrives as charSequence, and the other two
        // fields are read through getText.
        trackNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (TextUtils.isEmpty(charSequence) || TextUtils.isEmpty(artistNameInput.getText()) || TextUtils.isEmpty(albumNameInput.getText())) {
                    editDialog.findViewById(R.id.btn_Edit_done).setClickable(false);
                    ((TextView) editDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_disable));
                } else {
                    editDialog.findViewById(R.id.btn_Edit_done).setClickable(true);
                    ((TextView) editDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_text));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        artistNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (TextUtils.isEmpty(charSequence) || TextUtils.isEmpty(albumNameInput.getText()) || TextUtils.isEmpty(trackNameInput.getText())) {
                    editDialog.findViewById(R.id.btn_Edit_done).setClickable(false);
                    ((TextView) editDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_disable));
                } else {
                    editDialog.findViewById(R.id.btn_Edit_done).setClickable(true);
                    ((TextView) editDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_text));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        albumNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (TextUtils.isEmpty(charSequence) || TextUtils.isEmpty(artistNameInput.getText()) || TextUtils.isEmpty(trackNameInput.getText())) {
                    editDialog.findViewById(R.id.btn_Edit_done).setClickable(false);
                    ((TextView) editDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_disable));
                } else {
                    editDialog.findViewById(R.id.btn_Edit_done).setClickable(true);
                    ((TextView) editDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_text));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Gives the dialog the same background as the other dialogs.
        editDialog.findViewById(R.id.imgEditView).setBackgroundResource(backgroundResId);
        // Both buttons go through onClick, where btn_Edit_cancel and btn_Edit_done clear or save
        // the edit state.
        editDialog.findViewById(R.id.btn_Edit_cancel).setOnClickListener(this);
        editDialog.findViewById(R.id.btn_Edit_done).setOnClickListener(this);
        editDialog.show();

    }

    /**
     * Rebuilds the playlist list in place for the add-to-playlist dialog. A Create Playlist entry
     * with id -7 goes first, and a copy of each saved playlist follows with its id, name and date
     * added. For example, two saved playlists give a list of three, where position 0 opens the
     * save dialog in onPlaylistClick and positions 1 and 2 map to the saved ones.
     */
    private void loadPlaylists() {
        List<Playlist> tempPlaylists = new ArrayList<>();
        tempPlaylists.addAll(PlaylistLoader.getPlaylists(getActivity(), false));
        // Reuses the existing list object when there is one, so any holder of the reference sees
        // the new contents.
        if (playlists == null) {
            playlists = new ArrayList<>();
        } else {
            playlists.clear();
        }
        playlists.add(new Playlist(-7, getString(R.string.Create_Playlist)));
        if (tempPlaylists.size() > 0) {
            for (int i = 0; i < tempPlaylists.size(); i++) {
                Playlist playlist = new Playlist(tempPlaylists.get(i).id, tempPlaylists.get(i).name);
                playlist.setDateAdded(tempPlaylists.get(i).getDateAdded());
                playlists.add(playlist);
            }
        }
    }

    /**
     * Starts the playback service and binds it, so serviceConnection can record the instance. It
     * does nothing while the activity is finishing, and any exception is printed and swallowed.
     * onItemClick stores the song list and position in AppData before calling this.
     */
    private void startMusicService() {
        try {
            if (!getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction(AppData.ACTION_START_SERVICE);
                intent.putExtra(AppData.EXTRA_PLAY, true);
                getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                // From API 26 a service started from the background must be started with
                // startForegroundService. The platform then expects the service to call
                // startForeground shortly afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(intent);
                } else {
                    getActivity().startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rescans the storage root in the background and replaces AppData.allSongs with the result. It
     * leaves displayedSongs and the adapter as they are, so the visible list does not change until
     * it is refilled elsewhere.
     */
    private void reloadSongs() {
        new AsyncTask<Void, Void, Void>() {
            List<Song> songs;

            @Override
            protected Void doInBackground(Void... voids) {
                // Keeps only the first path segment. For example, "/storage/emulated/0" splits
                // into "", "storage", "emulated", "0", and index 1 gives "/storage".
                String externalStoragePath = "/" + Environment.getExternalStorageDirectory().getAbsolutePath().split("/")[1];
                songs = AppData.getSongsInPath(getActivity(), externalStoragePath, true);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The shared list is swapped on the main thread, so it is never briefly empty for
                // any reader on the main thread.
                AppData.allSongs.clear();
                AppData.allSongs.addAll(songs);
            }
        }.execute();
    }

    /**
     * Refills the displayed list with the very same Song objects that AppData.allSongs holds. It
     * does not make the zero-range copies that onCreateView makes, and it does not sort.
     */
    private void refreshSongList() {
        Log.e("SonsFragment", "UpdatesSongFromConstant");

        displayedSongs.clear();
        displayedSongs.addAll(AppData.allSongs);

    }

    /**
     * Removes only the MediaStore row with this id. The delete handler in onClick removes the
     * audio file itself first. With a single argument the IN clause matches exactly one id.
     */
    private void deleteSongById(String songId) {
        String selection = MediaStore.Audio.Media._ID + " IN (?)";
        String[] selectionArgs = {songId};
        ContentResolver resolver = getActivity().getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Rescans in the background from the grandparent of the external storage directory, then
     * replaces both the shared library and the displayed list and hands the list to the adapter.
     * For example, "/storage/emulated/0" goes to "/storage/emulated" and then to "/storage".
     */
    private void rescanSongs() {
        Log.e("SonsFragment", "UpdatedSongList");
        new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                return AppData.getSongsInPath(getActivity(), Environment.getExternalStorageDirectory().getParentFile().getParentFile().getAbsolutePath(), true);
            }

            @Override
            protected void onPostExecute(List<Song> songs) {
                // AppData.allSongs is replaced first because refreshSongList copies from it.
                AppData.allSongs.clear();
                AppData.allSongs.addAll(songs);
                refreshSongList();
                songAdapter.setSongs(displayedSongs);
            }
        }.execute();
    }

    /**
     * Resets the static mode flags and fills displayedSongs from the library, sorted by title. It
     * then creates the song adapter and builds the edit, delete, add-to-playlist, save-playlist
     * and share dialogs, wiring their buttons to onClick. Every dialog is built here once per view
     * and later only shown and dismissed.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.search_song_fragment, viewGroup, false);

        isActive = true;
        for (int i = 0; i < selectedItems.length; i++)
            selectedItems[i] = false;
        isDeleteMode = false;
        selectedPosition = 0;
        isSearching = true;
        isPlaylistMode = false;
        System.out.println("================onCreateView=============");

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(1000);

        mainHandler = new Handler();
        delayHandler = new Handler();


        backgroundResId = new Preferences().getBackgroundResource(getActivity());
        displayedSongs = new ArrayList<>();

        // Makes new Song objects whose match start and end are 0 and 0, the same slots
        // onSearchQuery fills with a title match range. When the library is null or empty, the
        // list starts empty.
        if (AppData.allSongs != null && !AppData.allSongs.isEmpty()) {
            for (Song s : AppData.allSongs) {
                Song s1 = new Song(s.getId(), s.getTitle(), 0, 0, s.getArtist(), s.getAlbum(), s.getGenre(), s.getLength(), s.getDateAdded(), s.getData(), s.getAlbumId(), s.getSize(), s.getArtistId());
                displayedSongs.add(s1);
            }
        }
        layoutManager = new MyLinearLayoutManager(getActivity());
        songRecyclerView = (RecyclerView) v.findViewById(R.id.song_search_view);
        fastScroller = (VerticalRecyclerViewFastScroller) v.findViewById(R.id.fast_scroller);
        // The fast scroller has to be given the recycler view before the scroll listener is
        // attached in the other direction.
        fastScroller.setRecyclerView(songRecyclerView);
        // Connect the recycler to the scroller (to let the scroller scroll the list)
        songRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        // String.compareTo is case-sensitive, so every uppercase first letter sorts before any
        // lowercase one, and "Zebra" comes before "apple". Sorting before initSongAdapter means
        // the adapter first sees the list already in order.
        Collections.sort(displayedSongs, new Comparator<Song>() {
            @Override
            public int compare(Song song, Song t1) {
                return song.getTitle().compareTo(t1.getTitle());
            }
        });
        initSongAdapter(getActivity());
        feedbackDialog = new android.support.v7.app.AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(getActivity(), R.style.Dialog)).create();
        feedbackDialog.setContentView(R.layout.layout_rate_your_experiance);
        feedbackDialog.setMessage(getActivity().getResources().getString(R.string.Please_share_your_feedback_to_serve_you_better));
        // The delete dialog only asks for confirmation. The work happens in onClick under
        // btn_delete_ok, using selectedIndex or the adapter's selection.
        deleteDialog = new Dialog(getActivity());
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.delete_confirm);

        addToPlaylistDialog = new Dialog(getActivity());
        addToPlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addToPlaylistDialog.setContentView(R.layout.add_to_playlist);

        savePlaylistDialog = new Dialog(getActivity());
        savePlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        savePlaylistDialog.setContentView(R.layout.save_play_list);
        saveHeading = (TextView) savePlaylistDialog.findViewById(R.id.save_playlis_as_heading);
        saveHeading.setText(getActivity().getResources().getString(R.string.Save_Playlist_as));
        savePlaylistImage = (ImageView) savePlaylistDialog.findViewById(R.id.imgView);
        savePlaylistImage.setBackgroundResource(backgroundResId);
        saveNameLabel = (TextView) savePlaylistDialog.findViewById(R.id.save_playlist_name);
        saveNameLabel.setText(getActivity().getResources().getString(R.string.Name));
        addToPlaylistHeading = (TextView) addToPlaylistDialog.findViewById(R.id.add_to_playList_heading);
        addToPlaylistHeading.setText(getActivity().getResources().getString(R.string.Add_to_Playlist));
        // Reused by every share action to read embedded cover art, and released in onDestroyView.
        metadataRetriever = new MediaMetadataRetriever();
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        // Stays empty until the add-to-playlist menu action calls loadPlaylists.
        playlists = new ArrayList<>();
        playMenuLayout = (LinearLayout) v.findViewById(R.id.play_menu);
        normalLandingLayout = (LinearLayout) v.findViewById(R.id.ll_normal_landing);
        deleteMenuLayout = (LinearLayout) deleteDialog.findViewById(R.id.ll_delete_menu);
        songsPlayMenuLayout = (LinearLayout) v.findViewById(R.id.songs_play_menu);
        playListMenuLayout = (LinearLayout) addToPlaylistDialog.findViewById(R.id.play_list_menu);
        addToPlaylistImage = (ImageView) addToPlaylistDialog.findViewById(R.id.imgView);
        addToPlaylistImage.setBackgroundResource(backgroundResId);
        createPlaylistLayout = (LinearLayout) savePlaylistDialog.findViewById(R.id.create_new_playlist);
        shareDialog = new Dialog(getActivity());
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setContentView(R.layout.sharelayout);
        shareContentLayout = (LinearLayout) shareDialog.findViewById(R.id.share_content);
        shareImage = (CircleImageView) shareDialog.findViewById(R.id.share_image);
        shareEditText = (EditText) shareDialog.findViewById(R.id.share_edit_text);
        shareButton = (TextView) shareDialog.findViewById(R.id.btn_share_share);
        shareCancelButton = (TextView) shareDialog.findViewById(R.id.btn_share_cancel);
        shareCancelButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        shareImage.setOnClickListener(this);


        deleteCancelButton = (TextView) deleteDialog.findViewById(R.id.btn_delete_cancel);
        deleteOkButton = (TextView) deleteDialog.findViewById(R.id.btn_delete_ok);
        deleteOkButton.setText(getActivity().getResources().getString(R.string.Done));
        deleteCancelButton.setText(getActivity().getResources().getString(R.string.Cancel));
        deleteCancelButton.setOnClickListener(this);
        deleteOkButton.setOnClickListener(this);
        ((TextView) deleteDialog.findViewById(R.id.delete_text)).setText(getActivity().getResources().getString(R.string.Are_you_sure_you_want_to_delete_selected_track));
        playlistNameInput = (EditText) savePlaylistDialog.findViewById(R.id.et_play_list_name);
        playlistCancelButton = (TextView) savePlaylistDialog.findViewById(R.id.btn_playlist_cancel);

        playlistDoneButton = (TextView) savePlaylistDialog.findViewById(R.id.btn_playlist_done);
        playlistDoneButton.setText(getActivity().getResources().getString(R.string.Done));
        playlistCancelButton.setText(getActivity().getResources().getString(R.string.Cancel));

        playlistCancelButton.setOnClickListener(this);
        playlistDoneButton.setOnClickListener(this);
        playlistRecyclerView = (RecyclerView) addToPlaylistDialog.findViewById(R.id.play_list_view);
        addPlaylistImage = (ImageView) addToPlaylistDialog.findViewById(R.id.imgView);
        addPlaylistImage.setBackgroundResource(backgroundResId);
        // Built over the same playlists list that loadPlaylists refills. The menu action also
        // passes that list to setPlaylists and notifies the adapter.
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, false);
        // Position 0 is the Create Playlist entry, which closes this dialog and opens the save
        // dialog over a blurred copy of the search background. Any other position loads that
        // playlist's current songs in play_order and appends the target songs. Duplicate ids are
        // then removed, and all remaining ids are passed to PlaylistSongAdder.
        playlistAdapter.setOnPlaylistClickListener(new PlaylistAdapter.PlaylistClickListener() {
            @Override
            public void onPlaylistClick(View view, int playlistPostion) {
                if (playlistPostion == 0) {
                    addToPlaylistDialog.dismiss();
                    jp.wasabeef.blurry.Blurry.with(SongSearchFragment.this.getContext())
                            .radius(7)
                            .sampling(8)
                            .async()
                            .from(SearchActivity.backgroundBitmap)
                            .into(savePlaylistImage);
                    savePlaylistDialog.show();
                } else {

                    List<Song> songList = PlaylistSongLoader.getPlaylistSongs(getActivity(), playlists.get(playlistPostion).id, "play_order");
                    if (songList == null) {
                        songList = new ArrayList<>();
                    }
                    // With no multi-selection, the target is the single row whose menu was opened,
                    // taken from selectedIndex.
                    if (songAdapter.getSelectedCount() == 0) {
                        songList.add(songAdapter.getSongs().get((int) selectedIndex));
                        // Keeps the first song with each id and removes later ones. k is stepped
                        // back after each removal so the element shifted into that slot is also
                        // checked. For example, ids 5, 7, 5, 5 become 5, 7.
                        for (int i = 0; i < songList.size(); i++) {
                            for (int k = i + 1; k < songList.size(); k++)
                                if (songList.get(i).getId() == songList.get(k).getId()) {
                                    songList.remove(k);
                                    k--;
                                }
                        }

                    } else {
                        // Walks the adapter's selected positions, skips -1 entries and rows no
                        // longer selected, and takes the songs from displayedSongs at those
                        // positions.
                        for (int i = 0; i < songAdapter.getSelectedCount(); i++) {
                            int index = songAdapter.getSelectedPositions().get(i);
                            if (index != -1) {
                                if (songAdapter.isSelected(index))
                                    songList.add(displayedSongs.get(index));
                            }
                        }
                        for (int i = 0; i < songList.size(); i++) {
                            for (int k = i + 1; k < songList.size(); k++)
                                if (songList.get(i).getId() == songList.get(k).getId()) {
                                    songList.remove(k);
                                    k--;
                                }
                        }
                    }
                    if (songList != null && songList.size() > 0) {
                        long[] songIds = new long[songList.size()];
                        for (int i = 0; i < songList.size(); i++)
                            songIds[i] = songList.get(i).getId();
                        PlaylistSongAdder.addToPlaylist(getActivity(), songIds, playlists.get(playlistPostion).id);

                    }
                    // Clears the selection after either path so the rows leave selection mode.
                    songAdapter.clearSelection();
                    addToPlaylistDialog.dismiss();
                }
            }
        });
        playlistRecyclerView.setAdapter(playlistAdapter);
        playlistRecyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));

        AppData.logTime("TS: song fragment end");
        return v;
    }

    /**
     * Runs before onCreateView, so hostFragment is already set when initSongAdapter registers it
     * as the click listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment = this;
    }

    /**
     * While any row is selected, a tap only toggles that row's selection. Otherwise it hands the
     * displayed list and the tapped position to MusicService, or starts the service with them,
     * then opens the Play screen. Any exception is printed and the tap is otherwise ignored.
     */
    @Override
    public void onItemClick(View v, int i) {
        try {
            if (songAdapter.getSelectedCount() > 0) {
                songAdapter.toggleSelection(i);
            } else {

                // When the song has no album art, a default art is picked by position. For
                // example, tapping row 12 with 5 default arts gives index 12 % 5 = 2.
                Bitmap bm = ImageUtils.getAlbumArt(getContext(), displayedSongs.get(i).getAlbumId());
                if (bm == null) {
                    AppData.defaultArtIndex = i % AppData.defaultArts.length;
                }
                // When the service is running, the song list and position are set through
                // MusicService's static setters. Playback then starts on the bound instance, or on
                // a newly constructed MusicService object when no binding has connected yet.
                if (MusicService.isRunning) {
                    if (musicService != null) {
                        // Passes a copy, so later search filtering of displayedSongs does not
                        // change the playing list.
                        MusicService.setSongs(new ArrayList<>(displayedSongs));
                        MusicService.setSongPosition(i);
                        musicService.playSong(true);
                    } else {
                        MusicService.setSongs(new ArrayList<>(displayedSongs));
                        MusicService.setSongPosition(i);
                        new MusicService().playSong(true);
                    }
                } else {
                    // When the service is not running, the list and position are left in AppData
                    // before startMusicService starts and binds it.
                    AppData.currentSongs = new ArrayList<>(displayedSongs);
                    AppData.playPosition = i;
                    startMusicService();
                }
                // Refreshes the rows 50 ms later instead of at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        songAdapter.notifyDataSetChanged();
                    }
                }, 50);

                // The stored index is the position in the displayed list, which may be a filtered
                // subset of the library.
                Preferences.setCurrentSongIndex(getActivity(), i);
                AppData.fromSongList = true;
                startActivity(new Intent(getActivity(), Play.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new adapter over displayedSongs and attaches it with the shared layout manager. It
     * needs songRecyclerView and layoutManager to be set first, as onCreateView does. The menu
     * listener is attached only in onResume.
     */
    public void initSongAdapter(Activity activity) {
        songAdapter = new SongAdapter2(activity, displayedSongs, false);
        songAdapter.setClickListener(hostFragment);
        songRecyclerView.setAdapter(songAdapter);
        songRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Rebuilds displayedSongs from the whole library, keeping songs whose title contains the query
     * without regard to case. Each match records where the match begins and ends in the title. For
     * example, "Hello World" with the query "wor" gives start 6 and end 6 + 3 = 9. An empty query
     * matches every title at 0 to 0. A song that throws, such as one with a null title, is printed
     * and skipped. Nothing happens while the fragment is not added.
     */
    @Override
    public void onSearchQuery(String query) {
        if (isAdded()) {
            isSearching = true;
            displayedSongs.clear();
            for (int i = 0; i < AppData.allSongs.size(); i++) {
                Song s = AppData.allSongs.get(i);
                String input = s.getTitle();
                try {
                    if ((input.toLowerCase().contains(query.toLowerCase()))) {
                        int start = input.toLowerCase().indexOf(query.toLowerCase());
                        int end = start + query.length();
                        if (start != -1) {
                            displayedSongs.add(new Song(s.getId(), input, start, end, s.getArtist(), s.getAlbum(), s.getGenre(), s.getLength(), s.getDateAdded(), s.getData(), s.getAlbumId(), s.getSize(), s.getArtistId()));

                        } else {
                            displayedSongs.add(new Song(s.getId(), input, 0, 0, s.getArtist(), s.getAlbum(), s.getGenre(), s.getLength(), s.getDateAdded(), s.getData(), s.getAlbumId(), s.getSize(), s.getArtistId()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // RecyclerView throws if its adapter is notified while it is computing a layout. In
            // that case the list has still changed, but the adapter is not told.
            if (songRecyclerView != null && !songRecyclerView.isComputingLayout()) {
                if (songAdapter != null)
                    songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * From API 23, writing the system ringtone needs the user to grant write-settings access,
     * which Settings.System.canWrite reports. Without it, the system settings page for this
     * package is opened with request code 198. onActivityResult acts only on 666, so the ringtone
     * is set only when the action is chosen again. Below API 23, the ringtone is set only when
     * WRITE_SETTINGS is reported as granted.
     */
    public void setRingtone(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(activity)) {
                RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);

                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivityForResult(intent, 198);
            }
        } else if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the row's position and file path for the menu actions and the dialog buttons they
     * open, then shows the song popup. Closing the popup clears the adapter's selection. The
     * handler returns false for every item.
     */
    @Override
    public void onMenuClick(View v, final int i) {
        selectedIndex = i;
        Song sng = displayedSongs.get(i);
        selectedSongPath = displayedSongs.get(i).getData();
        android.support.v7.view.ContextThemeWrapper pc = new android.support.v7.view.ContextThemeWrapper(getContext(), R.style.PopupMenu);
        PopupMenu pp = new PopupMenu(pc, v);
        pp.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                songAdapter.clearSelection();
            }
        });
        MenuInflater inflater = pp.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_songs, pp.getMenu());
        pp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Opens the Album screen in artist mode with the artist's name and id,
                    // starting playback from position 0 there.
                    case R.id.go_to_artist:
                        Song s = songAdapter.getSongs().get(i);
                        AppData.playPosition = 0;
                        Intent intent = new Intent(getActivity(), Album.class);
                        intent.putExtra("ALBUM_NAME", s.getArtist());
                        intent.putExtra("FRAGMENT_TYPE", "Artist");
                        intent.putExtra("ID", s.getArtistId());
                        intent.putExtra("isAuto", false);
                        intent.putExtra("isFromPlaylist", false);
                        AppData.fromSongList = false;
                        startActivity(intent);

                        break;
                    case R.id.go_to_album:
                        Song s1 = songAdapter.getSongs().get(i);
                        AppData.playPosition = 0;
                        Intent i1 = new Intent(getActivity(), Album.class);
                        i1.putExtra("ALBUM_NAME", s1.getAlbum());
                        i1.putExtra("ID", s1.getAlbumId());
                        i1.putExtra("FRAGMENT_TYPE", "Album");
                        i1.putExtra("isFromPlaylist", false);
                        AppData.fromSongList = false;
                        startActivity(i1);
                        break;
                    // Inserts the song after the current song and after any songs already queued
                    // behind it. The count starts at 1 when empty, so the first song queued goes
                    // right after the current one. For example, at index 4 the first song goes in
                    // at 5 and the count becomes 2, so the next one goes in at 6.
                    case R.id.play_next:
                        MusicService.startQueue();
                        if (QueueManager.getInstance()
                                .getQueuedCount() <= 0) {
                            QueueManager.getInstance()
                                    .setQueuedCount(1);
                        }
                        // The insert position is the current song index plus the queued count,
                        // clamped to the queue end. Example: queue size 10, index 8, count 3 gives
                        // 10 <= 11, so the count becomes 10 - 8 = 2 and the song goes in at
                        // position 10.
                        if (MusicService.getSongs()
                                .size() <= MusicService.getSongPosition() + QueueManager.getInstance()
                                .getQueuedCount()) {
                            QueueManager.getInstance()
                                    .setQueuedCount(MusicService.getSongs()
                                            .size() - MusicService.getSongPosition());
                        }
                        MusicService.getSongs()
                                .add(MusicService.getSongPosition() + QueueManager.getInstance()
                                        .getQueuedCount(), sng);
                        QueueManager.getInstance()
                                .setQueuedCount(QueueManager.getInstance()
                                        .getQueuedCount() + 1);
                        break;
                    // The dialog is shown before the art is loaded. The embedded cover is read
                    // from the song's MediaStore content URI, with a bundled drawable when there
                    // is none. An art read that fails is printed and leaves the image unchanged.
                    // The text is HTML with the title and artist in bold, which Html.fromHtml
                    // turns into styled text.
                    case R.id.share:
                        try {
                            shareDialog.show();
                            try {
                                metadataRetriever.setDataSource(getActivity(), ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, sng.getId()));

                                embeddedPicture = metadataRetriever.getEmbeddedPicture();


                                if (embeddedPicture != null) {
                                    Bitmap bm = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length);
                                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
                                    if (bm != null) {
                                        shareImage.setImageDrawable(drawable);
                                    }
                                } else {
                                    shareImage.setImageResource(R.drawable.european_music_back);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String message = "Listening to <b>" + displayedSongs.get(i).getTitle() + "</b> by <b>" + displayedSongs.get(i).getArtist() + "</b>";
                            shareEditText.setText(Html.fromHtml(message));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Refreshes the playlist choices each time the dialog opens. The song is kept
                    // as pendingSong for the case where the user creates a new playlist from here.
                    case R.id.add_to_playlist:
                        loadPlaylists();
                        playlistAdapter.setPlaylists(playlists);
                        playlistAdapter.notifyDataSetChanged();
                        pendingSong = songAdapter.getSongs().get(i);
                        jp.wasabeef.blurry.Blurry.with(getContext())
                                .radius(7)
                                .sampling(8)
                                .async()
                                .from(SearchActivity.backgroundBitmap)
                                .into(addToPlaylistImage);
                        addToPlaylistDialog.show();
                        break;
                    case R.id.delete:
                        deleteDialog.show();
                        break;
                    // Finds the song's MediaStore row by its file path and uses that row's content
                    // URI. If no row matches, a new row with the path and file name is inserted
                    // and its returned URI is used. Any exception is printed and the ringtone is
                    // left unchanged.
                    case R.id.set_as_ringtone:

                        try {
                            File f = new File(selectedSongPath);
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());

                            values.put(MediaStore.MediaColumns.TITLE, displayedSongs.get((int) selectedIndex)
                                    .getTitle());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                            String selection = MediaStore.MediaColumns.DATA + " = ? ";
                            String[] selectionArgs = new String[1];
                            selectionArgs[0] = f.getAbsolutePath();
                            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, selection, selectionArgs, null);
                            // moveToNext on a fresh cursor moves to the first row, and its only
                            // column is _ID.
                            if (cursor != null && cursor.getCount() >= 1) {
                                cursor.moveToNext();
                                long id = cursor.getLong(0);
                                ringtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                            } else {
                                ContentValues newValues = new ContentValues();
                                newValues.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
                                newValues.put(MediaStore.MediaColumns.TITLE, f.getName());
                                ringtoneUri = getActivity().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newValues);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            // From API 23, setRingtone checks write-settings access first. Older
                            // versions set the ringtone directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                setRingtone(getActivity());
                            } else {
                                RingtoneManager.setActualDefaultRingtoneUri(getActivity().getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);

                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        break;
                    // editPosition is kept so the Done handler can replace exactly this row after
                    // saving.
                    case R.id.editInfo:
                        editPosition = i;
                        showEditDialog(songAdapter.getSongs().get(i));
                        break;
                }
                return false;
            }
        });
        pp.show();
    }

    /**
     * When the service is already running, binding here lets serviceConnection record the instance
     * before the user taps a song. Each onStart binds again with the same connection.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (MusicService.isRunning && getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(getActivity(), MusicService.class);
            intent.setAction("net.innova_bd.www.musicplayerclient.action.stopforeground");
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Handles the buttons of the edit, delete, save-playlist and share dialogs, plus the share
     * image, by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clears every edit field reference and the position, so a later edit starts fresh
            // from showEditDialog.
            case R.id.btn_Edit_cancel:
                editDialog.dismiss();
                editSongId = 0;
                trackNameInput = null;
                artistNameInput = null;
                albumNameInput = null;
                editPosition = -1;
                break;
            // Checks all three fields again, because the watchers only run on edits. It then
            // writes the new tags, reads the updated song back by id, and replaces that row in the
            // adapter. MainActivity is flagged to reload, and a background rescan refreshes
            // AppData.allSongs.
            case R.id.btn_Edit_done:
                if (!TextUtils.isEmpty(trackNameInput.getText()) && !TextUtils.isEmpty(artistNameInput.getText().toString()) && !TextUtils.isEmpty(albumNameInput.getText())) {
                    editDialog.dismiss();

                    ArtistEditor.updateTrackInfo(getActivity(), editSongId, trackNameInput.getText().toString(), artistNameInput.getText().toString(), albumNameInput.getText().toString());
                    Song updatedInfo = SongLoader.getSong(getActivity(), editSongId);
                    songAdapter.getSongs().set(editPosition, updatedInfo);
                    songAdapter.notifyItemChanged(editPosition);
                    MainActivity.reloadSongs = true;
                    MainActivity.needsReload = true;
                    editSongId = 0;
                    editPosition = -1;
                    trackNameInput = null;
                    artistNameInput = null;
                    albumNameInput = null;
                    reloadSongs();
                } else {
                    Toast.makeText(getActivity(), "Please fill all fields", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_delete_cancel:
                Log.e("Case", " 18");
                deleteDialog.dismiss();
                break;
            // With nothing selected, only the menu row at selectedIndex is deleted. Otherwise
            // every selected position is. For each song the audio file is deleted if it exists,
            // then its MediaStore row is removed, and any exception is printed.
            case R.id.btn_delete_ok:
                Log.e("Case", " 19");
                try {
                    if (songAdapter.getSelectedCount() == 0) {
                        Song song = songAdapter.getSongs().get((int) selectedIndex);
                        File file = new File(song.getData());
                        if (file.exists()) {
                            file.delete();
                        }
                        deleteSongById(String.valueOf(song.getId()));
                    } else {
                        for (int i = 0; i < songAdapter.getSelectedCount(); i++) {
                            int index = songAdapter.getSelectedPositions().get(i);
                            Song song = songAdapter.getSongs().get(index);
                            File file = new File(song.getData());
                            if (file.exists()) {
                                file.delete();
                            }
                            deleteSongById(String.valueOf(song.getId()));
                        }
                    }
                    deleteDialog.dismiss();
                    songAdapter.resetSelection();
                    // The rescan runs in the background. The displayed list is then replaced
                    // with the full library, with no title sort and no search filter.
                    rescanSongs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_playlist_cancel:
                Log.e("Case", " 29");
                savePlaylistDialog.dismiss();
                playlistNameInput.setText("");
                break;
            // id starts at -5, which marks that no playlist was made. A blank or whitespace-only
            // name shows a toast and leaves it at -5, but the dialog is still dismissed and the
            // selection cleared below.
            case R.id.btn_playlist_done:
                long id = -5;
                if (playlistNameInput.getText() != null) {
                    String playlistName = playlistNameInput.getText().toString().trim();
                    if (!playlistName.isEmpty()) {
                        id = PlaylistCreator.createPlaylist(getActivity(), playlistName);
                        playlists.add(new Playlist(id, playlistName));
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.PlayList_Name_cannot_be_empty), Toast.LENGTH_SHORT).show();
                    }
                }
                // Songs are added only when a playlist was created, skipping both -5 and a
                // returned -1.
                if (id != -5 && id != -1) {
                    Playlist playlist = PlaylistLoader.getPlaylist(getActivity(), id);
                    AppData.userPlaylists.add(playlist);
                    AppData.allPlaylists.add(playlist);
                    List<Song> songList = new ArrayList<>();
                    // For each selected position, every displayed song with the same id is added.
                    // With a selection the pending single song is ignored.
                    if (songAdapter.getSelectedCount() != 0) {
                        for (int i = 0; i < songAdapter.getSelectedCount(); i++) {
                            for (int k = 0; k < displayedSongs.size(); k++) {
                                if (songAdapter.getSongs().get(songAdapter.getSelectedPositions().get(i)).getId() == displayedSongs.get(k).getId()) {
                                    songList.add(displayedSongs.get(k));
                                }
                            }
                        }
                    } else if (pendingSong != null) {
                        songList.add(pendingSong);
                        pendingSong = null;
                    }
                    if (songList.size() > 0) {
                        long[] songIds = new long[songList.size()];
                        for (int i = 0; i < songList.size(); i++)
                            songIds[i] = songList.get(i).getId();
                        PlaylistSongAdder.addToPlaylist(getActivity(), songIds, id);
                    }


                    // Tells the playlist screen's adapter about the new playlist, only when that
                    // screen's list exists and is not mid-layout.
                    if (PlaylistFragment.recyclerView != null && !PlaylistFragment.recyclerView.isComputingLayout()) {
                        PlaylistFragment.playlistAdapter.notifyDataSetChanged();
                    }
                }
                savePlaylistDialog.dismiss();
                playlistNameInput.setText("");
                songAdapter.clearSelection();
                break;
            // Captures the share card as a bitmap with the cursor hidden, so the caret does not
            // appear in the image, then shows the cursor again. The audio file's file URI and the
            // card image URI are offered together in ShareDialog.
            case R.id.btn_share_share:
                Log.e("Case", " 32");
                shareEditText.setCursorVisible(false);
                Song sng = songAdapter.getSongs().get((int) selectedIndex);
                File file = new File(sng.getData());
                ImageUtils iu = new ImageUtils();
                Bitmap share_bitmap = ImageUtils.getBitmapFromView(shareContentLayout);
                Uri screenshotUri = iu.getImageUri(getActivity(), share_bitmap);
                Uri uri = Uri.parse("file://" + file.getAbsolutePath());
                ArrayList<Uri> uriLists = new ArrayList<>();
                uriLists.add(uri);
                uriLists.add(screenshotUri);
                ShareDialog sd = new ShareDialog("https://play.google.com/store/apps/details?id=com.star.music", SearchActivity.backgroundBitmap, uriLists);
                sd.show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.Share_Using));
                shareEditText.setCursorVisible(true);
                shareDialog.dismiss();
                songAdapter.clearSelection();
                break;
            case R.id.btn_share_cancel:
                Log.e("Case", " 31");
                shareDialog.dismiss();
                break;
            // Opens the gallery picker so the user can replace the share card's image. The result
            // arrives in onActivityResult under 666.
            case R.id.share_image:
                Log.e("Case", " 33");
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 666);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 666 is the share-image picker's code. The picked image is shown in the share card.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // The picked image is decoded straight from its content stream, and the stream is
                // closed afterwards. An IOException is printed and leaves the image unchanged.
                InputStream picture = getActivity().getContentResolver().openInputStream(data.getData());
                shareImage.setImageBitmap(BitmapFactory.decodeStream(picture));
                picture.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView makes a new retriever.
        try {
            metadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the binding of onStart or of a tap. Unbinding throws when nothing is bound, which
        // is caught here.
        try {
            getActivity().unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both listeners are set again on every resume. This is the only place the row menu listener
     * is attached, so row menus work only after the first resume. songAdapter already exists here
     * because onCreateView runs before onResume.
     */
    @Override
    @SuppressLint("LongLogTag")
    public void onResume() {
        super.onResume();
        songAdapter.setClickListener(hostFragment);
        songAdapter.setMenuClickListener(hostFragment);
    }
}
