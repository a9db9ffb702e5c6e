/*
 * Turns a row's tap and long press into calls on two optional listeners, passing the row's view
 * and adapter position; subclasses supply the data, the binding and the menu button. An unset
 * listener makes that gesture do nothing, and setting a new one replaces the old.
 */
package com.talverix.musicplayerapp.adapters;

import android.view.View;

/**
 * The artist, album and genre lists: a tap and a long press go to OnItemClickListener and
 * OnItemLongClickListener.
 */
public abstract class ItemAdapter extends SelectableAdapter {

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    protected void onRowClick(View view, int position) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view, position);
        }
    }

    @Override
    protected void onRowLongClick(View view, int position) {
        // The long press is still consumed, since RowHolder returns true, even when no listener is
        // set.
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(view, position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
}
