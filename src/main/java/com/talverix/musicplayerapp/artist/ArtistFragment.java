/*
 * Shows the device's artists in a RecyclerView and lets the user open, play, queue, multi-select,
 * sort and rename them. Artist lists are fetched off the main thread through ArtistLoader, using a
 * MediaStore sort clause built from the stored sort preferences. setupAdapter creates the adapter
 * once storage permission is held, and loadArtists later refreshes the same adapter. The fragment
 * keeps its own copy of the adapter's list in artists, which the click, menu and play handlers
 * index by position, so the two are always refreshed together. Songs for playback go through the
 * shared AppData.currentSongs, and the MainActivity.needsReload flag triggers a reload when the
 * page is shown or resumed.
 */
package com.talverix.musicplayerapp.artist;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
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
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.Beans.Artist;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.MyLinearLayoutManager;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.SearchActivity;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.Setting;
import com.talverix.musicplayerapp.adapters.ArtistAdapter;
import com.talverix.musicplayerapp.loaders.ArtistLoader;
import com.talverix.musicplayerapp.loaders.SongLoader;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.ArtistEditor;
import com.talverix.musicplayerapp.utils.Preferences;
import com.talverix.musicplayerapp.utils.QueueManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * One instance is the click listener for the three floating buttons and for the buttons of both
 * dialogs, told apart by view id in onClick, and it also takes the adapter's tap, long-press and
 * overflow-menu events.
 */
public class ArtistFragment extends Fragment implements View.OnClickListener, ArtistAdapter.OnItemClickListener, ArtistAdapter.OnItemLongClickListener, ArtistAdapter.OnItemMenuClickListener
{
    /**
     * Stays null until setupAdapter's background step creates it; loadArtists, selection and the
     * play handlers all call through it.
     */
    ArtistAdapter adapter;
    /**
     * Background drawable id read from preferences in onCreateView and reused for the root layout
     * and for the image behind both dialogs.
     */
    private int backgroundRes = 0;
    private LinearLayout sortHolder;
    private ImageView sortImage;
    private TextView sortHeading, sortCancelButton, sortDoneButton;
    private RadioButton sortByArtistButton, sortByAlbumButton, sortByTracksButton, sortAscendingButton, sortDescendingButton;
    private Dialog sortDialog;
    private Dialog editDialog;
    private EditText artistNameEdit;
    private RecyclerView recyclerView;
    /**
     * Mirror of the adapter's current list, replaced after each load, so that adapter positions
     * index the same artist here.
     */
    private List<Artist> artists;
    private RelativeLayout rootLayout;

    private ArtistListener listener;
    public FloatingActionMenu fabMenu;
    private FloatingActionButton fabSearch, fabSort, fabSettings;
    /**
     * Id of the artist whose rename dialog was opened; while it is nonzero and artistNameEdit is
     * set, a rename is pending and loadArtists scrolls to it, after which both are reset.
     */
    private long editArtistId;
    /**
     * Time of the last accepted row tap, in elapsedRealtime milliseconds, used for the one-second
     * guard in onItemClick.
     */
    private long lastClickTime = 0;

    /**
     * Declares no methods; onAttach keeps the host context here when it implements it, and
     * onDetach clears it.
     */
    public interface ArtistListener
    {
    }

