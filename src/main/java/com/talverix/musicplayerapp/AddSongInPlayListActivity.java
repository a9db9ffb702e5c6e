/*
 * Lets the user tick songs from the shared AppData.allSongs list and add them to a playlist:
 * either a target given by the launching intent, or one chosen or created in a dialog. onCreate
 * reads the target id, builds the song list through loadSongs, and sets up three reusable dialogs
 * (sort, add to playlist, save new playlist) whose buttons all route to the single onClick
 * dispatcher. Ticks live in the isSelected flag of the Song objects held by songAdapter.songs, and
 * all three add paths scan that list. These objects are the shared AppData objects except while
 * searching, when filterSongs shows copies and loadSongs merges their ticks back on the next
 * reload. Sorting reads and writes the sort type and order in Preferences, and a newly created
 * playlist is appended to the static AppData playlist lists.
 */
package com.talverix.musicplayerapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Playlist;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.adapters.PlaylistAdapter;
import com.talverix.musicplayerapp.adapters.SongAdapter;
import com.talverix.musicplayerapp.loaders.PlaylistLoader;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.artist.PlaylistFragment;
import com.talverix.musicplayerapp.media.MediaLoader;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.playlist.PlaylistSongAdder;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Serves as the click listener for its own buttons and for the buttons inside the three dialogs;
 * onClick tells them apart by view id.
 */
public class AddSongInPlayListActivity extends AppCompatActivity implements View.OnClickListener{

    private LinearLayout sortHolder;
    private ImageView sortBackground;
    /**
     * The list currently handed to songAdapter. loadSongs fills it with the shared
     * AppData.allSongs objects, filterSongs replaces it with copies, and applySort reorders it or,
     * for most played, replaces it. It stays null when storage permission is missing.
     */
    private ArrayList<Song> songs;

    private RelativeLayout mainLayout;

    /**
     * Rows of the add-to-playlist dialog: index 0 is the synthetic create entry with id -7,
     * followed by one copy of each device playlist, so a dialog position is used directly as an
     * index into this list.
     */
    private List<Playlist> playlists;

    /**
     * Target playlist from the intent. Every check is > 0, so 0 (the default when the extra is
     * missing) or any negative value means no target, and the Add button then opens the playlist
     * chooser instead.
     */
    private long playlistId=0;
    private String selectedPlaylistName;

    private ImageView playlistDialogBackground;

    private RecyclerView songListView;
    private SongAdapter songAdapter;

    private ImageView backButton, toolbarBackButton;

    private ImageView sortButton;
    private ImageView searchCloseButton;
    private ImageView searchButton;

    private RelativeLayout topBar;
    private RelativeLayout searchBar;

    private LinearLayout playlistMenu;
    private ImageView addToPlaylistBackground;
    private RecyclerView playlistView;
    private PlaylistAdapter playlistAdapter;

    private ImageView savePlaylistBackground;
    private LinearLayout createPlaylistLayout;

    private Dialog sortDialog;
    private Dialog savePlaylistDialog;
    private Dialog addToPlaylistDialog;

    private RadioButton sortByName;
    private RadioButton sortByAlbum;
    private RadioButton sortByArtist;
    private RadioButton sortByDateAdded;
    private RadioButton sortByMostPlayed;
    private RadioButton sortAscending;
    private RadioButton sortDescending;

    private TextView sortHeading;
    private TextView sortDoneButton;
    private TextView sortCancelButton;

    private EditText searchEditText;

    private TextView addButton;
    private TextView addToPlaylistHeading;

    private TextView headerTitle;
    private TextView albumNameView;

    private TextView savePlaylistHeading, savePlaylistNameLabel;
    private TextView savePlaylistCancelButton, savePlaylistDoneButton;

    private EditText playlistNameInput;

