/*
 * Shows each artist as a row: the name with its search match coloured, album and song counts as
 * the subtitle, and the default art for the row's position. Taps and long presses go through
 * ItemAdapter, and the menu button goes to the one OnItemMenuClickListener. The list is held by
 * reference, so getArtists returns the same list the adapter draws.
 */
package com.talverix.musicplayerapp.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Artist;

import java.util.List;

/**
 * The artists of the Artists tab and of the artist search page.
 */
public class ArtistAdapter extends ItemAdapter {

    private List<Artist> artists;
    private OnItemMenuClickListener itemMenuClickListener;

    public ArtistAdapter(Fragment fragment, List<Artist> artists) {
        this.artists = artists;
    }

    public List<Artist> getArtists() {
        return artists;
    }

    /**
     * Called on the main thread; the caller notifies afterwards.
     */
    public void setArtists(List<Artist> artists) {
        this.artists = artists;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener itemMenuClickListener) {
        this.itemMenuClickListener = itemMenuClickListener;
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    protected void bind(RowHolder holder, int position) {
        Context context = holder.itemView.getContext();
        Artist artist = artists.get(position);
        holder.title.setText(highlight(context, artist.name, artist.start, artist.end));
        // The counts fill the row_artist_counts string, the album count first and then the song
        // count.
        holder.subtitle.setText(context.getString(R.string.row_artist_counts, artist.albumCount, artist.songCount));
        holder.art.setImageResource(defaultArt(position));
    }

    @Override
    protected void onRowMenuClick(View view, int position) {
        // With no listener set, a press of the menu button does nothing.
        if (itemMenuClickListener != null) {
            itemMenuClickListener.onItemMenuClick(view, position);
        }
    }

    /**
     * The row's menu button.
     */
    public interface OnItemMenuClickListener {
        void onItemMenuClick(View view, int position);
    }
}
