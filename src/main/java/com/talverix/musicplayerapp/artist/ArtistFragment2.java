/*
 * Shows the device's artists in a fast-scrolling list that is loaded on a background thread into
 * an ArtistAdapter, with a copy of the loaded list kept in artists. A search calls filter(), which
 * fills filteredArtists with match ranges and swaps in a new adapter; taps and menu actions read
 * filteredArtists when it is non-empty and artists otherwise. The popup menu can open, play or
 * queue an artist's songs through the shared AppData.currentSongs and MusicService queue, or
 * rename the artist through a dialog. A successful rename refreshes the list, scrolls to the new
 * name if it is found, and sets MainActivity flags, while MainActivity.artistsChanged makes the
 * list refresh when the fragment becomes visible or resumes.
 */
package com.talverix.musicplayerapp.artist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.Beans.Artist;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.MyLinearLayoutManager;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.adapters.ArtistAdapter;
import com.talverix.musicplayerapp.adapters.ItemAdapter.OnItemClickListener;
import com.talverix.musicplayerapp.adapters.ArtistAdapter.OnItemMenuClickListener;
import com.talverix.musicplayerapp.interfaces.ArtistFilterable;
import com.talverix.musicplayerapp.loaders.ArtistLoader;
import com.talverix.musicplayerapp.loaders.SongLoader;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.ArtistEditor;
import com.talverix.musicplayerapp.utils.Preferences;
import com.talverix.musicplayerapp.utils.QueueManager;

import java.util.ArrayList;
import java.util.List;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * A fragment containing a list view of Artists.
 */
public class ArtistFragment2 extends android.support.v4.app.Fragment implements View.OnClickListener, OnItemClickListener, OnItemMenuClickListener, ArtistFilterable {
    /**
     * Set in onCreateView and null before it, which is what setUserVisibleHint() and onResume()
     * test before refreshing.
     */
    private RecyclerView recyclerView;
    /**
     * Copy of the adapter's full artist list, replaced after each load or refresh; filter()
     * searches it, and it indexes row positions when there are no filter results.
     */
    private List<Artist> artists;
    /**
     * Name field of the rename dialog; refreshArtists() reads it after a rename to find the
     * renamed row, and it is set to null once used, on cancel or on a failed rename.
     */
    private EditText nameEdit;
    private Dialog editDialog;
    /**
     * Id of the artist being renamed; a value above 0 together with a non-null nameEdit tells
     * refreshArtists() to scroll to the new name, and it returns to 0 afterwards.
     */
    private long editArtistId;
    /**
     * Position of the row chosen for editing, -1 when none is chosen.
     */
    private int selectedPosition = -1;
    /**
     * Search results; while non-empty, tapped and menu positions are read from this list instead
     * of artists, and refreshArtists() clears it so positions map to the full list again.
     */
    final List<Artist> filteredArtists = new ArrayList<>();
    /**
     * Created by loadArtists() and again by each filter() call; refreshArtists() updates whichever
     * adapter is current in place.
     */
    ArtistAdapter adapter;


  /**
   * The fragment framework needs a public no-argument constructor; artists starts empty so
   * filter() and taps work before the first load finishes.
   */
  public ArtistFragment2() {
      // Required empty public constructor
      artists = new ArrayList<>();
  }