    /**
     * Background from Preferences, applied to the main layout and to each dialog's image view
     * before any blur is drawn over it.
     */
    private int backgroundResId=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_song_in_play_list);

        // The name is only read when playlistId is positive, to fill in the Add button label.
        if (getIntent().hasExtra("selectedPlaylistName")){
            selectedPlaylistName = getIntent().getStringExtra("selectedPlaylistName");
        }

        playlistId = getIntent().getLongExtra("selectedPlaylistId", 0);

        backgroundResId = (new Preferences().getBackgroundResource(this));

        songListView = (RecyclerView)findViewById(R.id.rvSongList);
        songListView.setLayoutManager(new MyLinearLayoutManager(this));

        addButton = (TextView)findViewById(R.id.tvAdd);
        headerTitle = (TextView)findViewById(R.id.album_name);

        mainLayout = (RelativeLayout)findViewById(R.id.rlMain);

        searchButton = (ImageView)findViewById(R.id.searchView);
        topBar = (RelativeLayout)findViewById(R.id.rlTopBar);

        mainLayout.setBackgroundResource(backgroundResId);

        addButton.setOnClickListener(this);

        // With a target, say id 12 and name Road, the label is the add_to_named_playlist format
        // filled with Road; without one the button shows Continue_ and leads to the chooser
        // dialog.
        if ( playlistId > 0 ){
            addButton.setText(String.format(getResources().getString(R.string.add_to_named_playlist), selectedPlaylistName));
        }else{
            addButton.setText(getResources().getString(R.string.Continue_));
        }

        albumNameView = (TextView)findViewById(R.id.album_name);

        backButton = (ImageView)findViewById(R.id.btn_back);
        toolbarBackButton = (ImageView)findViewById(R.id.btnBack);
        sortButton = (ImageView)findViewById(R.id.btn_sort);

        sortButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        toolbarBackButton.setOnClickListener(this);

        searchEditText = (EditText)findViewById(R.id.et_search_text);
        searchCloseButton = (ImageView)findViewById(R.id.btn_search_close);
        searchBar = (RelativeLayout)findViewById(R.id.rlTopBarSearch);

        searchCloseButton.setOnClickListener(this);

        // Enter on key down hides the keyboard and returns true, so the key goes no further. Every
        // other key, and the key-up event, returns false and reaches the EditText as usual.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode){
                        case KeyEvent.KEYCODE_ENTER:
                            Objects.requireNonNull((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                            return true;
                    }
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE keeps the close button's space in the layout while hiding it whenever
                // the field is empty.
                if (searchEditText.getText().toString().length()>0){
                    searchCloseButton.setVisibility(View.VISIBLE);
                }else{
                    searchCloseButton.setVisibility(View.INVISIBLE);
                }
                // Runs on every edit, including the setText("") calls in onBackPressed and
                // onClick. filterSongs reloads from the full list each time, so filters never
                // stack. An empty filter matches every title, so clearing the text lists all songs
                // again, as copies.
                filterSongs(searchEditText.getText().toString());
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search mode is marked by topBar being GONE, which onBackPressed tests.
                topBar.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                Objects.requireNonNull((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
            }
        });

        // When permission is missing, loadSongs leaves songs null and the else branch runs. Its
        // empty adapter is not set on the list, but it keeps songAdapter non-null for the handlers
        // that read songAdapter.songs.
        loadSongs();
        if(songs != null && !songs.isEmpty()){
            songAdapter = new SongAdapter(AddSongInPlayListActivity.this, songs);
            songListView.setAdapter(songAdapter);
        }else{
            songAdapter = new SongAdapter(AddSongInPlayListActivity.this, new ArrayList<Song>());
            Toast.makeText(this, "No Songs found to add in playlist", Toast.LENGTH_SHORT).show();
        }

        songListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only a downward scroll step larger than 10 pixels hides the keyboard; small or
                // upward moves leave it. searchButton is passed only as a view in this window,
                // whose token hideKeyBoard needs.
                if(dy>10){
                    hideKeyBoard(searchButton);
                }
            }
        });

        // The three dialogs are built once here and reused. onClick and the playlist listener only
        // show and dismiss them, so their views keep state such as radio checks and typed names
        // between showings.
        sortDialog = new Dialog(this);
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setContentView(R.layout.sort_type);

        sortHolder = (LinearLayout)sortDialog.findViewById(R.id.Sort_holder);
        sortBackground = (ImageView)sortDialog.findViewById(R.id.imgView);
        sortBackground.setBackgroundResource(backgroundResId);

        sortHeading = (TextView) sortDialog.findViewById(R.id.tv_sort_heading);
        sortByName = (RadioButton)sortDialog.findViewById(R.id.sort_by_name);
        sortByArtist = (RadioButton)sortDialog.findViewById(R.id.sort_by_artist);
        sortByAlbum = (RadioButton)sortDialog.findViewById(R.id.sort_by_album);
        sortByMostPlayed = (RadioButton)sortDialog.findViewById(R.id.sort_by_most_played);
        sortByDateAdded = (RadioButton)sortDialog.findViewById(R.id.sort_by_date_added);
        sortAscending = (RadioButton)sortDialog.findViewById(R.id.sort_by_assending);
        sortDescending = (RadioButton)sortDialog.findViewById(R.id.sort_by_descending);
        sortDoneButton = (TextView)sortDialog.findViewById(R.id.btn_sort_done);
        sortCancelButton = (TextView)sortDialog.findViewById(R.id.btn_sort_cancel);

        sortDoneButton.setOnClickListener(this);
        sortCancelButton.setOnClickListener(this);

        sortHeading.setText(getResources().getString(R.string.Sort));
        sortByName.setText(getResources().getString(R.string.Title));
        sortByArtist.setText(getResources().getString(R.string.artists));
        sortByAlbum.setText(getResources().getString(R.string.albums));
        sortByDateAdded.setText(getResources().getString(R.string.Date_added));

        sortAscending.setText(getResources().getString(R.string.Short_in_Ascending_Order));
        // Checks the radio buttons that match the stored sort type and order, so the dialog opens
        // on the current choice.
        updateSortOptions();
        sortDescending.setText(getResources().getString(R.string.Short_in_descending_Order));

        sortDoneButton.setText(getResources().getString(R.string.Done));
        sortCancelButton.setText(getResources().getString(R.string.Cancel));

        savePlaylistDialog = new Dialog(this);
        savePlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        savePlaylistDialog.setContentView(R.layout.save_play_list);

        savePlaylistHeading = (TextView) savePlaylistDialog.findViewById(R.id.save_playlis_as_heading);
        savePlaylistHeading.setText(getResources().getString(R.string.Save_Playlist_as));
        savePlaylistBackground = (ImageView) savePlaylistDialog.findViewById(R.id.imgView);
        savePlaylistBackground.setBackgroundResource(backgroundResId);
        savePlaylistNameLabel = (TextView) savePlaylistDialog.findViewById(R.id.save_playlist_name);
        savePlaylistNameLabel.setText(getResources().getString(R.string.Name));
        createPlaylistLayout = (LinearLayout) savePlaylistDialog.findViewById(R.id.create_new_playlist);
        playlistNameInput = (EditText) savePlaylistDialog.findViewById(R.id.et_play_list_name);
        savePlaylistCancelButton = (TextView) savePlaylistDialog.findViewById(R.id.btn_playlist_cancel);
        savePlaylistDoneButton = (TextView) savePlaylistDialog.findViewById(R.id.btn_playlist_done);

        savePlaylistDoneButton.setText(getResources().getString(R.string.Done));
        savePlaylistCancelButton.setText(getResources().getString(R.string.Cancel));

        savePlaylistCancelButton.setOnClickListener(this);
        savePlaylistDoneButton.setOnClickListener(this);

        addToPlaylistDialog = new Dialog(this);
        addToPlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addToPlaylistDialog.setContentView(R.layout.add_to_playlist);

        addToPlaylistHeading = (TextView)addToPlaylistDialog.findViewById(R.id.add_to_playList_heading);
        addToPlaylistHeading.setText(getResources().getString(R.string.Add_to_Playlist));
        playlistMenu = (LinearLayout)addToPlaylistDialog.findViewById(R.id.play_list_menu);
        // Same id in the same dialog, so this and playlistDialogBackground find the same image
        // view. It receives the background set below and the blur drawn in the tvAdd branch.
        addToPlaylistBackground = (ImageView)addToPlaylistDialog.findViewById(R.id.imgView);
        playlistView = (RecyclerView)addToPlaylistDialog.findViewById(R.id.play_list_view);
        playlistDialogBackground = (ImageView)addToPlaylistDialog.findViewById(R.id.imgView);
        playlistDialogBackground.setBackgroundResource(backgroundResId);

        // Without storage permission the app is sent back to MainActivity. finish() does not end
        // onCreate, so the remaining setup still runs.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            loadPlaylists();
        }else{
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        playlistAdapter = new PlaylistAdapter(this, playlists, false);

        // Tapping an existing playlist merges the ticked songs into it; with none ticked, nothing
        // happens and the dialog stays open.
        playlistAdapter.setOnPlaylistClickListener(new PlaylistAdapter.PlaylistClickListener() {
            @Override
            public void onPlaylistClick(View v, int position) {
                // the first entry is the "create playlist" item
                if(position==0){
                    addToPlaylistDialog.dismiss();
                    // blur the screen into the dialog background
                    jp.wasabeef.blurry.Blurry.with(AddSongInPlayListActivity.this).radius(7).sampling(8).async().capture(mainLayout).into(savePlaylistBackground);
                    savePlaylistDialog.show();
                }else{
                    List<Song> arr =  new ArrayList<>();

                    for (int i=0;i<songAdapter.songs.size();i++){
                        if (songAdapter.songs.get(i).isSelected){
                            arr.add(songAdapter.songs.get(i));
                        }
                    }

                    if(!arr.isEmpty()){
                        long id = playlists.get(position).id;

                        // Current members are loaded and the ticked songs appended, then
                        // duplicates by id are removed keeping the first, so the id array holds
                        // both old and new members. For members [5, 9] and ticked [9, 14], the
                        // list [5, 9, 9, 14] becomes [5, 9, 14].
                        List<Song> songList = PlaylistSongLoader.getPlaylistSongs(AddSongInPlayListActivity.this, id, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
                        if (songList == null){
                            songList = new ArrayList<>();
                        }
                        songList.addAll(arr);

                        // drop songs with the same id
                        for (int i = 0; i < songList.size(); i++) {
                            for (int j = i + 1; j < songList.size(); j++) {
                                if (songList.get(i).getId() == songList.get(j).getId()) {
                                    // After a removal the next song shifts into index j, so j is
                                    // stepped back to test that song too.
                                    songList.remove(j);
                                    j--;
                                }
                            }
                        }

                        if (songList.size()>0){
                            long[] ids = new long[songList.size()];
                            for (int k=0; k<songList.size(); k++) {
                                ids[k] = songList.get(k).getId();
                            }
                            PlaylistSongAdder.addToPlaylist(AddSongInPlayListActivity.this, ids, id);
                        }
                        addToPlaylistDialog.dismiss();
                        Toast.makeText(AddSongInPlayListActivity.this, "Songs added to playlist",Toast.LENGTH_SHORT).show();
                        // This path finishes without setResult, unlike the direct add in onClick,
                        // which reports RESULT_OK.
                        finish();
                    }
                }
            }
        });
        playlistView.setAdapter(playlistAdapter);
        playlistView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.songs = null;
    }

    @Override
    public void onBackPressed() {
        // A GONE top bar means search mode is open, so back closes the search instead of leaving.
        // Clearing the text runs filterSongs(""), which puts every song back in the list, shown as
        // copies.
        if(topBar.getVisibility()==View.GONE){
            searchEditText.setText("");
            topBar.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            Objects.requireNonNull((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        Dialog dialog;
        switch (view.getId()){
            case R.id.btn_back:
                // The toolbar arrow follows the same rule as the system back key, closing search
                // first.
                onBackPressed();
                break;
            case R.id.btnBack:
                Objects.requireNonNull((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                searchEditText.setText("");
                topBar.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.GONE);
                // loadSongs recomputes isSelected from playlist membership, so any selections made
                // while searching would be lost, but a reload keeps the ticks the user made.
                loadSongs();
                // Clearing the text above already ran filterSongs with an empty filter, leaving
                // the adapter on copies of every song. This reload swaps it back to the shared
                // AppData.allSongs objects, with the ticks carried over from those copies.
                songAdapter.updateList(songs);
                break;
            case R.id.btn_search_close:
                // Clearing the text refilters to all songs but leaves the search bar open.
                searchEditText.setText("");
                break;
            case R.id.btn_sort:
                // blur the screen into the dialog background
                jp.wasabeef.blurry.Blurry.with(this).radius(7).sampling(8).async().capture(mainLayout).into(sortBackground);
                dialog = sortDialog;
                dialog.show();
                break;
            case R.id.btn_sort_cancel:
                sortDialog.dismiss();
                // Resets the order radios from Preferences, discarding checks changed since the
                // dialog opened; updateSortOptions then does the same for the type radios.
                if (Preferences.getSongSortOrder(this)==1){
                    sortAscending.setChecked(true);
                    sortDescending.setChecked(false);
                }else{
                    sortAscending.setChecked(false);
                    sortDescending.setChecked(true);
                }
                updateSortOptions();
                break;
            case R.id.btn_sort_done:
                // The stored type and order are only starting values: applySort overrides them
                // from whichever radio buttons are checked and saves the new choice.
                applySort( Preferences.getSongSortType(this), Preferences.getSongSortOrder(this)  );
                dialog= sortDialog;
                dialog.dismiss();
                break;
            case R.id.tvAdd:
                List<Song> arr = new ArrayList<>();
                for (int i=0;i<songAdapter.songs.size();i++){
                    if (songAdapter.songs.get(i).isSelected){
                        arr.add(songAdapter.songs.get(i));
                    }
                }
                if(!arr.isEmpty()){
                    if ( playlistId > 0 ){
                        // Because loadSongs pre-ticks the target's current members, the ids passed
                        // on include them unless the user unticked them. For example, members [5,
                        // 9] plus a new tick on 14 give [5, 9, 14].
                        List<Song> list = new ArrayList<>(arr);

                        // drop songs with the same id
                        for (int i = 0; i < list.size(); i++) {
                            for (int j = i + 1; j < list.size(); j++) {
                                if (list.get(i).getId() == list.get(j).getId()) {
                                    list.remove(j);
                                    j--;
                                }
                            }
                        }

                        if (list.size()>0){
                            long[] ids = new long[list.size()];
                            for (int k=0; k<list.size(); k++) {
                                ids[k] = list.get(k).getId();
                            }
                            PlaylistSongAdder.addToPlaylist(this, ids, playlistId);
                        }

                        Toast.makeText(this, "Songs added to playlist",Toast.LENGTH_SHORT).show();
                        // RESULT_OK tells the launching activity that songs were added. With
                        // nothing ticked, the toast branch below keeps the screen open and sets no
                        // result.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }else{
                        // blur the screen into the dialog background
                        jp.wasabeef.blurry.Blurry.with(this).radius(7).sampling(8).async().capture(mainLayout).into(addToPlaylistBackground);
                        dialog = addToPlaylistDialog;
                        dialog.show();
                    }
                }else{
                    Toast.makeText(this, "Please select at least single song to add", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_playlist_cancel:
                Log.e("Case"," 29");
                dialog = savePlaylistDialog;
                dialog.dismiss();
                break;
            case R.id.btn_playlist_done:
                // -5 means no name was entered, -1 means creation failed
                long playlist_id = -5;
                // If getText() were null, playlist_id would stay -5 and the code would skip
                // straight to dismissing and finishing.
                if ( playlistNameInput.getText() != null ) {
                    String name = playlistNameInput.getText().toString().trim();
                    // A name of only spaces trims to empty: the toast shows and break leaves the
                    // dialog open for another try.
                    if (!name.isEmpty()) {
                        playlist_id = PlaylistCreator.createPlaylist(this, name);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.PlayList_Name_cannot_be_empty), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // Only a real id gets this work. A failed creation (-1) still
                // falls through to the dismiss and finish below.
                if ( playlist_id != -5 && playlist_id != -1 ){
                    // The playlist screen's static adapter is told to refresh; then the new
                    // playlist is fetched by id and appended to both static AppData lists and to
                    // this screen's rows.
                    PlaylistFragment.playlistAdapter.notifyDataSetChanged();
                    Playlist playlist = PlaylistLoader.getPlaylist(this, playlist_id);
                    AppData.allPlaylists.add(playlist);
                    AppData.userPlaylists.add(playlist);
                    playlists.add(playlist);

                    List<Song> arr_list =  new ArrayList<>();

                    for (int i=0;i<songAdapter.songs.size();i++){
                        if (songAdapter.songs.get(i).isSelected){
                            arr_list.add(songAdapter.songs.get(i));
                        }
                    }

                    // Unlike the other two add paths, the ticked ids go to addToPlaylist without a
                    // duplicate pass.
                    if(!arr_list.isEmpty()){
                        long[] ids = new long[arr_list.size()];
                        for (int k=0; k<arr_list.size(); k++) {
                            ids[k] = arr_list.get(k).getId();
                        }
                        PlaylistSongAdder.addToPlaylist(this, ids, playlist_id);
                    }
                }

                savePlaylistDialog.dismiss();
                Toast.makeText(this, "Songs added to playlist", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

    /**
     * A null view does nothing; otherwise the keyboard is hidden for the window the view belongs
     * to. A null input service makes requireNonNull throw.
     */
    public static void hideKeyBoard(View v) {
        if (v != null) {
            final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            Objects.requireNonNull(imm).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void loadPlaylists(){
        List<Playlist> list = new ArrayList<>(PlaylistLoader.getPlaylists(this, false));

        // Rebuilt from scratch on each call: the create entry first, then the device playlists.
        if(playlists == null){
            playlists = new ArrayList<>();
        }else{
            playlists.clear();
        }
        // Id -7 marks the create entry, which has to sit at index 0 because the dialog listener
        // treats position 0 as create.
        playlists.add(new Playlist(-7, getResources().getString(R.string.Create_Playlist)));

        if(list.size()>0){
            for (int i=0;i<list.size();i++){
                // Each playlist is copied with only its id, name and date added carried over.
                Playlist pl = new Playlist(list.get(i).id, list.get(i).name);
                pl.setDateAdded(list.get(i).getDateAdded());
                playlists.add(pl);
            }
        }
    }

    private void updateSortOptions(){
        // Maps the stored type to radios: 1 title, 2 artist, 3 album, 5 date added, 6 most played.
        // Any other value, including 4, which has no radio, checks title. Exactly one type radio
        // ends up checked.
        if (Preferences.getSongSortType(this)==1){
            sortByName.setChecked(true);
            sortByArtist.setChecked(false);
            sortByAlbum.setChecked(false);
            sortByDateAdded.setChecked(false);
            sortByMostPlayed.setChecked(false);
        }else if (Preferences.getSongSortType(this)==2){
            sortByName.setChecked(false);
            sortByArtist.setChecked(true);
            sortByAlbum.setChecked(false);
            sortByDateAdded.setChecked(false);
            sortByMostPlayed.setChecked(false);
        }else if (Preferences.getSongSortType(this)==3){
            sortByName.setChecked(false);
            sortByArtist.setChecked(false);
            sortByAlbum.setChecked(true);
            sortByDateAdded.setChecked(false);
            sortByMostPlayed.setChecked(false);
        }else if (Preferences.getSongSortType(this)==5){
            sortByName.setChecked(false);
            sortByArtist.setChecked(false);
            sortByAlbum.setChecked(false);
            sortByDateAdded.setChecked(true);
            sortByMostPlayed.setChecked(false);
        }else if(Preferences.getSongSortType(this)==6){
            sortByName.setChecked(false);
            sortByArtist.setChecked(false);
            sortByAlbum.setChecked(false);
            sortByDateAdded.setChecked(false);
            sortByMostPlayed.setChecked(true);
        }else{
            sortByName.setChecked(true);
            sortByArtist.setChecked(false);
            sortByAlbum.setChecked(false);
            sortByDateAdded.setChecked(false);
            sortByMostPlayed.setChecked(false);
        }
        // Order 1 checks ascending; any other value checks descending.
        if (Preferences.getSongSortOrder(this)==1){
            sortAscending.setChecked(true);
            sortDescending.setChecked(false);
        }else{
            sortAscending.setChecked(false);
            sortDescending.setChecked(true);
        }
    }

    /**
     * Leaves songs untouched when storage permission is missing, so on the first call it stays
     * null. With a target playlist the source is AppData.allSongs with current members pre-selected;
     * without one it is AppData.allSongs with every song deselected. A reload (search, sort) keeps
     * the user's ticks instead: those of the rows shown, which are copies while searching, and those
     * the shared songs hold for the rows a search hides. If AppData.allSongs is null or empty, songs
     * ends up empty.
     */
    private void loadSongs(){
        if ( (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ) {
            // On a reload, the ticks to keep: the shared songs' ones, changed by the rows shown.
            List<Song> shown = songs;
            // Example: shared songs 1, 2 and 3 with 1 ticked, and a search showing copies of 1
            // unticked and 2 ticked. The first loop gives {1}; the second adds 2 and removes 1,
            // leaving {2}. On the first call shown is null and ticked stays empty.
            Set<Long> ticked = new HashSet<>();
            if ( shown != null ) {
                for (Song s : AppData.allSongs) {
                    if (s.isSelected) {
                        ticked.add(s.getId());
                    }
                }
                for (Song s : shown) {
                    if (s.isSelected) {
                        ticked.add(s.getId());
                    } else {
                        ticked.remove(s.getId());
                    }
                }
            }
            // Built as a new list, so sorting it later never reorders AppData.allSongs. It holds
            // the same Song objects, though, so setting isSelected here changes them in the shared
            // list too.
            songs = new ArrayList<>();

            List<Song> extraSongs;
            // Members are only needed with a target playlist; a null result from the loader is
            // handled like an empty one below.
            if ( playlistId > 0 ) {
                extraSongs = PlaylistSongLoader.getPlaylistSongs(this, playlistId, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
            } else {
                extraSongs = new ArrayList<>();
            }

            if((AppData.allSongs!=null) && !AppData.allSongs.isEmpty()){
                if ( extraSongs != null && !extraSongs.isEmpty() ){
                    // pre-select the songs that are already in the playlist
                    for (int i=0;i<AppData.allSongs.size();i++){
                        Song s = AppData.allSongs.get(i);
                        boolean found = false;
                        for (int j=0;j<extraSongs.size();j++){
                            // Matches by id, with a linear scan of the members for each song.
                            if ( extraSongs.get(j).getId() == s.getId() ){
                                found = true;
                                break;
                            }
                        }
                        if ( found ){
                            s.isSelected = true;
                        } else {
                            s.isSelected = false;
                        }
                        songs.add(s);
                    }
                } else {
                    // Reached with no target, or with a target that has no members: every shared
                    // song is unticked and listed in AppData order.
                    if ( playlistId > 0 ) {
                        for (int i = 0; i < AppData.allSongs.size(); i++) {
                            Song s = AppData.allSongs.get(i);
                            s.isSelected = false;
                            songs.add(s);
                        }
                    } else {
                        for (int i = 0; i < AppData.allSongs.size(); i++) {
                            Song s = AppData.allSongs.get(i);
                            s.isSelected = false;
                            songs.add(s);
                        }
                    }
                }
            }
            // On a reload, the merged ticks overwrite the membership pre-selection made above, so
            // membership decides the ticks only on the first load.
            if ( shown != null ) {
                for (Song s : songs) {
                    s.isSelected = ticked.contains(s.getId());
                }
            }
        }
    }

    private void filterSongs(String filter) {
        // Starts from a fresh reload, which also merges ticks from the rows shown before this
        // keystroke, so the filter always runs over every song. If the reload yields no songs, the
        // adapter is left as it was.
        loadSongs();
        if (!songs.isEmpty()) {
            List<Song> temp = new ArrayList<Song>();
            temp.addAll(songs);
            songs = new ArrayList<Song>();
            for (int i = 0; i < temp.size(); i++) {
                Song song = temp.get(i);
                String title = song.getTitle();

                try{
                    // Case-insensitive substring match on the title. For title "Hello World" and
                    // filter "wor", start is 6 and end is 6 + 3 = 9; an empty filter gives start 0
                    // and end 0 for every title.
                    if(title.toLowerCase().contains(filter.toLowerCase())){
                        final int start = title.toLowerCase().indexOf(filter.toLowerCase());
                        final int end = start + filter.length();
                        if (start != -1){
                            // New Song objects carrying the match range are added, so ticks made
                            // on filtered rows stay off the shared objects until the next
                            // loadSongs merges them.
                            songs.add(new Song(song.getId(), title, start, end, song.getArtist(), song.getAlbum(), song.getGenre(), song.getLength(), song.getDateAdded(), song.getData(),song.getAlbumId(),song.getSize(),song.getArtistId()));
                        }else{
                            songs.add(new Song(song.getId(), title, 0, 0, song.getArtist(), song.getAlbum(), song.getGenre(), song.getLength(), song.getDateAdded(), song.getData(),song.getAlbumId(),song.getSize(),song.getArtistId()));
                        }
                        // the copy keeps the song's tick
                        songs.get(songs.size() - 1).isSelected = song.isSelected;
                    }
                }catch (Exception e){
                    // A null title throws inside the try, and that song is left out of the
                    // results.
                    e.printStackTrace();
                }
            }
            songAdapter.updateList(songs);
        }
    }

    private void applySort(int sortingOption, int sortingType){
        // A stored type of 6 means songs may have been replaced by the most-played list, so it is
        // emptied and rebuilt from AppData.allSongs first. Because it was cleared, the reload
        // takes its ticks from the shared songs alone.
        if (Preferences.getSongSortType(this)==6){
            songs.clear();
            loadSongs();
        }
        // Each checked type radio overrides the passed-in option and is saved, except most played,
        // which case 6 saves only when that list is not empty. If no radio is checked, the stored
        // value passed in is used.
        if(sortByName.isChecked()){
            sortingOption = 1;
            Preferences.setSongSortType(this, sortingOption);
        }
        if(sortByArtist.isChecked()){
            sortingOption = 2;
            Preferences.setSongSortType(this, sortingOption);
        }
        if(sortByAlbum.isChecked()){
            sortingOption = 3;
            Preferences.setSongSortType(this, sortingOption);
        }
        if(sortByDateAdded.isChecked()){
            sortingOption = 5;
            Preferences.setSongSortType(this, sortingOption);
        }
        if(sortByMostPlayed.isChecked()){
            sortingOption = 6;
        }

        // Order 1 is ascending and 2 descending, each saved from its radio.
        if (sortAscending.isChecked()){
            sortingType = 1;
            Preferences.setSongSortOrder(this, sortingType);
        }
        if (sortDescending.isChecked()){
            sortingType = 2;
            Preferences.setSongSortOrder(this, sortingType);
        }

        // Sorting works in place on songs, which while searching holds the filtered copies.
        if (!songs.isEmpty()){
            switch (sortingOption){
                case 1:
                    if (sortingType==1){
                        Collections.sort(songs, new Comparator<Song>() {
                            @Override
                            public int compare(Song song1, Song song2) {
                                // Titles are compared lowercased, so case does not separate names;
                                // the descending comparator swaps the arguments.
                                return song1.getTitle().toLowerCase().compareTo(song2.getTitle().toLowerCase());
                            }
                        });
                    }else{
                        Collections.sort(songs, new Comparator<Song>() {
                            @Override
                            public int compare(Song song1, Song song2) {
                                return song2.getTitle().toLowerCase().compareTo(song1.getTitle().toLowerCase());
                            }
                        });
                    }
                    break;
                case 2:
                    if (sortingType==1){
                        Collections.sort(songs, new Comparator<Song>() {
                            @Override
                            public int compare(Song song1, Song song2) {
                                return song1.getArtist().toLowerCase().compareTo(song2.getArtist().toLowerCase());
                            }
                        });
                    }else{
                        Collections.sort(songs, new Comparator<Song>() {
                            @Override
                            public int compare(Song song1, Song song2) {
                                return song2.getArtist().toLowerCase().compareTo(song1.getArtist().toLowerCase());
                            }
                        });
                    }
                    break;
                case 3:
                    if (sortingType==1){
                        Collections.sort(songs, new Comparator<Song>() {
                            @Override
                            public int compare(Song song1, Song song2) {
                                // Songs or albums that are null compare as smaller, and the
                                // descending comparator keeps the same null handling, so they come
                                // first in both orders; two nulls tie.
                                if (song1!=null && song1.getAlbum()!=null){
                                    if (song2!=null && song2.getAlbum()!=null){
                                        return song1.getAlbum().toLowerCase().compareTo(song2.getAlbum().toLowerCase());
                                    }else{
                                        return 1;
                                    }
                                }else{
                                    if (song2==null || song2.getAlbum()==null){
                                        return 0;
                                    }
                                    return -1;
                                }
                            }
                        });
                    }else{
                        Collections.sort(songs, new Comparator<Song>() {
                            @Override
                            public int compare(Song song1, Song song2) {
                                if (song1!=null && song1.getAlbum()!=null){
                                    if (song2!=null && song2.getAlbum()!=null){
                                        return song2.getAlbum().toLowerCase().compareTo(song1.getAlbum().toLowerCase());
                                    }else{
                                        return 1;
                                    }
                                }else{
                                    if (song2==null || song2.getAlbum()==null){
                                        return 0;
                                    }
                                    return -1;
                                }
                            }
                        });
                    }
                    break;
                case 4:
                    if (sortingType==1){
                        Collections.sort(songs, new Comparator<Song>() {
                            @Override
                            public int compare(Song song1, Song song2) {
                                // Orders by length, shortest first; no radio sets option 4 in this
                                // method, so only a passed-in 4 reaches here.
                                Long length1 = song1.getLength();
                                Long length2 = song2.getLength();

                                if(length1 > length2){
                                    return 1;
                                }
                                else if(length1 < length2){
                                    return -1;
                                }
                                else{
                                    return 0;
                                }
                            }
                        });
                    }else{
                        // The parameters are named in reverse, so this comparator puts the longest
                        // songs first.
                        Collections.sort(songs, new Comparator<Song>() {
                            @Override
                            public int compare(Song song2, Song song1) {

                                Long length2 = song1.getLength();
                                Long length1 = song2.getLength();

                                if(length2 > length1){
                                    return 1;
                                }
                                else if(length2 < length1){
                                    return -1;
                                }
                                else{
                                    return 0;
                                }
                            }
                        });

                    }
                    break;
                case 5:
                    if (sortingType==1){
                        Collections.sort(songs, new Comparator<Song>() {
                            @Override
                            public int compare(Song song1, Song song2) {
                                // Ascending by the date-added value's own compareTo.
                                return song1.getDateAdded().compareTo(song2.getDateAdded());
                            }
                        });
                    }else{
                        Collections.sort(songs, new Comparator<Song>() {
                            @Override
                            public int compare(Song song1, Song song2) {
                                return song2.getDateAdded().compareTo(song1.getDateAdded());
                            }
                        });
                    }
                    break;
                case 6:
                    List<Song> list = new ArrayList<>();
                    // Any failure while loading most played is printed and leaves the list empty,
                    // which the toast branch reports, with songs unchanged.
                    try{
                        MediaLoader mediaLoader = new MediaLoader();
                        list.addAll(mediaLoader.getMostPlayedSongs(this));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (list.size()>0){
                        songs.clear();
                        songs.addAll(list);
                        // Type 6 is saved only here, after the list has loaded, so a failed
                        // attempt keeps the previously stored type.
                        Preferences.setSongSortType(this, 6);
                    }else{
                        Toast.makeText(this, "Most Played List Not Available", Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
            // The adapter is refreshed only when songs is non-empty; an empty list skips both the
            // sort and the update.
            songAdapter.updateList(songs);
        }
    }
}
