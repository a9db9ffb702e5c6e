/*
 * Shows a folder browser rooted at the first segment of the external storage path, listing
 * subfolders before song files with each group sorted by name ignoring case, and turns taps, long
 * presses and popup menus into playback, queue, playlist, share and ringtone actions. A row
 * position becomes an index into the `songs` list by subtracting folderCount, the number of folder
 * rows at the top of the list. `songs` holds either the current folder's songs sorted by file name
 * or the songs gathered from the selected rows, and most actions set it back to null when done so
 * the next tap rescans. Playback goes through the static musicService reference when the service
 * is running; otherwise the list and start position are stored in AppData and the service is bound
 * and started. The fragment binds in onStart only while the service runs, unbinds in onStop, and
 * registers with MainActivity, which drives selection mode and back presses.
 */
package com.talverix.musicplayerapp.artist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;
import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Myfiles_Bean;
import com.talverix.musicplayerapp.Beans.Playlist;
import com.talverix.musicplayerapp.Beans.ShareSong;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.MyLinearLayoutManager;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.SearchActivity;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.Setting;
import com.talverix.musicplayerapp.ShareDialog;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.playlist.PlaylistSongAdder;
import com.talverix.musicplayerapp.adapters.MyFilesAdapter;
import com.talverix.musicplayerapp.adapters.PlaylistAdapter;
import com.talverix.musicplayerapp.listeners.MainTabListener;
import com.talverix.musicplayerapp.loaders.PlaylistLoader;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.ImageUtils;
import com.talverix.musicplayerapp.utils.Preferences;
import com.talverix.musicplayerapp.utils.QueueManager;
import com.talverix.musicplayerapp.databinding.ShareMultiSongBinding;
import com.talverix.musicplayerapp.databinding.ShareSongItemBinding;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Acts as the click listener for its own buttons and dialogs, as the tab listener MainActivity
 * calls for back presses, and as the row listener MyFilesAdapter calls for taps and long presses.
 */
@SuppressLint("ValidFragment")
public class MyFilesFragment extends android.support.v4.app.Fragment implements View.OnClickListener, MainTabListener, MyFilesAdapter.RowListener {
    /**
     * Static so other classes can reach the list. onCreateView replaces it with a new adapter each
     * time the view is built, and every selection action reads the selected positions and items
     * from it.
     */
    public static MyFilesAdapter adapter;
    /**
     * Set only by serviceConnection once a binding arrives, so it is null until then; the playback
     * code checks it before calling the service.
     */
    public static MusicService musicService;
    private RelativeLayout rootLayout;
    /**
     * Set once in onCreateView to the storage root. onBackPressed compares the shown folder's
     * parent with it to decide whether to leave the tab rather than go up a folder.
     */
    private String currentPath;
    /**
     * Number of folder rows at the top of the last listing, recounted by listFiles. Folder rows
     * come first, so with 3 folders a tap on row 5 is the third file, which is index 2 in `songs`.
     */
    private int folderCount = 0;
    /**
     * The song picked in the last song menu or folder menu. The share button and both playlist
     * dialogs use it when no multi-selection supplies songs.
     */
    private Song currentSong;
    private Dialog savePlaylistDialog;
    private Dialog addToPlaylistDialog, shareDialog;
    public FloatingActionMenu fabMenu;
    private ImageView saveDialogImage, addDialogImage;
    private CircleImageView shareImage;
    private EditText playlistNameEdit, shareEditText;
    private LinearLayout shareContent;
    private AdView adView;
    private int backgroundRes = 0;
    /**
     * Entry 0 is always the create-playlist row added by loadPlaylists; entries after it are the
     * stored playlists, and the playlist dialog's click positions index straight into this list.
     */
    private List<Playlist> playlists;
    PlaylistAdapter playlistAdapter;
    /**
     * Tracks whether serviceConnection has a live binding; set on connect and cleared on
     * disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Working song list shared by the menus and selection actions. Null means "not loaded":
     * playSong and showSongMenu then reload it from the tapped file's folder before indexing it.
     */
    private ArrayList<Song> songs;
    private Dialog shareMultiDialog;
    private ShareMultiSongBinding shareBinding;
    /**
     * Rows for the multi-song share dialog, rebuilt by shareSongs; the share button reads each
     * row's file path from it.
     */
    private ArrayList<ShareSong> shareSongs;
    /**
     * Turns the binder returned by bindService into the MusicService instance and publishes it
     * through the static field, so playback code can call the service directly once connected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            // Set after the static field is filled, so the flag being true implies musicService is
            // set.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Filled by the ringtone code, either from an existing MediaStore row or from a newly inserted
     * one, before setRingtoneFromActivity or RingtoneManager reads it. That order is required,
     * because setRingtoneFromActivity uses whatever this field holds.
     */
    Uri ringtoneUri;

    /**
     * Builds two dialogs: the list of playlists, and the save-as dialog that the list's create row
     * opens. Callers must run loadPlaylists first, because the adapter is given the current
     * `playlists` list, and must show the dialog themselves afterwards.
     */
    private void showAddToPlaylistDialog() {
        addToPlaylistDialog = new Dialog(getActivity());
        addToPlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addToPlaylistDialog.setContentView(R.layout.add_to_playlist);
        ((TextView)addToPlaylistDialog.findViewById(R.id.add_to_playList_heading)).setText(getResources().getString(R.string.Add_to_Playlist));
        addDialogImage=addToPlaylistDialog.findViewById(R.id.imgView);
        RecyclerView playlistList = addToPlaylistDialog.findViewById(R.id.play_list_view);
        ImageView dialogImage = addToPlaylistDialog.findViewById(R.id.imgView);
        dialogImage.setBackgroundResource(backgroundRes);
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists,false);
        playlistAdapter.setOnPlaylistClickListener(new PlaylistAdapter.PlaylistClickListener() {
            @Override
            public void onPlaylistClick(View view, int position) {
                // Row 0 is the create-playlist entry that loadPlaylists always puts first, so it
                // opens the naming dialog instead of adding songs.
                if (position == 0) {
                    addToPlaylistDialog.dismiss();
                    Preferences preferences=   new Preferences();
                    // The save dialog gets the user's background and then a blurred capture of the
                    // file list, done asynchronously by the Blurry library into the dialog's image
                    // view.
                    saveDialogImage.setBackgroundResource(preferences.getBackgroundResource(getActivity()));
                    jp.wasabeef.blurry.Blurry.with(getContext()).radius(7).sampling(8).async().capture(rootLayout).into(saveDialogImage);
                    savePlaylistDialog.show();

                } else {
                    // Starts from the playlist's current members in play order, then appends the
                    // new songs, so duplicates can be found against what is already stored.
                    List<Song> songList = PlaylistSongLoader.getPlaylistSongs(getActivity(), playlists.get(position).id,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                    if (songList == null) {
                        songList = new ArrayList<>();
                    }
                    // Songs from a multi-selection, loaded by showAddDialog, win over the single
                    // menu song. `songs` is cleared afterwards so the next tap reloads the folder
                    // list instead of reusing the selection.
                    if (adapter.getSelectedCount() > 0 && songs != null && !songs.isEmpty()) {
                        songList.addAll(songs);
                        songs = null;
                    } else if (currentSong != null)
                        songList.add(currentSong);
                    int index = 0;
                    // drop songs that are already in the playlist
                    for (int j = 0; j < songList.size(); j = index){
                        // Each pass keeps the song at j and removes every later song with the same
                        // id; `h--` re-checks the slot that the removal shifted down. Example: ids
                        // [4, 7, 4, 9, 7] become [4, 7, 9].
                        index = j + 1;
                        for (int h = index; h < songList.size(); h++)
                            if (songList.get(j).getId() == songList.get(h).getId()) {
                                songList.remove(h);
                                h--;
                            } }
                    if(songList!=null&&songList.size()>0) {
                        // The id array follows the order of the de-duplicated list, so the stored
                        // members come first and the new songs follow them.
                        long[] ids = new long[songList.size()];
                        for (int j = 0; j < songList.size(); j++) {
                            ids[j] = songList.get(j).getId();
                        }
                        PlaylistSongAdder.addToPlaylist(getActivity(), ids, playlists.get(position).id);
                    }
                    ((MainActivity)getActivity()).closeSelectionMode();
                    // Closing selection mode before dismissing means the list leaves selection
                    // mode whichever playlist was chosen.
                    addToPlaylistDialog.dismiss();
                }
            }
        });
        playlistList.setAdapter(playlistAdapter);
        RecyclerView.LayoutManager layoutManager = new MyLinearLayoutManager(getActivity());
        playlistList.setLayoutManager(layoutManager);


        // The save dialog is rebuilt on every call; its Cancel and Done buttons carry ids that
        // onClick switches on, so their handling lives in onClick.
        savePlaylistDialog = new Dialog(getActivity());
        savePlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        savePlaylistDialog.setContentView(R.layout.save_play_list);
        ((TextView)savePlaylistDialog.findViewById(R.id.save_playlis_as_heading)).setText(getResources().getString(R.string.Save_Playlist_as));
        saveDialogImage=savePlaylistDialog.findViewById(R.id.imgView);
        ((TextView)savePlaylistDialog.findViewById(R.id.save_playlist_name)).setText(getResources().getString(R.string.Name));
        playlistNameEdit = savePlaylistDialog.findViewById(R.id.et_play_list_name);
        TextView savePlaylistCancel = savePlaylistDialog.findViewById(R.id.btn_playlist_cancel);
        TextView savePlaylistDone = savePlaylistDialog.findViewById(R.id.btn_playlist_done);

        savePlaylistCancel.setOnClickListener(this);
        savePlaylistDone.setOnClickListener(this);
    }

