/*
 * Shows each playlist by name with the default art for its position and no subtitle. Each of the
 * three row gestures goes to its own optional listener; with none set, that gesture does nothing.
 * showMenu only hides or shows the menu button, so in the choosers the menu listener cannot be
 * reached, while a long press still reaches its listener if one is set.
 */
package com.talverix.musicplayerapp.adapters;

import android.content.Context;
import android.view.View;

import com.talverix.musicplayerapp.Beans.Playlist;

import java.util.List;

/**
 * The playlists: the Playlists tab (showMenu true: menu button, long press and selection) and the
 * "add to playlist" choosers (showMenu false: a tap only).
 */
public class PlaylistAdapter extends SelectableAdapter {

    private List<Playlist> playlists;
    /**
     * Fixed for the adapter's life and read on every bind.
     */
    private final boolean showMenu;
    private PlaylistClickListener playlistClickListener;
    private ItemLongClickListener itemLongClickListener;
    private ItemMenuClickListener itemMenuClickListener;

    public PlaylistAdapter(Context context, List<Playlist> playlists, boolean showMenu) {
        this.playlists = playlists;
        this.showMenu = showMenu;
    }

    /**
     * Does not notify the RecyclerView; the caller must call a notify method after swapping the
     * list.
     */
    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }

    public void setOnPlaylistClickListener(PlaylistClickListener playlistClickListener) {
        this.playlistClickListener = playlistClickListener;
    }

    public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setItemMenuClickListener(ItemMenuClickListener itemMenuClickListener) {
        this.itemMenuClickListener = itemMenuClickListener;
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    protected void bind(RowHolder holder, int position) {
        holder.title.setText(playlists.get(position).name);
        // Hidden on every bind, since item_row has a subtitle and playlists have no second line.
        holder.subtitle.setVisibility(View.GONE);
        holder.art.setImageResource(defaultArt(position));
        holder.menu.setVisibility(showMenu ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onRowClick(View view, int position) {
        if (playlistClickListener != null) {
            playlistClickListener.onPlaylistClick(view, position);
        }
    }

    @Override
    protected void onRowLongClick(View view, int position) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(view, position);
        }
    }

    @Override
    protected void onRowMenuClick(View view, int position) {
        if (itemMenuClickListener != null) {
            itemMenuClickListener.onItemMenuClick(view, position);
        }
    }

    public interface PlaylistClickListener {
        void onPlaylistClick(View view, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public interface ItemMenuClickListener {
        void onItemMenuClick(View view, int position);
    }
}
