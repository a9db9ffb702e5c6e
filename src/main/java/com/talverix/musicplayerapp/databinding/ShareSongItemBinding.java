/*
 * Binds one row of the share list, share_multiple_song_layout, keeping its song image and text
 * views as typed fields.
 */
package com.talverix.musicplayerapp.databinding;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.nicatsoft.R;

/**
 * Binding of share_multiple_song_layout, one row of the share list: the song's art and text.
 */
public class ShareSongItemBinding extends LayoutViewsBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.song_image, 1);
        sViewsWithIds.put(R.id.song_text, 2);
    }

    public final ImageView songImage;
    public final TextView songText;

    public ShareSongItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // Three slots, one past the highest index 2, so song_image comes back in bindings[1] and
        // song_text in bindings[2].
        Object[] bindings = mapBindings(bindingComponent, root, 3, null, sViewsWithIds);
        this.songImage = (ImageView) bindings[1];
        this.songText = (TextView) bindings[2];
        // Tags the root with this binding so it can be found again from the view.
        setRootTag(root);
    }
}
