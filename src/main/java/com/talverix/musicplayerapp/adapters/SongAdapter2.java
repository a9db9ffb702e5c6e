/*
 * Shows each song through bindSong and forwards the row's tap, long press and menu button to three
 * optional listeners, with the view and the adapter position; an unset listener makes that gesture
 * do nothing. Selection comes from SelectableAdapter. Unlike PlaybackState, swapping the list here
 * redraws it at once.
 */
package com.talverix.musicplayerapp.adapters;

import android.app.Activity;
import android.view.View;

import com.talverix.musicplayerapp.Beans.Song;

import java.util.List;

/**
 * The song list of the Songs tab and of the song search page.
 */
public class SongAdapter2 extends SelectableAdapter {

    /**
     * Once set, the row at the stored current song index is drawn as the playing one.
     */
    public static boolean highlightCurrent;

    /**
     * The list itself, returned by getSongs and replaced by setSongs; nothing here copies it.
     */
    private List<Song> songs;
    private ClickListener clickListener;
    private LongClickListener longClickListener;
    private MenuClickListener menuClickListener;

    /**
     * Both callers pass false for the last argument, which changes nothing here.
     */
    public SongAdapter2(Activity activity, List<Song> songs, boolean unused) {
        this.songs = songs;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
        // Redraws every row of the new list, so callers need not notify.
        notifyDataSetChanged();
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setMenuClickListener(MenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    protected void bind(RowHolder holder, int position) {
        // highlightCurrent is static, so one flag covers every SongAdapter2 at once; it is read at
        // bind time, so a change shows only on rows as they are next bound.
        bindSong(holder, songs.get(position), position, highlightCurrent);
    }

    @Override
    protected void onRowClick(View view, int position) {
        if (clickListener != null) {
            clickListener.onItemClick(view, position);
        }
    }

    @Override
    protected void onRowLongClick(View view, int position) {
        if (longClickListener != null) {
            longClickListener.onItemLongClick(view, position);
        }
    }

    @Override
    protected void onRowMenuClick(View view, int position) {
        if (menuClickListener != null) {
            menuClickListener.onMenuClick(view, position);
        }
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    public interface LongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * The row's menu button.
     */
    public interface MenuClickListener {
        void onMenuClick(View view, int position);
    }
}
