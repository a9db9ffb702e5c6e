/*
 * getDataBinder first checks that the inflated root's tag matches the layout id it was asked for,
 * then builds that layout's binding. getLayoutId maps the other way, from a tag to a layout id.
 * Both know the same two layouts.
 */
package android.databinding;

import android.view.View;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.databinding.ShareMultiSongBinding;
import com.talverix.musicplayerapp.databinding.ShareSongItemBinding;

/**
 * What the data-binding compiler generates for DataBindingUtil: it maps each binding layout, known
 * by its root's "layout/name_0" tag, to its binding class.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        Object tag = view.getTag();
        // An id outside the switch returns null, so the caller gets no binding. A known id whose
        // root carries the wrong tag throws instead.
        switch (layoutId) {
            case R.layout.share_multi_song_dialog_layout:
                if ("layout/share_multi_song_dialog_layout_0".equals(tag)) {
                    return new ShareMultiSongBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for share_multi_song_dialog_layout is invalid. Received: " + tag);
            case R.layout.share_multiple_song_layout:
                if ("layout/share_multiple_song_layout_0".equals(tag)) {
                    return new ShareSongItemBinding(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for share_multiple_song_layout is invalid. Received: " + tag);
        }
        return null;
    }

    /**
     * Returns null for every id, so no layout here is bound from several root views.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * An unknown tag gives 0, which Android never uses as a resource id.
     */
    int getLayoutId(String tag) {
        if ("layout/share_multi_song_dialog_layout_0".equals(tag)) {
            return R.layout.share_multi_song_dialog_layout;
        }
        if ("layout/share_multiple_song_layout_0".equals(tag)) {
            return R.layout.share_multiple_song_layout;
        }
        return 0;
    }

    /**
     * Only id 0 has a name, "_all"; every other id gives null.
     */
    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
