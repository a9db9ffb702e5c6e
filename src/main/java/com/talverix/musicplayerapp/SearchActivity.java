/*
 * Builds a three-page search pager with tabs over fixed fragment instances and starts on the page
 * picked from the launching intent. It passes each edit of the search field straight to all pages
 * through SearchQueryListener. Each time the window regains focus after layout, it stores a bitmap
 * of the whole screen in the static backgroundBitmap.
 */
package com.talverix.musicplayerapp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.artist.AlbumFragment;
import com.talverix.musicplayerapp.artist.ArtistFragment2;
import com.talverix.musicplayerapp.artist.SongSearchFragment;
import com.talverix.musicplayerapp.interfaces.SearchQueryListener;
import com.talverix.musicplayerapp.utils.ImageUtils;
import com.talverix.musicplayerapp.utils.Preferences;

import java.util.Arrays;

/**
 * The search screen: a search field over the song, artist and album results in a pager. It opens
 * on the page that the extra FROM names ("song", "artist" or "album"), and hands each typed text
 * to every page.
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * The screen as last shown, which the song page blurs behind its dialogs and shares behind.
     */
    public static Bitmap backgroundBitmap;

    /**
     * Created once per activity and returned by the adapter as they are; the text watcher casts
     * each to SearchQueryListener, so every page here must implement it.
     */
    private final Fragment[] pages = {new SongSearchFragment(), new ArtistFragment2(), new AlbumFragment()};
    /**
     * TITLES and FROM are parallel to pages: index 0 is songs, 1 artists, 2 albums.
     */
    private static final int[] TITLES = {R.string.tab_songs, R.string.artists, R.string.albums};
    private static final String[] FROM = {"song", "artist", "album"};

    private View root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        root = findViewById(R.id.search_root);
        root.setBackgroundResource(new Preferences().getBackgroundResource(this));
        ViewPager pager = findViewById(R.id.search_pager);
        // A limit equal to the page count keeps all three pages alive, so pages not on screen
        // still receive and apply each query.
        pager.setOffscreenPageLimit(pages.length);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.search_tabs)).setupWithViewPager(pager);
        // indexOf gives -1 for a missing or unknown extra, which max turns into 0, the songs page;
        // "album" gives 2.
        pager.setCurrentItem(Math.max(0, Arrays.asList(FROM).indexOf(getIntent().getStringExtra("FROM"))));
        ((EditText) findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every page is told, not just the visible one, so switching tabs shows results
                // already filtered by the current text.
                for (Fragment page : pages) {
                    ((SearchQueryListener) page).onSearchQuery(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A width of 0 means the root has not been laid out yet, and there is nothing to capture.
        if (hasFocus && root.getWidth() > 0) {
            backgroundBitmap = ImageUtils.getBitmapFromView(root);
        }
    }
}
