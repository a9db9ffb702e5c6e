package com.talverix.musicplayerapp.adapters;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.AlbumBeanNew;
import com.talverix.musicplayerapp.utils.ImageUtils;
import com.talverix.musicplayerapp.utils.Preferences;

import java.util.List;

/**
 * The albums of the Albums tab and of the album search page. The row's menu button opens the
 * album rename dialog; its Done and Cancel buttons go to the fragment's onClick, which reads the
 * public fields below.
 */
public class AlbumAdapter extends ItemAdapter {

    public EditText albumNameEdit;
    public Dialog editDialog;
    public long editAlbumId;
    public int selectedPosition = -1;

    private final Fragment fragment;
    private List<AlbumBeanNew> albums;

    /**
     * fragment must be a View.OnClickListener: it handles the rename dialog's buttons.
     */
    public AlbumAdapter(Fragment fragment, List<AlbumBeanNew> albums) {
        this.fragment = fragment;
        this.albums = albums;
    }

    public List<AlbumBeanNew> getAlbums() {
        return albums;
    }

    /**
     * Called on the main thread; the caller notifies afterwards.
     */
    public void setAlbums(List<AlbumBeanNew> albums) {
        this.albums = albums;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    protected void bind(RowHolder holder, int position) {
        Context context = holder.itemView.getContext();
        AlbumBeanNew album = albums.get(position);
        holder.title.setText(highlight(context, album.title, album.start, album.end));
        holder.subtitle.setText(album.artistName);
        showArt(holder, ImageUtils.getAlbumArt(context, album.id), position);
        holder.menu.setText(R.string.row_rename);
    }

    @Override
    protected void onRowMenuClick(View view, int position) {
        AlbumBeanNew album = albums.get(position);
        selectedPosition = position;
        editAlbumId = album.id;
        editDialog = new Dialog(fragment.getActivity());
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.edit_artistname_layout);
        albumNameEdit = editDialog.findViewById(R.id.et_artist_name);
        albumNameEdit.setText(album.title);
        editDialog.findViewById(R.id.imgEditView).setBackgroundResource(new Preferences().getBackgroundResource(fragment.getActivity()));
        editDialog.findViewById(R.id.btn_Edit_cancel).setOnClickListener((View.OnClickListener) fragment);
        editDialog.findViewById(R.id.btn_Edit_done).setOnClickListener((View.OnClickListener) fragment);
        editDialog.show();
    }
}
