/*
 * Keeps its ticks on the Song objects, not in RowAdapter's selected positions, so a tick stays
 * with its song if the list is reordered or replaced by one holding the same objects. A tap flips
 * Song.isSelected and redraws that row; a long press and the menu button do nothing.
 */
package com.talverix.musicplayerapp.adapters;

import android.content.Context;
import android.view.View;

import com.talverix.musicplayerapp.Beans.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The checkable song list of AddSongInPlayListActivity: a tap ticks or unticks the song
 * (Song.isSelected), and the activity adds the ticked ones.
 */
public class SongAdapter extends RowAdapter {

    public List<Song> songs;

    public SongAdapter(Context context, ArrayList<Song> songs) {
        this.songs = songs;
    }

    public void updateList(ArrayList<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    protected void bind(RowHolder holder, int position) {
        Song song = songs.get(position);
        // false: no row here is drawn as the playing song.
        bindSong(holder, song, position, false);
        holder.menu.setVisibility(View.GONE);
        holder.check.setVisibility(View.VISIBLE);
        holder.check.setChecked(song.isSelected);
    }

    @Override
    protected void onRowClick(View view, int position) {
        Song song = songs.get(position);
        song.isSelected = !song.isSelected;
        notifyItemChanged(position);
    }
}