    /**
     * Rebuilds `playlists` in place when it already exists, so the object stays the same. The
     * create row with id -7 goes first and each stored playlist follows in loader order, copied
     * with its id, name and date added.
     */
    private void loadPlaylists() {
        List<Playlist> playlists1 = new ArrayList<>();
        List<Playlist> playlistList = PlaylistLoader.getPlaylists(getActivity(), false);
        if (playlists == null) {
            playlists = new ArrayList<>();
        } else {
            playlists.clear();
        }

        // The id -7 row is what showAddToPlaylistDialog treats as position 0.
        playlists.add(new Playlist(-7,getActivity().getResources().getString(R.string.Create_Playlist)));
        if (playlistList.size() > 0) {
            for (int i = 0; i < playlistList.size(); i++) {
                // Each entry is a new Playlist object carrying only the id, name and date added
                // from the loader result.
                Playlist playlist = new Playlist(playlistList.get(i).id, playlistList.get(i).name);
                playlist.setDateAdded(playlistList.get(i).getDateAdded());
                playlists.add(playlist);
            }
        }
    }

    /**
     * Collects the songs of every selected row into `songs`, in the order the adapter reports the
     * selected positions. A folder row adds every song AppData finds under its path; a file row
     * asks AppData for its own path and adds the result only when it is not empty.
     */
    private void loadSongs() {
        if (songs == null) {
            songs = new ArrayList<>();
        } else {
            songs.clear();
        }
        // Selected positions are boxed Integers in the adapter's list, hence the cast before
        // indexing the items.
        for (int i = 0; i < adapter.getSelectedCount(); i++) {

            Myfiles_Bean myfiles_bean = adapter.getItems().get((Integer) adapter.getSelectedPositions().get(i));
            File file = new File(myfiles_bean.getFolderPath());
            ArrayList<Song> songList;
            if (file.isDirectory()) {
                String path = myfiles_bean.getFolderPath();
                songList = AppData.getSongsInPath(getActivity(), path, true);
                songs.addAll(songList);
            } else {
                songList = AppData.getSongsInPath(getActivity(), file.getPath(), true);
                if (songList != null && !songList.isEmpty()) {
                    songs.addAll(songList);
                }
            }
        }
    }

