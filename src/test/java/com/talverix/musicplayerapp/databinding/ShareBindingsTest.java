/*
 * Inflates the share dialog layout and one share row layout in a Robolectric application, then
 * checks that their data-binding classes expose fields holding the views with the matching ids.
 */
package com.talverix.musicplayerapp.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;

import com.music.nicatsoft.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareBindingsTest {

    @Test
    public void dataBindingUtilBindsTheShareLayoutsToTheirViews() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

        ShareMultiSongBinding dialog = DataBindingUtil.inflate(inflater, R.layout.share_multi_song_dialog_layout, null, false);
        // The dialog binding comes from inflating through DataBindingUtil, while the row is
        // inflated as a plain View and bound afterwards, so both ways of getting a binding are
        // exercised.
        View row = inflater.inflate(R.layout.share_multiple_song_layout, null, false);
        ShareSongItemBinding item = DataBindingUtil.bind(row);

        assertSame(dialog.getRoot().findViewById(R.id.song_recycler_view), dialog.songRecyclerView);
        assertEquals(R.id.share_button, dialog.shareButton.getId());
        assertEquals(R.id.cancel_button, dialog.cancelButton.getId());
        assertSame(row.findViewById(R.id.song_text), item.songText);
        assertSame(row.findViewById(R.id.song_image), item.songImage);
    }
}
