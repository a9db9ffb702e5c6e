/*
 * Shows each genre as a grid cell with its name and the default art for its position; the list is
 * fixed at construction, and taps and long presses go through ItemAdapter.
 */
package com.talverix.musicplayerapp.adapters;

import android.content.Context;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Genres_Bean;

import java.util.List;

/**
 * The grid of the Genres tab.
 */
public class GenresAdapter extends ItemAdapter {

    private final List<Genres_Bean> genres;

    public GenresAdapter(Context context, List<Genres_Bean> genres) {
        this.genres = genres;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.item_genre;
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    @Override
    protected void bind(RowHolder holder, int position) {
        holder.title.setText(genres.get(position).getGenreName());
        holder.art.setImageResource(defaultArt(position));
    }
}
