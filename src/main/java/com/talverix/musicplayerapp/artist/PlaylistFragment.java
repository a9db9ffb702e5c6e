/*
 * Lists the device's playlists, three built-in ones first and then the user's own, and handles
 * playing, queuing, creating, renaming, sorting and deleting them. reloadPlaylists fills the
 * shared AppData lists and the static defaultPlaylists once storage permission is granted.
 * sortPlaylists reorders only the user playlists and then rebuilds AppData.allPlaylists as
 * defaults plus user playlists, so every position of 3 or more maps to userPlaylists index
 * position − 3. onResume builds a new adapter over that list. Clicks from the floating buttons and
 * from every dialog button all arrive in onClick, which changes the lists and the stored playlists
 * and then pushes the rebuilt list back to the adapter.
 */
package com.talverix.musicplayerapp.artist;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.google.android.gms.ads.AdView;
import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.AddSongInPlayListActivity;
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.Beans.Playlist;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.MyLinearLayoutManager;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.SearchActivity;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.Setting;
import com.talverix.musicplayerapp.adapters.PlaylistAdapter;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.loaders.PlaylistLoader;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.media.MediaLoader;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.Preferences;
import com.talverix.musicplayerapp.utils.QueueManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers itself as the click listener for its own views and dialog buttons and as the adapter's
 * tap, long-press and overflow-menu listener, so one object routes every user action on this
 * screen.
 */