    /**
     * Binds serviceConnection and starts MusicService with the start action and the play extra.
     * Callers put the song list and start index into AppData before calling. Nothing happens while
     * the activity is finishing, and any exception is printed and swallowed.
     */
    private void bindAndStartService() {
        try {
            if (!getActivity().isFinishing()) {
                Intent playIntent = new Intent(getActivity(), MusicService.class);
                playIntent.setAction(AppData.ACTION_START_SERVICE);
                playIntent.putExtra(AppData.EXTRA_PLAY, true);
                getActivity().bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                // From Android O onward, a service started from the background must be started as
                // a foreground service, so startForegroundService is used there and startService
                // below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getActivity().startForegroundService(playIntent);
                } else
                    getActivity().startService(playIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders a view into a new ARGB bitmap of the view's size. The background drawable is drawn
     * first, or a white fill when there is none, so transparent areas are not left empty. The view
     * must already be laid out, because Bitmap.createBitmap throws on a zero width or height.
     */
    private Bitmap captureView(View layout) {
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = layout.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a fragment with an empty argument bundle; nothing reads arguments back.
     */
    public static MyFilesFragment newInstance() {
        Bundle args = new Bundle();
        MyFilesFragment fragment = new MyFilesFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Lists the folder at `path` as rows, folders first and then song files, and recounts
     * folderCount. Before listing, it sets the ad banner's visibility when the device qualifies
     * for ads.
     */
    private ArrayList<Myfiles_Bean> listFiles(String path) {
        if (getActivity() != null && isAdded()) {
            // Ads are considered only when the stored country code is not "IN", the user is not
            // ad-free, the network is up and the banner view exists.
            if (!"IN".equalsIgnoreCase(Preferences.getCountryCode(getActivity())) && !Preferences.isAdFree(getActivity())) {
                if (ImageUtils.isNetworkAvailable(getActivity()) && adView != null) {
                    String externalStoragePath;
                    // The root is the first path segment: "/storage/emulated/0" splits into "",
                    // "storage", "emulated", "0", and index 1 gives "/storage".
                    String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String[] externalStoragePaths = externalStorage.split("/");
                    externalStoragePath = "/" + externalStoragePaths[1];
                    // The banner is hidden at the root when AppData.showAds is false; in any other
                    // folder, or when ads are allowed, it is shown.
                    if (!AppData.showAds && externalStoragePath.equals(path)) {
                        adView.setVisibility(View.GONE);
                    } else {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // When the global song list is empty, every song under the root is loaded into `songs`.
        // This replaces whatever the field held.
        if (AppData.allSongs == null || AppData.allSongs.isEmpty()) {
            String externalStoragePath;
            String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
            String[] externalStoragePaths = externalStorage.split("/");
            externalStoragePath = "/" + externalStoragePaths[1];
            songs = AppData.getSongsInPath(getActivity(), externalStoragePath, true);
        }
        // AppData returns a map whose "dir" entry is a set of folder names and whose "song" entry
        // is a list of file names; either entry may be missing, so both are null-checked.
        Map items = AppData.getFolderContents(path);
        ArrayList<Myfiles_Bean> newList = new ArrayList<>();
        // Reset before counting, so folderCount always matches the folder rows of this listing
        // only.
        folderCount = 0;
        if (!items.isEmpty()) {
            Set<String> folders = (HashSet<String>) items.get("dir");
            List<String> file = (ArrayList<String>) items.get("song");
            if (folders != null && !folders.isEmpty()) {
                List<String> sorted_folders = new ArrayList<>(folders);
                // Both groups are sorted by name ignoring case; "b", "A", "c" become "A", "b",
                // "c". Lists with fewer than two entries are left as they are.
                if (sorted_folders.size() >= 2) {
                    Collections.sort(sorted_folders, new Comparator<String>() {
                        public int compare(String a, String b) {
                            return a.compareToIgnoreCase(b);
                        }
                    });
                }
                for (String folder_name : sorted_folders) {
                    Myfiles_Bean myfiles_bean = new Myfiles_Bean();
                    myfiles_bean.setFolderName(folder_name);
                    // Row paths are the listed path plus "/" plus the name, which is what later
                    // File checks and the back navigation read.
                    myfiles_bean.setFolderPath(path + "/" + folder_name);
                    myfiles_bean.setFolder(true);
                    myfiles_bean.setFolderDuration(null);
                    newList.add(myfiles_bean);
                    folderCount++;
                }
            }
            // File rows follow all folder rows and are marked as not folders, which keeps the
            // position minus folderCount mapping valid.
            if (file != null && !file.isEmpty()) {
                if (file.size() >= 2) {
                    Collections.sort(file, new Comparator<String>() {
                        public int compare(String a, String b) {
                            return a.compareToIgnoreCase(b);
                        }
                    });
                }
                for (String fileName : file) {

                    Myfiles_Bean myfiles_bean = new Myfiles_Bean();
                    myfiles_bean.setFolderName(fileName);
                    myfiles_bean.setFolderPath(path + "/" + fileName);
                    myfiles_bean.setFolder(false);
                    myfiles_bean.setFolderDuration(null);
                    newList.add(myfiles_bean);
                }
            }
        }
        return newList;
    }

    /**
     * Builds the list, the floating menu and the multi-song share dialog, and shows the storage
     * root. The adapter must exist before listFiles runs, because setItems is called on it.
     */
    @SuppressLint("LongLogTag")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_files, container, false);
        RecyclerView recyclerView =   view.findViewById(R.id.myfiles_recycler_view);
        rootLayout=view.findViewById(R.id.fileMangerLayout);
        Preferences  preferences = new Preferences();
        // The background resource read from Preferences is kept in backgroundRes for the playlist
        // dialogs as well as for this layout.
        backgroundRes = preferences.getBackgroundResource(getActivity());
       fabMenu=view.findViewById(R.id.fabMenu);
        com.github.clans.fab.FloatingActionButton fabSearch = view.findViewById(R.id.fabSearch);
        com.github.clans.fab.FloatingActionButton fabSetting = view.findViewById(R.id.fabSetting);
        fabSearch.setOnClickListener(this);
        fabSetting.setOnClickListener(this);
        // Tapping outside the floating menu closes it; its search and settings buttons route
        // through onClick.
        fabMenu.setClosedOnTouchOutside(true);
        fabSearch.setLabelText(getActivity().getResources().getString(R.string.Search));
        fabSetting.setLabelText(getActivity().getResources().getString(R.string.Setting));
        if (rootLayout != null)
            rootLayout.setBackgroundResource(backgroundRes);
        adapter = new MyFilesAdapter(this, new ArrayList<Myfiles_Bean>());
        RecyclerView.LayoutManager layoutManager = new MyLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        playlists = new ArrayList<>();
        String externalStoragePath, completePath;
        // Same root derivation as in listFiles: "/" plus the first segment of the storage path.
        // currentPath keeps it as the top level for back navigation.
        String externalStorage = Environment.getExternalStorageDirectory().toString();
        String[] externalStoragePaths = externalStorage.split("/");
        externalStoragePath = "/" +externalStoragePaths[1];
        completePath =externalStoragePath;
        currentPath= externalStoragePath;
        // adView is still null during this first listing, so listFiles skips its ad block here,
        // and visibility is set just below instead.
        adapter.setItems((ArrayList<Myfiles_Bean>) listFiles(completePath));
        ((MainActivity) getActivity()).setTabListener(this);
        adView=view.findViewById(R.id.adView);

        // With ads switched off globally, the banner is hidden no matter what listFiles decides
        // later.
        if(!AppData.showAds){
            adView.setVisibility(View.GONE);
        }

        // The dialog first gets the plain layout, then the data-bound inflation of the same layout
        // replaces it, so shareBinding refers to the views actually on screen.
        shareMultiDialog=new Dialog(getActivity());
        shareMultiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareMultiDialog.setContentView(R.layout.share_multi_song_dialog_layout);
        shareBinding= DataBindingUtil.inflate(LayoutInflater.from(getActivity()), R.layout.share_multi_song_dialog_layout,
                null, false);
        shareMultiDialog.setContentView(shareBinding.getRoot());

        shareBinding.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the URI list handed to ShareDialog: a file URI for each song in
                // shareSongs order, then one image URI of the rendered song list as the last
                // entry.
                ArrayList<Uri> imageLinkListFetchedForPreview = new ArrayList<>();
                ImageUtils imageUtils =new ImageUtils();
                for (int i = 0; i < shareSongs.size(); i++) {
                    String songPath = shareSongs.get(i).getData();
                    Uri songPathUri = Uri.parse("file://" + new File(songPath).getAbsolutePath());
                    imageLinkListFetchedForPreview.add(songPathUri);
                }
                // Captures the song list as displayed, so the image holds the art and "listening
                // to" lines that ShareSongAdapter bound.
                Bitmap bitmap = captureView(shareBinding.songRecyclerView);
                Uri bitMapUri = ImageUtils.getImageUri(getActivity(), bitmap);
                imageLinkListFetchedForPreview.add(bitMapUri);
                new ShareDialog("https://play.google.com/store/apps/details?id=com.star.music",
                        rootLayout, imageLinkListFetchedForPreview).
                        show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.Share_Using));
                // After sharing, the selection is cleared, the dialog closed and MainActivity
                // leaves selection mode.
                adapter.clearSelection();
                shareMultiDialog.dismiss();
                ((MainActivity)getActivity()).closeSelectionMode();
            }
        });
        shareBinding.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel only closes the dialog; the selection and shareSongs are kept.
                shareMultiDialog.dismiss();
            }
        });
        return view;
    }


    /**
     * Popup for a folder row with a single Play action: loads every song under the folder sorted
     * by file name and starts playback at the first song.
     */
    public void showFolderMenu(final int position, View v) {
        android.support.v7.view.ContextThemeWrapper wrapper = new android.support.v7.view.ContextThemeWrapper(getActivity(), R.style.PopupMenu);
        PopupMenu popupMenu = new PopupMenu(wrapper, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_folder, popupMenu.getMenu());
        MenuItem play = popupMenu.getMenu().findItem(R.id.action_play);
        play.setTitle(getResources().getString(R.string.Play));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The row is read when the item is clicked, not when the menu opens, so `position`
                // must still point at the same row.
                Myfiles_Bean myfiles_bean = (Myfiles_Bean) adapter.getItems().get(position);
                File file = new File(myfiles_bean.getFolderPath());
                if (file.isDirectory()) {
                    String path = myfiles_bean.getFolderPath();
                    // The label "Internal Storage" stands for the external storage directory
                    // itself, so it is swapped for that real path before scanning.
                    if (path.equals("Internal Storage"))
                        path = Environment.getExternalStorageDirectory().toString();
                    songs = AppData.getSongsInPath(getActivity(), path, true);
                    // Sorted by the part after the last "/", ignoring case: "/b/alpha.mp3" comes
                    // before "/a/Beta.mp3" because "alpha.mp3" sorts before "beta.mp3".
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song s1, Song s2) {
                            String first, second;
                            int lastSlash;
                            first = s1.getData();
                            second = s2.getData();
                            lastSlash = first.lastIndexOf("/");
                            first = first.substring(lastSlash + 1, first.length());
                            lastSlash = second.lastIndexOf("/");
                            second = second.substring(lastSlash + 1, second.length());
                            return first.compareToIgnoreCase(second);
                        }
                    });
                }
                // The first song also becomes currentSong, so later share or playlist dialogs can
                // use it.
                if (songs.size() > 0) {
                    currentSong = songs.get(0);
                    if (item.getItemId() == R.id.action_play) {
                        // When the service is running and bound, the new list and position go
                        // straight to it; otherwise the branch below handles it.
                        if (MusicService.isRunning) {
                            if (musicService != null) {
                                musicService.setSongs(songs);
                                musicService.setSongPosition(0);
                                musicService.playSong(true);
                            } else {
                                MusicService musicService = new MusicService();
                                musicService.setSongs(songs);
                                musicService.setSongPosition(0);
                                musicService.playSong(true);
                            }
                        } else {
                            // The service is not running yet, so the list (as a copy) and the
                            // start index are left in AppData before the service is bound and
                            // started.
                            AppData.currentSongs = new ArrayList<>(songs);
                            AppData.playPosition = 0;
                            bindAndStartService();
                        }
                        // Flag set before the player screen opens, for whichever code reads it
                        // there.
                        AppData.playRequested = true;
                        // Handed to the player: the next tap rescans the folder it lists.
                        songs = null;
                        startActivity(new Intent(getActivity(), Play.class));
                    }
                } else {
                    Toast.makeText(getActivity(), "No song data", Toast.LENGTH_LONG).show();
                }
                // Returns false whether or not an action ran.
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Gathers the songs of all selected rows like loadSongs, sorts them by file name and plays
     * from the first, then opens the player. Selection mode is closed even when no song was found.
     */
    public void playAllSongs() {
        if (songs == null) {
            songs = new ArrayList<>();
        } else {
            songs.clear();
        }
        // The same gathering loop as loadSongs, but it insists on a live activity through
        // requireNonNull.
        for (int i = 0; i < adapter.getSelectedCount(); i++) {
            Myfiles_Bean myfiles_bean = adapter.getItems().get((Integer) adapter.getSelectedPositions().get(i));
            File file = new File(myfiles_bean.getFolderPath());
            ArrayList<Song> songList;
            if (file.isDirectory()) {
                String path = myfiles_bean.getFolderPath();
                songList = AppData.getSongsInPath(Objects.requireNonNull(getActivity()), path, true);
                songs.addAll(songList);
            } else {
                songList = AppData.getSongsInPath(Objects.requireNonNull(getActivity()), file.getPath(), true);
                if (songList != null && !songList.isEmpty()) {
                    songs.addAll(songList);
                }
            }
        }
        if (songs != null && !songs.isEmpty()) {
            // Sorting by file name after the last slash mixes songs from different folders into
            // one alphabetical order.
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song s1, Song s2) {
                    String first, second;
                    int lastSlash;
                    first = s1.getData();
                    second = s2.getData();
                    lastSlash = first.lastIndexOf("/");
                    first = first.substring(lastSlash + 1, first.length());
                    lastSlash = second.lastIndexOf("/");
                    second = second.substring(lastSlash + 1, second.length());
                    return first.compareToIgnoreCase(second);
                }
            });
            // Same three-way start as the folder menu: a running, bound service takes the list
            // directly, while a stopped service gets it through AppData and bindAndStartService.
            if (MusicService.isRunning) {
                if (musicService != null) {
                    musicService.setSongs(songs);
                    musicService.setSongPosition(0);
                    musicService.playSong(true);
                } else {
                    MusicService musicService = new MusicService();
                   musicService.setSongs(songs);
                    musicService.setSongPosition(0);
                    musicService.playSong(true);
                }
            } else {
                // A copy of the list goes into AppData, because `songs` is set to null right
                // after.
                AppData.currentSongs = new ArrayList<>(songs);
                AppData.playPosition = 0;
                bindAndStartService();
            }
            // Set on every play path, then `songs` is dropped so the next tap reloads from the
            // folder.
            AppData.playRequested = true;
            songs = null;
            startActivity(new Intent(getActivity(), Play.class));
        }
        ((MainActivity)getActivity()).closeSelectionMode();
    }

    /**
     * Inserts the selected rows' songs into the playing list after the current song plus the
     * queued offset, so batches queue up in the order they were added. Selection mode is closed
     * and `songs` dropped whether or not anything was selected.
     */
    public void addToQueue() {
        // With no selected positions, nothing is gathered or inserted.
        if (adapter.getSelectedPositions() != null && !adapter.getSelectedPositions().isEmpty()) {
            if (songs == null) {
                songs = new ArrayList<>();
            } else {
                songs.clear();
            }
            // Gathering mirrors loadSongs: folders contribute all their songs, files their own
            // entry.
            for (int i = 0; i < adapter.getSelectedCount(); i++) {
                Myfiles_Bean myfiles_bean = adapter.getItems().get((Integer) adapter.getSelectedPositions().get(i));
                File file = new File(myfiles_bean.getFolderPath());
                ArrayList<Song> songList;
                if (file.isDirectory()) {
                    String path = myfiles_bean.getFolderPath();
                    songList = AppData.getSongsInPath(getActivity(), path, true);
                    songs.addAll(songList);
                } else {
                    songList = AppData.getSongsInPath(getActivity(), file.getPath(), true);
                    if (songList != null && !songList.isEmpty()) {
                        songs.addAll(songList);
                    }
                }
            }
            // Returns whether a new queue was started; here the result is ignored and the offset
            // below decides the insert point.
            MusicService.startQueue();
            // An offset of 0 or less is raised to 1, so the first queued batch goes right after
            // the playing song. Example: position 4 gives insert index 5.
            if (QueueManager.getInstance().getQueuedCount() <= 0)
                QueueManager.getInstance().setQueuedCount(1);
            // The offset is clamped to stay inside the queue. Example: with size 10, position 7
            // and offset 5, 10 <= 12 holds, so the offset becomes 3 and the songs go in at index
            // 10, the end.
            if (MusicService.getSongs().size() <= MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount())
                QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());
            MusicService.getSongs().addAll(MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount(), songs);
            // The offset moves on by the batch's size so the next queued batch lands after this one.
            QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + songs.size());
            Toast.makeText(getActivity(), "Added in Queue", Toast.LENGTH_SHORT).show();
        }
        ((MainActivity)getActivity()).closeSelectionMode();
        // Cleared on every path, including when nothing was selected.
        songs = null;
    }

    /**
     * Like addToQueue, but when a queue already exists the songs go directly after the current
     * song, ahead of earlier queued batches. The queued offset is still clamped and then grows by
     * the batch size.
     */
    public void addToNext() {
        if (adapter.getSelectedPositions() != null &&
                !adapter.getSelectedPositions().isEmpty()) {

            if (songs == null) {
                songs = new ArrayList<>();
            } else {
                songs.clear();
            }
            for (int i = 0; i < adapter.getSelectedCount(); i++) {
                Myfiles_Bean myfiles_bean = adapter.getItems().get((Integer) adapter.getSelectedPositions().get(i));
                File file = new File(myfiles_bean.getFolderPath());
                ArrayList<Song> songList;
                if (file.isDirectory()) {
                    String path = myfiles_bean.getFolderPath();
                    songList = AppData.getSongsInPath(getActivity(), path, true);
                   songs.addAll(songList);
                } else {
                    songList = AppData.getSongsInPath(getActivity(), file.getPath(), true);
                    if (songList != null && !songList.isEmpty()) {
                        songs.addAll(songList);
                    }
                }
            }
            // With nothing queued yet, the songs are appended, so the queue keeps their order.
            boolean newQueue = MusicService.startQueue();
            if (QueueManager.getInstance().getQueuedCount() <= 0)
                QueueManager.getInstance().setQueuedCount(1);
            if (MusicService.getSongs().size() <= MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount())
                QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());
            // Example: with 10 songs, position 4 and an existing queue, the batch goes in at index
            // 5; for a new queue it goes in at index 10, the end.
            MusicService.getSongs().addAll(newQueue ? MusicService.getSongs().size() : MusicService.getSongPosition()+ 1, songs);
            // The offset grows by the batch size in both cases, so a later addToQueue lands after
            // these songs.
            QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + songs.size());
            Toast.makeText(getActivity(), "Added to Next", Toast.LENGTH_SHORT).show();
        }
        ((MainActivity)getActivity()).closeSelectionMode();
        songs = null;
    }

    /**
     * Opens the multi-song share dialog, then fills it with one row per song gathered from the
     * selection, each row holding album art, an HTML "listening to" line and the file path. Any
     * exception is printed and swallowed, and `songs` is dropped at the end.
     */
    public void shareSongs() {
        try {
            if (songs == null) {
                songs = new ArrayList<>();
            } else {
                songs.clear();
            }
            // The dialog is shown before its list is filled; the adapter is set at the end, so the
            // rows appear once it is attached.
            shareMultiDialog.show();
            if (shareSongs == null) {
                shareSongs = new ArrayList<>();
            } else {
                shareSongs.clear();
            }
            for (int i = 0; i < adapter.getSelectedCount(); i++) {
                int position = (Integer) adapter.getSelectedPositions().get(i);
                Myfiles_Bean mf = adapter.getItems().get(position);
                File file = new File(mf.getFolderPath());
                ArrayList<Song> songList;
                if (file.isDirectory()) {
                    String path = mf.getFolderPath();
                    songList = AppData.getSongsInPath(getActivity(), path, true);
                    songs.addAll(songList);
                } else {
                    songList = AppData.getSongsInPath(getActivity(), file.getPath(), true);
                    if (songList != null && !songList.isEmpty()) {
                        songs.addAll(songList);
                    }
                }
            }
            // Each song becomes one ShareSong; when there is no art, or loading it throws, the row
            // keeps no drawable and the adapter falls back to a default image.
            if (!songs.isEmpty()) {
                for (int i = 0; i < songs.size(); i++) {
                    ShareSong ss = new ShareSong();
                    Bitmap bitmap;
                    try {
                        bitmap = ImageUtils.getAlbumArt(getActivity(), songs.get(i).getAlbumId());

                        if (bitmap != null) {
                            ss.setDrawable(new BitmapDrawable(getResources(), bitmap));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The text is HTML with the title and artist in bold, such as "Listening to
                    // <b>Song</b> by <b>Artist</b>" with the localized words, and Html.fromHtml
                    // renders it when bound.
                    ss.setText(getActivity().getResources().getString(R.string.Listening_to) + " <b>" + songs.get(i).getTitle() + "</b> "
                            + getActivity().getResources().getString(R.string.by) + " <b>" + songs.get(i).getArtist() + "</b>");
                    ss.setData(songs.get(i).getData());
                    shareSongs.add(ss);
                }
            }

            // With no songs found, a toast is shown and no adapter is set on the list.
            if (shareSongs.isEmpty()) {
                Toast.makeText(getActivity(), "No song files found to share", Toast.LENGTH_SHORT).show();
            } else {
                shareBinding.songRecyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));
                shareBinding.songRecyclerView.setAdapter(new ShareSongAdapter(shareSongs));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        songs = null;
    }
    /**
     * Minimal adapter for the share dialog's list: one data-bound row per ShareSong showing its
     * HTML text and its art, or a fixed fallback image.
     */
    private class ShareSongAdapter extends RecyclerView.Adapter<ShareSongAdapter.ShareSongViewHolder> {
        /**
         * Holds the caller's list itself, so shareSongs and this adapter refer to the same
         * entries.
         */
        private ArrayList<ShareSong> items;

        public ShareSongAdapter(ArrayList<ShareSong> items) {
            this.items = items;
        }

        @Override
        public ShareSongViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createShareHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(ShareSongViewHolder holder, int position) {
            bindShareItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void bindShareItem(ShareSongViewHolder holder, int position) {
            // Html.fromHtml turns the stored "<b>" markup into bold spans for the title and
            // artist.
            holder.binding.songText.setText(Html.fromHtml(items.get(position).getText()));

            if (items.get(position).getDrawable() != null)
                holder.binding.songImage.setImageDrawable(items.get(position).getDrawable());
       else
                holder.binding.songImage.setImageResource(R.drawable.blues_back);

            // Applies the binding right away, so the row is complete when the dialog captures it
            // into the shared image.
            holder.binding.executePendingBindings();

        }

        public ShareSongViewHolder createShareHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent for layout parameters but without attaching, as
            // RecyclerView requires.
            View v = MyFilesFragment.this.getLayoutInflater().inflate(R.layout.share_multiple_song_layout, parent, false);
            ShareSongViewHolder viewHolder = new ShareSongViewHolder(v);
            return viewHolder;
        }

        class ShareSongViewHolder extends RecyclerView.ViewHolder {
            ShareSongItemBinding binding;

            public ShareSongViewHolder(View itemView) {
                super(itemView);
                // Binds the existing row view to its generated binding class, so the adapter
                // reaches the text and image views through `binding`.
                binding = DataBindingUtil.bind(itemView);
            }

        }
    }

    /**
     * Makes the first selected row's song the default ringtone. It finds or creates the song's
     * MediaStore row, keeps its content URI in ringtoneUri, then sets it directly below Android M
     * or through setRingtoneFromActivity from M onward. Errors are printed and swallowed.
     */
    public void setRingtone() {
        int pos = (Integer) adapter.getSelectedPositions().get(0);
        // After a selection no folder list is cached: loadSongs gives the selected file's song, at index 0.
        if (songs == null) {
            loadSongs();
            pos = folderCount;
        }
        try {
            // With a cached folder list, the index is the row minus folderCount: with 2 folders,
            // selected row 5 reads songs[3]. After loadSongs, pos equals folderCount, so the index
            // is 0.
            File file = new File(songs.get(pos-folderCount).getData());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, songs.get(pos-folderCount).getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = Uri.parse(songs.get(pos-folderCount).getData());
            // Looks up the MediaStore audio row whose DATA column equals the file's absolute path,
            // with the path passed as a bound selection argument.
            String[] projection = {MediaStore.Audio.Media._ID};
            String selection = MediaStore.MediaColumns.DATA + " = ? ";
            String[] selectionArgs = {file.getAbsolutePath()};
            Cursor cursor1 = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            // When a row exists, the first match's id is appended to the external audio content
            // URI to form ringtoneUri.
            if (cursor1 != null && cursor1.getCount() >= 1) {
                cursor1.moveToNext();
                long id = cursor1.getLong(0);
                ringtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            } else {
                // When no row matches, a new one is inserted with only the path and file name, and
                // the URI that insert returns becomes ringtoneUri.
                ContentValues newValues = new ContentValues();
                newValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                newValues.put(MediaStore.MediaColumns.TITLE, file.getName());
                ringtoneUri = getActivity().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newValues);
            }
            // The cursor is closed on both paths before the ringtone is applied.
            if (cursor1 != null)
                cursor1.close();
            // From Android M, writing system settings needs the user's grant, so
            // setRingtoneFromActivity checks it and can open the grant screen; below M the
            // ringtone is written directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setRingtoneFromActivity(getActivity());
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(getActivity().getApplicationContext(),
                        RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // As after the other selection actions, the next tap rescans the folder.
        songs = null;
    }
    /**
     * Opens the add-to-playlist dialog for a multi-selection. The order is required: loadSongs
     * fills `songs`, which the playlist click handler checks, loadPlaylists fills the rows, and
     * the dialog must exist before the blur can target its image view.
     */
    public void showAddDialog() {
        loadSongs();
        loadPlaylists();
        showAddToPlaylistDialog();
        // The blurred capture of the file list is drawn asynchronously into the dialog's image.
        jp.wasabeef.blurry.Blurry.with(getContext()).radius(7).sampling(8).async().capture(rootLayout).into(addDialogImage);
        addToPlaylistDialog.show();
    }

    /**
     * Popup for a song row with queue, add-to-playlist, share and ringtone actions. Each action
     * acts on the row's song, found at the row position minus folderCount in the folder's sorted
     * song list.
     */
    public void showSongMenu(final int position, View v) {
        android.support.v7.view.ContextThemeWrapper wrapper = new android.support.v7.view.ContextThemeWrapper(getActivity(), R.style.PopupMenu);
        PopupMenu popupMenu = new PopupMenu(wrapper, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_album_without_delete, popupMenu.getMenu());
        MenuItem play_next = popupMenu.getMenu().findItem(R.id.play_next);
        play_next.setTitle(getResources().getString(R.string.Add_to_Queue));
        MenuItem set_as_ringtone = popupMenu.getMenu().findItem(R.id.set_as_ringtone);
        set_as_ringtone.setTitle(getResources().getString(R.string.Set_as_ringtone));
        MenuItem action_add_playlist = popupMenu.getMenu().findItem(R.id.action_add_playlist);
        action_add_playlist.setTitle(getResources().getString(R.string.Add_to_Playlist));
        MenuItem action_share = popupMenu.getMenu().findItem(R.id.share);
        action_share.setTitle(getResources().getString(R.string.Share_Track));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // For a file row, the parent folder's songs are loaded if `songs` is null, then
                // sorted by file name so their order follows the file rows' order.
                Myfiles_Bean myfiles_bean = (Myfiles_Bean) adapter.getItems().get(position);
                File file = new File(myfiles_bean.getFolderPath());
                if (!file.isDirectory()) {
                    List<Myfiles_Bean> fileList = new ArrayList<>();
                    fileList.addAll(adapter.getItems());
                    if (songs == null)
                        songs = AppData.getSongsInPath(getActivity(), file.getParent(), false);
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song s1, Song s2) {
                            String first, second;
                            int lastSlash;
                            first = s1.getData();
                            second = s2.getData();
                            lastSlash = first.lastIndexOf("/");
                            first = first.substring(lastSlash + 1, first.length());
                            lastSlash = second.lastIndexOf("/");
                            second = second.substring(lastSlash + 1, second.length());
                            return first.compareToIgnoreCase(second);
                        }
                    });
                }
                // Example: 3 folder rows and a tap on row 7 give song index 4; only an index below
                // the list size goes ahead, otherwise a toast reports no song data.
                int fPosition = position - folderCount;
                if (fPosition < songs.size()) {
                    currentSong = songs.get(fPosition);
                    int id = item.getItemId();
                    if (id == R.id.play_next) {
                        // Same queue insertion as addToQueue, but for one song, so the offset
                        // grows by 1.
                        MusicService.startQueue();
                        if (QueueManager.getInstance().getQueuedCount() <= 0) {
                            QueueManager.getInstance().setQueuedCount(1);
                        }
                        if (MusicService.getSongs().size() <= MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount()) {
                            QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());
                        }
                        // Example: with 12 songs, position 2 and offset 1, the song goes in at
                        // index 3 and the offset becomes 2.
                        MusicService.getSongs().add(MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount(), songs.get(fPosition));
                        QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + 1);
                    } else if (id == R.id.action_add_playlist) {
                        // No selection is active, so the dialog adds currentSong, set just above,
                        // to the chosen playlist.
                        loadPlaylists();
                        showAddToPlaylistDialog();
                        jp.wasabeef.blurry.Blurry.with(getActivity()).radius(7).sampling(8).async().capture(rootLayout).into(addDialogImage);

                        addToPlaylistDialog.show();
                    } else if (id == R.id.share) {
                        // Builds a fresh single-song share dialog each time. Its Share, Cancel and
                        // image views route through onClick, where Share captures shareContent and
                        // reads currentSong.
                        shareDialog = new Dialog(getActivity());
                        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        shareDialog.setContentView(R.layout.sharelayout);
                        shareContent = shareDialog.findViewById(R.id.share_content);
                        shareImage = shareDialog.findViewById(R.id.share_image);
                        shareEditText = shareDialog.findViewById(R.id.share_edit_text);
                        TextView btn_share_share = shareDialog.findViewById(R.id.btn_share_share);
                        TextView btn_share_cancel = shareDialog.findViewById(R.id.btn_share_cancel);
                        btn_share_cancel.setOnClickListener(MyFilesFragment.this);
                        btn_share_share.setOnClickListener(MyFilesFragment.this);
                        shareImage.setOnClickListener(MyFilesFragment.this);
                        btn_share_cancel.setOnClickListener(MyFilesFragment.this);
                        // A folder row ends the action here without showing the dialog.
                        if (file.isDirectory()) {
                            return false;
                        } else {
                            List<Myfiles_Bean> fileList = new ArrayList<>();
                            fileList.addAll(adapter.getItems());
                            if (songs == null)
                                songs = AppData.getSongsInPath(getActivity(), file.getParent(), false);
                            Collections.sort(songs, new Comparator<Song>() {
                                @Override
                                public int compare(Song s1, Song s2) {
                                    String first, second;
                                    int lastSlash;
                                    first = s1.getData();
                                    second = s2.getData();
                                    lastSlash = first.lastIndexOf("/");
                                    first = first.substring(lastSlash + 1, first.length());
                                    lastSlash = second.lastIndexOf("/");
                                    second = second.substring(lastSlash + 1, second.length());
                                    return first.compareToIgnoreCase(second);
                                }
                            });
                        }
                        // The same song index, position minus folderCount, picks the art and the
                        // "listening to" text, so both match currentSong.
                        Bitmap bitmap;
                        try {
                            bitmap = ImageUtils.getAlbumArt(getActivity(), songs.get(position - folderCount).getAlbumId());
                            if (bitmap == null) {
                                // With no album art, the default art chosen by `AppData.defaultArtIndex`
                                // is used.
                                shareImage.setImageResource(AppData.defaultArts[AppData.defaultArtIndex]);
                            } else {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                                shareImage.setImageDrawable(bitmapDrawable);
                            }
                            // Same HTML line as the multi-song share, rendered into the editable
                            // text so the user can change it before sharing.
                            String artist_info = getActivity().getResources().getString(R.string.Listening_to) + " <b>" + songs.get(position - folderCount).getTitle() + "</b> " +
                                    getActivity().getResources().getString(R.string.by) + " <b>" + songs.get(position - folderCount).getArtist() + "</b>";
                            shareEditText.setText(Html.fromHtml(artist_info));
                            shareDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (id == R.id.set_as_ringtone) {
                        // Same lookup-or-insert of the MediaStore row and the same version split
                        // as in setRingtone, applied to this row's song.
                        try {
                            File songFile = new File(songs.get(position - folderCount).getData());
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, songFile.getAbsolutePath());
                            values.put(MediaStore.MediaColumns.TITLE, songs.get(position - folderCount).getTitle());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                            String[] projection = {MediaStore.Audio.Media._ID};
                            String selection = MediaStore.MediaColumns.DATA + " = ? ";
                            String[] selectionArgs = {songFile.getAbsolutePath()};
                            Cursor cursor1 = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                            if (cursor1 != null && cursor1.getCount() >= 1) {
                                cursor1.moveToNext();
                                long rington_id = cursor1.getLong(0);
                                ringtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rington_id);

                            } else {
                                ContentValues newValues = new ContentValues();
                                newValues.put(MediaStore.MediaColumns.DATA, songFile.getAbsolutePath());
                                newValues.put(MediaStore.MediaColumns.TITLE, songFile.getName());
                                ringtoneUri = getActivity().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newValues);
                            }
                            if (cursor1 != null)
                                cursor1.close();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                setRingtoneFromActivity(getActivity());
                            } else {
                                RingtoneManager.setActualDefaultRingtoneUri(getActivity().getApplicationContext(),
                                        RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "No song data", Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Applies ringtoneUri as the default ringtone when the app may write system settings;
     * otherwise, from Android M, it opens the system screen to grant that permission for this
     * package. Callers must set ringtoneUri first.
     */
    public void setRingtoneFromActivity(Activity context) {
        boolean settingsCanWrite;
        // From M the grant is checked with Settings.System.canWrite; below M it is the ordinary
        // WRITE_SETTINGS permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsCanWrite = Settings.System.canWrite(context);
        } else {
            int result = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS);
            settingsCanWrite = result == PackageManager.PERMISSION_GRANTED;
        }
        // When writable, the default ringtone is set to ringtoneUri and a toast confirms it.
        if (settingsCanWrite) {
            RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(),
                    RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            Toast.makeText(getActivity(), "Ringtone changed successfully", Toast.LENGTH_LONG).show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent goToSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            goToSettings.setData(Uri.parse("package:" + context.getPackageName()));
            startActivityForResult(goToSettings, 198);
        }
    }

    /**
     * Goes up one folder, working out the shown folder from the first row's path. At the top level
     * it switches MainActivity's pager to page 2 instead, and with an empty list it relists
     * currentPath.
     */
    @Override
    public void onBackPressed() {
        String pPath;
        File parentFile;
        try {
            // Reading row 0 of an empty list throws, which the catch turns into a relisting of the
            // root.
            Myfiles_Bean myfiles_bean = (Myfiles_Bean) adapter.getItems().get(0);
            parentFile = new File(myfiles_bean.getFolderPath());
        } catch (Exception e) {
            e.printStackTrace();
            adapter.setItems(listFiles(currentPath));
            return;
        }
        // The cached folder songs belong to the folder being left, so they are dropped.
        if (songs != null)
            songs = null;
        // The first row's parent is the shown folder; when that equals the root, there is no
        // folder above it inside this browser.
        if (parentFile.getParent().equalsIgnoreCase(currentPath))
            ((MainActivity) getActivity()).getViewPager().setCurrentItem(2);
        else {
            // Otherwise the grandparent is listed. Example: first row
            // "/storage/emulated/0/Music/a.mp3" has parent ".../Music", so "/storage/emulated/0"
            // is shown.
            pPath = new File(parentFile.getParent()).getParent();
            adapter.setItems(listFiles(pPath));
        }
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    /**
     * A tap in selection mode toggles the row through MainActivity. Otherwise a file row plays
     * from its folder's sorted list at the row position minus folderCount, and a folder row opens
     * that folder. Exceptions are printed and swallowed.
     */
    public void playSong(int position) {
        // Any selection at all means selection mode, so a tap only toggles and never plays.
        if (adapter.getSelectedCount() > 0) {
            ((MainActivity) Objects.requireNonNull(getActivity())).toggleSelection(position);
        } else {
            try {
                Myfiles_Bean myfiles_bean = (Myfiles_Bean) adapter.getItems().get(position);
                File parentFile = new File(myfiles_bean.getFolderPath());
                if (!parentFile.isDirectory()) {
                    List<Myfiles_Bean> fileList = new ArrayList<>(adapter.getItems());
                    // An existing `songs` list is reused; a null one is reloaded from the tapped
                    // file's folder and then sorted to line up with the file rows.
                    if (songs == null) {
                        songs = AppData.getSongsInPath(Objects.requireNonNull(getActivity()), parentFile.getParent(), false);
                    }
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song s1, Song s2) {
                            String first, second;
                            int lastSlash;
                            first = s1.getData();
                            second = s2.getData();
                            lastSlash = first.lastIndexOf("/");
                            first = first.substring(lastSlash + 1, first.length());
                            lastSlash = second.lastIndexOf("/");
                            second = second.substring(lastSlash + 1, second.length());
                            return first.compareToIgnoreCase(second);
                        }
                    });
                    // The default art index cycles through defaultArts by MusicService's song
                    // position at this moment: position 7 with 5 arts gives index 2.
                    AppData.defaultArtIndex = MusicService.getSongPosition() % AppData.defaultArts.length;
                    // Same three-way start as in playAllSongs, but starting at the tapped song's
                    // index instead of 0.
                    if (MusicService.isRunning) {
                        if (musicService != null) {
                            musicService.setSongs(songs);
                            musicService.setSongPosition(position - folderCount);
                            musicService.playSong(true);
                        } else {
                            MusicService musicService = new MusicService();
                           musicService.setSongs(songs);
                            musicService.setSongPosition(position - folderCount);
                            musicService.playSong(true);
                        }
                    } else {
                        // Example: with 2 folder rows, a tap on row 6 stores start index 4 in
                        // AppData.
                        AppData.playPosition = position - folderCount;
                        AppData.currentSongs = new ArrayList<>(songs);
                        bindAndStartService();
                    }
                    AppData.playRequested = true;
                    // Handed to the player: later taps and menus rescan the folder.
                    songs = null;
                    startActivity(new Intent(getActivity(), Play.class));
                } else {
                    // Opening a folder replaces the rows and resets folderCount through listFiles;
                    // `songs` is dropped because it belongs to the previous folder.
                    adapter.setItems(listFiles(parentFile.getAbsolutePath()));
                    songs = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles the row in the adapter and returns the new selection count. MainActivity is told
     * "single selection" only when exactly one row is selected and the toggled row is a file, so
     * single-song actions are offered only then.
     */
    public int toggleSelection(int pos) {
        adapter.toggleSelection(pos);
        int selectedItem = adapter.getSelectedCount();
        // A negative position skips the row lookup, leaving only the toggle and the count.
        if (pos > -1) {
            Myfiles_Bean myfiles_bean = adapter.getItems().get(pos);
            File file = new File(myfiles_bean.getFolderPath());
            boolean isFolder = false;
            if (file.isDirectory())
                isFolder = true;
            // Example: one file selected gives true; one folder, or two files, gives false.
            if (!isFolder && selectedItem == 1) {
                ((MainActivity) Objects.requireNonNull(getActivity())).setSingleSelection(true);
            } else {
                ((MainActivity) Objects.requireNonNull(getActivity())).setSingleSelection(false);
            }
        }
        return selectedItem;
    }

    /**
     * Rebinds only while the service is already running, using an intent with the stop-foreground
     * action, so an idle service is not created here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (MusicService.isRunning) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction("net.innova_bd.www.musicplayerclient.action.stopforeground");
                getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A long press enters or extends selection through MainActivity, which calls back into
     * toggleSelection.
     */
    public void onRowLongPress(int position) {
        ((MainActivity) Objects.requireNonNull(getActivity())).toggleSelection(position);
    }

    /**
     * Unbinds on every stop; unbindService throws IllegalArgumentException for a connection that
     * is not bound, and that case is caught and printed.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (serviceBound) {
                serviceBound = false;
            }
            Objects.requireNonNull(getActivity()).unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single click handler for the share dialog buttons, the save-playlist buttons and the two
     * floating menu buttons, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share_cancel:
                shareDialog.dismiss();
                break;
            case R.id.btn_share_share:
                // The text cursor is hidden while shareContent is rendered into a bitmap so it
                // does not appear in the image, then shown again.
                shareEditText.setCursorVisible(false);
                String songPath = currentSong.getData();
                File file = new File(songPath);
                // The share list holds the song's file URI first and the rendered card image
                // second.
                Bitmap bitmap = captureView(shareContent);
                Uri bitMapUri = ImageUtils.getImageUri(Objects.requireNonNull(getActivity()), bitmap);
                Uri songPathUri = Uri.parse("file://" + file.getAbsolutePath());
                ArrayList<Uri> imageLinkListFetchedForPreview = new ArrayList<>();
                imageLinkListFetchedForPreview.add(songPathUri);
                imageLinkListFetchedForPreview.add(bitMapUri);
                ((MainActivity)getActivity()).closeSelectionMode();
                new ShareDialog("https://play.google.com/store/apps/details?id=com.star.music",
                        rootLayout, imageLinkListFetchedForPreview).
                        show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.Share_Using));
                shareEditText.setCursorVisible(true);
                shareDialog.dismiss();
                break;


            // Cancelling clears the typed name so the next opening starts empty.
            case R.id.btn_playlist_cancel:
                Log.e("Case"," 29");

                savePlaylistDialog.dismiss();
                playlistNameEdit.setText("");
                break;
            case R.id.btn_playlist_done:
                Log.e("Case"," 28");
                // -5 is the start value; the code goes on only when the id returned by
                // createPlaylist is neither -5 nor -1, so a blank name or such a return adds
                // nothing.
                long playlistId = -5;
                if (playlistNameEdit.getText() != null) {
                    String playlistName = playlistNameEdit.getText().toString().trim();
                    if (!playlistName.isEmpty()) {
                        // The name is trimmed first, so a name of only spaces counts as empty and
                        // triggers the toast.
                        playlistId = PlaylistCreator.createPlaylist(getActivity(), playlistName);
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.PlayList_Name_cannot_be_empty), Toast.LENGTH_SHORT).show();
                    }
                }
                // On success, the new playlist is loaded back by id and added to both AppData
                // lists and to this dialog's list, and PlaylistFragment's static adapter is
                // refreshed.
                if (playlistId != -5 && playlistId != -1) {
                    PlaylistFragment.playlistAdapter.notifyDataSetChanged();
                    Playlist playlist = PlaylistLoader.getPlaylist(Objects.requireNonNull(getActivity()), playlistId);
                    AppData.userPlaylists.add(playlist);
                    AppData.allPlaylists.add(playlist);
                    playlists.add(playlist);
                    List<Song> songList = new ArrayList<>();
                    // Songs come from a multi-selection when one is active and loaded, otherwise
                    // from currentSong; with neither, the playlist is created empty.
                    if (adapter.getSelectedCount() > 0 && songs != null && !songs.isEmpty()) {
                        songList.addAll(songs);
                        songs = null;
                    } else if (currentSong != null) {
                        songList.add(currentSong);
                    }
                    PlaylistFragment.playlistAdapter.notifyDataSetChanged();
                    if (songList.size() > 0) {
                        long[] ids = new long[songList.size()];
                        for (int j = 0; j < songList.size(); j++) {
                            ids[j] = songList.get(j).getId();
                        }
                        PlaylistSongAdder.addToPlaylist(getActivity(), ids, playlistId);
                    }
                }
                savePlaylistDialog.dismiss();
                playlistNameEdit.setText("");
                ((MainActivity) Objects.requireNonNull(getActivity())).closeSelectionMode();
                break;
            // Closes the floating menu and opens search with "FROM" set to "song".
            case R.id.fabSearch: {
                fabMenu.close(true);
                Intent intentSearch=new Intent(getActivity(),SearchActivity.class);
                intentSearch.putExtra("FROM","song");
                startActivity(intentSearch);

                break;
            }
            // Closes the floating menu and opens the settings screen.
            case R.id.fabSetting:{
                fabMenu.close(true);
                Intent i = new Intent(getActivity(), Setting.class);
                startActivity(i);
                break;
            }
        }
    }

}