    /**
     * Orders the artist's songs by the song sort preferences, not the artist list ones, and
     * replaces the shared playback list with them.
     */
    private void loadArtistSongs(long id)
    {
        // clear() empties the old list object in place, so any other holder of that same list also
        // sees it empty before the new list is assigned.
        if (AppData.currentSongs != null)
            AppData.currentSongs.clear();
        AppData.currentSongs = new ArrayList<>(SongLoader.getArtistSongs(getActivity(), id, AppData.getSortOrder(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity()))));
    }

    /**
     * Builds a fresh rename dialog on each call, prefilled with the current name; its Done and
     * Cancel buttons are handled by onClick, which reads editArtistId and artistNameEdit set here.
     */
    private void showEditDialog(long artistId, String artistName)
    {
        editDialog = new Dialog(getActivity());
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.edit_artistname_layout);

        artistNameEdit = (EditText) editDialog.findViewById(R.id.et_artist_name);
        artistNameEdit.setText(artistName);
        editArtistId = artistId;
        // The watcher is added after setText, so the prefilled name does not run it; the Done
        // button keeps its layout state until the first edit, which is why onClick checks for an
        // empty name again.
        artistNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field makes Done unclickable and greys it; any text restores it, e.g.
                // deleting the last letter disables it and typing one letter enables it again.
                if (TextUtils.isEmpty(s)) {
                    editDialog.findViewById(R.id.btn_Edit_done).setClickable(false);
                    ((TextView)editDialog.findViewById(R.id.btn_Edit_done)).setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.color_disable));
                } else {
                    editDialog.findViewById(R.id.btn_Edit_done).setClickable(true);
                    ((TextView)editDialog.findViewById(R.id.btn_Edit_done)).setTextColor(ContextCompat.getColor(
                            getActivity(), R.color.primary_text));
                }
            }
        });
        // Gives the dialog's image the same background as the list screen.
        editDialog.findViewById(R.id.imgEditView).setBackgroundResource(backgroundRes);
        editDialog.findViewById(R.id.btn_Edit_cancel).setOnClickListener(this);
        editDialog.findViewById(R.id.btn_Edit_done).setOnClickListener(this);

        editDialog.show();
    }

    // Sort type: 2 = tracks, 3 = albums, anything else = artist name; sort order: 2 = descending, else ascending
    private void syncSortRadios()
    {
        // The sort dialog is inflated anew each time, so its radios are set here from the stored
        // preferences, with exactly one checked in each group.
        switch (Preferences.getArtistListSortType(getActivity()))
        {
            // A switch matches case labels before falling back to default, so listing default
            // first does not stop values 3 and 2 from reaching their cases.
            default:
                sortByArtistButton.setChecked(true);
                sortByTracksButton.setChecked(false);
                sortByAlbumButton.setChecked(false);
                break;
            case 3:
                sortByAlbumButton.setChecked(true);
                sortByTracksButton.setChecked(false);
                sortByArtistButton.setChecked(false);
                break;
            case 2:
                sortByTracksButton.setChecked(true);
                sortByArtistButton.setChecked(false);
                sortByAlbumButton.setChecked(false);
                break;
        }

        switch (Preferences.getArtistListSortOrder(getActivity()))
        {
            default:
                sortAscendingButton.setChecked(true);
                sortDescendingButton.setChecked(false);
                break;
            case 2:
                sortAscendingButton.setChecked(false);
                sortDescendingButton.setChecked(true);
                break;
        }
    }

    /**
     * Turns the radio state into the numeric codes, stores them and reloads the list with the new
     * order.
     */
    private void saveSortSettings()
    {
        int sortType, sortOrder;

        if (sortByTracksButton.isChecked())
            sortType = 2;
        else
            sortType = 1;
        // The album check comes last, so it wins if both it and tracks are checked; with neither
        // checked the type stays 1, the artist-name sort.
        if (sortByAlbumButton.isChecked())
            sortType = 3;

        if (sortDescendingButton.isChecked())
            sortOrder = 2;
        else
            sortOrder = 1;

        Preferences.setArtistListSortType(getActivity(), sortType);
        Preferences.setArtistListSortOrder(getActivity(), sortOrder);

        // The query is built from the values just saved, so the list and the stored preferences
        // agree.
        String sortQuery = buildSortQuery(sortType, sortOrder);
        loadArtists(sortQuery);
    }

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static ArtistFragment newInstance()
    {

        ArtistFragment fragment = new ArtistFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Maps the sort codes to a MediaStore artist column, adding " DESC" for order 2; for example
     * type 2 with order 2 gives NUMBER_OF_TRACKS + " DESC". A type outside 1 to 3 or an order
     * outside 1 to 2 leaves the result null.
     */
    private String buildSortQuery(int sortType, int sortOrder)
    {
        String sortQuery = null;
        switch (sortType)
        {
            case 1:
                switch (sortOrder)
                {
                    case 1:
                        sortQuery = MediaStore.Audio.Artists.ARTIST_KEY;
                        break;
                    case 2:
                        sortQuery = MediaStore.Audio.Artists.ARTIST_KEY + " DESC";
                        break;
                }
                break;
            case 2:
                switch (sortOrder)
                {
                    case 1:
                        sortQuery = MediaStore.Audio.Artists.NUMBER_OF_TRACKS;
                        break;
                    case 2:
                        sortQuery = MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " DESC";
                        break;
                }
                break;
            case 3:
                switch (sortOrder)
                {
                    case 1:
                        sortQuery = MediaStore.Audio.Artists.NUMBER_OF_ALBUMS;
                        break;
                    case 2:
                        sortQuery = MediaStore.Audio.Artists.NUMBER_OF_ALBUMS + " DESC";
                        break;
                }
                break;
        }
        return sortQuery;
    }

    /**
     * Refreshes the existing adapter, so it needs setupAdapter to have run first; the query runs
     * in doInBackground and the views are touched only in onPostExecute on the main thread.
     */
    private void loadArtists(final String sortQuery)
    {
        new AsyncTask<Void, Void, Void>()
        {
            // Written on the background thread and read in onPostExecute, which AsyncTask runs
            // after doInBackground returns; it stays null when the fragment was not added at load
            // time.
            List<Artist> artistList;

            @Override
            protected Void doInBackground(Void... params)
            {
                // The fragment can be detached while the task waits, and getActivity would then
                // return null.
                if (isAdded())
                {
                    artistList = ArtistLoader.getArtists(getActivity(), sortQuery);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if (isAdded())
                {
                    // The adapter is updated first and its list then copied into artists, so later
                    // positions point at the same entries.
                    adapter.setArtists(artistList);
                    adapter.notifyDataSetChanged();
                    artists.clear();
                    artists.addAll(adapter.getArtists());
                    // After an artist rename, scroll to the renamed entry
                    if (editArtistId > 0 && artistNameEdit != null)
                    {
                        // Matches the renamed entry by the text still in the edit field rather
                        // than by id; the first match in the current order wins. After a match the
                        // pending rename is cleared so later reloads do not scroll again; with no
                        // match it stays pending.
                        for (int j = 0; j < artists.size(); j++)
                        {
                            if (artists.get(j).name.equals(artistNameEdit.getText().toString()))
                            {
                                Log.d("Match", String.valueOf(artists.get(j).id));
                                recyclerView.scrollToPosition(j);
                                editArtistId = 0;
                                artistNameEdit = null;
                                break;
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * First load: the adapter is built on the background thread with the loaded list, then
     * attached and given this fragment as its listeners on the main thread, where the artists
     * mirror is also filled.
     */
    private void setupAdapter(final String sortQuery)
    {
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected void onPreExecute()
            {

            }

            @Override
            protected String doInBackground(String... params)
            {
                // getActivity is checked as well as isAdded, because the loader needs a context
                // and the fragment may have been detached while the task was queued.
                if (getActivity() != null)
                    if (isAdded())
                        adapter = new ArtistAdapter(ArtistFragment.this, ArtistLoader.getArtists(getActivity(), sortQuery));
                return "Executed";
            }

            @Override
            protected void onPostExecute(String result)
            {
                if (isAdded())
                {
                    recyclerView.setAdapter(adapter);
                    adapter.setOnItemClickListener(ArtistFragment.this);
                    adapter.setOnItemLongClickListener(ArtistFragment.this);
                    adapter.setOnItemMenuClickListener(ArtistFragment.this);
                    artists.clear();
                    artists.addAll(adapter.getArtists());
                }
            }
        }.execute();
    }

    /**
     * Builds and fills the sort dialog without showing it; the fabSort case in onClick shows it
     * after starting the blur, which needs sortImage to exist first.
     */
    private void showSortDialog()
    {
        sortDialog = new Dialog(getActivity());
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setContentView(R.layout.artist_sort_type);
        sortHolder = (LinearLayout) sortDialog.findViewById(R.id.Sort_holder);
        sortImage = (ImageView) sortDialog.findViewById(R.id.imgView);
        sortHeading = (TextView) sortDialog.findViewById(R.id.tv_sort_heading);
        sortByArtistButton = (RadioButton) sortDialog.findViewById(R.id.sort_by_artist);
        sortByAlbumButton = (RadioButton) sortDialog.findViewById(R.id.sort_by_album);
        sortByTracksButton = (RadioButton) sortDialog.findViewById(R.id.sort_by_tracks);
        sortAscendingButton = (RadioButton) sortDialog.findViewById(R.id.sort_by_assending);
        sortDescendingButton = (RadioButton) sortDialog.findViewById(R.id.sort_by_descending);
        sortDoneButton = (TextView) sortDialog.findViewById(R.id.btn_sort_done);
        sortCancelButton = (TextView) sortDialog.findViewById(R.id.btn_sort_cancel);
        sortImage.setBackgroundResource(backgroundRes);

        sortHeading.setText(getActivity().getResources().getString(R.string.Sort));
        sortByArtistButton.setText(getActivity().getResources().getString(R.string.artists));
        sortByAlbumButton.setText(getActivity().getResources().getString(R.string.albums));
        sortByTracksButton.setText(getActivity().getResources().getString(R.string.Tracks));
        sortAscendingButton.setText(getActivity().getResources().getString(R.string.Short_in_Ascending_Order));
        sortDescendingButton.setText(getActivity().getResources().getString(R.string.Short_in_descending_Order));
        sortDoneButton.setText(getActivity().getResources().getString(R.string.Done));
        sortCancelButton.setText(getActivity().getResources().getString(R.string.Cancel));

        sortDoneButton.setOnClickListener(this);
        sortCancelButton.setOnClickListener(this);

        syncSortRadios();

    }

    /**
     * Inflates the list screen, wires the floating menu, background and ad view, and starts the
     * first load only when storage permission is already granted; otherwise it requests it with
     * code 101 and onRequestPermissionsResult starts the load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_artists, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.artist_view);
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) view.findViewById(R.id.artist_fast_scroller);
        // A new list for each created view; the async tasks fill it later.
        artists = new ArrayList<>();

        rootLayout = (RelativeLayout) view.findViewById(R.id.rlMain);
        fabMenu = (FloatingActionMenu) view.findViewById(R.id.fabMenu);
        fabSearch = (FloatingActionButton) view.findViewById(R.id.fabSearch);
        fabSort = (FloatingActionButton) view.findViewById(R.id.fabSort);
        fabSettings = (FloatingActionButton) view.findViewById(R.id.fabSetting);
        fabSearch.setLabelText(getActivity().getResources().getString(R.string.Search));
        fabSort.setLabelText(getActivity().getResources().getString(R.string.Sort));
        fabSettings.setLabelText(getActivity().getResources().getString(R.string.Setting));
        fabSearch.setOnClickListener(this);
        fabSort.setOnClickListener(this);
        fabSettings.setOnClickListener(this);
        fabMenu.setClosedOnTouchOutside(true);
        Preferences preferences = new Preferences();
        backgroundRes = preferences.getBackgroundResource(getActivity());
        rootLayout.setBackgroundResource(backgroundRes);
        AdView adView = (AdView) view.findViewById(R.id.adView);
        // Ads are hidden only when AppData.showAds is false; otherwise the view stays as in the
        // layout.
        if (!AppData.showAds) {
            adView.setVisibility(View.GONE);
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            if (getActivity() != null) {
                String sortQuery = buildSortQuery(Preferences.getArtistListSortType(getActivity()), Preferences.getArtistListSortOrder(getActivity()));
                setupAdapter(sortQuery);
            }
        }
        else
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);

        // The layout manager is set here while the adapter is attached later in setupAdapter's
        // onPostExecute, so the order of these two steps does not matter.
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Only vertical movement shows the fast scroller; a horizontal-only scroll or a
                // pass with dy 0 leaves it as it is.
                if (dy != 0)
                    fastScroller.setVisibility(View.VISIBLE);
            }
        });
        // The fast scroller is linked both ways: it is given the RecyclerView to move and also
        // receives that RecyclerView's scroll events.
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        return view;
    }

    /**
     * Only the request made in onCreateView is handled; since it asked for one permission, only
     * the first result is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (getActivity() != null)
                {
                    String sortQuery = buildSortQuery(Preferences.getArtistListSortType(getActivity()), Preferences.getArtistListSortOrder(getActivity()));
                    setupAdapter(sortQuery);
                }
            }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host is kept only when it implements ArtistListener; any other context leaves
        // listener null.
        if (context instanceof ArtistListener)
            listener = (ArtistListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * While any row is selected, taps change the selection through MainActivity; otherwise a tap
     * opens the Album screen for that artist, with FRAGMENT_TYPE telling it the id is an artist
     * id.
     */
    @Override
    public void onItemClick(View v, int position)
    {
        // Negative positions are ignored, so a tap that the adapter reports without a valid row
        // does nothing.
        if (position > -1)
        {
            if (adapter.getSelectedCount() > 0)
            ((MainActivity) getActivity()).toggleSelection(position);
            else
            {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;
                // The time is stored only for accepted taps, so a burst of quick taps keeps
                // measuring from the first one.
                lastClickTime = SystemClock.elapsedRealtime();

                // Playback position and the playlist flag are reset before the next screen opens.
                AppData.playPosition = 0;

                Intent intent = new Intent(getActivity(), Album.class);
                intent.putExtra("ALBUM_NAME", artists.get(position).name);
                intent.putExtra("FRAGMENT_TYPE", "Artist");
                intent.putExtra("ID", artists.get(position).id);
                intent.putExtra("isAuto", false);
                intent.putExtra("isFromPlaylist", false);
                AppData.isFromPlaylist = false;

                startActivity(intent);
            }
        }
    }

    /**
     * Plays the songs of all selected artists in list order, each artist's songs in the song sort
     * order, then leaves selection mode. For example, selected positions [5, 1] are sorted to [1,
     * 5], so artist 1's songs come first.
     */
    public void playSelected(boolean shuffle)
    {
        AppData.currentSongs = new ArrayList<>();
        List<Integer> positions = adapter.getSelectedPositions();
        Collections.sort(positions);
        for (int i = 0; i < positions.size(); i++)
        {
            long id = artists.get(positions.get(i)).id;
            AppData.currentSongs.addAll(SongLoader.getArtistSongs(getActivity(), id, AppData.getSortOrder(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity()))));
        }

        if (AppData.currentSongs != null)
        {
            // When shuffle is true, the combined songs of all selected artists are shuffled.
            if (shuffle)
                Collections.shuffle(AppData.currentSongs);
            AppData.playPosition = 0;
            AppData.isFromPlaylist = false;
            startActivity(new Intent(getActivity(), Play.class));
        }
        ((MainActivity) getActivity()).closeSelectionMode();
    }

    /**
     * Long press toggles selection even when nothing is selected, while onItemClick toggles only
     * when a selection already exists.
     */
    @Override
    public void onItemLongClick(View v, int position)
    {
        ((MainActivity) getActivity()).toggleSelection(position);
    }

    /**
     * Clears the adapter's selection state only; the artists mirror is left unchanged.
     */
    public void clearSelection()
    {
        adapter.clearSelection();
    }

    /**
     * The popup uses a ContextThemeWrapper with the PopupMenu style; position is final because the
     * menu listener reads it later.
     */
    @Override
    public void onItemMenuClick(View v, final int position)
    {
        Context wrapper = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
        PopupMenu popupMenu = new PopupMenu(wrapper, v);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_artist, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.action_play_next:
                        // Loads the artist's songs into AppData.currentSongs, replacing that list,
                        // and then copies them into the service's song list.
                        loadArtistSongs(artists.get(position).id);
                        // Insert the artist's songs right after the current track, keeping their order
                        if (AppData.currentSongs.size() > 0)
                        {
                            MusicService.startQueue();
                            int count = AppData.currentSongs.size();
                            for (int i = 0; i < count; i++)
                            {
                                // A queued count of at least 1 puts the first insert right after
                                // the current song. For example, with current index 2 and a count
                                // of 0, the count becomes 1, the first song goes to 3 and the next
                                // to 4, keeping the artist's order.
                                if (QueueManager.getInstance().getQueuedCount() <= 0)
                                    QueueManager.getInstance().setQueuedCount(1);
                                // If the insert index would reach or pass the queue end, the
                                // offset is pulled back so the index becomes size, which keeps
                                // add() in range. For example, with size 4, current 2 and offset
                                // 4, the index would be 6; the offset becomes 2, so the index is
                                // 4.
                                if (MusicService.getSongs().size() <= MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount())
                                    QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());

                                MusicService.getSongs().add(MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount(), AppData.currentSongs.get(i));
                                // Raising the count after each insert keeps the next song behind
                                // the one just added.
                                QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + 1);
                            }
                        }
                        break;
                    case R.id.action_play:
                        // Replaces the playing list with this artist's songs and opens the player
                        // at the first one.
                        loadArtistSongs(artists.get(position).id);
                        if (AppData.currentSongs != null)
                        {
                            AppData.playPosition = 0;
                            AppData.isFromPlaylist = false;
                            startActivity(new Intent(getActivity(), Play.class));
                        }
                        break;
                    case R.id.action_edit_artist_info:
                        // The current name is passed in so the rename dialog opens prefilled.
                        showEditDialog(artists.get(position).id, artists.get(position).name);
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Returns the selected count after the toggle; for example, with two rows selected, toggling a
     * third returns 3.
     */
    public int toggleSelection(int position)
    {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();
        return count;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the reference to the host context once the fragment is detached.
        listener = null;
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        // This can be called before the view exists, and rootLayout is then still null, so the
        // check prevents a reload into an unbuilt view. The flag is cleared before loading so
        // onResume does not load a second time.
        if (visible)
            if (rootLayout != null && MainActivity.needsReload)
            {
                MainActivity.needsReload = false;
                String sortQuery = buildSortQuery(Preferences.getArtistListSortType(getActivity()), Preferences.getArtistListSortOrder(getActivity()));
                loadArtists(sortQuery);
            }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A newly created view loads its list through setupAdapter, so a pending reload flag is
        // cleared here.
        MainActivity.needsReload = false;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches clicks from the floating buttons, the sort dialog and the rename dialog by
        // view id.
        switch (v.getId())
        {
             case R.id.btn_sort_cancel:
                    sortDialog.dismiss();
                    break;
                case R.id.btn_sort_done:
                    // Settings are saved and the reload started before the dialog closes.
                    saveSortSettings();
                    sortDialog.dismiss();
                    break;
                case R.id.fabSearch:
                    fabMenu.close(true);
                    intent = new Intent(getActivity(), SearchActivity.class);
                    intent.putExtra("FROM", "artist");
                    startActivity(intent);
                    break;
                case R.id.fabSort:
                    fabMenu.close(true);
                    // showSortDialog runs first so that sortImage exists for the blur; the blur
                    // runs asynchronously and the dialog is shown right away.
                    showSortDialog();
                    // Blur the screen into the sort dialog's background image
                    jp.wasabeef.blurry.Blurry.with(getContext()).radius(7)
                            .sampling(8)
                            .async().capture(rootLayout).into(sortImage);
                    sortDialog.show();
                    break;
                case R.id.fabSetting:
                    fabMenu.close(true);
                    intent = new Intent(getActivity(), Setting.class);
                    startActivity(intent);
                    break;
            // Cancelling clears the pending rename, so no later reload scrolls to it.
            case R.id.btn_Edit_cancel:
                editDialog.dismiss();
                editArtistId = 0;
                artistNameEdit = null;
                break;
            case R.id.btn_Edit_done:
                // Checked here as well because the Done button stays clickable until the first
                // edit changes the field.
                if (TextUtils.isEmpty(artistNameEdit.getText()))
                    Toast.makeText(getActivity(), "Please enter artist name", Toast.LENGTH_SHORT).show();
                else
                {
                    editDialog.dismiss();
                    // Both flags are set before the rename result is known, so they stay set even
                    // when the rename fails.
                    MainActivity.reloadSongs = MainActivity.needsReload = true;
                    // On success the list is reloaded with the current sort, and loadArtists then
                    // scrolls to the row whose name matches the field; on failure the pending
                    // rename is cleared and a message is shown.
                    if (ArtistEditor.renameArtist(getActivity(), editArtistId, artistNameEdit.getText().toString()))
                    {
                        String sortQuery = buildSortQuery(Preferences.getArtistListSortType(getActivity()), Preferences.getArtistListSortOrder(getActivity()));
                        loadArtists(sortQuery);
                    }
                    else
                    {
                        editArtistId = 0;
                        artistNameEdit = null;
                        Toast.makeText(getActivity(), "Edit Not Supported by Device", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Same check as setUserVisibleHint, and the flag is cleared before loading, so only one of
        // the two paths reloads for each time the flag is set.
        if (isAdded())
            if (rootLayout != null && MainActivity.needsReload)
            {
                MainActivity.needsReload = false;
                String sortQuery = buildSortQuery(Preferences.getArtistListSortType(getActivity()), Preferences.getArtistListSortOrder(getActivity()));
                loadArtists(sortQuery);
            }
    }
}
