package com.talverix.musicplayerapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.ImageUtils;
import com.talverix.musicplayerapp.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * What the list adapters share: the row (item_row, or the layout a subclass names) with its title,
 * subtitle, art, check box and menu button; the row's tap, long press and menu button, handed to
 * the subclass with the row's adapter position; and the selected positions, drawn activated.
 * SelectableAdapter adds the selection calls that the screens use.
 */
public abstract class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowHolder> {

    protected final SparseBooleanArray selectedItems = new SparseBooleanArray();

    protected int getRowLayout() {
        return R.layout.item_row;
    }

    protected abstract void bind(RowHolder holder, int position);

    protected void onRowClick(View view, int position) {
    }

    protected void onRowLongClick(View view, int position) {
    }

    protected void onRowMenuClick(View view, int position) {
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(getRowLayout(), parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.itemView.setActivated(isSelected(position));
        bind(holder, position);
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    /**
     * A new list on each call, in ascending order; callers may sort or change it.
     */
    protected List<Integer> selectedPositions() {
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    protected void clearSelected() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * text with its search match (start to end) coloured; an empty span leaves it plain.
     */
    static CharSequence highlight(Context context, String text, int start, int end) {
        if (text == null || start >= end || end > text.length()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.row_match)),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * The default art for a row that has none, cycling by position as the screens pick it.
     */
    static int defaultArt(int position) {
        return AppData.defaultArts[position % AppData.defaultArts.length];
    }

    /**
     * A song row: title (with its search match), artist, album art or the default art, and, when
     * highlightCurrent is on, the row at the stored current song index drawn as playing.
     */
    static void bindSong(RowHolder holder, Song song, int position, boolean highlightCurrent) {
        Context context = holder.itemView.getContext();
        holder.title.setText(highlight(context, song.getTitle(), song.getStart(), song.getEnd()));
        holder.subtitle.setText(song.getArtist());
        showArt(holder, ImageUtils.getAlbumArt(context, song.getAlbumId()), position);
        holder.itemView.setSelected(highlightCurrent && position == Preferences.getCurrentSongIndex(context));
    }

    static void showArt(RowHolder holder, Bitmap art, int position) {
        if (art != null) {
            holder.art.setImageBitmap(art);
        } else {
            holder.art.setImageResource(defaultArt(position));
        }
    }

    public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView subtitle;
        final ImageView art;
        final CheckBox check;
        final TextView menu;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            subtitle = itemView.findViewById(R.id.row_subtitle);
            art = itemView.findViewById(R.id.row_art);
            check = itemView.findViewById(R.id.row_check);
            menu = itemView.findViewById(R.id.row_menu);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            if (menu != null) {
                menu.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (v == menu) {
                onRowMenuClick(v, getAdapterPosition());
            } else {
                onRowClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            onRowLongClick(v, getAdapterPosition());
            return true;
        }
    }
}
