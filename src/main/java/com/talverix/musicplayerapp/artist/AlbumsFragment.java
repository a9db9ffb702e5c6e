/*
 * Shows the device's albums in a RecyclerView and lets the user open, multi-select, play, sort,
 * search and rename them. Albums come from AlbumLoader with an ORDER BY clause that buildSortQuery
 * derives from the saved sort preferences. setupAdapter runs once to create and attach the
 * adapter, and loadAlbums later refreshes that same adapter, so it must run after setupAdapter.
 * After each load the fragment copies the adapter's list into its own albums list, and click
 * positions index into that copy. MainActivity drives selection mode and the reloads, through its
 * static needsReload flag and its calls to toggleSelection, clearSelection and playAlbums.
 */
package com.talverix.musicplayerapp.artist;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.Beans.AlbumBeanNew;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.MyLinearLayoutManager;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.SearchActivity;
import com.talverix.musicplayerapp.Setting;
import com.talverix.musicplayerapp.adapters.AlbumAdapter;
import com.talverix.musicplayerapp.loaders.AlbumLoader;
import com.talverix.musicplayerapp.loaders.AlbumSongLoader;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.ArtistEditor;
import com.talverix.musicplayerapp.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * One onClick switch handles the floating menu buttons, the sort dialog's Done and Cancel buttons,
 * and the adapter's edit dialog buttons, telling them apart by view id.
 */
public class AlbumsFragment extends Fragment implements View.OnClickListener, AlbumAdapter.OnItemClickListener, AlbumAdapter.OnItemLongClickListener {
    private RecyclerView recyclerView;
    /**
     * This is null until the background task in setupAdapter finishes, and every method here that
     * touches the adapter needs it to be set.
     */
    AlbumAdapter adapter;
    /**
     * A copy of the adapter's list, refreshed after each load, so that adapter positions map to
     * the album id and title that are opened or played.
     */
    private List<AlbumBeanNew> albums;
    private Dialog sortDialog;
    private VerticalRecyclerViewFastScroller fastScroller;
    public FloatingActionMenu fabMenu;
    private FloatingActionButton searchFab, sortFab;
    private FloatingActionButton settingFab;
    RelativeLayout mainContainer;
    private RelativeLayout mainLayout;
    private LinearLayout sortHolder;
    private ImageView sortImage;
    private TextView sortHeading;
    private RadioButton sortByYearRadio;
    private RadioButton sortByAlbumRadio;
    private RadioButton sortByTracksRadio;
    private RadioButton sortByArtistRadio;
    private RadioButton sortAscendingRadio;
    private RadioButton sortDescendingRadio;
    private TextView sortDoneButton;
    private TextView sortCancelButton;
    private Handler handler;
    /**
     * Read from preferences once per view creation, and used for the main layout and for the sort
     * dialog's blurred image.
     */
    private int backgroundRes = 0;

    /**
     * The elapsedRealtime of the last album opened, used to ignore taps less than 1000 ms after
     * it.
     */
    private long lastClickTime = 0;

    private com.google.android.gms.ads.AdView adView;

    /**
     * Posted with a delay by the scroll listener, so the fast scroller disappears once scrolling
     * stops.
     */
    private Runnable hideFastScrollerTask = new Runnable() {
        @Override
        public void run() {
            fastScroller.setVisibility(View.GONE);
        }
    };

    /**
     * No arguments are stored; the bundle stays empty.
     */
    public static AlbumsFragment newInstance() {
        Bundle args = new Bundle();
        AlbumsFragment fragment = new AlbumsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_albums, container, false);
        mainContainer = (RelativeLayout) v.findViewById(R.id.mainContainerAlbums);
        mainLayout = (RelativeLayout) v.findViewById(R.id.rlMain);
        fabMenu = (FloatingActionMenu) v.findViewById(R.id.fabMenu);
        searchFab = (FloatingActionButton) v.findViewById(R.id.fabSearch);
        sortFab = (FloatingActionButton) v.findViewById(R.id.fabSort);
        settingFab = (FloatingActionButton) v.findViewById(R.id.fabSetting);

        searchFab.setLabelText(getActivity().getResources().getString(R.string.Search));
        sortFab.setLabelText(getActivity().getResources().getString(R.string.Sort));
        settingFab.setLabelText(getActivity().getResources().getString(R.string.Setting));