    /**
     * Replaces the shared AppData.currentSongs with the artist's songs, ordered by the saved song
     * sort preferences; the old list is cleared first, so any other reference to that same list
     * object sees it empty.
     */
    private void loadArtistSongs(long artistId){
        if(AppData.currentSongs!=null)
            AppData.currentSongs.clear();
        AppData.currentSongs = new ArrayList<>(SongLoader.getArtistSongs(getActivity(), artistId, AppData.getSortOrder(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity()))));
    }
    /**
     * Builds a new untitled dialog on each call and stores the id so onClick() knows which artist
     * to rename; both dialog buttons route to this fragment's onClick().
     */
    private void showEditDialog(long id, String artistName) {
        editDialog = new Dialog(getActivity());
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.edit_artistname_layout);
        nameEdit = (EditText) editDialog.findViewById(R.id.et_artist_name);
        nameEdit.setText(artistName);
        editArtistId =id;
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Done is greyed and unclickable while the field is empty; the listener fires only
                // on edits, so onClick() still checks for an empty name.
                if (TextUtils.isEmpty(s)) {
                    editDialog.findViewById(R.id.btn_Edit_done).setClickable(false);
                    ((TextView)editDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_disable));
                } else {
                    editDialog.findViewById(R.id.btn_Edit_done).setClickable(true);
                    ((TextView)editDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_text));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The dialog header uses the background chosen in preferences.
        editDialog.findViewById(R.id.imgEditView).setBackgroundResource(new Preferences().getBackgroundResource((Context) getActivity()));
        editDialog.findViewById(R.id.btn_Edit_cancel).setOnClickListener(this);
        editDialog.findViewById(R.id.btn_Edit_done).setOnClickListener(this);
        editDialog.show();
    }
    /**
     * Builds the adapter on a background thread and attaches it, with this fragment as listener,
     * on the main thread in onPostExecute().
     */
    private void loadArtists(){
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                // The adapter is built only while the fragment has an activity and is attached.
                if(getActivity()!=null)
                    if(isAdded()) {
                        adapter = new ArtistAdapter(ArtistFragment2.this, ArtistLoader.getArtists(getActivity(), "artist_key"));
                    }
                return "Executed";
            }

            @Override
            protected void onPostExecute(String s) {
                // isAdded() is checked again on this thread because its result may differ from when the
                // background work ran.
                if(isAdded()) {
                    recyclerView.setAdapter(adapter);
                    adapter.setOnItemClickListener((OnItemClickListener) ArtistFragment2.this);
                    adapter.setOnItemMenuClickListener((OnItemMenuClickListener) ArtistFragment2.this);
                    // The list is copied rather than shared so filter() can still search every
                    // artist while the adapter shows only matches.
                    artists.clear();
                    artists.addAll(adapter.getArtists());
                }

            }

            @Override
            protected void onPreExecute() {

            }
        }.execute();
    }

    /**
     * Reloads artists in the background and pushes them into the existing adapter, dropping any
     * current filter results.
     */
    private void refreshArtists(){
        new AsyncTask<Void,Void,Void>(){
            List<Artist> newArtists;

            @Override
            protected Void doInBackground(Void... params) {
                if(isAdded()) {
                    // Loaded only while attached; otherwise newArtists stays null.
                    newArtists = ArtistLoader.getArtists(getActivity(), "artist_key");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(isAdded()) {
                    adapter.setArtists(newArtists);
                    adapter.notifyDataSetChanged();
                    // With the filter results cleared, later taps index the full artists list.
                    filteredArtists.clear();
                    artists.clear();
                    artists.addAll(adapter.getArtists());
                    // After a rename, scroll to the artist with the new name
                    if (editArtistId > 0 && nameEdit != null) {
                        for (int i = 0; i < artists.size(); i++) {
                            // Only an exact name match scrolls; e.g. after renaming to "Queen",
                            // the row whose name is "Queen" is scrolled into view and the rename
                            // state is cleared, while without a match editArtistId and nameEdit
                            // stay set.
                            if (artists.get(i).name.equals(nameEdit.getText().toString())) {
                                Log.d("Match", String.valueOf(artists.get(i).id));
                                recyclerView.scrollToPosition(i);
                                editArtistId = 0;
                                nameEdit = null;
                                break;
                            }
                        }
                    }
                }
            }

        }.execute();
    }
    /**
     * Rebuilds the shared AppData.allSongs from the top-level storage directory on a background
     * thread after a rename.
     */
    private void loadStorageSongs(){
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AppData.allSongs.clear();
                // Splitting on "/" yields an empty first element because of the leading slash, so
                // index 1 is the first path segment: "/storage/emulated/0" gives "/storage".
                String storagePath = "/"+ Environment.getExternalStorageDirectory().getAbsolutePath().split("/")[1];
                AppData.allSongs.addAll(AppData.getSongsInPath(getActivity(), storagePath, true));

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The artist list is loaded before the layout manager is set; the adapter is only attached
        // later, in onPostExecute().
        View v = inflater.inflate(R.layout.search_artist_fragment, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.artist_view);
        final VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) v.findViewById(R.id.artist_fast_scroller);
        if (getActivity()!= null) {
            // Loading is skipped when getActivity() is null, which leaves the list without an adapter.
            loadArtists();
        }
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The fast scroller becomes visible once any vertical scroll happens.
                if (dy != 0)
                    fastScroller.setVisibility(View.VISIBLE);
            }
        });
        fastScroller.setRecyclerView(recyclerView);
        // The fast scroller also listens to scrolling so its handle tracks the list position.
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        return v;
    }


    /**
     * Opens the Album screen in "Artist" mode for the tapped artist, passing its name and id and
     * starting from the first song.
     */
    @Override
    public void onItemClick(View itemView, int position) {
        Intent intent;
        // The position belongs to whichever list the adapter currently shows, so the filter
        // results are used whenever there are any.
        if (filteredArtists.size() > 0) {
            AppData.playPosition = 0;
            intent = new Intent(getActivity(), Album.class);
            intent.putExtra("ALBUM_NAME", filteredArtists.get(position).name);
            intent.putExtra("FRAGMENT_TYPE", "Artist");
            intent.putExtra("ID", filteredArtists.get(position).id);
        } else {
            AppData.playPosition = 0;
            intent = new Intent(getActivity(), Album.class);
            intent.putExtra("ALBUM_NAME", artists.get(position).name);
            intent.putExtra("FRAGMENT_TYPE", "Artist");
            intent.putExtra("ID", artists.get(position).id);
        }
        intent.putExtra("isAuto", false);
        intent.putExtra("isFromPlaylist", false);
        // Cleared so the next screen starts fresh playback instead of resuming.
        AppData.resumePlayback = false;
        startActivity(intent);
    }

    @Override
    public void filter(String text){
        if(isAdded()){
            filteredArtists.clear();
            for(int i=0;i<artists.size();i++){
                if(artists.get(i).name.toLowerCase().contains(text.toLowerCase())){
                    int start = artists.get(i).name.toLowerCase().indexOf(text.toLowerCase());
                    int end = start+text.length();
                    Artist newArtist;
                    if(start!=-1)
                        newArtist = new Artist(artists.get(i).id,artists.get(i).name,artists.get(i).albumCount,artists.get(i).songCount,start,end);
                    else
                        newArtist = new Artist(artists.get(i).id,artists.get(i).name,artists.get(i).albumCount,artists.get(i).songCount,0,0);
                    filteredArtists.add(newArtist);
                }
            }
            // A new adapter is built on each call, so the click and menu listeners must be
            // attached again.
            adapter = new ArtistAdapter(this,filteredArtists);
            adapter.setOnItemClickListener((OnItemClickListener) ArtistFragment2.this);
            adapter.setOnItemMenuClickListener((OnItemMenuClickListener) ArtistFragment2.this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemMenuClick(View view, final int position) {

        // The wrapper applies the PopupMenu style to the menu.
        android.support.v7.view.ContextThemeWrapper wrapper = new android.support.v7.view.ContextThemeWrapper(getContext(), R.style.PopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, view);
        popup.getMenuInflater().inflate(R.menu.popup_menu_artist, popup.getMenu());
        // Item titles are set from string resources after inflating.
        popup.getMenu().findItem(R.id.action_play).setTitle(getResources().getString(R.string.Play));
        popup.getMenu().findItem(R.id.action_play_next).setTitle(getResources().getString(R.string.Add_to_Queue));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Positions are read from the filter results when there are any, as in
                // onItemClick(); every action returns false.
                if (filteredArtists.size() > 0) {
                    switch (item.getItemId()) {
                        case R.id.action_edit_artist_info:
                            selectedPosition = position;
                            showEditDialog(filteredArtists.get(position).id,filteredArtists.get(position).name);
                            // The dialog's Done button completes the rename in onClick().
                            return false;
                        case R.id.action_play:
                            loadArtistSongs(filteredArtists.get(position).id);
                            // loadArtistSongs() has just assigned the list, so Play opens from its
                            // first song without resuming.
                            if (AppData.currentSongs != null) {
                                AppData.playPosition = 0;
                                AppData.resumePlayback = false;
                                startActivity(new Intent(getActivity(), Play.class));
                                return false;
                            }
                            return false;
                        case R.id.action_play_next:
                            loadArtistSongs(filteredArtists.get(position).id);
                            if (AppData.currentSongs.size() > 0) {
                                // Each song is inserted after the current one at an offset of
                                // queuedCount, which grows by one per song so the artist's songs
                                // keep their order behind songs queued earlier; with current index
                                // 2 and count 1 they land at 3, 4, 5.
                                MusicService.startQueue();
                                for (int i = 0; i < AppData.currentSongs.size(); i++) {
                                    // A count below 1 is raised to 1 so the first insert lands
                                    // just after the current song, not at or before it.
                                    if (QueueManager.getInstance().getQueuedCount() <= 0) {
                                        QueueManager.getInstance().setQueuedCount(1);
                                    }
                                    // If the "next" slot would fall at or past the end of the
                                    // queue, the queued count is clamped so the insert index becomes size,
                                    // the end. With 5 queued, current index 2 and a queued count of 4,
                                    // the count drops to 3 and the song goes in at index 5.
                                    if (MusicService.getSongs().size() <= MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount()) {
                                        QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());
                                    }
                                    MusicService.getSongs().add(MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount(), AppData.currentSongs.get(i));
                                    // Growing the count places the next song after this one.
                                    QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + 1);
                                }
                            }
                            return false;
                        default:
                            return false;
                    }
                }
                else {
                    // Same actions on the full list; an unmatched item falls through to the final
                    // return false.
                    switch (item.getItemId()) {
                        case R.id.action_edit_artist_info:
                            selectedPosition = position;
                            showEditDialog(artists.get(position).id,artists.get(position).name);
                            return false;
                        case R.id.action_play:
                            loadArtistSongs(artists.get(position).id);
                            if (AppData.currentSongs != null) {
                                AppData.playPosition = 0;
                                AppData.resumePlayback = false;
                                startActivity(new Intent(getActivity(), Play.class));
                                return false;
                            }
                            return false;
                        case R.id.action_play_next:
                            loadArtistSongs(artists.get(position).id);
                            if (AppData.currentSongs.size() > 0) {
                                MusicService.startQueue();
                                for (int i = 0; i < AppData.currentSongs.size(); i++) {
                                    if (QueueManager.getInstance().getQueuedCount() <= 0) {
                                        QueueManager.getInstance().setQueuedCount(1);
                                    }
                                    if (MusicService.getSongs().size() <= MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount()) {
                                        QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());
                                    }
                                    MusicService.getSongs().add(MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount(), AppData.currentSongs.get(i));
                                    QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + 1);
                                }
                            }
                            return false;
                    }
                }
                return false;
            }

        });
        popup.show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is cleared before refreshing, so one change triggers only one refresh even if
        // both this and onResume() run.
        if (isVisibleToUser && recyclerView != null && MainActivity.artistsChanged) {
            MainActivity.artistsChanged = false;
            refreshArtists();
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the rename dialog's Done and Cancel buttons.
        switch (view.getId()){
            case R.id.btn_Edit_done:
                // An empty name shows a message and leaves the dialog open.
                if (TextUtils.isEmpty(nameEdit.getText())) {
                    Toast.makeText(getActivity(), "Please enter artist name", Toast.LENGTH_SHORT).show();
                } else {
                    editDialog.dismiss();
                    // On success nameEdit and editArtistId are kept so refreshArtists() can scroll
                    // to the renamed row; the flags mark MainActivity's data for reload and
                    // storage songs are rescanned.
                    if(ArtistEditor.renameArtist(getActivity(),editArtistId,nameEdit.getText().toString())){
                        refreshArtists();
                        MainActivity.needsReload = true;
                        MainActivity.reloadSongs = true;
                        loadStorageSongs();
                    }
                    else{
                        // A failed rename resets all edit state so no refresh tries to scroll.
                        editArtistId = 0;
                        selectedPosition = -1;
                        nameEdit = null;
                        Toast.makeText(getActivity(), "Edit Not Supported by Device", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_Edit_cancel:
                // Cancel clears the rename state so a later refresh does not scroll.
                editDialog.dismiss();
                editArtistId = 0;
                nameEdit = null;
                break;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Same flag handling as setUserVisibleHint(): clear first, then refresh once.
        if (isAdded() && recyclerView != null && MainActivity.artistsChanged) {
            MainActivity.artistsChanged = false;
            refreshArtists();
        }
    }

}