public class PlaylistFragment extends Fragment implements View.OnClickListener, PlaylistAdapter.PlaylistClickListener
        , PlaylistAdapter.ItemLongClickListener, PlaylistAdapter.ItemMenuClickListener {
    /**
     * Static, so a single list view is held for the whole process and each onCreateView replaces
     * it; onResume attaches the new adapter to whichever view was stored last.
     */
    public static RecyclerView recyclerView;
    public View rootView;

    /**
     * Static like recyclerView; onResume replaces it each time it runs past the empty-list check,
     * and the selection, delete and sort handlers all read and update this instance.
     */
    public static PlaylistAdapter playlistAdapter;
    private Callback callbacks;
    /**
     * Position of the row whose overflow menu was opened last; the rename and single-delete
     * branches of onClick act on this index, so it must be set by onItemMenuClick before those
     * dialogs are shown.
     */
    private int selectedIndex = 0;
    public FloatingActionMenu fabMenu;
    private FloatingActionButton fabSearch, fabSort, fabSettings, fabCreate;
    private Dialog playlistDialog, deleteDialog, sortDialog;
    private ImageView sortDialogImage, dialogImage;
    private EditText playlistNameInput;
    private TextView playlistCancelButton, playlistDoneButton, saveAsHeading
            , savePlaylistName, deleteMessage, sortHeading, sortDoneButton, sortCancelButton;
    TextView deleteCancelButton, deleteOkButton;
    private RadioButton sortByNameRadio, sortByDateRadio, sortAscRadio
            , sortDescRadio;
    private AdView adView;
    private ImageButton menuButton;
    private RelativeLayout rootLayout, mainContainer;
    private LinearLayout sortHolder;
    /**
     * Chooses the dialog heading in buildPlaylistDialog and the create-versus-rename branch of
     * btn_playlist_done, so it has to be set before the dialog is built.
     */
    boolean creatingNewPlaylist = false;
    /**
     * Background drawable id, 0 until onCreateView reads it from Preferences; the dialogs copy it
     * onto their image views when they are built.
     */
    private int backgroundRes = 0;
    /**
     * True when the delete dialog was opened for the multi-selection, false for the single row
     * from the popup menu; btn_delete_ok branches on it.
     */
    boolean deleteMode = false;
    /**
     * Positions captured by confirmDeleteSelected and read by the multi-delete branch of
     * btn_delete_ok.
     */
    private List<Integer> selectedPositions;

    /**
     * Holds the three built-in playlists split off the front of the loaded list. Being static, it
     * is shared by every instance and survives view recreation, and every rebuild of
     * AppData.allPlaylists puts it first.
     */
    private static List<Playlist> defaultPlaylists = new ArrayList<>();

    /**
     * Creates a new dialog on each call rather than reusing one, so the heading always matches the
     * current creatingNewPlaylist value and the name field starts from the layout's default until
     * the caller sets it.
     */
    private void buildPlaylistDialog() {
        playlistDialog = new Dialog(getActivity());
        playlistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playlistDialog.setContentView(R.layout.save_play_list);
        playlistNameInput = (EditText) playlistDialog.findViewById(R.id.et_play_list_name);
        playlistCancelButton = (TextView) playlistDialog.findViewById(R.id.btn_playlist_cancel);
        playlistDoneButton = (TextView) playlistDialog.findViewById(R.id.btn_playlist_done);
        dialogImage = (ImageView) playlistDialog.findViewById(R.id.imgView);
        savePlaylistName = (TextView) playlistDialog.findViewById(R.id.save_playlist_name);
        saveAsHeading = (TextView) playlistDialog.findViewById(R.id.save_playlis_as_heading);
        dialogImage.setBackgroundResource(backgroundRes);
        playlistCancelButton.setText(getActivity().getResources().getString(R.string.Cancel));
        playlistDoneButton.setText(getActivity().getResources().getString(R.string.Done));
        savePlaylistName.setText(getActivity().getResources().getString(R.string.Name));
        // Picks the heading from creatingNewPlaylist, which is why the create button sets the flag
        // to true and the edit menu item sets it to false before calling this method.
        if (creatingNewPlaylist)
            saveAsHeading.setText(getActivity().getResources().getString(R.string.Create_new));
        else
            saveAsHeading.setText(getActivity().getResources().getString(R.string.Save_Playlist_as));

        playlistCancelButton.setOnClickListener(this);
        playlistDoneButton.setOnClickListener(this);
    }

    /**
     * Builds a new confirmation dialog on each call; the OK handler tells a selection delete from
     * a single delete only through deleteMode, not through this dialog.
     */
    private void buildDeleteDialog() {
        deleteDialog = new Dialog(getActivity());
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.delete_confirm);
        deleteMessage = (TextView) deleteDialog.findViewById(R.id.delete_text);
        deleteCancelButton = (TextView) deleteDialog.findViewById(R.id.btn_delete_cancel);
        deleteOkButton = (TextView) deleteDialog.findViewById(R.id.btn_delete_ok);
        deleteMessage.setText(getActivity().getResources().getString(R.string.Are_you_sure_you_want_to_delete_this_playList));
        deleteOkButton.setText(getActivity().getResources().getString(R.string.Done));
        deleteCancelButton.setText(getActivity().getResources().getString(R.string.Cancel));
        deleteCancelButton.setOnClickListener(this);
        deleteOkButton.setOnClickListener(this);
    }

    /**
     * Builds a new sort dialog on each open, so pressing Cancel simply drops any radio changes:
     * the next open starts again from the saved preferences.
     */
    private void buildSortDialog() {
        sortDialog = new Dialog(getActivity());
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setContentView(R.layout.playlist_sort_type);
        sortHolder = (LinearLayout) sortDialog.findViewById(R.id.Sort_holder);
        sortDialogImage = (ImageView) sortDialog.findViewById(R.id.imgView);
        sortHeading = (TextView) sortDialog.findViewById(R.id.tv_sort_heading);
        sortByNameRadio = (RadioButton) sortDialog.findViewById(R.id.sort_by_name);
        sortByDateRadio = (RadioButton) sortDialog.findViewById(R.id.sort_by_date);
        sortAscRadio = (RadioButton) sortDialog.findViewById(R.id.sort_by_assending);
        sortDescRadio = (RadioButton) sortDialog.findViewById(R.id.sort_by_descending);
        sortDoneButton = (TextView) sortDialog.findViewById(R.id.btn_sort_done);
        sortCancelButton = (TextView) sortDialog.findViewById(R.id.btn_sort_cancel);
        sortDialogImage.setBackgroundResource(backgroundRes);
        sortHeading.setText(getActivity().getResources().getString(R.string.Sort));
        sortByNameRadio.setText(getActivity().getResources().getString(R.string.Name));
        sortByDateRadio.setText(getActivity().getResources().getString(R.string.Date_added));
        sortAscRadio.setText(getActivity().getResources().getString(R.string.Short_in_Ascending_Order));
        sortDescRadio.setText(getActivity().getResources().getString(R.string.Short_in_descending_Order));
        sortDoneButton.setText(getActivity().getResources().getString(R.string.Done));
        sortCancelButton.setText(getActivity().getResources().getString(R.string.Cancel));


        sortDoneButton.setOnClickListener(this);
        sortCancelButton.setOnClickListener(this);

        // Runs after the radios are looked up, so the dialog opens showing the stored sort type
        // and order rather than the layout defaults.
        syncSortRadios();
    }

    /**
     * Maps the stored codes onto the two radio pairs: type 2 checks the date radio and any other
     * value checks the name radio; order 2 checks descending and any other value checks ascending.
     * The other radio of each pair is unchecked explicitly.
     */
    private void syncSortRadios() {
        RadioButton selected;
        switch (Preferences.getPlaylistSortType(getActivity())) {
            case 2:
                sortByDateRadio.setChecked(true);
                selected = sortByNameRadio;
                break;
            default:
                sortByNameRadio.setChecked(true);
                selected = sortByDateRadio;
                break;
        }
        // Here `selected` refers to the radio that was not chosen, so this line unchecks the other
        // option of the type pair.
        selected.setChecked(false);

        switch (Preferences.getPlaylistSortOrder(getActivity())) {
            case 2:
                sortAscRadio.setChecked(false);
                sortDescRadio.setChecked(true);
                break;
            default:
                sortAscRadio.setChecked(true);
                sortDescRadio.setChecked(false);
                break;
        }
    }

    /**
     * Turns the radio state back into the codes that syncSortRadios reads: date → type 2, name →
     * 1; descending → order 2, ascending → 1. For example, date plus descending stores type 2 and
     * order 2.
     */
    private void applySortSelection(){
        int sortType;
        int sortBy;
        sortType = sortByDateRadio.isChecked() ? 2 : 1;
        sortBy = sortDescRadio.isChecked() ? 2 : 1;
        // Preferences are written only while the activity is live, but sortPlaylists still runs
        // afterwards and reads whatever values are stored at that point.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Preferences.setPlaylistSortType(getActivity(),sortType);
            Preferences.setPlaylistSortOrder(getActivity(),sortBy);
        }

        // Reads the codes back from Preferences instead of taking the local values, so the list
        // order always follows what is stored.
        sortPlaylists();
    }
    /**
     * Sorts only AppData.userPlaylists in place and then rebuilds AppData.allPlaylists with the
     * built-ins first. A type other than 1 or 2 leaves the user order as it was, but the rebuild
     * still happens, so the offset of 3 between the two lists is restored either way.
     */
    private void sortPlaylists(){
        int sortType = Preferences.getPlaylistSortType(getActivity());
        int sortOrder = Preferences.getPlaylistSortOrder(getActivity());
        switch (sortType) {
            case 1:
                if (sortOrder == 1) {
                    Collections.sort(AppData.userPlaylists, new Comparator<Playlist>() {
                        @Override
                        public int compare(Playlist lhs, Playlist rhs) {
                            // Names are compared after lower-casing, so "abc" and "ABC" are
                            // treated as equal and case does not split the order.
                            return lhs.name.toLowerCase()
                                    .compareTo(rhs.name.toLowerCase());
                        }
                    });
                } else {
                    Collections.sort(AppData.userPlaylists, new Comparator<Playlist>() {
                        @Override
                        public int compare(Playlist lhs, Playlist rhs) {
                            return rhs.name.toLowerCase()
                                    .compareTo(lhs.name.toLowerCase());
                        }
                    });
                }
                break;
            case 2:
                if (sortOrder == 1) {
                    Collections.sort(AppData.userPlaylists, new Comparator<Playlist>() {
                        @Override
                        public int compare(Playlist lhs, Playlist rhs) {
                            // Dates are boxed into Long only to use compareTo; the reverse branch
                            // swaps the operands to give newest first.
                            return Long.valueOf(lhs.getDateAdded())
                                    .compareTo(Long.valueOf(rhs.getDateAdded()));
                        }
                    });
                } else {
                    Collections.sort(AppData.userPlaylists, new Comparator<Playlist>() {
                        @Override
                        public int compare(Playlist lhs, Playlist rhs) {
                            return Long.valueOf(rhs.getDateAdded())
                                    .compareTo(Long.valueOf(lhs.getDateAdded()));
                        }
                    });
                }
                break;
        }
        // Clears and refills the shared list object in place instead of assigning a new one, so
        // code that already holds AppData.allPlaylists sees the new contents.
        AppData.allPlaylists.clear();
        AppData.allPlaylists.addAll(defaultPlaylists);
        AppData.allPlaylists.addAll(AppData.userPlaylists);
    }

    // ...Fragment methods
    public static PlaylistFragment newInstance() {
        // Attaches an empty argument bundle, so getArguments() returns a bundle instead of null,
        // even though no keys are read from it.
        PlaylistFragment fragment = new PlaylistFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned bundle is discarded; the call has no effect on state.
        getArguments();
    }

    /**
     * Reloads every playlist from storage and splits it into built-ins and user playlists. The
     * loader must return at least three entries, otherwise get(2) throws
     * IndexOutOfBoundsException. The sort that follows has the same logic as sortPlaylists but
     * takes the codes as parameters instead of reading Preferences.
     */
    private void reloadPlaylists(int sortType, int sortOrder)
    {
        defaultPlaylists.clear();
        AppData.allPlaylists.clear();
        AppData.userPlaylists.clear();
        AppData.allPlaylists.addAll(PlaylistLoader.getPlaylists(getActivity(), true));
        // the first three entries are the built-in playlists
        defaultPlaylists.add(0, AppData.allPlaylists.get(0));
        defaultPlaylists.add(1, AppData.allPlaylists.get(1));
        defaultPlaylists.add(2, AppData.allPlaylists.get(2));
        // Index 0 is removed three times because each removal shifts the rest left; for example
        // [A,B,C,D,E] becomes [D,E], which are the user playlists.
        AppData.allPlaylists.remove(0);
        AppData.allPlaylists.remove(0);
        AppData.allPlaylists.remove(0);
        AppData.userPlaylists.addAll(AppData.allPlaylists);
        // Type 1 sorts by lower-cased name and type 2 by date added; order 1 is ascending and any
        // other order value is descending.
        switch (sortType) {
            case 1:
                if (sortOrder == 1) {
                    Collections.sort(AppData.userPlaylists, new Comparator<Playlist>() {
                        @Override
                        public int compare(Playlist lhs, Playlist rhs) {
                            return lhs.name.toLowerCase()
                                    .compareTo(rhs.name.toLowerCase());
                        }
                    });
                } else {
                    Collections.sort(AppData.userPlaylists, new Comparator<Playlist>() {
                        @Override
                        public int compare(Playlist lhs, Playlist rhs) {
                            return rhs.name.toLowerCase()
                                    .compareTo(lhs.name.toLowerCase());
                        }
                    });
                }
                break;
            case 2:
                if (sortOrder == 1) {
                    Collections.sort(AppData.userPlaylists, new Comparator<Playlist>() {
                        @Override
                        public int compare(Playlist lhs, Playlist rhs) {
                            return Long.valueOf(lhs.getDateAdded())
                                    .compareTo(Long.valueOf(rhs.getDateAdded()));
                        }
                    });
                } else {
                    Collections.sort(AppData.userPlaylists, new Comparator<Playlist>() {
                        @Override
                        public int compare(Playlist lhs, Playlist rhs) {
                            return Long.valueOf(rhs.getDateAdded())
                                    .compareTo(Long.valueOf(lhs.getDateAdded()));
                        }
                    });
                }
                break;
        }
        // Same rebuild as in sortPlaylists: built-ins at positions 0–2, then user playlists
        // starting at 3.
        AppData.allPlaylists.clear();
        AppData.allPlaylists.addAll(defaultPlaylists);
        AppData.allPlaylists.addAll(AppData.userPlaylists);

    }
    /**
     * Loads the songs for the row at pos into AppData.currentSongs and then splices them into the
     * playing queue after the current song and any songs queued before them. Rows 0, 1 and 2 are
     * the built-ins (most played, all songs newest first, recently played); any other row reads
     * that playlist's songs in the user's song sort order.
     */
    private void addToQueue(int pos) {
        // The clear is followed by assigning a new list. If the loader throws,
        // AppData.currentSongs stays as the emptied old list, so the size check below skips
        // queuing.
        if (pos == 0) {
            if (AppData.currentSongs == null)
                AppData.currentSongs = new ArrayList<>();
            else
                AppData.currentSongs.clear();

            try {
                AppData.currentSongs = new ArrayList<>(new MediaLoader()
                        .getMostPlayedSongs(getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (pos == 1) {
            if (AppData.currentSongs == null)
                AppData.currentSongs = new ArrayList<>();
            else {
                AppData.currentSongs.clear();
            }
            // A null or empty AppData.allSongs leaves the list empty, which the size check further
            // down treats as nothing to queue.
            if (AppData.allSongs != null && !AppData.allSongs.isEmpty()) {
                for (Song song : AppData.allSongs) {
                    // Builds a new Song from the fields of each existing one, passing 0 for the
                    // third and fourth constructor arguments, so the queued copies carry zeros
                    // there instead of the originals' values.
                    AppData.currentSongs.add(new Song(
                            song.getId(),
                            song.getTitle(),
                            0,
                            0,
                            song.getArtist(),
                            song.getAlbum(),
                            song.getGenre(),
                            song.getLength(),
                            song.getDateAdded(),
                            song.getData(),
                            song.getAlbumId(),
                            song.getSize(),
                            song.getArtistId()));
                }
            }
            // Comparing song2 to song1 puts the newest date added first.
            Collections.sort(AppData.currentSongs, new Comparator<Song>() {

                @Override
                public int compare(Song song1, Song song2) {
                    return song2.getDateAdded().compareTo(song1.getDateAdded());
                }
            });
        } else if (pos == 2) {
            if (AppData.currentSongs == null)
                AppData.currentSongs = new ArrayList<>();
            else
                AppData.currentSongs.clear();
            try {
                MediaLoader mediaLoader = new MediaLoader();
                AppData.currentSongs = new ArrayList<>(
                        mediaLoader.getRecentlyPlayedSongs(getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (AppData.currentSongs == null)
                AppData.currentSongs = new ArrayList<>();
            else
                AppData.currentSongs.clear();
            // A null result from the loader is replaced with an empty list so the size check below
            // cannot throw.
            AppData.currentSongs = PlaylistSongLoader.getPlaylistSongs(getActivity(),
                            AppData.allPlaylists.get(pos).id, AppData.getSortOrder(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity())));
            if (AppData.currentSongs == null)
                AppData.currentSongs = new ArrayList<>();
        }
        // Queued songs go at the song position + the queued count, and the count then grows by the
        // number added, so the next batch lands after this one. Example: with a queue of 10,
        // position 4 and offset 3, songs are inserted at 7; adding 2 songs makes the offset 5.
        if (AppData.currentSongs.size() > 0) {
            MusicService.startQueue();
            // An offset of 0 or less is raised to 1, so the songs go after the current song.
            if (QueueManager.getInstance().getQueuedCount() <= 0)
                QueueManager.getInstance().setQueuedCount(1);
            // If the insertion point would be at or past the end of the queue, the offset is
            // pulled back so the point becomes size, the end. Example: size 10, position 4, offset 8
            // gives 12 >= 10, so the offset becomes 10 - 4 = 6 and the insertion index 10.
            if (MusicService.getSongs()
                    .size() <= (MusicService.getSongPosition()
                    + QueueManager.getInstance().getQueuedCount())) {

                QueueManager.getInstance().setQueuedCount((MusicService.getSongs().size() - MusicService.getSongPosition()));
            }
            // addAll shifts the current tail of the queue to the right, so songs already after the
            // insertion point keep their relative order and move behind the new batch.
            MusicService.getSongs()
                    .addAll(MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount(),
                            AppData.currentSongs);
            QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + AppData.currentSongs.size());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false, because the fragment manager attaches
        // the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_playlist,
                container, false);
        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.fabMenu);
        fabSearch = (FloatingActionButton) rootView.findViewById(R.id.fabSearch);
        fabSort = (FloatingActionButton) rootView.findViewById(R.id.fabSort);
        fabSettings = (FloatingActionButton) rootView.findViewById(R.id.fabSetting);
        fabCreate = (FloatingActionButton) rootView.findViewById(R.id.fabCreatePlaylist);


        fabSearch.setLabelText(getActivity().getResources().getString(R.string.Search));
        fabSort.setLabelText(getActivity().getResources().getString(R.string.Sort));
        fabSettings.setLabelText(getActivity().getResources().getString(R.string.Setting));
        fabCreate.setLabelText(getActivity().getResources().getString(R.string.Create_Playlist));
        fabSearch.setOnClickListener(this);
        fabSort.setOnClickListener(this);
        fabSettings.setOnClickListener(this);
        fabCreate.setOnClickListener(this);
        fabMenu.setClosedOnTouchOutside(true);
        // Playlists load only when write permission is already granted; otherwise the request
        // below starts the flow, and onRequestPermissionsResult loads them later.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            reloadPlaylists(Preferences.getPlaylistSortType(getActivity()), Preferences.getPlaylistSortOrder(getActivity()));
        }
        else
        {
            // The request is made on the activity with code 101, the same code that
            // onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(
                    getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 101
            );
        }

        menuButton = (ImageButton) rootView.findViewById(R.id.btn_menu);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rlMain);
        mainContainer = (RelativeLayout) rootView.findViewById(R.id.mainContainerPlaylist);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.playlist_view);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        // The value is read here, before any dialog can be built, so the dialogs built later pick
        // up the same background as the screen.
        backgroundRes = new Preferences().getBackgroundResource((Context) getActivity());
        if (rootLayout != null) {
            rootLayout.setBackgroundResource(backgroundRes);
        }
        if (mainContainer != null) {
            mainContainer.setBackgroundResource(backgroundRes);
        }
        adView=(AdView)rootView.findViewById(R.id.adView);
        // The ad view is only hidden and never removed, so AppData.showAds has to be set before
        // this view is created for it to take effect.
        if(!AppData.showAds){
            adView.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // An empty grantResults array counts as a denial. After a grant, reloading and then
            // calling onResume() builds the adapter that onResume() skips while the lists are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                reloadPlaylists(Preferences.getPlaylistSortType(getActivity()), Preferences.getPlaylistSortOrder(getActivity()));
                onResume();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // callbacks is set only when the host activity implements the empty Callback interface;
        // otherwise it stays null.
        if (context instanceof Callback) {
            callbacks = (Callback) context;
        }
    }

    // ...PlaylistAdapter methods
    @Override
    public void onPlaylistClick(View v, int position) {
        // Ignores taps that arrive after the fragment is detached, and positions of -1 or less.
        if (!isAdded() || getActivity() == null || position <= -1) return;
        // While any row is selected, a tap changes that row's selection through MainActivity
        // instead of opening the playlist.
        if(playlistAdapter.getSelectedCount()>0)
        {
            ((MainActivity) getActivity()).toggleSelection(position);
        }else {
            // ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            // The time is recorded only for accepted taps. Example: taps at 5000 ms and 5600 ms
            // give a difference of 600, so the second is ignored, and a tap at 6100 ms still
            // passes because the stored time is 5000.
            lastClickTime = SystemClock.elapsedRealtime();
            AppData.resumePlayback=false;
            AppData.playPosition=0;
            // Opens the song list for the playlist, passing its name, id and position;
            // "isFromPlaylist" and "FRAGMENT_TYPE" tell Album which kind of source this is.
            Intent i = new Intent(getActivity(), Album.class);
            i.putExtra("ALBUM_NAME",
                    AppData.allPlaylists.get(position).name);
            i.putExtra("FRAGMENT_TYPE", "Playlist");
            i.putExtra("isFromPlaylist", true);
            i.putExtra("isAuto", false);
            i.putExtra("POSITION", position);
            i.putExtra(
                    "ID", AppData.allPlaylists.get(position).id);
            startActivity(i);
        }
    }

    /**
     * Builds one play list from every selected playlist and starts Play. When shuffle is true the
     * combined list is shuffled first.
     */
    public void playSelected(boolean shuffle) {

        // Starts from a new list, so songs from any earlier playback are not mixed in.
        AppData.currentSongs = new ArrayList<>();
        List<Integer> selectedPositions=playlistAdapter.getSelectedPositions();
        // Sorts the positions in ascending order so the songs are joined in the same order as the
        // rows on screen. The sort is done in place on the list the adapter returned.
        Collections.sort(selectedPositions);

        for (int i = 0; i < selectedPositions.size(); i++) {
            if (selectedPositions.get(i) == 0)
                try {
                    AppData. currentSongs.addAll(new MediaLoader()
                            .getMostPlayedSongs(getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            else if (selectedPositions.get(i) == 1) {
                AppData.currentSongs.addAll(AppData.allSongs);
                // Only the tail that was just appended is sorted, newest first. Example: with 4
                // songs already present and 10 in allSongs, subList(4, 14) is sorted and songs 0–3
                // keep their order.
                Collections.sort(AppData.currentSongs.subList(AppData.currentSongs.size() - AppData.allSongs.size(), AppData.currentSongs.size()), new Comparator<Song>() {

                    @Override
                    public int compare(Song song1, Song song2) {
                        return song2.getDateAdded().compareTo(
                                song1.getDateAdded());
                    }
                });
            } else if (selectedPositions.get(i) == 2)
                try {
                    MediaLoader mediaLoader = new MediaLoader();
                    AppData. currentSongs.addAll(mediaLoader.getRecentlyPlayedSongs(getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            else
                AppData.currentSongs.addAll(PlaylistSongLoader
                                .getPlaylistSongs(getActivity(),
                                AppData.allPlaylists.get(selectedPositions.get(i)).id, AppData.getSortOrder(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity()))));
        }

        // Shuffle runs on the combined list, after every selected playlist has been appended.
        if (AppData.currentSongs != null) {
            if (shuffle)
                Collections.shuffle(AppData.currentSongs);
            AppData.playPosition = 0;
            AppData. resumePlayback = false;
            Intent i = new Intent(getActivity(), Play.class);
            startActivity(i);
        }
        ((MainActivity)getActivity()).closeSelectionMode();
    }

    @Override
    public void onItemLongClick(View v, int position) {

        ((MainActivity)getActivity()).toggleSelection(position);
    }

    /**
     * Stores the positions that are selected right now, so the OK button deletes what was selected
     * when the dialog opened.
     */
    public void confirmDeleteSelected() {
        deleteMode = true;
        buildDeleteDialog();
        selectedPositions = playlistAdapter.getSelectedPositions();
        deleteDialog.show();

    }

    /**
     * Allows clearSelection to reset the adapter. The multi-delete branch sets it to false just
     * before closing selection mode, and clearSelection sets it back to true after skipping once.
     */
    private boolean refreshEnabled = true;
    @Override
    public void onItemMenuClick(View v, final int position) {
        PopupMenu popup;
        // Stored before the menu is shown because the edit and delete actions finish later in
        // onClick and read this index.
        selectedIndex = position;
        // Rows 0–2 are the built-in playlists, which get only play and add-to-queue; the edit-info
        // item of the shared menu layout is hidden for them.
        if (position <= 2) {
            Context wrapper = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
            popup = new PopupMenu(wrapper, v);
            popup.getMenuInflater().inflate(R.menu.popup_menu_artist, popup.getMenu());
            popup.getMenu().findItem(R.id.action_play).setTitle(getResources().getString(R.string.Play));
            popup.getMenu().findItem(R.id.action_play_next).setTitle(getResources().getString(R.string.Add_to_Queue));
            popup.getMenu().findItem(R.id.action_edit_artist_info).setVisible(false);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_play:
                            playPlaylist(null, position);
                            break;
                        case R.id.action_play_next:
                            addToQueue(position);
                            break;
                        default:
                            break;
                    }
                    // Returning false reports the menu item as not consumed, after the action has
                    // already run.
                    return false;
                }
            });
        } else {
            // User playlists get the extended menu with edit, delete and add-more-songs, all of
            // which act on this position.
            Context wrapper = new ContextThemeWrapper(getActivity(), R.style.PopupMenu);
            popup = new PopupMenu(wrapper, v);
            popup.getMenuInflater().inflate(R.menu.popup_menu_artist_extra, popup.getMenu());
            popup.getMenu().findItem(R.id.action_play).setTitle(getResources().getString(R.string.Play));
            popup.getMenu().findItem(R.id.action_play_next).setTitle(getResources().getString(R.string.Add_to_Queue));
            popup.getMenu().findItem(R.id.action_edit).setTitle(getResources().getString(R.string.Edit_PlayList));
            popup.getMenu().findItem(R.id.action_delete).setTitle(getResources().getString(R.string.Delete));
            popup.getMenu().findItem(R.id.add_more_songs).setTitle(getResources().getString(R.string.add_more_songs));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_play:
                            playPlaylist(null, position);
                            break;
                        case R.id.action_play_next:
                            addToQueue(position);
                            break;
                        case R.id.action_edit:
                            // Set to false before building the dialog so the heading reads "Save
                            // playlist as" and btn_playlist_done takes the rename branch.
                            creatingNewPlaylist = false;
                            buildPlaylistDialog();
                            playlistNameInput.setText(AppData.allPlaylists
                                            .get(position).name);
                            // Renders a blurred capture of the playlist container into the dialog
                            // background image asynchronously (radius 7, sampling 8); the dialog
                            // is shown without waiting for it.
                            jp.wasabeef.blurry.Blurry.with(getContext()).radius(7).sampling(8).async()
                                    .capture(mainContainer).into(dialogImage);
                            playlistDialog.show();
                            break;
                        case R.id.action_delete:
                            // A selection delete dismissed with back leaves deleteMode set.
                            deleteMode = false;
                            buildDeleteDialog();
                            deleteDialog.show();
                            break;
                        case R.id.add_more_songs:
                            // Passes the playlist id and name so the song picker knows which
                            // playlist to add to.
                            Intent openSendEmailActivity = new Intent(getActivity(), AddSongInPlayListActivity.class);
                            openSendEmailActivity.putExtra("selectedPlaylistId",
                                    AppData.allPlaylists
                                            .get(position).id);
                            openSendEmailActivity.putExtra("selectedPlaylistName",
                                    AppData.allPlaylists
                                            .get(position).name);
                            startActivity(openSendEmailActivity);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
        popup.show();
    }

    /**
     * Returns the number of selected rows after the toggle, so the caller can tell when the
     * selection has become empty.
     */
    public int toggleSelection(int position) {
        playlistAdapter.toggleSelection(position);
        return playlistAdapter.getSelectedCount();
    }

    /**
     * Skips the adapter clear once when the multi-delete branch has already reset the selection,
     * then re-enables it for the next call.
     */
    public void clearSelection() {
        if(refreshEnabled)
        playlistAdapter.clearSelection();
        refreshEnabled=true;
    }

    /**
     * Fills AppData.currentSongs for the playlist at position and opens Play. If the resulting list
     * is empty, the method returns without starting anything.
     */
    public void playPlaylist(View v, final int position) {
        // play all songs
        AppData.resumePlayback=false;
        // Reset before loading so Play starts from the first song of the new list instead of
        // resuming the earlier position.
        AppData.playPosition=0;
        Intent i;
        // Rows 0–2 load the built-in sources directly; each branch returns early on an empty list,
        // so Play is started only when there is at least one song.
        if (position == 0) {
            if (AppData.currentSongs == null)
                AppData.currentSongs = new ArrayList<>();
            else
                AppData.currentSongs.clear();
            try {
                AppData.currentSongs = new ArrayList<>(new MediaLoader()
                        .getMostPlayedSongs(getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the loader threw and AppData.currentSongs still holds the cleared old list, this size
            // check stops playback.
            if (AppData.currentSongs.size() <= 0)
                return;

            i = new Intent(getActivity(), Play.class);
        }
        else if (position == 1) {
                // The old list is cleared and then replaced by a copy of AppData.allSongs, so the
                // newest-first sort below never reorders AppData.allSongs itself.
                if(AppData.currentSongs!=null && !AppData.currentSongs.isEmpty())
                    AppData.currentSongs.clear();
                AppData.currentSongs=new ArrayList<>(AppData.allSongs);
                    Collections.sort(AppData.currentSongs, new Comparator<Song>() {

                        @Override
                        public int compare(Song song1, Song song2) {
                            return song2.getDateAdded().compareTo(
                                    song1.getDateAdded());
                        }
                    });

            if (AppData.currentSongs.size() <= 0)
                return;

            i = new Intent(getActivity(), Play.class);

        } else if (position == 2) {
            if (AppData.currentSongs == null)
                AppData.currentSongs = new ArrayList<>();
            else
                AppData.currentSongs.clear();

            try {
                MediaLoader mediaLoader = new MediaLoader();
                AppData.currentSongs = new ArrayList<>(
                        mediaLoader.getRecentlyPlayedSongs(getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (AppData.currentSongs.size() <= 0)
                return;

            i = new Intent(getActivity(), Play.class);
        } else {
            if(AppData.currentSongs!=null && !AppData.currentSongs.isEmpty())
                AppData.currentSongs.clear();
            AppData. currentSongs = PlaylistSongLoader
                    .getPlaylistSongs(getActivity(),
                            AppData.allPlaylists.get(position).id, AppData.getSortOrder(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity())));
            if (AppData.currentSongs == null)
                AppData.currentSongs = new ArrayList<>();

            // The empty check comes before the duplicate scan, so an empty playlist never starts
            // Play.
            if (AppData.currentSongs.size() <= 0)
                return;
            // drop duplicate songs
            for (int i1 = 0; i1 < AppData.currentSongs
                    .size(); i1++) {
                // Keeps the first copy of each song id and removes later copies in place; the scan
                // takes quadratic time in the list length.
                for (int j = i1 + 1; j < AppData.currentSongs
                        .size(); j++) {
                    if (AppData.currentSongs.get(i1)
                            .getId() == AppData.currentSongs.get(j)
                            .getId()) {
                        AppData.currentSongs.remove(j);
                        // Steps back after a removal so the element that moved into slot j is
                        // checked too. Example: ids [5,7,5,5] → removing index 2 gives [5,7,5]; j
                        // returns to 2, that 5 is removed too, leaving [5,7].
                        j--;
                    }
                }
            }
            i = new Intent(getActivity(), Play.class);
        }
        startActivity(i);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onClick(View view) {

        // The floating buttons and the buttons of all three dialogs share this listener, so it
        // dispatches on view id.
        switch (view.getId()) {

            case R.id.fabCreatePlaylist:
                fabMenu.close(true);
                creatingNewPlaylist = true;
                buildPlaylistDialog();
                // The name field is cleared after building because buildPlaylistDialog creates a
                // new dialog and leaves the field as the layout provides it.
                playlistNameInput.setText("");
                playlistDialog.show();
                break;
            case R.id.fabSetting:
                fabMenu.close(true);
                Intent openSendEmailActivity = new Intent(getActivity(), Setting.class);
                startActivity(openSendEmailActivity);
                break;
            case R.id.fabSearch:
                fabMenu.close(true);
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("FROM", "song");
                startActivity(intent);
                break;
            case R.id.fabSort:
                fabMenu.close(true);
                buildSortDialog();
                // Blurs the whole root layout into the sort dialog background, the same way the
                // edit dialog blurs the playlist container.
                jp.wasabeef.blurry.Blurry.with(getContext()).radius(7).sampling(8).async()
                        .capture(rootLayout).into(sortDialogImage);
                sortDialog.show();
                break;
            case R.id.btn_sort_done:
                // Saves the radio choices, re-sorts, and then gives the rebuilt list to the
                // adapter so the rows are redrawn in the new order.
                applySortSelection();
                playlistAdapter.setPlaylists(AppData.allPlaylists);
                playlistAdapter.notifyDataSetChanged();
                sortDialog.dismiss();
                break;
            case R.id.btn_sort_cancel:
                sortDialog.dismiss();
                break;
            case R.id.btn_delete_cancel:
                deleteDialog.dismiss();
                creatingNewPlaylist = false;
                deleteMode = false;
                break;

            case R.id.btn_delete_ok:
                if (deleteMode) {
                    // AppData.allPlaylists is not changed until after the loop, so each position
                    // still gives the same playlist id. Going from the last entry to the first
                    // means that, when the positions are ascending, removing a higher
                    // userPlaylists index never shifts a lower one still to be removed.
                    for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                        // Positions 0–2 are built-ins and are skipped, so selecting them together
                        // with user playlists deletes only the user ones.
                        if (selectedPositions.get(i) > 2) {
                            PlaylistLoader
                                    .deletePlaylist(getActivity(),
                                            AppData.allPlaylists
                                                    .get(selectedPositions.get(i)).id);
                            // Converts the list position to the userPlaylists index by subtracting
                            // the three built-ins; for example, position 4 removes userPlaylists
                            // index 1.
                            AppData.userPlaylists.remove(selectedPositions.get(i) - 3);

                        }
                    }
                    // The rebuild keeps the remaining user playlists in their current order
                    // without re-sorting, since removals do not change the relative order.
                    AppData.allPlaylists.clear();
                    AppData.allPlaylists.addAll(defaultPlaylists);
                    AppData.allPlaylists.addAll(AppData.userPlaylists);
                    playlistAdapter.resetSelection();
                    // Tells the clearSelection that follows closeSelectionMode to skip its adapter
                    // clear once.
                    refreshEnabled=false;
                    ((MainActivity)getActivity()).closeSelectionMode();
                    playlistAdapter.setPlaylists(AppData.allPlaylists);
                    playlistAdapter.notifyDataSetChanged();
                    deleteDialog.dismiss();
                    deleteMode = false;
                } else {
                    // Deletes the playlist whose menu was opened, looking up its id before the
                    // shared list is cleared on the next line.
                    PlaylistLoader
                            .deletePlaylist(getActivity(),
                                    AppData.allPlaylists
                                            .get(selectedIndex).id);

                    AppData.allPlaylists.clear();
                    // selectedIndex is always a user row here because only rows above 2 get the
                    // delete item; for example, index 3 removes the first user playlist.
                    AppData.userPlaylists.remove(selectedIndex - 3);
                    AppData.allPlaylists.addAll(defaultPlaylists);
                    AppData.allPlaylists.addAll(AppData.userPlaylists);
                    playlistAdapter.setPlaylists(AppData.allPlaylists);
                    playlistAdapter.notifyDataSetChanged();
                    deleteDialog.dismiss();
                }
                break;
            case R.id.btn_playlist_done:
                if (creatingNewPlaylist) {
                    if (playlistNameInput.getText() != null) {
                        String output = playlistNameInput.getText()
                                .toString().trim();
                        // A name that is empty after trimming shows a toast. This branch does not
                        // break, so the dialog is still dismissed below without creating anything.
                        if (output.isEmpty())
                            Toast.makeText(
                                    getActivity(),
                                    getActivity().getResources()
                                            .getString(R.string.PlayList_Name_cannot_be_empty),
                                    Toast.LENGTH_SHORT).show();
                        else {
                            // The playlist is created with the trimmed name; a result of -1 means
                            // nothing was created and the lists are left unchanged.
                            long playlistId = PlaylistCreator
                                    .createPlaylist(getActivity(), output);
                            // On success the stored playlist is read back by id and then sorted
                            // into place, so the new row appears where the current sort puts it.
                            if (playlistId != -1) {
                                Playlist playlist = PlaylistLoader
                                        .getPlaylist(getActivity(), playlistId);
                                AppData.userPlaylists.add(playlist);
                                sortPlaylists();
                            }
                        }
                    }
                } else {
                    // As on creation, a name that is empty after trimming renames nothing.
                    if (playlistNameInput.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.PlayList_Name_cannot_be_empty), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The untrimmed input is passed to the rename; the trimmed value is used only
                    // for the empty check above.
                    PlaylistCreator
                            .renamePlaylist(getActivity(), playlistNameInput
                                            .getText().toString(),
                                    AppData.allPlaylists.get(selectedIndex).id);
                    Playlist playlist = PlaylistLoader
                            .getPlaylist(getActivity(),
                                    AppData.allPlaylists
                                            .get(selectedIndex).id);

                    // The old entry at selectedIndex − 3 is replaced by the entry reloaded from
                    // storage; sortPlaylists then moves it to the place its new name or date
                    // gives.
                    AppData.userPlaylists
                            .remove(selectedIndex - 3);
                    AppData.userPlaylists.add(playlist);
                    sortPlaylists();
                }
                // Both the create and rename paths end here, resetting the flag and the field and
                // refreshing the adapter before closing the dialog.
                creatingNewPlaylist = false;
                playlistNameInput.setText("");
                playlistAdapter.setPlaylists(AppData.allPlaylists);
                playlistAdapter.notifyDataSetChanged();
                playlistDialog.dismiss();
                break;
            case R.id.btn_playlist_cancel:
                Log.e("Case"," 29");
                playlistDialog.dismiss();
                break;
        }

    }
    /**
     * Elapsed-realtime time of the last tap accepted by onPlaylistClick; it starts at 0, so the
     * first tap is not debounced.
     */
    private long lastClickTime = 0;

    @Override
    public void onResume() {
        super.onResume();

        // Re-sorts on every resume using the stored preferences, so a sort change made while away
        // from this screen shows up here.
        sortPlaylists();

        // When nothing has been loaded yet (for example, while permission is pending), no adapter
        // is created; onRequestPermissionsResult calls onResume again after loading.
        if (defaultPlaylists.isEmpty() || AppData.allPlaylists.isEmpty()) return;
        // A new adapter is created on each resume over the shared AppData.allPlaylists list, and
        // the listeners are registered on it again because the previous adapter is thrown away.
        playlistAdapter = new PlaylistAdapter(getActivity(),
                AppData.allPlaylists, true);
        recyclerView.setAdapter(playlistAdapter);
        playlistAdapter.setOnPlaylistClickListener((PlaylistAdapter.PlaylistClickListener) this);
        playlistAdapter.setItemMenuClickListener((PlaylistAdapter.ItemMenuClickListener) this);
        playlistAdapter.setItemLongClickListener((PlaylistAdapter.ItemLongClickListener) this);
    }

    /**
     * Has no methods; onAttach keeps the host activity in callbacks only when it implements this
     * interface.
     */
    public interface Callback {
    }
}