        searchFab.setOnClickListener(this);
        sortFab.setOnClickListener(this);
        settingFab.setOnClickListener(this);
        handler = new Handler();
        fabMenu.setClosedOnTouchOutside(true);
        // Kept in a field because showSortDialog reuses the same background for its image.
        backgroundRes = new Preferences().getBackgroundResource(getActivity());
        mainLayout.setBackgroundResource(backgroundRes);
        adView = (com.google.android.gms.ads.AdView) v.findViewById(R.id.adView);
        // Hide the banner when ads are disabled
        if (AppData.showAds == false) {
            adView.setVisibility(View.GONE);
        }
        recyclerView = (RecyclerView) v.findViewById(R.id.album_view);
        albums = new ArrayList<>();


        // Albums load now only if storage permission is already granted. Otherwise permission is
        // requested with code 101, and onRequestPermissionsResult performs the same load once the
        // grant arrives.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // we have permission, so load the albums
            if (getActivity() != null) {
                setupAdapter(buildSortQuery(Preferences.getAlbumSortBy(getActivity()), Preferences.getAlbumSortOrder(getActivity())));
            }
        } else {
            // need to request permission
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        }


        fastScroller = (VerticalRecyclerViewFastScroller) v.findViewById(R.id.albums_fast_scroller);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        // Any vertical movement shows the fast scroller and pushes its hide back to 1000 ms after
        // the latest scroll event. For example, scrolls at 0 ms and 800 ms leave one pending hide,
        // which fires at 1800 ms.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy != 0) {
                    fastScroller.setVisibility(View.VISIBLE);
                    // Removing the earlier callback first keeps only one hide pending, so the
                    // scroller doesn't vanish in the middle of a scroll.
                    handler.removeCallbacks(hideFastScrollerTask);
                    handler.postDelayed(hideFastScrollerTask, 1000);
                }
            }
        });
        fastScroller.setRecyclerView(recyclerView);
        // The fast scroller also needs its own listener so its thumb follows the list position.
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 101) {
            // An empty result array counts as a denial; nothing is loaded, and the list stays
            // empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (getActivity() != null) {
                    setupAdapter(buildSortQuery(Preferences.getAlbumSortBy(getActivity()), Preferences.getAlbumSortOrder(getActivity())));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(View view, int pos) {
        // While any album is selected, taps extend or shrink the selection through MainActivity
        // instead of opening the album.
        if (adapter.getSelectedCount() > 0) {
            ((MainActivity) getActivity()).toggleSelection(pos);
        } else {
            // Debounce: with a tap accepted at 5000 ms, a tap at 5600 ms is ignored and one at
            // 6100 ms opens an album.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            // Playback of the opened album starts from its first track.
            AppData.playPosition = 0;
            Intent intent = new Intent(getActivity(), Album.class);
            intent.putExtra("ALBUM_NAME", albums.get(pos).title);
            intent.putExtra("ID", albums.get(pos).id);
            intent.putExtra("FRAGMENT_TYPE", "Album");
            intent.putExtra("isFromPlaylist", false);
            AppData.isFromPlaylist = false;
            startActivity(intent);
        }
    }

    /**
     * Builds one queue from every selected album and starts the player. Positions are sorted
     * first, so songs follow on-screen order: a selection of [3, 0] becomes [0, 3], giving album
     * 0's songs and then album 3's. Within each album, songs follow the song sort preferences.
     * Shuffling, when asked, reorders the whole combined queue. Selection mode is closed at the
     * end in every case.
     */
    public void playAlbums(boolean shuffle) {
        AppData.currentSongs = new ArrayList<>();
        List<Integer> selectedPositions = adapter.getSelectedPositions();
        Collections.sort(selectedPositions);
        for (int i = 0; i < selectedPositions.size(); i++) {
            long albumId = albums.get(selectedPositions.get(i)).id;
            AppData.currentSongs.addAll(AlbumSongLoader.getAlbumSongs(getActivity(), albumId, AppData.getSortOrder(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity()))));
        }
        if (AppData.currentSongs != null) {
            if (shuffle) {
                Collections.shuffle(AppData.currentSongs);
            }
            AppData.playPosition = 0;
            AppData.isFromPlaylist = false;
            startActivity(new Intent(getActivity(), Play.class));
        }
        ((MainActivity) getActivity()).closeSelectionMode();
    }

    /**
     * Long press toggles selection through MainActivity, which keeps the selection state shared
     * with the other screens.
     */
    @Override
    public void onItemLongClick(View view, int pos) {
        if (isAdded()) {
            ((MainActivity) getActivity()).toggleSelection(pos);
        }
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    /**
     * Returns the number of albums still selected after the toggle.
     */
    public int toggleSelection(int position) {
        adapter.toggleSelection(position);
        return adapter.getSelectedCount();
    }

    /**
     * A null mainLayout means the view hasn't been created yet, so nothing is reloaded before
     * onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mainLayout != null) {
                if (MainActivity.needsReload) {
                    // The flag is cleared before reloading, so whichever of this method or
                    // onResume sees it first performs the only reload.
                    MainActivity.needsReload = false;
                    loadAlbums(buildSortQuery(Preferences.getAlbumSortBy(getActivity()), Preferences.getAlbumSortOrder(getActivity())));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabSearch:
                fabMenu.close(true);
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("FROM", "album");
                startActivity(intent);
                break;

            case R.id.fabSort:
                fabMenu.close(true);
                // A new dialog is built on each press, and it must exist before Blurry renders
                // into its sortImage and before show is called.
                showSortDialog();
                // Blurred snapshot of the screen behind the sort dialog
                jp.wasabeef.blurry.Blurry.with(getContext()).radius(7).sampling(8).async().capture(mainLayout).into(sortImage);
                sortDialog.show();
                break;

            case R.id.fabSetting:
                fabMenu.close(true);
                Intent settingIntent = new Intent(getActivity(), Setting.class);
                startActivity(settingIntent);
                break;

            case R.id.btn_sort_done:
                // Preferences are saved and the reload is started before the dialog closes.
                saveSortSelection();
                sortDialog.dismiss();
                break;

            case R.id.btn_sort_cancel:
                sortDialog.dismiss();
                break;

            case R.id.btn_Edit_done:
                // An empty name keeps the edit dialog open and shows a message, with nothing
                // changed.
                if (TextUtils.isEmpty(adapter.albumNameEdit.getText())) {
                    Toast.makeText(getActivity(), "Please enter album name", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    adapter.editDialog.dismiss();
                    // On a successful rename, the song list is rescanned in the background,
                    // reloadSongs is raised for other screens, and the albums are requeried.
                    // editAlbumId is left set, so loadAlbums can scroll to the renamed album.
                    if (ArtistEditor.renameAlbum(getActivity(), adapter.editAlbumId, adapter.albumNameEdit.getText().toString())) {
                        MainActivity.reloadSongs = true;
                        loadStorageMedia();
                        loadAlbums(buildSortQuery(Preferences.getAlbumSortBy(getActivity()), Preferences.getAlbumSortOrder(getActivity())));
                    } else {
                        Toast.makeText(getActivity(), "Edit Not Supported by Device", Toast.LENGTH_SHORT).show();
                    }
                    // The edited row's position is reset whether the rename succeeded or not.
                    adapter.selectedPosition = -1;
                }
                break;

            case R.id.btn_Edit_cancel:
                adapter.editDialog.dismiss();
                // Clearing the id stops loadAlbums from trying to scroll to an album after a
                // cancel.
                adapter.editAlbumId = 0;
                adapter.selectedPosition = -1;
                break;
        }
    }

    /**
     * Maps the radio buttons to codes: album is 1, tracks 2, year 3 and artist 4; ascending is 1
     * and descending 2. Both codes default to 1 when no button is checked, and a later check
     * overrides an earlier one. The codes are saved, then the list reloads with the matching
     * query. For example, Year and Descending give (3, 2), which becomes the FIRST_YEAR column
     * plus " DESC".
     */
    private void saveSortSelection() {
        int sortBy = 1;
        int sortOrder = 1;
        if (sortByAlbumRadio.isChecked()) sortBy = 1;
        if (sortByTracksRadio.isChecked()) sortBy = 2;
        if (sortByYearRadio.isChecked()) sortBy = 3;
        if (sortByArtistRadio.isChecked()) sortBy = 4;

        if (sortAscendingRadio.isChecked()) sortOrder = 1;
        if (sortDescendingRadio.isChecked()) sortOrder = 2;

        Preferences.setAlbumSortBy(getActivity(), sortBy);
        Preferences.setAlbumSortOrder(getActivity(), sortOrder);

        loadAlbums(buildSortQuery(sortBy, sortOrder));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Same reload rule as setUserVisibleHint, covering a return to this screen from another
        // activity.
        if (isAdded()) {
            if (mainLayout != null) {
                if (MainActivity.needsReload) {
                    MainActivity.needsReload = false;
                    loadAlbums(buildSortQuery(Preferences.getAlbumSortBy(getActivity()), Preferences.getAlbumSortOrder(getActivity())));
                }
            }
        }
    }

    /**
     * Assumes setupAdapter has already created the adapter. The query runs off the
     * main thread, and the fragment's own list is refreshed from the adapter only in
     * onPostExecute.
     */
    private void loadAlbums(final String sortQuery) {
        // allAlbums stays null if the fragment was detached during the query. In that case the
        // adapter keeps its old list, but it is still notified and copied into albums.
        new AsyncTask<Void, Void, Void>() {
            List<AlbumBeanNew> allAlbums;

            @Override
            protected Void doInBackground(Void... params) {
                if (isAdded()) {
                    allAlbums = AlbumLoader.getAlbums(getActivity(), sortQuery);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (allAlbums != null)
                    adapter.setAlbums(allAlbums);
                adapter.notifyDataSetChanged();
                albums.clear();
                albums.addAll(adapter.getAlbums());

                // Scroll to the album that was just renamed
                if (adapter.editAlbumId > 0 && adapter.albumNameEdit != null) {
                    for (int i = 0; i < albums.size(); i++) {
                        if (albums.get(i).title.equals(adapter.albumNameEdit.getText().toString())) {
                            recyclerView.scrollToPosition(i);
                            adapter.editAlbumId = 0;
                            adapter.albumNameEdit = null;
                            break;
                        }
                    }
                }
            }
        }.execute();

    }

    /**
     * Checks the buttons that match the saved codes. Unknown codes fall back to album and
     * ascending, the same defaults saveSortSelection uses.
     */
    private void updateSortRadioButtons() {
        switch (Preferences.getAlbumSortBy(getActivity())) {
            case 1:
                sortByAlbumRadio.setChecked(true);
                sortByTracksRadio.setChecked(false);
                sortByYearRadio.setChecked(false);
                sortByArtistRadio.setChecked(false);
                break;
            case 2:
                sortByTracksRadio.setChecked(true);
                sortByAlbumRadio.setChecked(false);
                sortByYearRadio.setChecked(false);
                sortByArtistRadio.setChecked(false);
                break;
            case 3:
                sortByTracksRadio.setChecked(false);
                sortByAlbumRadio.setChecked(false);
                sortByYearRadio.setChecked(true);
                sortByArtistRadio.setChecked(false);
                break;
            case 4:
                sortByTracksRadio.setChecked(false);
                sortByAlbumRadio.setChecked(false);
                sortByYearRadio.setChecked(false);
                sortByArtistRadio.setChecked(true);
                break;
            default:
                sortByAlbumRadio.setChecked(true);
                sortByTracksRadio.setChecked(false);
                sortByYearRadio.setChecked(false);
                sortByArtistRadio.setChecked(false);
                break;
        }

        switch (Preferences.getAlbumSortOrder(getActivity())) {
            case 1:
                sortAscendingRadio.setChecked(true);
                sortDescendingRadio.setChecked(false);
                break;
            case 2:
                sortAscendingRadio.setChecked(false);
                sortDescendingRadio.setChecked(true);
                break;
            default:
                sortAscendingRadio.setChecked(true);
                sortDescendingRadio.setChecked(false);
                break;
        }

    }

    private void showSortDialog() {
        // Each call rebinds every sort field to the views of this new dialog, so earlier dialogs
        // are no longer referenced.
        sortDialog = new Dialog(getActivity());
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setContentView(R.layout.album_sort_type);
        sortHolder = (LinearLayout) sortDialog.findViewById(R.id.Sort_holder);
        sortImage = (ImageView) sortDialog.findViewById(R.id.imgView);
        sortHeading = (TextView) sortDialog.findViewById(R.id.tv_sort_heading);
        sortByYearRadio = (RadioButton) sortDialog.findViewById(R.id.sort_by_albumYear);
        sortByAlbumRadio = (RadioButton) sortDialog.findViewById(R.id.sort_by_album);
        sortByTracksRadio = (RadioButton) sortDialog.findViewById(R.id.sort_by_tracks);
        sortByArtistRadio = (RadioButton) sortDialog.findViewById(R.id.sort_by_album_Artist);
        sortAscendingRadio = (RadioButton) sortDialog.findViewById(R.id.sort_by_assending);
        sortDescendingRadio = (RadioButton) sortDialog.findViewById(R.id.sort_by_descending);
        sortDoneButton = (TextView) sortDialog.findViewById(R.id.btn_sort_done);
        sortCancelButton = (TextView) sortDialog.findViewById(R.id.btn_sort_cancel);
        // Texts in the current language
        sortImage.setBackgroundResource(backgroundRes);
        sortHeading.setText(getActivity().getResources().getString(R.string.Sort));
        sortByYearRadio.setText(getActivity().getResources().getString(R.string.Year));
        sortByAlbumRadio.setText(getActivity().getResources().getString(R.string.albums));
        sortByTracksRadio.setText(getActivity().getResources().getString(R.string.Tracks));
        sortByArtistRadio.setText(getActivity().getResources().getString(R.string.Artist));
        sortAscendingRadio.setText(getActivity().getResources().getString(R.string.Short_in_Ascending_Order));
        sortDescendingRadio.setText(getActivity().getResources().getString(R.string.Short_in_descending_Order));
        sortDoneButton.setText(getActivity().getResources().getString(R.string.Done));
        sortCancelButton.setText(getActivity().getResources().getString(R.string.Cancel));

        // Done and Cancel come back to this fragment's onClick, matched by their view ids.
        sortDoneButton.setOnClickListener(this);
        sortCancelButton.setOnClickListener(this);

        updateSortRadioButtons();
    }

    /**
     * Turns a (sortBy, sortOrder) pair into a MediaStore ORDER BY string, where code 2 appends "
     * DESC" to the column. For example, (2, 1) gives NUMBER_OF_SONGS and (2, 2) gives
     * NUMBER_OF_SONGS + " DESC". Any code outside 1–4, or an order other than 1 or 2, leaves the
     * result null, and that null goes to AlbumLoader unchanged.
     */
    private String buildSortQuery(int sortBy, int sortOrder) {
        String sort = null;
        switch (sortBy) {
            case 1:
                // Sort by Album
                switch (sortOrder) {
                    case 1:
                        // Ascending = 1
                        sort = MediaStore.Audio.Albums.DEFAULT_SORT_ORDER;
                        break;
                    case 2:
                        // Descending = 2
                        sort = MediaStore.Audio.Albums.DEFAULT_SORT_ORDER + " DESC";
                        break;
                }
                break;
            case 2:
                // Sort by Tracks
                switch (sortOrder) {
                    case 1:
                        // Ascending = 1
                        sort = MediaStore.Audio.Albums.NUMBER_OF_SONGS;
                        break;
                    case 2:
                        // Descending = 2
                        sort = MediaStore.Audio.Albums.NUMBER_OF_SONGS + " DESC";
                        break;
                }
                break;
            case 3:
                // Sort by year
                switch (sortOrder) {
                    case 1:
                        // Ascending = 1
                        sort = MediaStore.Audio.Albums.FIRST_YEAR;
                        break;
                    case 2:
                        // Descending = 2
                        sort = MediaStore.Audio.Albums.FIRST_YEAR + " DESC";
                        break;
                }
                break;
            case 4:
                // Sort by artist
                switch (sortOrder) {
                    case 1:
                        // Ascending = 1
                        sort = MediaStore.Audio.Albums.ARTIST;
                        break;
                    case 2:
                        // Descending = 2
                        sort = MediaStore.Audio.Albums.ARTIST + " DESC";
                        break;
                }
                break;
        }
        return sort;
    }

    /**
     * Queries the albums and builds the adapter in the background, then attaches it and its click
     * listeners on the main thread. If the fragment is detached first, the adapter is not attached
     * and albums stays empty.
     */
    private void setupAdapter(final String sortQuery) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(String... params) {
                if (getActivity() != null) {
                    if (isAdded()) {
                        // The adapter receives the fragment itself, as well as the loaded list.
                        adapter = new AlbumAdapter(AlbumsFragment.this, AlbumLoader.getAlbums(getActivity(), sortQuery));
                    }
                }
                return "Executed";
            }

            @Override
            protected void onPostExecute(String s) {
                if (isAdded()) {
                    recyclerView.setAdapter(adapter);
                    adapter.setOnItemClickListener(AlbumsFragment.this);
                    adapter.setOnItemLongClickListener(AlbumsFragment.this);
                    // albums is cleared rather than replaced, so it stays the same list object for
                    // every reader.
                    albums.clear();
                    albums.addAll(adapter.getAlbums());
                }
            }
        }.execute();
    }

    /**
     * Clears AppData.allSongs and refills it from the top-level storage folder on a background
     * thread. The calling code doesn't wait, so the album reload that follows a rename runs at the
     * same time.
     */
    private void loadStorageMedia() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AppData.allSongs.clear();
                // Keeps only the first path segment. For example, "/storage/emulated/0" splits
                // into "", "storage", "emulated" and "0", so index 1 gives "/storage".
                String path = "/" + Environment.getExternalStorageDirectory().getAbsolutePath().split("/")[1];
                AppData.allSongs.addAll(AppData.getSongsInPath(getActivity(), path, true));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute();
    }
}
