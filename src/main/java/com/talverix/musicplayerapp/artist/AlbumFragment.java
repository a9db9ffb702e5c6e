/*
 * Lists the device's albums with a fast scroller, loading them off the main thread and opening the
 * Album screen for a tapped row. The field albums keeps the full loaded list and filteredAlbums
 * keeps the matches of the last search; a click reads from filteredAlbums when it has entries and
 * from albums otherwise. Renaming goes through the adapter's edit dialog: onClick writes the new
 * name, refreshAlbums reloads and scrolls to the renamed album, and scanFolders rebuilds the
 * shared song list. A reload flagged through MainActivity.refreshAlbumList runs when the fragment
 * becomes visible or resumes.
 */
package com.talverix.musicplayerapp.artist;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.Beans.AlbumBeanNew;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.MyLinearLayoutManager;
import com.talverix.musicplayerapp.adapters.AlbumAdapter;
import com.talverix.musicplayerapp.interfaces.SearchListener;
import com.talverix.musicplayerapp.loaders.AlbumLoader;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.ArtistEditor;

import java.util.ArrayList;
import java.util.List;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class AlbumFragment extends Fragment implements View.OnClickListener, AlbumAdapter.OnItemClickListener, SearchListener{

    private RecyclerView recyclerView;
    /**
     * Full album list, copied from the adapter after each load or refresh; filtering and
     * unfiltered clicks read from it.
     */
    private List<AlbumBeanNew> albums = new ArrayList<>();
    /**
     * Matches of the last filterAlbums call; cleared on refresh so later clicks fall back to
     * albums.
     */
    final List<AlbumBeanNew> filteredAlbums = new ArrayList<>();
    /**
     * Replaced on each load and each filter, so the edit state (editAlbumId, albumNameEdit,
     * editDialog) belongs to whichever adapter is current.
     */
    AlbumAdapter adapter;

    /**
     * Builds the adapter from AlbumLoader results keyed by "album_key" on a worker thread, then
     * attaches it and copies its albums on the main thread.
     */
    private void loadAlbums() {
        AsyncTask loadPlaylists =new AsyncTask() {
            @Override
            protected void onPreExecute() {

            }

            protected String loadAlbumsInBackground(String... args) {
                // AlbumLoader reads through getActivity(), so the adapter is only built while the
                // fragment is attached.
                if (getActivity() != null && isAdded()) {
                    adapter = new AlbumAdapter(AlbumFragment.this, AlbumLoader.getAlbums(getActivity(), "album_key"));
                }
                return "Executed";
            }

            // Runs on the main thread after the background step; the view is left alone if the
            // fragment was detached meanwhile.
            protected void onLoadComplete(String s){
                if (isAdded()) {
                    recyclerView.setAdapter(adapter);
                    albums.clear();
                    albums.addAll(adapter.getAlbums());
                    adapter.setOnItemClickListener(AlbumFragment.this);
                }
            }

            @Override
            protected Object doInBackground(Object[] args) {
                // The raw AsyncTask type passes Object arrays, so the casts route them into the
                // typed helpers.
                return loadAlbumsInBackground((String[]) args);
            }

            @Override
            protected void onPostExecute(Object result) {
                onLoadComplete((String) result);
            }
        };
        loadPlaylists.execute(new String[0]);
    }

    /**
     * Reads the albums off the main thread; on completion the adapter takes them, the selection is
     * cleared and albums is resynced before looking for a just-renamed album.
     */
    private void refreshAlbums() {
        AsyncTask refreshAlbumsTask=new AsyncTask<Void,Void,Void>(){
            // Stays null if the fragment was detached when the background step ran; the adapter
            // then keeps its current albums.
            List<AlbumBeanNew> loaded;

            protected Void refreshInBackground(Void... args) {
                if (isAdded()) {
                    List<AlbumBeanNew> albums = AlbumLoader.getAlbums(getActivity(), "album_key");
                    loaded = albums;
                }
                return null;
            }

            protected void onRefreshComplete(Void result){
                if (loaded != null)
                    adapter.setAlbums(loaded);
                adapter.clearSelection();
                // Clearing the filter results sends later clicks back to albums, which now mirrors
                // the adapter.
                filteredAlbums.clear();
                albums.clear();
                albums.addAll(adapter.getAlbums());
                // A positive editAlbumId with a non-null albumNameEdit means a rename just
                // succeeded in onClick; the first title equal to the typed name is scrolled to,
                // e.g. a rename to "Live" found at index 7 scrolls to position 7 and clears both
                // edit fields. If no title matches, the edit state stays set.
                if (adapter.editAlbumId>0 && adapter.albumNameEdit!=null) {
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
            @Override
            protected Void doInBackground(Void... args) {
                return refreshInBackground((Void[]) args);
            }

            @Override
            protected void onPostExecute(Void result) {
                onRefreshComplete(result);
            }
        };
        refreshAlbumsTask.execute(new Void[]{});
    }



    /**
     * Rebuilds AppData.allSongs by clearing it and then refilling it on a worker thread.
     */
    private void scanFolders(){
        AsyncTask scanFolderAsync=new AsyncTask<Void,Void,Void>(){
            protected Void scanInBackground(Void... args) {
                // AppData.allSongs is shared and stays empty from here until the scan's results
                // are added.
                AppData.allSongs.clear();
                // Takes the first path segment of external storage: "/storage/emulated/0" splits
                // into "", "storage", "emulated", "0", so index 1 gives "storage" and songs are
                // gathered under "/storage" with the flag set to true.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath().split("/")[1];
                AppData.allSongs.addAll(AppData.getSongsInPath(getActivity(), "/" + path, true));
                return null;
            }

            protected void onScanComplete(Void result) {

            }
            @Override
            protected Void doInBackground(Void... args) {
                return scanInBackground((Void[]) args);
            }

            @Override
            protected void onPostExecute(Void result) {
                onScanComplete(result);
            }
        };

        scanFolderAsync.execute(new Void[]{});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.search_album_fragment, container, false);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.album_view);

        // Loading starts before the layout manager is set; the adapter is only attached once the
        // load completes.
        if (getActivity() != null) {
            loadAlbums();
        }

        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.albums_fast_scroller);

        MyLinearLayoutManager mLayoutManager = new MyLinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(mLayoutManager);

        // Shows the fast scroller on any vertical scroll; nothing in this listener hides it again.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener
                () {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                //Show fast scroller only when the user is scrolling
                if (dy != 0)
                    fastScroller.setVisibility(View.VISIBLE);
            }
        });

        fastScroller.setRecyclerView(recyclerView);

        // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        return rootView;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The adapter shows filteredAlbums after a search with matches, so position indexes that
        // list; otherwise it indexes albums.
        if(filteredAlbums.size()>0) {
            // Resetting playPosition and resumePlayback makes the Album screen start from its
            // first song.
            AppData.playPosition = 0;
            Intent myIntent = new Intent(getActivity(), Album.class);
            myIntent.putExtra("ALBUM_NAME", filteredAlbums.get(position).title);
            myIntent.putExtra("ID", filteredAlbums.get(position).id);
            myIntent.putExtra("FRAGMENT_TYPE", "Album");
            myIntent.putExtra("isFromPlaylist", false);
            AppData.resumePlayback = false;
            startActivity(myIntent);
        }
        else {
        AppData.playPosition = 0;
        Intent myIntent = new Intent(getActivity(), Album.class);
        myIntent.putExtra("ALBUM_NAME", albums.get(position).title);
        myIntent.putExtra("ID", albums.get(position).id);
        myIntent.putExtra("FRAGMENT_TYPE", "Album");
        myIntent.putExtra("isFromPlaylist", false);
        AppData.resumePlayback = false;
        startActivity(myIntent);
        }

    }
    /**
     * Case-insensitive substring match; each hit is copied into a new AlbumBeanNew carrying the
     * match bounds, e.g. title "Greatest Hits" with text "hit" gives start 9 and end 12. Empty
     * text matches every title with start 0 and end 0. A new adapter over filteredAlbums replaces
     * the old one, so the list shows only the matches, or nothing when none match.
     */
    @Override
    public void filterAlbums(String text) {

        if (isAdded()) {

            filteredAlbums.clear();
            for (int i = 0; i < albums.size(); i++) {

                int start, end;
                if (albums.get(i).title.toLowerCase().contains(text.toLowerCase())) {
                    start = albums.get(i).title.toLowerCase().indexOf(text.toLowerCase());
                    end = start + text.length();

                    if (start != -1) {
                        filteredAlbums.add(new AlbumBeanNew(albums.get(i).id, albums.get(i).title, albums.get(i).artistName, albums.get(i).artistId, albums.get(i).songCount,albums.get(i).year, start, end));
                    } else {

                        filteredAlbums.add(new AlbumBeanNew(albums.get(i).id, albums.get(i).title, albums.get(i).artistName, albums.get(i).artistId, albums.get(i).songCount,albums.get(i).year, 0, 0));
                    }
                }

            }
            adapter = new AlbumAdapter(this, filteredAlbums);
            adapter.setOnItemClickListener(this);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            // Runs only once the view exists and MainActivity has flagged a change; the flag is
            // cleared first so each flag triggers one reload.
            if (recyclerView!= null && MainActivity.refreshAlbumList){
                MainActivity.refreshAlbumList = false;
                refreshAlbums();
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_Edit_cancel:
                adapter.editDialog.dismiss();
                // Cancelling clears the edit target and resets selectedPosition to -1.
                adapter.editAlbumId = 0;
                adapter.selectedPosition = -1;
                break;

            case R.id.btn_Edit_done:

                // An empty name shows a toast and leaves the dialog open.
                if (TextUtils.isEmpty(adapter.albumNameEdit.getText())) {

                    Toast.makeText(getActivity(), "Please enter album name", Toast.LENGTH_SHORT).show();

                } else {

                    adapter.editDialog.dismiss();

                    // On success, editAlbumId and albumNameEdit are kept so the refresh can locate the
                    // renamed album. On failure, they are reset here.
                    if (ArtistEditor.renameAlbum(getActivity(), adapter.editAlbumId, adapter.albumNameEdit.getText().toString())) {
                        // refreshAlbums relies on the still-set edit fields to scroll to the
                        // renamed album; needsReload flags MainActivity and scanFolders rebuilds
                        // AppData.allSongs.
                        refreshAlbums();
                        MainActivity.needsReload = true;
                        scanFolders();
                    } else {
                        adapter.editAlbumId = 0;
                        adapter.selectedPosition = -1;
                        Toast.makeText(getActivity(), "Edit Not Supported by Device", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
        }


    }
    @Override
    public void onResume() {
        super.onResume();

        // Same flag check as setUserVisibleHint, done on resume while the fragment is attached.
        if (isAdded()) {
            if (recyclerView != null && MainActivity.refreshAlbumList) {
                MainActivity.refreshAlbumList = false;
                refreshAlbums();
            }
        }

    }
}
