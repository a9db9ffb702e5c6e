package com.talverix.musicplayerapp.adapters;

import android.content.Context;
import android.view.View;

import com.talverix.musicplayerapp.Beans.Song;

import java.util.List;

/**
 * The song list of the Album screen (an artist's, album's, genre's or playlist's songs).
 */
public class PlaybackState extends RowAdapter {

    /**
     * Once set, the row at the stored current song index is drawn as the playing one.
     */
    public static boolean highlightPlaying;

    private List<Song> songList;
    private OnSongClickListener songClickListener;
    private OnSongSelectListener songSelectListener;
    private OnSongMenuListener songMenuListener;

    public PlaybackState(Context context, List<Song> songList) {
        this.songList = songList;
    }

    /**
     * The list itself, not a copy: Album shares it as AppData.currentSongs.
     */
    public List<Song> getSongList() {
        return songList;
    }

    /**
     * Called on the main thread; the caller notifies afterwards.
     */
    public void setSongList(List<Song> songList) {
        this.songList = songList;
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedPositions() {
        return selectedPositions();
    }

    public void clearSelection() {
        clearSelected();
    }

    /**
     * Forgets the selection without redrawing, for after the selected songs were deleted or
     * removed from the playlist: the caller reloads the list.
     */
    public void onItemsRemoved() {
        selectedItems.clear();
    }

    public void setOnSongClickListener(OnSongClickListener songClickListener) {
        this.songClickListener = songClickListener;
    }

    public void setOnSongSelectListener(OnSongSelectListener songSelectListener) {
        this.songSelectListener = songSelectListener;
    }

    public void setOnSongMenuListener(OnSongMenuListener songMenuListener) {
        this.songMenuListener = songMenuListener;
    }

    @Override
    public int getItemCount() {
        return songList.size();
    }

    @Override
    protected void bind(RowHolder holder, int position) {
        bindSong(holder, songList.get(position), position, highlightPlaying);
    }

    @Override
    protected void onRowClick(View view, int position) {
        if (songClickListener != null) {
            songClickListener.playSong(view, position);
        }
    }

    @Override
    protected void onRowLongClick(View view, int position) {
        if (songSelectListener != null) {
            songSelectListener.onSongLongPress(view, position);
        }
    }

    @Override
    protected void onRowMenuClick(View view, int position) {
        if (songMenuListener != null) {
            songMenuListener.showSongMenu(view, position);
        }
    }

    public interface OnSongClickListener {
        void playSong(View view, int position);
    }

    public interface OnSongSelectListener {
        void onSongLongPress(View view, int position);
    }

    public interface OnSongMenuListener {
        void showSongMenu(View view, int position);
    }
}
