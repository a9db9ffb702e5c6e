/*
 * Shows genres from AppData.getGenres in a two- or three-column grid and opens the Album screen
 * for a tapped genre. Selection lives in the adapter; long presses, and taps while anything is
 * selected, go to MainActivity.toggleSelection, and toggleSelection, clearSelection and
 * playSelected here act on the adapter's selection. A floating action menu opens search or
 * settings. playSelected collects the songs of the selected genres into AppData.currentSongs in
 * list order and starts the Play screen.
 */
package com.talverix.musicplayerapp.artist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;
import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.Beans.Genres_Bean;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.MyGridLayoutManager;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.SearchActivity;
import com.talverix.musicplayerapp.Setting;
import com.talverix.musicplayerapp.adapters.GenresAdapter;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GenresFragment extends Fragment implements View.OnClickListener, GenresAdapter.OnItemClickListener, GenresAdapter.OnItemLongClickListener{

private RecyclerView recyclerView;
/**
 * Filled once in onCreateView; adapter positions index into it.
 */
private List<Genres_Bean> genres;
/**
 * Set only when the host implements FragmentCallbacks, and cleared in onDetach.
 */
private GenresFragment.FragmentCallbacks listener;
GenresAdapter adapter;
private RelativeLayout root;
    /**
     * Elapsed-realtime milliseconds of the last accepted tap, used to drop taps that come within
     * 1000 ms of it.
     */
    private long lastClickTime;

    public interface FragmentCallbacks {
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static GenresFragment newInstance() {
        Bundle bundle = new Bundle();
        GenresFragment fragment = new GenresFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


public GenresFragment() {
        lastClickTime = 0;
        }

    public FloatingActionMenu menu;
    private FloatingActionButton searchButton, settingButton;

    @Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_genres, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.gener_view);
        genres = new ArrayList<>();

        root = rootView.findViewById(R.id.rlMain);
        menu = rootView.findViewById(R.id.fabMenu);
        searchButton = rootView.findViewById(R.id.fabSearch);
        settingButton = rootView.findViewById(R.id.fabSetting);

        searchButton.setLabelText(getActivity().getResources().getString(R.string.Search));
        settingButton.setLabelText(getActivity().getResources().getString(R.string.Setting));

        menu.setClosedOnTouchOutside(true);
        searchButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);

         root = rootView.findViewById(R.id.rlMain);

        if(root!=null) {
            // Background drawable comes from the saved preference.
            root.setBackgroundResource(new Preferences().getBackgroundResource((Context) getActivity()));
        }

        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);

        // The ad view is hidden when AppData.showAds is false.
        if (!AppData.showAds){
            mAdView.setVisibility(View.GONE);
        }


        genres.addAll(AppData.getGenres(getActivity()));

        adapter = new GenresAdapter(getActivity(), genres);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        recyclerView.setAdapter(adapter);

        // Two columns by default, three when the grid type preference is 2.
        int gridSize = 2;

        if (Preferences.getGridType(getActivity())==2){
            gridSize = 3;
        }

        MyGridLayoutManager lLayout = new MyGridLayoutManager(getActivity(), gridSize);
        recyclerView.setLayoutManager(lLayout);

        return rootView;
        }


@Override
public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentCallbacks) {
        listener = (FragmentCallbacks) context;
        }
        }

@Override
public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        }

@Override
public void onItemClick(View view, int position) {

        // While any genre is selected, taps change the selection through MainActivity instead of
        // opening a genre.
        if (adapter.getSelectedCount()>0){
        ((MainActivity)getActivity()).toggleSelection(position);
        }
        else {

        // Avoid double click
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
        // With lastClickTime 5000, a tap at 5600 is 600 ms later and dropped; a tap at 6200 is
        // accepted and becomes the new lastClickTime.
        return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        AppData.playPosition = 0;
        Intent myIntent = new Intent(getActivity(), Album.class);
        // The genre travels under the same extras keys as an album, told apart by FRAGMENT_TYPE
        // "Genres".
        myIntent.putExtra("ALBUM_NAME", genres.get(position).getGenreName());
        myIntent.putExtra("ID", genres.get(position).getGenreId());
        myIntent.putExtra("FRAGMENT_TYPE", "Genres");
        myIntent.putExtra("isFromPlaylist", false);
        AppData.resumePlayback = false;
        startActivity(myIntent);

        }

        }

@Override
public void onItemLongClick(View view, int position) {

        ((MainActivity)getActivity()).toggleSelection(position);


        }

    public void clearSelection() {
        adapter.clearSelection();

    }
    /**
     * Returns the selected count after the toggle.
     */
    public int toggleSelection(int position) {
        adapter.toggleSelection(position);
        return adapter.getSelectedCount();
    }


    @Override
public void onDetach() {
        super.onDetach();
        listener = null;
        }

@Override
public void onClick(View v) {

        // The menu closes on every click, whichever button it came from.
        menu.close(true);

        // An unmatched id leaves this null, so nothing is started.
        Intent myIntent = null;
        switch (v.getId()) {

        case R.id.fabSearch:
        myIntent = new Intent(getActivity(), SearchActivity.class);
        myIntent.putExtra("FROM","song");
        break;

        case R.id.fabSetting:
        myIntent = new Intent(getActivity(), Setting.class);
        break;
        }

        if (myIntent!=null){
        startActivity(myIntent);
        }


        }

    public void playSelected(boolean isShuffle) {

        // A fresh list replaces the previous queue before songs are added.
        AppData.currentSongs = new ArrayList<>();
        List<Integer> selectedPositions = adapter.getSelectedPositions();
        // Sorting makes songs follow the grid order rather than the order of selection: picking
        // positions 4 then 1 queues genre 1's songs first.
        Collections.sort(selectedPositions);
        for (int i = 0; i<selectedPositions.size();i++){

            long genreId = genres.get(selectedPositions.get(i)).getGenreId();

            // Each genre's songs use the sort type and order from preferences.
            AppData.currentSongs.addAll(AppData.getGenreSongs(getActivity(), genreId, AppData.getSortOrder(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity()))));

        }
        // With no songs collected, playback is not started, but selection mode is still closed
        // below.
        if (AppData.currentSongs !=null && !AppData.currentSongs.isEmpty()) {

            if (isShuffle){
                // Shuffles the combined list across all selected genres.
                Collections.shuffle(AppData.currentSongs);
            }

            AppData.playPosition = 0;
            AppData.resumePlayback = false;
            Intent playIntent = new Intent(getActivity(), Play.class);
            startActivity(playIntent);
        }
        ((MainActivity) getActivity()).closeSelectionMode();

    }

}
