package com.talverix.musicplayerapp;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.artist.AlbumsFragment;
import com.talverix.musicplayerapp.artist.ArtistFragment;
import com.talverix.musicplayerapp.artist.GenresFragment;
import com.talverix.musicplayerapp.artist.MyFilesFragment;
import com.talverix.musicplayerapp.artist.PlaylistFragment;
import com.talverix.musicplayerapp.artist.SongsFragment;
import com.talverix.musicplayerapp.listeners.MainTabListener;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.LocaleHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * The main screen: the library's tabs in a pager, and the selection bar that a long press on a
 * tab's row opens. The bar shows the count and the actions of the current tab, and hands each
 * action to that tab.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /** Set after an edit, read by the tabs that list what changed, which then reload. */
    public static boolean reloadSongs, needsReload, artistsChanged, refreshAlbumList;
    /**
     * needsReload is read by the Artists and the Albums tab alike, and the first to read it clears
     * it; so it is handed to each of them in turn, as it is shown or resumed.
     */
    private final Set<Fragment> reloadsOwed = new HashSet<>();

    private final Fragment[] tabs = {SongsFragment.newInstance(), ArtistFragment.newInstance(), AlbumsFragment.newInstance(),
            GenresFragment.newInstance(), PlaylistFragment.newInstance(), MyFilesFragment.newInstance()};
    private static final int[] TITLES = {R.string.tab_songs, R.string.artists, R.string.albums, R.string.tab_genres,
            R.string.tab_playlists, R.string.tab_my_files};
    private static final int[] ACTIONS = {R.id.selection_play, R.id.selection_shuffle, R.id.selection_play_next,
            R.id.selection_add_to_queue, R.id.selection_add_to_playlist, R.id.selection_delete, R.id.selection_share,
            R.id.selection_ringtone, R.id.selection_close};

    private ViewPager viewPager;
    private View selectionBar;
    private MainTabListener tabListener;
    private boolean singleSelection;
    /** The tab whose rows are selected; the pager may already show another. */
    private Fragment selectionTab;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(tabs.length);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }

            /** Runs before the tab that comes into view is told so, which is when it reloads. */
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                if (object != shownTab) {
                    shownTab = (Fragment) object;
                    handOnReload(shownTab);
                }
                super.setPrimaryItem(container, position, object);
            }

            private Fragment shownTab;
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                closeSelectionMode();
                // The Songs tab's mark that it gave the service its queue itself holds only on that
                // tab: a Play opened from another tab hands that tab's queue over.
                AppData.fromSongList = false;
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        selectionBar = findViewById(R.id.selection_bar);
        for (int id : ACTIONS) findViewById(id).setOnClickListener(this);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /** Runs before the tabs resume, which is when they reload too. */
    @Override
    protected void onResume() {
        handOnReload(currentTab());
        super.onResume();
    }

    /** Sets needsReload for tab alone if it still owes the reload that an edit asked for. */
    private void handOnReload(Fragment tab) {
        if (needsReload) {
            reloadsOwed.add(tabs[1]);
            reloadsOwed.add(tabs[2]);
        }
        needsReload = reloadsOwed.remove(tab);
    }

    public void setTabListener(MainTabListener tabListener) {
        this.tabListener = tabListener;
    }

    private Fragment currentTab() {
        return tabs[viewPager.getCurrentItem()];
    }

    /** A long press, or a tap while selecting, on row position of the current tab. */
    public void toggleSelection(int position) {
        Fragment tab = currentTab();
        selectionTab = tab;
        int count;
        if (tab instanceof SongsFragment) count = ((SongsFragment) tab).toggleSelection(position);
        else if (tab instanceof ArtistFragment) count = ((ArtistFragment) tab).toggleSelection(position);
        else if (tab instanceof AlbumsFragment) count = ((AlbumsFragment) tab).toggleSelection(position);
        else if (tab instanceof GenresFragment) count = ((GenresFragment) tab).toggleSelection(position);
        else if (tab instanceof PlaylistFragment) count = ((PlaylistFragment) tab).toggleSelection(position);
        else count = ((MyFilesFragment) tab).toggleSelection(position);
        if (count == 0) {
            closeSelectionMode();
            return;
        }
        ((TextView) findViewById(R.id.selection_count)).setText(count + " " + getString(R.string.selected));
        selectionBar.setVisibility(View.VISIBLE);
        showActions(tab, count);
    }

    /** Shows the actions that the tab's selection offers; the ringtone only for a single song. */
    private void showActions(Fragment tab, int count) {
        boolean songs = tab instanceof SongsFragment, files = tab instanceof MyFilesFragment;
        boolean groups = tab instanceof ArtistFragment || tab instanceof AlbumsFragment || tab instanceof GenresFragment;
        show(R.id.selection_shuffle, groups);
        show(R.id.selection_play_next, songs || files);
        show(R.id.selection_add_to_queue, songs || files);
        show(R.id.selection_add_to_playlist, songs || files);
        show(R.id.selection_delete, songs || tab instanceof PlaylistFragment);
        show(R.id.selection_share, songs || files);
        show(R.id.selection_ringtone, (songs || files) && count == 1 && singleSelection);
    }

    private void show(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** My files: whether the one selected row is a file (the ringtone can be set) or not. */
    public void setSingleSelection(boolean single) {
        singleSelection = single;
    }

    /** Songs tab: the actions for one song (ringtone, share) or for several (share). */
    public void updateSelectionMenu(boolean ringtone, boolean share, boolean shareSeveral) {
        singleSelection = ringtone;
        show(R.id.selection_ringtone, ringtone);
        show(R.id.selection_share, share || shareSeveral);
    }

    /** Ends the selection: hides the bar and clears the current tab's selection. */
    public void closeSelectionMode() {
        if (selectionBar == null || selectionBar.getVisibility() != View.VISIBLE) return;
        selectionBar.setVisibility(View.GONE);
        Fragment tab = selectionTab;
        if (tab instanceof SongsFragment) ((SongsFragment) tab).clearSelection();
        else if (tab instanceof ArtistFragment) ((ArtistFragment) tab).clearSelection();
        else if (tab instanceof AlbumsFragment) ((AlbumsFragment) tab).clearSelection();
        else if (tab instanceof GenresFragment) ((GenresFragment) tab).clearSelection();
        else if (tab instanceof PlaylistFragment) ((PlaylistFragment) tab).clearSelection();
        else ((MyFilesFragment) tab).clearSelection();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Fragment tab = selectionTab;
        if (id == R.id.selection_close) {
            closeSelectionMode();
        } else if (tab instanceof SongsFragment) {
            SongsFragment songs = (SongsFragment) tab;
            if (id == R.id.selection_play) songs.playSelectedSongs();
            else if (id == R.id.selection_play_next) songs.addSelectedToNext();
            else if (id == R.id.selection_add_to_queue) songs.addSelectedToQueue();
            else if (id == R.id.selection_add_to_playlist) songs.showAddToPlaylistDialog();
            else if (id == R.id.selection_delete) songs.showDeleteDialog();
            else if (id == R.id.selection_share) songs.showShareDialog();
            else if (id == R.id.selection_ringtone) songs.setAsRingtone();
        } else if (tab instanceof MyFilesFragment) {
            MyFilesFragment files = (MyFilesFragment) tab;
            if (id == R.id.selection_play) files.playAllSongs();
            else if (id == R.id.selection_play_next) files.addToNext();
            else if (id == R.id.selection_add_to_queue) files.addToQueue();
            else if (id == R.id.selection_add_to_playlist) files.showAddDialog();
            else if (id == R.id.selection_share) files.shareSongs();
            else if (id == R.id.selection_ringtone) files.setRingtone();
        } else if (tab instanceof PlaylistFragment) {
            if (id == R.id.selection_play) ((PlaylistFragment) tab).playSelected(false);
            else if (id == R.id.selection_delete) ((PlaylistFragment) tab).confirmDeleteSelected();
        } else {
            boolean shuffle = id == R.id.selection_shuffle;
            if (tab instanceof ArtistFragment) ((ArtistFragment) tab).playSelected(shuffle);
            else if (tab instanceof AlbumsFragment) ((AlbumsFragment) tab).playAlbums(shuffle);
            else ((GenresFragment) tab).playSelected(shuffle);
        }
    }

    @Override
    public void onBackPressed() {
        if (selectionBar.getVisibility() == View.VISIBLE) {
            closeSelectionMode();
        } else if (currentTab() instanceof MyFilesFragment && tabListener != null) {
            tabListener.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /** The tabs ask for storage through the activity; each hears the answer and loads its list. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment tab : tabs) {
            if (tab.isAdded()) tab.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
