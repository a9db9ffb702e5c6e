package com.talverix.musicplayerapp.adapters;

import android.view.View;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Myfiles_Bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders and audio files of the My files tab, folders first. Taps, long presses and the menu
 * buttons go to the fragment (RowListener); the menu button of a folder opens the folder menu, that
 * of a file the song menu.
 */
public class MyFilesAdapter extends SelectableAdapter {

    private final RowListener listener;
    private List<Myfiles_Bean> items;

    public MyFilesAdapter(RowListener listener, ArrayList<Myfiles_Bean> items) {
        this.listener = listener;
        this.items = items;
    }

    public List<Myfiles_Bean> getItems() {
        return items;
    }

    public void setItems(ArrayList<Myfiles_Bean> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected void bind(RowHolder holder, int position) {
        Myfiles_Bean item = items.get(position);
        holder.title.setText(item.getFolderName());
        holder.subtitle.setVisibility(View.GONE);
        if (item.isFolder()) {
            holder.art.setImageResource(R.drawable.art_folder);
        } else {
            holder.art.setImageResource(defaultArt(position));
        }
    }

    @Override
    protected void onRowClick(View view, int position) {
        listener.playSong(position);
    }

    @Override
    protected void onRowLongClick(View view, int position) {
        listener.onRowLongPress(position);
    }

    @Override
    protected void onRowMenuClick(View view, int position) {
        if (items.get(position).isFolder()) {
            listener.showFolderMenu(position, view);
        } else {
            listener.showSongMenu(position, view);
        }
    }

    /**
     * MyFilesFragment: a tap plays the file or opens the folder (or changes the selection), a long
     * press starts the selection, and the menu button opens the folder's or the file's menu.
     */
    public interface RowListener {
        void playSong(int position);

        void onRowLongPress(int position);

        void showFolderMenu(int position, View v);

        void showSongMenu(int position, View v);
    }
}
