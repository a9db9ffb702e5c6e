/*
 * Binds share_multi_song_dialog_layout by looking up three views by id and keeping them as typed
 * fields; there is nothing to bind beyond that.
 */
package com.talverix.musicplayerapp.databinding;

import android.databinding.DataBindingComponent;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;

import com.music.nicatsoft.R;

/**
 * Binding of share_multi_song_dialog_layout: the list of the songs to share and its two buttons.
 */
public class ShareMultiSongBinding extends LayoutViewsBinding {
    /**
     * Maps each view id to its slot in the array mapBindings returns, so R.id.cancel_button lands
     * in bindings[2].
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.song_recycler_view, 1);
        sViewsWithIds.put(R.id.cancel_button, 2);
        sViewsWithIds.put(R.id.share_button, 3);
    }

    public final RecyclerView songRecyclerView;
    public final Button cancelButton;
    public final Button shareButton;

    public ShareMultiSongBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // Four slots, one past the highest index 3; slot 0 is not read here.
        Object[] bindings = mapBindings(bindingComponent, root, 4, null, sViewsWithIds);
        this.songRecyclerView = (RecyclerView) bindings[1];
        this.cancelButton = (Button) bindings[2];
        this.shareButton = (Button) bindings[3];
        setRootTag(root);
    }
}
