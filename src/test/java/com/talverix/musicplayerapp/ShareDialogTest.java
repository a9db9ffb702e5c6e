/*
 * Shows the share dialogs in a bare FragmentActivity and reads the intent each one starts.
 * ShareDialog sends its URIs as SEND_MULTIPLE, with the link as text, inside a chooser titled with
 * the dialog's tag. Pausing and resuming the activity, as when coming back from the chooser,
 * removes the dialog. AppShareDialog sends only the link as plain text.
 */
package com.talverix.musicplayerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    @Test
    public void sharesTheFilesThroughTheChooserAndClosesOnReturn() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        View screen = new View(activity);
        // A plain View serves as the screen passed to the dialog.
        activity.setContentView(screen);
        // One file URI and one content URI go in together, and the stream extra must return the
        // same list.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("file:///music/a.mp3"), Uri.parse("content://media/1")));

        new ShareDialog("https://play.example/app", screen, uris).show(activity.getSupportFragmentManager(), "Share using");
        // Runs the show transaction now, so the dialog is created and has started its chooser
        // before the intent is read.
        activity.getSupportFragmentManager().executePendingTransactions();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(uris, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals("https://play.example/app", share.getStringExtra(Intent.EXTRA_TEXT));

        // Leaving and returning to the activity stands for the return from the chooser, after
        // which no fragment remains under the tag.
        controller.pause().resume();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Share using"));
    }

    @Test
    public void appShareSendsTheAppLinkAsText() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        new AppShareDialog("https://play.example/app", new View(activity)).show(activity.getSupportFragmentManager(), "Share using");
        activity.getSupportFragmentManager().executePendingTransactions();

        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.example/app", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
