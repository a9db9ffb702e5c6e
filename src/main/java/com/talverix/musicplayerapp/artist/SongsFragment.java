/*
 * Shows the device's song library as a sortable list with a mini player bar, and turns taps, long
 * presses and per-song menus into playback, queue, playlist, share, ringtone, delete and
 * tag-editing actions. The list is copied from the shared cache AppData.allSongs into the static
 * songs list, ordered by sortSongs from the stored sort preferences, and handed to a SongAdapter2
 * that reports clicks back to this fragment. Playback goes through MusicService, which the
 * fragment binds in onStart and unbinds in onStop, while nowPlayingUpdater reads the service's
 * static state every 500 ms to keep the mini player current. Most dialogs are built once in
 * onCreateView and reused, and onClick dispatches their buttons by view id. Selection mode is
 * driven by MainActivity, which calls back into toggleSelection, clearSelection and the bulk
 * actions such as playSelectedSongs and addSelectedToQueue.
 */
package com.talverix.musicplayerapp.artist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Album;
import com.talverix.musicplayerapp.AppShareDialog;
import com.talverix.musicplayerapp.Beans.Playlist;
import com.talverix.musicplayerapp.Beans.ShareSong;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.Equalizer;
import com.talverix.musicplayerapp.MainActivity;
import com.talverix.musicplayerapp.MyLinearLayoutManager;
import com.talverix.musicplayerapp.Play;
import com.talverix.musicplayerapp.SearchActivity;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.Setting;
import com.talverix.musicplayerapp.ShareDialog;
import com.talverix.musicplayerapp.SplashActivity;
import com.talverix.musicplayerapp.WheelPicker.core.BaseWheelView;
import com.talverix.musicplayerapp.WheelPicker.widget.WheelTimePicker_timer;
import com.talverix.musicplayerapp.adapters.PlaylistAdapter;
import com.talverix.musicplayerapp.adapters.SongAdapter2;
import com.talverix.musicplayerapp.databinding.ShareMultiSongBinding;
import com.talverix.musicplayerapp.databinding.ShareSongItemBinding;
import com.talverix.musicplayerapp.loaders.PlaylistLoader;
import com.talverix.musicplayerapp.loaders.PlaylistSongLoader;
import com.talverix.musicplayerapp.loaders.SongLoader;
import com.talverix.musicplayerapp.media.MediaLoader;
import com.talverix.musicplayerapp.playlist.PlaylistCreator;
import com.talverix.musicplayerapp.playlist.PlaylistSongAdder;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.ArtistEditor;
import com.talverix.musicplayerapp.utils.ImageUtils;
import com.talverix.musicplayerapp.utils.Preferences;
import com.talverix.musicplayerapp.utils.QueueManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class SongsFragment extends android.support.v4.app.Fragment
        implements View.OnClickListener, SongAdapter2.ClickListener,
        SongAdapter2.LongClickListener, SongAdapter2.MenuClickListener {

    /**
     * Static flags that onCreateView resets to false, entry by entry, each time a new view is
     * created.
     */
    public static boolean[] selectedFlags = new boolean[1500];
    /**
     * Set to true for every new view and cleared once playback is seen; while true, no playback
     * position is saved and the restore paths in onStart and resumePlaybackIfNeeded may run.
     */
    public static boolean isFreshSession;
    /**
     * Main-thread handler created in onCreateView; the scroll listener uses it to hide the fast
     * scroller one second after the last scroll.
     */
    public static Handler uiHandler;
    /**
     * Shared by all instances, so removeCallbacks in the sleep dialog also drops a timer that an
     * earlier view of this fragment posted.
     */
    public static Handler sleepHandler = new Handler();
    public static boolean isPaused;
    /**
     * Working list behind the song views, shared statically. It is refilled from AppData.allSongs,
     * reordered by sortSongs and replaced by copies of the adapter list in the play and next
     * paths. Several methods index it with adapter positions, so they rely on it having the
     * adapter's order.
     */
    public static List<Song> songs;
    /**
     * Runs nowPlayingUpdater; a new handler is made in each onCreateView and onDestroyView removes
     * the pending callback.
     */
    public static Handler pollHandler;
    /**
     * When set, the next poll in the non-sync branch of nowPlayingUpdater turns on the
     * current-song highlight, refreshes the adapter once and clears the flag.
     */
    public static boolean restartFromService;
    public static long lastResumeTime;
    public static boolean sortDialogCancelled;
    /**
     * Cleared by refreshSelectionMenu when the selection becomes empty.
     */
    public static boolean playbackRequested;
    /**
     * Lists the choices of the add-to-playlist dialog; its row 0 is the create entry that
     * loadPlaylistOptions puts first.
     */
    PlaylistAdapter playlistAdapter;
    /**
     * Some of these layouts live in the fragment's root view, others inside the delete,
     * add-to-playlist and save-playlist dialogs, depending on which view they are looked up in.
     */
    public LinearLayout normalLanding, deleteMenu, songsPlayMenu, playListMenu,
            createPlaylistHolder, shareContent, playMenu, sortHolder;
    Animation fadeInAnimation;
    public SongAdapter2 songAdapter;
    public VerticalRecyclerViewFastScroller fastScroller;
    public RecyclerView songRecycler, playlistRecycler;
    /**
     * Kept as fields so onConfigurationChanged and onDestroy can dismiss a menu that is still
     * open.
     */
    PopupMenu songPopupMenu, homePopupMenu;
    private LinearLayout mainLayout;
    /**
     * Private preferences file read for EQUALIZER_TYPE, which picks the in-app equalizer or the
     * system effects panel.
     */
    private SharedPreferences preferences;
    /**
     * Created in onCreateView and released in onDestroyView; each share path reuses it to read a
     * song's embedded picture.
     */
    private MediaMetadataRetriever metadataRetriever;
    /**
     * Rebuilt by loadPlaylistOptions with the create entry at index 0, so a position reported by
     * playlistAdapter indexes this list directly.
     */
    private List<Playlist> playlists;
    private ImageView sortImage, addPlaylistImage, savePlaylistImage;
    /**
     * Scratch holder for the embedded picture bytes that the share paths read last.
     */
    private byte[] embeddedArt;
    private RelativeLayout playlistLayout;
    private Dialog sortDialog, deleteDialog, addToPlaylistDialog,
            savePlaylistDialog, shareDialog, shareMultiDialog;
    private Button rateSubmitButton, rateNotNowButton, awesomeRateButton,
            awesomeCancelButton, feedbackSubmitButton, feedbackNotNowButton;
    private TextView songNameText, songArtistText, sortHeadingText, sortDoneText,
            sortCancelText, ratingLabelText, songCountText, rateHeadingText,
            awesomeMessageText, awesomeText, thankYouText, feedbackMessageText,
            deleteOkText, deleteCancelText;
    private ImageButton playButton;
    private ImageButton menuButton;
    private ImageButton nextButton;
    private ImageButton shuffleButton;
    private RadioButton sortByNameButton, sortByArtistButton, sortByAlbumButton,
            sortByMostPlayedButton, sortByDateButton, sortAscendingButton,
            sortDescendingButton;
    private MusicService musicService;
    /**
     * Song picked through the per-song Add to playlist entry; btn_playlist_done adds it to a newly
     * created playlist when nothing is selected, then clears it.
     */
    private Song pendingSong = null;
    private EditText playlistNameField, trackNameField, artistNameField,
            albumNameField;
    private RatingBar ratingBar;
    /**
     * Rating from 1 to 5 set by the rating bar listener; submitting with 5 opens the awesome
     * dialog and any other value, including the initial 0, opens the feedback dialog.
     */
    private int selectedRating = 0;
    /**
     * Adapter position of the song whose row menu was opened last; delete without a selection, add
     * to playlist, ringtone and share all act on it.
     */
    private int selectedPosition = 0;
    /**
     * File path of the song an action applies to, set by onMenuClick, showSongMenu, the home share
     * entry and refreshSelectionMenu; setAsRingtone and btn_share_share read it.
     */
    private String currentSongPath = "";
    private Intent serviceIntent;
    /**
     * Set to this in onCreate; attachToActivity registers it as the adapter's click, long-click
     * and menu listener.
     */
    private SongsFragment instance;
    private Dialog rateDialog, awesomeDialog, feedbackDialog, editTrackDialog;
    private CircleImageView shareImage;
    private RelativeLayout rootLayout;
    private EditText shareEditText;
    /**
     * Media store URI of the chosen ringtone, kept between the lookup and the permission or
     * settings result callbacks with request code 198, which apply it.
     */
    private Uri ringtoneUri;

    /**
     * True only from a Done tap in the sort dialog until the end of the sortSongs call it
     * triggers; it makes sortSongs read and store the radio buttons and dismiss the dialog.
     */
    private boolean sortPending = false;
    private ShareMultiSongBinding shareMultiBinding;


    /**
     * Drawable resource from Preferences, applied as background to the main layouts and to the
     * image views of the dialogs.
     */
    private int themeBackgroundRes = 0;
    /**
     * Time of the last accepted item tap, used by onItemClick to ignore taps less than a second
     * apart.
     */
    private long lastClickTime = 0;


    /**
     * Media id of the song open in the edit dialog; cleared to 0 by both edit buttons.
     */
    private long editSongId;
    /**
     * Adapter position of the song being edited, written back by btn_Edit_done; -1 when no edit is
     * open.
     */
    private int editPosition = -1;


    /**
     * Set by onPause and read by onResume, so a library reload happens only after the fragment was
     * paused.
     */
    private boolean wasStopped = false;

    /**
     * Returns the divisor for decoding, based on the rounded ratio of image size to requested
     * size, taking the smaller of the two ratios, or 1 when the image already fits. Example: a
     * 3000 by 2000 image for 800 by 800 gives a width ratio of round(3.75) = 4 and a height ratio
     * of round(2.5) = 3, so 3 is returned. reqHeight and reqWidth are reused to hold these ratios.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            reqHeight = Math.round(((float) height) / ((float) reqHeight));
            reqWidth = Math.round(((float) width) / ((float) reqWidth));
            if (reqWidth < reqHeight) {
                reqHeight = reqWidth;
            }
        } else {
            reqHeight = 1;
        }
        return reqHeight;
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, only fills outWidth and
     * outHeight, which calculateInSampleSize needs; the second decodes the pixels at the reduced
     * size. Without the first pass both sizes would be 0 and the divisor 1.
     */
    private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Builds a new edit dialog on every call, prefilled with the song's title, artist and album.
     * The caller sets editPosition; this method sets editSongId. Done and Cancel are handled in
     * onClick under btn_Edit_done and btn_Edit_cancel.
     */
    private void showEditTrackDialog(Song song) {
        editTrackDialog = new Dialog(getActivity());
        editTrackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editTrackDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editTrackDialog.setContentView(R.layout.edit_track_layout);
        editSongId = song.getId();
        trackNameField = (EditText) editTrackDialog.findViewById(R.id.et_track_name);
        artistNameField = (EditText) editTrackDialog.findViewById(R.id.et_artist_name);
        albumNameField = (EditText) editTrackDialog.findViewById(R.id.et_album_name);
        trackNameField.setText(song.getTitle());
        artistNameField.setText(song.getArtist());
        albumNameField.setText(song.getAlbum());

        trackNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // The watched field's new text arrives as charSequence and the other two fields
                // are read directly, so Done is greyed out and unclickable whenever any of the
                // three is empty. Example: clearing the album field disables Done even though
                // title and artist are filled.
                if (TextUtils.isEmpty(charSequence) || TextUtils.isEmpty(artistNameField.getText()) ||
                        TextUtils.isEmpty(albumNameField.getText())) {
                    editTrackDialog.findViewById(R.id.btn_Edit_done).setClickable(false);
                    ((TextView) editTrackDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_disable));
                } else {
                    editTrackDialog.findViewById(R.id.btn_Edit_done).setClickable(true);
                    ((TextView) editTrackDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_text));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        artistNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                if (TextUtils.isEmpty(charSequence) || TextUtils.isEmpty(albumNameField.getText()) ||
                        TextUtils.isEmpty(trackNameField.getText())) {
                    editTrackDialog.findViewById(R.id.btn_Edit_done).setClickable(false);
                    ((TextView) editTrackDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_disable));
                } else {
                    editTrackDialog.findViewById(R.id.btn_Edit_done).setClickable(true);
                    ((TextView) editTrackDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_text));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        albumNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                if (TextUtils.isEmpty(charSequence) || TextUtils.isEmpty(artistNameField.getText()) ||
                        TextUtils.isEmpty(trackNameField.getText())) {
                    editTrackDialog.findViewById(R.id.btn_Edit_done).setClickable(false);
                    ((TextView) editTrackDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_disable));
                } else {
                    editTrackDialog.findViewById(R.id.btn_Edit_done).setClickable(true);
                    ((TextView) editTrackDialog.findViewById(R.id.btn_Edit_done)).setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_text));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // The dialog's image view takes the theme background like the other dialogs.
        editTrackDialog.findViewById(R.id.imgEditView)
                .setBackgroundResource(themeBackgroundRes);
        editTrackDialog.findViewById(R.id.btn_Edit_cancel).setOnClickListener(this);
        editTrackDialog.findViewById(R.id.btn_Edit_done).setOnClickListener(this);


        editTrackDialog.show();
    }

    /**
     * Called each time the sort button is tapped, before the dialog is shown; it looks up the
     * dialog's views, sets their texts and checks the radio buttons from the stored sort type and
     * order, so choices left unconfirmed last time are not shown.
     */
    private void setupSortDialog() {
        sortHolder = sortDialog.findViewById(R.id.Sort_holder);
        sortImage = sortDialog.findViewById(R.id.imgView);
        sortImage.setBackgroundResource(themeBackgroundRes);
        sortHeadingText = sortDialog.findViewById(R.id.tv_sort_heading);
        sortByNameButton = sortDialog.findViewById(R.id.sort_by_name);
        sortByArtistButton = sortDialog.findViewById(R.id.sort_by_artist);
        sortByAlbumButton = sortDialog.findViewById(R.id.sort_by_album);
        sortByMostPlayedButton = sortDialog.findViewById(R.id.sort_by_most_played);
        sortByDateButton = sortDialog.findViewById(R.id.sort_by_date_added);
        sortAscendingButton = sortDialog.findViewById(R.id.sort_by_assending);
        sortDescendingButton = sortDialog.findViewById(R.id.sort_by_descending);
        sortDoneText = sortDialog.findViewById(R.id.btn_sort_done);
        sortCancelText = sortDialog.findViewById(R.id.btn_sort_cancel);
        sortDoneText.setOnClickListener(this);
        sortCancelText.setOnClickListener(this);
        sortHeadingText.setText(getString(R.string.Sort));
        sortByNameButton.setText(getString(R.string.Title));
        sortByArtistButton.setText(getString(R.string.artists));
        sortByAlbumButton.setText(getString(R.string.albums));
        sortByDateButton.setText(getString(R.string.Date_added));
        sortAscendingButton.setText(getString(R.string.Short_in_Ascending_Order));
        updateSortRadioButtons();
        sortDescendingButton.setText(getString(R.string.Short_in_descending_Order));
        sortDoneText.setText(getString(R.string.Done));
        sortCancelText.setText(getString(R.string.Cancel));
    }

    private String sleepTimeText = "";
    private boolean serviceBound = false;
    // Pauses playback when the sleep timer runs out.
    private Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            // Pauses only when something is playing, and releases the service's wake lock if it is
            // held so the device may sleep.
            if (MusicService.isPlaying()) {
                musicService.pause();
                if (MusicService.wakeLock != null) {
                    if (MusicService.wakeLock.isHeld()) {
                        MusicService.wakeLock.release();
                    }
                }
            }
        }
    };

    /**
     * Shows a full-screen wheel picker for the sleep timer; the chosen value is kept in
     * sleepTimeText and turned into a delay for sleepRunnable when Done is tapped.
     */
    private void showSleepTimerDialog() {
        final Dialog dialog = new Dialog(Objects.requireNonNull(getActivity()));
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.wheel_picker);
        dialog.setCancelable(true);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_btn_sleep);
        TextView okay = (TextView) dialog.findViewById(R.id.done_btn_sleep);
        final RelativeLayout wheelHolder = (RelativeLayout) dialog.findViewById(R.id.ll_wheelView);
        wheelHolder.setVisibility(View.VISIBLE);
        RelativeLayout timerBackground = (RelativeLayout) dialog.findViewById(R.id.wheel_timer);
        timerBackground.setVisibility(View.VISIBLE);
        timerBackground.setBackgroundResource(themeBackgroundRes);
        final WheelTimePicker_timer wheelTimePicker = dialog.findViewById(R.id.wheel_for_sleep_timer);
        wheelTimePicker.setOnWheelChangeListener(new BaseWheelView.OnWheelChangeListener() {
            @Override
            public void onWheelScrollStateChanged(int state) {

            }

            @Override
            public void onWheelSelected(int index, String data) {
                // The wheel reports its selected text, which the Done handler parses as hours and
                // minutes.
                sleepTimeText = data;

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsing in UTC makes the parsed date's millisecond value equal to the chosen
                // duration. Example: a wheel value of 01:30 becomes 01:30:00, giving 5,400,000 ms.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                long mTime = 0;
                try {
                    Date date = new Date();
                    String justTime = sleepTimeText;
                    justTime += ":00";
                    Date sleepTime = sdf.parse(justTime);
                    mTime = sleepTime.getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any earlier timer is removed first, so only the latest choice can fire.
                sleepHandler.removeCallbacks(sleepRunnable);
                if (mTime != 0) {
                    sleepHandler.postDelayed(sleepRunnable, mTime);
                }
                dialog.dismiss();
            }
        });

        // The window size is copied, widened to full screen and applied after show().
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.show();

        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Rebuilds playlists as the dialog's rows: a create entry with id -7 first, then a copy of
     * each stored playlist with its id, name and date added. The list object is cleared and
     * refilled rather than replaced when it already exists.
     */
    private void loadPlaylistOptions() {
        List<Playlist> tmpPlaylists = new ArrayList<Playlist>(PlaylistLoader.getPlaylists(getActivity(), false));
        if (playlists == null) {
            playlists = new ArrayList<Playlist>();
        } else {
            playlists.clear();
        }
        playlists.add(new Playlist(-7L, getString(R.string.Create_Playlist)));
        if (tmpPlaylists.size() > 0) {
            for (int i = 0; i < tmpPlaylists.size(); i++) {
                Playlist playlist = new Playlist(tmpPlaylists.get(i).id, tmpPlaylists.get(i).name);
                playlist.setDateAdded(tmpPlaylists.get(i).getDateAdded());
                playlists.add(playlist);
            }
        }
    }

    /**
     * Restores songs from the cache and reorders it by the stored sort; sortPending is false here,
     * so sortSongs does not read the dialog's buttons.
     */
    private void refreshSongs() {
        copySongsFromCache();
        sortSongs(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity()));
    }

    /**
     * Overwrites the working list with the cached library, dropping any order or subset it held.
     */
    private void copySongsFromCache() {
        Log.e("SonsFragment", "UpdatesSongFromConstant");
        songs.clear();
        songs.addAll(AppData.allSongs);
    }

    /**
     * Rescans storage into the shared cache; it does not touch songs or the adapter.
     */
    private void reloadSongsFromStorage() {

        Log.e("SonsFragment", "UpdatedSongList");
        AppData.allSongs.clear();
        // The scan root is the first segment of the external storage path. Example:
        // /storage/emulated/0 splits into "", storage, emulated and 0, and element 1 gives
        // /storage.
        String musicPath = "/" + Environment.getExternalStorageDirectory().getAbsolutePath().split("/")[1];
        AppData.allSongs.addAll(AppData.getSongsInPath(getActivity(), musicPath, true));
    }

    /**
     * Posted by the scroll listener one second after the last scroll; it hides the fast scroller
     * and clears the playlist layout's background.
     */
    private Runnable hideScrollerTask = new Runnable() {

        @Override
        public void run() {
            playlistLayout.setBackgroundResource(R.color.null_color);
            fastScroller.setVisibility(View.GONE);
        }
    };

    // Runs every 500 ms to keep the mini player in step with the service.
    private Runnable nowPlayingUpdater = new Runnable() {

        @Override
        public void run() {
            // A new handler per run schedules the 50 ms rechecks of the play icon, which switch it
            // to pause if playback began just after this check.
            Handler handler = new Handler();
            try {
                // AppData.playerScreenSync picks between two update paths: the sync path changes
                // the song text only while playing, while the other path always refreshes the text
                // and also handles restartFromService.
                if (AppData.playerScreenSync) {
                    if (MusicService.isPlaying()) {
                        songCountText.setVisibility(View.GONE);
                        songsPlayMenu.setVisibility(View.VISIBLE);
                        List<Song> requestedList = MusicService.getSongs();
                        Song requestedSong = requestedList.get(MusicService.getSongPosition());
                        songNameText.setText(requestedSong.getTitle());
                        songArtistText.setText(requestedSong.getArtist());
                        // Once playback is seen, the view no longer counts as a fresh session.
                        // resumePlaybackIfNeeded stops acting, and onPause() and onDestroy() start saving the
                        // position.
                        isFreshSession = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playButton.setImageResource(R.drawable.song_play_pause);
                            }
                        }, 50);

                    } else {
                        playButton.setImageResource(R.drawable.song_play);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (MusicService.isPlaying()) {
                                    playButton.setImageResource(R.drawable.song_play_pause);
                                }
                            }
                        }, 50);
                    }

                } else {
                    if (MusicService.isPlaying()) {
                        isFreshSession = false;
                        songCountText.setVisibility(View.GONE);
                        songsPlayMenu.setVisibility(View.VISIBLE);
                        playButton.setImageResource(R.drawable.song_play_pause);
                    } else {
                        playButton.setImageResource(R.drawable.song_play);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (MusicService.isPlaying()) {
                                    playButton.setImageResource(R.drawable.song_play_pause);
                                }
                            }
                        }, 50);
                    }
                    if (restartFromService) {
                        SongAdapter2.highlightCurrent = true;
                        songAdapter.notifyDataSetChanged();
                        restartFromService = false;
                    }
                    List<Song> songList = MusicService.getSongs();
                    Song song = songList.get(MusicService.getSongPosition());
                    songNameText.setText(song.getTitle());
                    songArtistText.setText(song.getArtist());
                }
            } catch (Exception e) {

            }
            // Reposted outside the try block, so the loop keeps running every 500 ms even after a
            // failed tick until onDestroyView removes it.
            pollHandler.postDelayed(this, 500);
        }
    };

    /**
     * Shared by bindPlaybackService and onStart for binding and by onStop for unbinding;
     * serviceBound tracks the connection state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect it keeps the service instance, sets the play icon from the playing state,
            // restores the saved position if needed and shows the current title and artist.
            serviceBound = true;
            try {
                MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
                musicService = binder.getService();
                if (MusicService.isPlaying()) {
                    songCountText.setVisibility(View.GONE);
                    songsPlayMenu.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.song_play_pause);
                } else {
                    playButton.setImageResource(R.drawable.song_play);
                }
                resumePlaybackIfNeeded();

                List<Song> songList = MusicService.getSongs();
                Song song = songList.get(MusicService.getSongPosition());
                songNameText.setText(song.getTitle());
                songArtistText.setText(song.getArtist());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Shows the shuffle icon matching the stored shuffle preference; failures while loading the
     * drawable are only logged.
     */
    private void updateShuffleButton() {
        try {
            if (!Preferences.isShuffleOn(getActivity())) {
                shuffleButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_suffle_off));
            } else {
                shuffleButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.btn_suffle_on));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Loads the last played song at its saved position and leaves it paused.
    private void resumePlaybackIfNeeded() {
        // Acts only on a fresh view (isFreshSession) with a saved position and nothing playing.
        // AppData.currentSongs and playPosition must be filled beforehand, as onStart() does before
        // binding.
        if (isFreshSession && Preferences.getPlaybackPosition(getActivity()) != 0 && !MusicService.isPlaying()) {
            try {
                // The queue and position staged in AppData become the service's queue.
                MusicService.setSongs(AppData.currentSongs);
                MusicService.setSongPosition(AppData.playPosition);
                // The default art index is the position modulo the number of default arts.
                // Example: position 7 with 5 arts gives index 2.
                AppData.defaultArtIndex = MusicService.getSongPosition() % AppData.defaultArts.length;
                MusicService.player.reset();
                Uri trackUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MusicService.getSongs().get(MusicService.getSongPosition()).getId());
                MusicService.currentSongUri = trackUri;
                // The player is loaded, started, sought to the saved millisecond position and then
                // paused through the service, so a later resume continues from that point.
                MusicService.player.setDataSource(getContext(), MusicService.currentSongUri);
                MusicService.player.prepare();
                MusicService.player.start();
                MusicService.seekTo((int) Preferences.getPlaybackPosition(getActivity()));
                musicService.pause();
                if (MusicService.wakeLock != null) {
                    if (MusicService.wakeLock.isHeld()) {
                        MusicService.wakeLock.release();
                    }
                }
                MusicService.resumePending = false;
                MusicService.autoPlay = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the stored sort type to a radio button: 1 name, 2 artist, 3 album, 5 date added and 6
     * most played; any other value, including 4, checks name. Sort order 1 checks ascending and
     * any other value checks descending.
     */
    private void updateSortRadioButtons() {
        if (Preferences.getSongSortType(getActivity()) == 1) {
            sortByNameButton.setChecked(true);
            sortByArtistButton.setChecked(false);
            sortByAlbumButton.setChecked(false);
            sortByDateButton.setChecked(false);
            sortByMostPlayedButton.setChecked(false);
        } else if (Preferences.getSongSortType(getActivity()) == 2) {
            sortByNameButton.setChecked(false);
            sortByArtistButton.setChecked(true);
            sortByAlbumButton.setChecked(false);
            sortByDateButton.setChecked(false);
            sortByMostPlayedButton.setChecked(false);
        } else if (Preferences.getSongSortType(getActivity()) == 3) {
            sortByNameButton.setChecked(false);
            sortByArtistButton.setChecked(false);
            sortByAlbumButton.setChecked(true);
            sortByDateButton.setChecked(false);
            sortByMostPlayedButton.setChecked(false);
        } else if (Preferences.getSongSortType(getActivity()) == 5) {
            sortByNameButton.setChecked(false);
            sortByArtistButton.setChecked(false);
            sortByAlbumButton.setChecked(false);
            sortByDateButton.setChecked(true);
            sortByMostPlayedButton.setChecked(false);
        } else if (Preferences.getSongSortType(getActivity()) == 6) {
            sortByNameButton.setChecked(false);
            sortByArtistButton.setChecked(false);
            sortByAlbumButton.setChecked(false);
            sortByDateButton.setChecked(false);
            sortByMostPlayedButton.setChecked(true);
        } else {
            sortByNameButton.setChecked(true);
            sortByArtistButton.setChecked(false);
            sortByAlbumButton.setChecked(false);
            sortByDateButton.setChecked(false);
            sortByMostPlayedButton.setChecked(false);
        }
        if (Preferences.getSongSortOrder(getActivity()) == 1) {
            sortAscendingButton.setChecked(true);
            sortDescendingButton.setChecked(false);
        } else {
            sortAscendingButton.setChecked(false);
            sortDescendingButton.setChecked(true);
        }
    }

    /**
     * Binds to MusicService with auto-create and also starts it, as a foreground service from
     * Android 8.0 on, with the start action and the play extra. Every caller in this fragment
     * fills AppData.currentSongs and AppData.playPosition first. Nothing happens while the
     * activity is finishing.
     */
    private void bindPlaybackService() {
        try {
            if (getActivity().isFinishing()) {
                return;
            }
            Intent i = new Intent(getActivity(), MusicService.class);
            i.setAction(AppData.ACTION_START_SERVICE);
            i.putExtra(AppData.EXTRA_PLAY, true);
            getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(i);
            } else {
                getActivity().startService(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static SongsFragment newInstance() {
        Bundle args = new Bundle();
        SongsFragment fragment = new SongsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the whole screen: resets static session state, copies and sorts the library, creates
     * the adapter through attachToActivity, builds and wires every dialog, maybe shows the rate
     * prompt and starts the 500 ms poll.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_song_fragmement, container, false);
        // The static fields outlive a view, so each new view starts again as a fresh session with
        // no selection and cleared flags.
        isFreshSession = true;
        int i;
        for (i = 0; i < selectedFlags.length; i++) {
            selectedFlags[i] = false;
        }
        restartFromService = false;
        lastResumeTime = 0;
        sortDialogCancelled = false;
        isPaused = false;
        System.out.println("================onCreateView=============");
        Animation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(1000);
        pollHandler = new Handler();
        uiHandler = new Handler();
        preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("MUSIC_PLAYER", Context.MODE_PRIVATE);
        themeBackgroundRes = new Preferences().getBackgroundResource(getActivity());

        playlistLayout = root.findViewById(R.id.ll_playlist);
        mainLayout = root.findViewById(R.id.main_view);
        rootLayout = root.findViewById(R.id.rlMain);
        mainLayout.setBackgroundResource(themeBackgroundRes);
        rootLayout.setBackgroundResource(themeBackgroundRes);
        AdView adView = root.findViewById(R.id.adView);
        if (!AppData.showAds) {
            adView.setVisibility(View.GONE);
        }


        // The list starts as a copy of the cache sorted by case-sensitive title; attachToActivity
        // then reorders it by the stored sort. That title order remains only when sortSongs
        // matches no sort case, for example a stored type of 0.
        songs = new ArrayList<Song>(AppData.allSongs);
        songCountText = root.findViewById(R.id.tv_total_song_view);
        // The song count is written only for a non-empty library.
        if (songs.size() != 0) {
            songCountText.setText(songs.size() + " " + getString(R.string.songs));
        }

        songRecycler = root.findViewById(R.id.song_view);
        fastScroller = root.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(songRecycler);
        songRecycler.addOnScrollListener(fastScroller.getOnScrollListener());
        Collections.sort(songs, new Comparator<Song>() {
            public int compare(Song first, Song second) {
                return first.getTitle().compareTo(second.getTitle());
            }
        });
        // Every view creation counts as an opening; the rate prompt below uses this count.
        int openCount = Preferences.getLaunchCount(getActivity());
        Preferences.setLaunchCount(getActivity(), ++openCount);
        attachToActivity(getActivity());
        rateDialog = new Dialog(getActivity());
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(rateDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rateDialog.setContentView(R.layout.layout_rate_your_experiance);
        ratingBar = (RatingBar) rateDialog.findViewById(R.id.ratingBar);
        rateHeadingText = rateDialog.findViewById(R.id.textView);
        rateHeadingText.setText(getString(R.string.Please_rate_your_experience_in_Music_Player));
        rateSubmitButton = rateDialog.findViewById(R.id.yesButton);
        rateSubmitButton.setText(getString(R.string.Submit));
        rateNotNowButton = rateDialog.findViewById(R.id.noButton);
        rateNotNowButton.setText(getString(R.string.Not_now));
        ratingLabelText = rateDialog.findViewById(R.id.textViewRatingBar);
        ratingLabelText.setText(getString(R.string.Good));

        awesomeDialog = new Dialog(getActivity());
        awesomeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        awesomeDialog.setContentView(R.layout.layout_rate_your_experiance_2);
        awesomeText = awesomeDialog.findViewById(R.id.that_awesome);
        awesomeText.setText(getString(R.string.That_is_Awesome));
        awesomeMessageText = awesomeDialog.findViewById(R.id.textView);
        awesomeMessageText.setText(getString(R.string.GIving_us_a_5_Star_Rating));
        awesomeRateButton = awesomeDialog.findViewById(R.id.yesButton);
        awesomeRateButton.setText(getString(R.string.Rate_5_Stars));
        awesomeCancelButton = awesomeDialog.findViewById(R.id.noButton);
        awesomeCancelButton.setText(getString(R.string.Cancel));

        feedbackDialog = new Dialog(getActivity());
        feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        feedbackDialog.setContentView(R.layout.layout_rate_feedback);
        thankYouText = feedbackDialog.findViewById(R.id.thank_you);
        thankYouText.setText(getString(R.string.Thank_you));
        feedbackMessageText = feedbackDialog.findViewById(R.id.textView);
        feedbackMessageText.setText(getString(R.string.Please_share_your_feedback_to_serve_you_better));
        feedbackSubmitButton = feedbackDialog.findViewById(R.id.yesButton);
        feedbackSubmitButton.setText(getString(R.string.Submit));
        feedbackNotNowButton = feedbackDialog.findViewById(R.id.noButton);
        feedbackNotNowButton.setText(getString(R.string.Not_now));

        int rateCounter = Preferences.getRatePromptCount(getActivity());
        // The rate prompt appears on every fourth opening, while it has been shown fewer than 5
        // times, or fewer than 20 times for the country code IN, and the app is not yet marked as
        // rated. Example: opening 8 with a prompt count of 2 shows it and stores 3.
        if (openCount % 4 == 0 && (rateCounter < 5 ||
                ("IN".equalsIgnoreCase(Preferences.getCountryCode(getActivity()))
                        && rateCounter < 20)) &&
                !Preferences.isRated(getActivity()) && isAdded()) {
            rateDialog.show();
            rateCounter++;
            Preferences.setRatePromptCount(getActivity(), rateCounter);
        }

        // Each button of the awesome and feedback dialogs marks the app as rated and turns the
        // reminder off, which stops the rate prompt for good. This one also opens the store page
        // for this app's package.
        awesomeRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setRated(getActivity(), true);
                Preferences.setRatingReminder(getActivity(), false);
                final String appPackageName = getActivity().getPackageName();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                awesomeDialog.cancel();
            }
        });

        awesomeCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setRated(getActivity(), true);
                Preferences.setRatingReminder(getActivity(), false);
                awesomeDialog.cancel();
            }
        });

        // Opens a plain-text send intent with a fixed recipient and a feedback subject.
        feedbackSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setRated(getActivity(), true);
                Preferences.setRatingReminder(getActivity(), false);
                Intent mailClient = new Intent(Intent.ACTION_SEND);
                mailClient.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@musicplayer.example"});
                mailClient.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Feedback));
                mailClient.setType("text/plain");
                mailClient.putExtra(Intent.EXTRA_TEXT, "");
                PackageManager pm = getActivity().getPackageManager();
                List<ResolveInfo> matches = pm.queryIntentActivities(mailClient, 0);
                ResolveInfo best = null;
                // The last installed mail app whose package ends in .gm or whose activity name
                // contains gmail is chosen; with no match, the intent stays open for the system to
                // resolve.
                for (ResolveInfo info : matches)
                    if (info.activityInfo.packageName.endsWith(".gm") ||
                            info.activityInfo.name.toLowerCase().contains("gmail"))
                        best = info;
                if (best != null)
                    mailClient.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                startActivity(mailClient);
                feedbackDialog.cancel();
            }
        });

        feedbackNotNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setRated(getActivity(), true);
                Preferences.setRatingReminder(getActivity(), false);
                feedbackDialog.cancel();
            }
        });

        // These dialogs are built once per view and only shown and dismissed later.
        deleteDialog = new Dialog(getActivity());
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.delete_confirm);
        addToPlaylistDialog = new Dialog(getActivity());
        addToPlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addToPlaylistDialog.setContentView(R.layout.add_to_playlist);
        savePlaylistDialog = new Dialog(getActivity());
        savePlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        savePlaylistDialog.setContentView(R.layout.save_play_list);
        sortDialog = new Dialog(getActivity());
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setContentView(R.layout.sort_type);
        TextView headingText = savePlaylistDialog.findViewById(R.id.save_playlis_as_heading);
        headingText.setText(getString(R.string.Save_Playlist_as));
        savePlaylistImage = savePlaylistDialog.findViewById(R.id.imgView);
        savePlaylistImage.setBackgroundResource(themeBackgroundRes);
        TextView nameText = savePlaylistDialog.findViewById(R.id.save_playlist_name);
        nameText.setText(getString(R.string.Name));
        TextView addToPlaylistHeading = addToPlaylistDialog.findViewById(R.id.add_to_playList_heading);
        addToPlaylistHeading.setText(getString(R.string.Add_to_Playlist));
        metadataRetriever = new MediaMetadataRetriever();
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        playlists = new ArrayList<Playlist>();
        playMenu = root.findViewById(R.id.play_menu);
        ImageButton equalizerButton = root.findViewById(R.id.btn_equalizer);
        shuffleButton = root.findViewById(R.id.btn_shuffle_landing);
        ImageButton shareButton = root.findViewById(R.id.btn_app_share);
        ImageButton sortButton = root.findViewById(R.id.btn_sort_type);
        ImageButton settingsButton = root.findViewById(R.id.btn_setting);
        ImageButton searchButton = root.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        equalizerButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        rateSubmitButton.setOnClickListener(this);
        rateNotNowButton.setOnClickListener(this);


        normalLanding = root.findViewById(R.id.ll_normal_landing);
        deleteMenu = deleteDialog.findViewById(R.id.ll_delete_menu);
        songsPlayMenu = root.findViewById(R.id.songs_play_menu);
        playListMenu = addToPlaylistDialog.findViewById(R.id.play_list_menu);
        addPlaylistImage = addToPlaylistDialog.findViewById(R.id.imgView);
        addPlaylistImage.setBackgroundResource(themeBackgroundRes);
        createPlaylistHolder = savePlaylistDialog.findViewById(R.id.create_new_playlist);
        songsPlayMenu.setOnClickListener(this);

        songNameText = root.findViewById(R.id.songs_name);
        songArtistText = root.findViewById(R.id.songs_artist);
        playButton = root.findViewById(R.id.songs_play);
        nextButton = root.findViewById(R.id.songs_next_btn);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        shareDialog = new Dialog(getActivity());
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setContentView(R.layout.sharelayout);
        shareContent = shareDialog.findViewById(R.id.share_content);
        shareImage = shareDialog.findViewById(R.id.share_image);
        shareEditText = shareDialog.findViewById(R.id.share_edit_text);
        TextView shareText = (TextView) shareDialog.findViewById(R.id.btn_share_share);
        TextView cancelshareText = (TextView) shareDialog.findViewById(R.id.btn_share_cancel);
        cancelshareText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        shareImage.setOnClickListener(this);

        shareMultiDialog = new Dialog(getActivity());
        shareMultiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareMultiDialog.setContentView(R.layout.share_multi_song_dialog_layout);
        // The dialog's content is set a second time to the binding's root, so the binding's views
        // are the ones shown and the listeners below attach to them.
        shareMultiBinding = android.databinding.DataBindingUtil.inflate(LayoutInflater.from(getActivity()),
                R.layout.share_multi_song_dialog_layout, null, false);
        shareMultiDialog.setContentView(shareMultiBinding.getRoot());

        // Shares every selected song file plus an image of the dialog's list rendered by
        // captureViewBitmap. The song URIs come first and the image last, and selection mode is
        // closed afterwards.
        shareMultiBinding.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (int j = 0; j < songAdapter.getSelectedCount(); j++) {
                    String path = ((Song) songAdapter.getSongs().get((Integer) songAdapter.getSelectedPositions().get(j))).getData();
                    File file = new File(path);
                    Uri songUri = Uri.parse("file://" + file.getAbsolutePath());
                    uris.add(songUri);
                }
                Bitmap imageBitmap = captureViewBitmap(shareMultiBinding.songRecyclerView);
                Uri imageUri = ImageUtils.getImageUri(getActivity(), imageBitmap);
                uris.add(imageUri);

                ShareDialog shareChooser = new ShareDialog("https://play.google.com/store/apps/details?id=com.star.music", mainLayout, uris);
                shareChooser.show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.Share_Using));
                shareMultiDialog.dismiss();
                ((MainActivity) getActivity()).closeSelectionMode();
            }
        });


        shareMultiBinding.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMultiDialog.dismiss();
            }
        });

        // The star value is mapped to a whole rating: below 2 gives 1, below 3 gives 2, below 4
        // gives 3, below 5 gives 4, otherwise 5. Example: 3.5 stars gives 3 and the label Bad.
        // Ratings 1 and 2 share the label Very bad.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingbar, float rating, boolean fromUser) {
                if (isAdded()) {
                    if (ratingbar.getRating() < 2) {
                        updateRatingColors(1);
                        ratingLabelText.setText(getString(R.string.Very_bad));
                        selectedRating = 1;
                    } else if (ratingbar.getRating() < 3) {
                        updateRatingColors(2);
                        ratingLabelText.setText(getString(R.string.Very_bad));
                        selectedRating = 2;
                    } else if (ratingbar.getRating() < 4) {
                        updateRatingColors(3);
                        ratingLabelText.setText(getString(R.string.Bad));
                        selectedRating = 3;
                    } else if (ratingbar.getRating() < 5) {
                        updateRatingColors(4);
                        ratingLabelText.setText(getString(R.string.Average));
                        selectedRating = 4;
                    } else {
                        updateRatingColors(5);
                        ratingLabelText.setText(getString(R.string.Good));
                        selectedRating = 5;
                    }
                }
            }
        });

        // Replaces the fragment listener set earlier for this button, so a tap only cancels the
        // rate dialog.
        rateNotNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.cancel();
            }
        });

        deleteCancelText = deleteDialog.findViewById(R.id.btn_delete_cancel);
        deleteOkText = deleteDialog.findViewById(R.id.btn_delete_ok);
        deleteOkText.setText(getString(R.string.Done));
        deleteCancelText.setText(getString(R.string.Cancel));
        deleteCancelText.setOnClickListener(this);
        deleteOkText.setOnClickListener(this);
        TextView deleteMsgText = deleteDialog.findViewById(R.id.delete_text);
        deleteMsgText.setText(getString(R.string.Are_you_sure_you_want_to_delete_selected_track));

        playlistNameField = savePlaylistDialog.findViewById(R.id.et_play_list_name);
        TextView cancelPlaylistButton = savePlaylistDialog.findViewById(R.id.btn_playlist_cancel);
        TextView okPlaylistButton = savePlaylistDialog.findViewById(R.id.btn_playlist_done);
        okPlaylistButton.setText(getString(R.string.Done));
        cancelPlaylistButton.setText(getString(R.string.Cancel));
        cancelPlaylistButton.setOnClickListener(this);
        okPlaylistButton.setOnClickListener(this);
        updateShuffleButton();
        playlistRecycler = addToPlaylistDialog.findViewById(R.id.play_list_view);

        ImageView addPlaylistImage = addToPlaylistDialog.findViewById(R.id.imgView);
        addPlaylistImage.setBackgroundResource(themeBackgroundRes);
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, false);
        // Row 0 of the playlist list closes this dialog and opens the save dialog over a blurred
        // capture of the main layout. Any other row adds songs to that existing playlist and
        // closes selection mode.
        playlistAdapter.setOnPlaylistClickListener(new PlaylistAdapter.PlaylistClickListener() {
            @Override
            public void onPlaylistClick(View view, int position) {
                if (position == 0) {
                    refreshSelectionMenu(0);
                    addToPlaylistDialog.dismiss();
                    jp.wasabeef.blurry.Blurry.with(getContext())
                            .radius(7)
                            .sampling(8)
                            .async()
                            .capture(mainLayout)
                            .into(savePlaylistImage);
                    savePlaylistDialog.show();
                } else {
                    // The playlist's current songs are loaded in play order, the new songs are
                    // appended, and duplicates by id are removed, keeping the first copy. Example:
                    // a playlist holding A and B with B added gives A, B, B, then A, B, and both
                    // ids are passed on.
                    List<Song> customSongList = PlaylistSongLoader.getPlaylistSongs(getActivity(), playlists.get(position).id, "play_order");
                    if (customSongList == null) {
                        customSongList = new ArrayList<Song>();
                    }
                    if (songAdapter.getSelectedCount() == 0) {
                        // With no selection, the song under the last row menu is the one added.
                        customSongList.add((Song) songAdapter.getSongs().get(selectedPosition));
                        for (int index1 = 0; index1 < customSongList.size(); index1++) {
                            for (int index2 = index1 + 1; index2 < customSongList.size(); index2++) {
                                if (customSongList.get(index1).getId() == customSongList.get(index2).getId()) {
                                    customSongList.remove(index2);
                                    index2--;
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < songAdapter.getSelectedCount(); i++) {
                            int adapterIndex = (Integer) songAdapter.getSelectedPositions().get(i);
                            // Positions of -1 and positions no longer selected are skipped.
                            if (adapterIndex != -1 && songAdapter.isSelected(adapterIndex)) {
                                customSongList.add(songs.get(adapterIndex));
                            }
                        }

                        for (int index1 = 0; index1 < customSongList.size(); index1++) {
                            for (int index2 = index1 + 1; index2 < customSongList.size(); index2++) {
                                if (customSongList.get(index1).getId() == customSongList.get(index2).getId()) {
                                    customSongList.remove(index2);
                                    index2--;
                                }
                            }
                        }
                    }
                    if (customSongList.size() > 0) {
                        long[] list = new long[customSongList.size()];
                        for (int i = 0; i < customSongList.size(); i++) {
                            list[i] = customSongList.get(i).getId();
                        }
                        PlaylistSongAdder.addToPlaylist(getActivity(), list, playlists.get(position).id);
                    }
                    ((MainActivity) getActivity()).closeSelectionMode();
                    addToPlaylistDialog.dismiss();
                }
            }
        });
        playlistRecycler.setAdapter(playlistAdapter);
        playlistRecycler.setLayoutManager(new MyLinearLayoutManager(getActivity()));
        // The first poll runs 500 ms after the view is built.
        pollHandler.postDelayed(nowPlayingUpdater, 500);
        AppData.logTime("TS: song fragment end");

        menuButton = root.findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSongMenu(v);
            }
        });
        return root;
    }


    /**
     * Request 666 returns an image picked for the share card: its file path is read from the media
     * store and decoded to about 800 by 800 or less through sampling. Request 198 returns from the
     * write-settings screen and sets the ringtone only if writing is now allowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 666) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri imgUri = data.getData();
                Bitmap bitmap;
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(imgUri, filePath, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePath[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                bitmap = decodeSampledBitmap(picturePath, 800, 800);
                shareImage.setImageBitmap(bitmap);
            }
        }

        if (requestCode == 198) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(getActivity())) {
                    Toast.makeText(getActivity(), "Sorry without permission we can not set ringtone.", Toast.LENGTH_LONG).show();
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(getActivity().getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                    Toast.makeText(getActivity(), getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Request 198 sets the stored ringtone when the first requested permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 198) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                RingtoneManager.setActualDefaultRingtoneUri(Objects.requireNonNull(getActivity()).getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                Toast.makeText(getActivity(), getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs before onCreateView, so instance is set by the time attachToActivity registers it as
     * the adapter's listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppData.logTime("TS: song fragment start");
        instance = this;
    }

    /**
     * In selection mode a tap toggles that row through MainActivity. Otherwise the tap, after a
     * one-second debounce, plays the tapped song with the adapter's current list as the queue and
     * opens the player screen.
     */
    @Override
    public void onItemClick(View view, int position) {
        try {
            if (songAdapter.getSelectedCount() > 0) {
                ((MainActivity) getActivity()).toggleSelection(position);
            } else {

                // Example: taps at 10.0 s and 10.6 s of uptime; the second is ignored, and a tap
                // at 11.1 s is accepted.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();
                if (songAdapter.getSelectedPositions().size() <= 0) {

                    // The working list becomes a copy of the adapter list, so the tapped position
                    // points at the same song in the queue handed over.
                    songs = new ArrayList<>(songAdapter.getSongs());

                    if (ImageUtils.getAlbumArt(getContext(), Long.valueOf(songs.get(position).getAlbumId())) == null) {
                        AppData.defaultArtIndex = position % AppData.defaultArts.length;
                    }

                    Preferences.setCurrentSongIndex(getActivity(), position);
                    AppData.fromSongList = true;
                    // If the service is not running, the queue is staged in AppData and the
                    // service is bound and started; if it runs, its queue and position are
                    // replaced and playback starts on the bound instance when there is one.
                    if (!MusicService.isRunning) {
                        AppData.currentSongs = new ArrayList<Song>(songs);
                        AppData.playPosition = position;
                        bindPlaybackService();
                    } else {
                        if (musicService != null) {
                            MusicService.setSongs(new ArrayList<Song>(songs));
                            MusicService.setSongPosition(position);
                            musicService.playSong(true);
                        } else {
                            MusicService.setSongs(new ArrayList<Song>(songs));
                            MusicService.setSongPosition(position);
                            (new MusicService()).playSong(true);
                        }
                    }
                    startActivity(new Intent(getActivity(), Play.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onItemLongClick(View view, int position) {
        ((MainActivity) getActivity()).toggleSelection(position);
    }

    /**
     * Inserts each selected song, in selection order, after the current song and any songs queued
     * before it. Example: current position 3 and no queue; the count becomes 1, the first song
     * goes to index 4, the count becomes 2 and the next goes to index 5. Selection mode is closed
     * at the end.
     */
    public void addSelectedToQueue() {

        // This guard checks the last row menu position, not the selection.
        if (selectedPosition >= songs.size()) {
            return;
        }

        if (songAdapter.getSelectedPositions() != null) {
            if (!songAdapter.getSelectedPositions().isEmpty()) {
                MusicService.startQueue();
                for (int i = 0; i < songAdapter.getSelectedPositions().size(); i++) {
                    Song song = songs.get((Integer) songAdapter.getSelectedPositions().get(i));
                    if (QueueManager.getInstance().getQueuedCount() <= 0) {
                        QueueManager.getInstance().setQueuedCount(1);
                    }
                    // When position plus queued count reaches the queue size, the count is cut to
                    // the number of songs from the current one on. Example: 10 songs, position 7,
                    // count 3 makes the count 10 - 7 = 3, and the song goes in at index 10.
                    if (MusicService.getSongs().size() <=
                            MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount()) {
                        QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());
                    }


                    MusicService.getSongs().add(MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount(), song);
                    QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + 1);
                }
                Toast.makeText(getActivity(), "Added in Queue", Toast.LENGTH_SHORT).show();
            }
        }

        ((MainActivity) getActivity()).closeSelectionMode();
    }

    /**
     * adapterNeedsClear is false only right after a delete, when the adapter has already been reset.
     * That one call skips the clear and re-arms the flag.
     */
    public void clearSelection() {
        if (adapterNeedsClear) {
            songAdapter.clearSelection();
        }
        adapterNeedsClear = true;
        refreshSelectionMenu(0);
    }

    /**
     * Reloads the playlist choices, refreshes their adapter, blurs a capture of the main layout
     * into the dialog's image in the background and shows the dialog.
     */
    public void showAddToPlaylistDialog() {
        loadPlaylistOptions();
        playlistAdapter.setPlaylists(playlists);
        playlistAdapter.notifyDataSetChanged();
        jp.wasabeef.blurry.Blurry.with(getContext())
                .radius(7)
                .sampling(8)
                .async()
                .capture(mainLayout)
                .into(addPlaylistImage);
        addToPlaylistDialog.show();

    }


    /**
     * Finds the media store row for the file at currentSongPath and uses its URI as the ringtone;
     * when no row matches, a row with the path and file name is inserted and its URI is used. From
     * Android 6.0 on, the write-settings check in setRingtoneWithPermission decides; below that
     * the ringtone is set directly.
     */
    public void setAsRingtone() {
        try {
            File k = new File(currentSongPath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, songs.get(selectedPosition).getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            Uri uri = Uri.parse(currentSongPath);
            String[] projection = {MediaStore.Audio.Media._ID};
            String selection = MediaStore.Audio.Media.DATA + " = ? ";
            String[] selectionArgs = {k.getAbsolutePath()};
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            // The first matching row's id is used when several rows share the path.
            if (cursor != null && cursor.getCount() >= 1) {
                cursor.moveToNext();
                long audioId = cursor.getLong(0);
                ringtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
            } else {
                ContentValues newValues = new ContentValues();
                newValues.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
                newValues.put(MediaStore.MediaColumns.TITLE, k.getName());
                ringtoneUri = getActivity().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newValues);
            }
            if (cursor != null) {
                cursor.close();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setRingtoneWithPermission(getActivity());
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(getActivity().getApplicationContext(),
                        RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                Toast.makeText(getActivity(), getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((MainActivity) getActivity()).closeSelectionMode();
    }

    public void showDeleteDialog() {
        deleteDialog.show();
    }

    /**
     * Fills the share dialog's list with one item per selected song: its embedded art when present
     * and an HTML line with the title and artist in bold. A song whose art cannot be read keeps no
     * drawable, and bindShareItem then shows a fallback image.
     */
    public void showShareDialog() {
        int songIndex;
        int selectedCount = songAdapter.getSelectedPositions().size();

        try {
            // One selected song and several selected songs produce the same kind of list; the
            // first branch only handles the single case on its own.
            if (selectedCount == 1) {
                shareMultiDialog.show();
                ShareSong shareSong = new ShareSong();
                ArrayList<ShareSong> shareSongs = new ArrayList<>();
                songIndex = (Integer) songAdapter.getSelectedPositions().get(0);
                try {
                    Uri trackUri = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MusicService.songs.get(songIndex).getId());
                    metadataRetriever.setDataSource(getActivity(), trackUri);

                    embeddedArt = metadataRetriever.getEmbeddedPicture();
                    if (embeddedArt != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(embeddedArt, 0, embeddedArt.length);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                        if (bitmap != null) {
                            shareSong.setDrawable(bitmapDrawable);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                shareSong.setText(getString(R.string.Listening_to) + " <b>" + songs.get(songIndex).getTitle()
                        + "</b> " + getString(R.string.by) + " <b>" + songs.get(songIndex).getArtist()
                        + "</b>");


                shareSongs.add(shareSong);
                shareMultiBinding.songRecyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));
                shareMultiBinding.songRecyclerView.setAdapter(new ShareAdapter(shareSongs));
            } else {
                shareMultiDialog.show();
                ArrayList<ShareSong> shareSongs = new ArrayList<>();
                for (int i1 = 0; i1 < songAdapter.getSelectedCount(); i1++) {
                    ShareSong shareSong = new ShareSong();
                    songIndex = (Integer) songAdapter.getSelectedPositions().get(i1);
                    try {
                        Uri trackUri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MusicService.songs.get(songIndex).getId());
                        metadataRetriever.setDataSource(getActivity(), trackUri);

                        embeddedArt = metadataRetriever.getEmbeddedPicture();
                        if (embeddedArt != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(embeddedArt, 0, embeddedArt.length);
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                            if (bitmap != null) {
                                shareSong.setDrawable(bitmapDrawable);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    shareSong.setText(getString(R.string.Listening_to) + " <b>" + songs.get(songIndex).getTitle()
                            + "</b> " + getString(R.string.by) + " <b>" + songs.get(songIndex).getArtist()
                            + "</b>");
                    shareSongs.add(shareSong);
                }
                shareMultiBinding.songRecyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity()));
                shareMultiBinding.songRecyclerView.setAdapter(new ShareAdapter(shareSongs));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addSelectedToNext() {
        if (songAdapter.getSelectedPositions() != null) {
            if (!songAdapter.getSelectedPositions().isEmpty()) {
                // With nothing queued yet, the songs are appended, so the queue keeps their order.
                boolean newQueue = MusicService.startQueue();
                for (int i = 0; i < songAdapter.getSelectedPositions().size(); i++) {
                    Song song = songs.get((Integer) songAdapter.getSelectedPositions().get(i));
                    if (QueueManager.getInstance().getQueuedCount() <= 0) {
                        QueueManager.getInstance().setQueuedCount(1);
                    }

                    // The queued count is clamped and kept up to date for the other queue methods,
                    // but the index of each insertion here is either the end of the list or the
                    // slot right after the current song.
                    if (MusicService.getSongs().size() <=
                            MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount()) {
                        QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - 1 - MusicService.getSongPosition());
                    }
                    // With an existing queue, each song goes right after the current one, so later
                    // picks land before earlier ones. Example: picks X then Y with the current
                    // song at 4 leave Y at 5 and X at 6.
                    MusicService.getSongs().add(newQueue ? MusicService.getSongs().size() : MusicService.getSongPosition() + 1, song);
                    QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + 1);
                }
                Toast.makeText(getActivity(), "Added to Next", Toast.LENGTH_SHORT).show();
            }
        }

        ((MainActivity) getActivity()).closeSelectionMode();
    }

    /**
     * Removes the media store row with the given id; the IN clause with one argument matches that
     * single id.
     */
    private void deleteSongFromMediaStore(String id) {
        String where = MediaStore.Audio.Media._ID + " IN (?)";
        String[] selectionArgs = {id};
        getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
    }


    /**
     * Draws the view at its current size into a new bitmap, over its background or over white when
     * it has none. The view must already be laid out, since a zero width or height makes
     * Bitmap.createBitmap throw.
     */
    private Bitmap captureViewBitmap(View viewToCapture) {
        Bitmap shareBitmap = Bitmap.createBitmap(viewToCapture.getWidth(),
                viewToCapture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shareBitmap);
        Drawable drawable = viewToCapture.getBackground();
        if (drawable != null) {
            drawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        viewToCapture.draw(canvas);
        return shareBitmap;
    }

    // Index of the song after the given one, following the shuffle order when shuffle is on.
    private int computeNextIndex(int position) {
        // Also clears the playback-completed flag, so the next-song paths only jump to 0 when
        // something sets it again after this call.
        int next = 0;
        AppData.playbackCompleted = false;
        if (Preferences.isShuffleOn(getActivity())) {
            // With shuffle on, the current song's slot in shuffleOrder is found and stepped
            // forward, wrapping to slot 0 at the end. Example: order 3, 0, 2, 1 and position 0
            // give slot 1, then slot 2, so song 2 is next. A position missing from the order gives
            // indexOf -1, which steps to slot 0.
            int start = MusicService.getSongs().size() <= 1 ? 0 : position;
            MusicService.shuffleIndex = MusicService.shuffleOrder.indexOf(start);
            if (MusicService.shuffleIndex < MusicService.shuffleOrder.size() - 1) {
                MusicService.shuffleIndex++;
            } else {
                MusicService.shuffleIndex = 0;
            }
            next = MusicService.shuffleOrder.get(MusicService.shuffleIndex).intValue();
        } else if (position < MusicService.songs.size() - 1) {
            next = position + 1;
        }
        return next;
    }

    /**
     * Creates a new, empty adapter and fills it through sortSongs, so songs, songRecycler and
     * fastScroller must be set up first. The listeners come from instance, which only onCreate(Bundle)
     * assigns; before that they are null.
     */
    public void attachToActivity(Activity activity) {
        songRecycler.setLayoutManager(new MyLinearLayoutManager(activity));
        songAdapter = new SongAdapter2(activity, new ArrayList<Song>(), false);
        songAdapter.setClickListener((SongAdapter2.ClickListener) instance);
        songAdapter.setLongClickListener((SongAdapter2.LongClickListener) instance);
        songAdapter.setMenuClickListener((SongAdapter2.MenuClickListener) instance);
        songRecycler.setAdapter(songAdapter);
        // Each vertical scroll shows the fast scroller and restarts its hide timer, so it
        // disappears one second after the last scroll.
        songRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy != 0) {
                    fastScroller.setVisibility(View.VISIBLE);
                    uiHandler.removeCallbacks(hideScrollerTask);
                    uiHandler.postDelayed(hideScrollerTask, 1000);
                }
            }
        });
        sortSongs(Preferences.getSongSortType(Objects.requireNonNull(getActivity())), Preferences.getSongSortOrder(getActivity()));
    }

    public SongAdapter2 getSongAdapter() {
        return songAdapter;
    }


    private boolean adapterNeedsClear = true;

    /**
     * Toggles one row and updates MainActivity's selection menu, then returns the new selected
     * count for the caller.
     */
    public int toggleSelection(int position) {
        songAdapter.toggleSelection(position);
        refreshSelectionMenu(position);
        return songAdapter.getSelectedCount();
    }

    /**
     * From Android 6.0 on, permission means Settings.System.canWrite; below that, a check of
     * WRITE_SETTINGS. Without permission on 6.0 or later, the system screen for this package's
     * write-settings access opens under request 198 and onActivityResult finishes the job; below
     * 6.0 nothing more happens.
     */
    public void setRingtoneWithPermission(Activity activity) {
        int version = Build.VERSION.SDK_INT;
        boolean permission = false;
        if (version >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(activity);
        } else {
            permission = android.support.v4.content.ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
        if (!permission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivityForResult(intent, 198);
            }
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(activity.getApplicationContext(),
                    RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            Toast.makeText(getActivity(), getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the row's popup menu after checking the position against songs and recording it in
     * selectedPosition and currentSongPath. Nothing opens while the fragment is detached or the
     * activity is finishing.
     */
    @Override
    public void onMenuClick(View view, int position) {
        if (position >= 0 && position < songs.size()) {
            selectedPosition = position;
            final Song selectedSong = songs.get(selectedPosition);
            currentSongPath = songs.get(position).getData();
            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                Context wrapper = new android.support.v7.view.ContextThemeWrapper(getContext(), R.style.PopupMenu);
                songPopupMenu = new PopupMenu(wrapper, view);
                songPopupMenu.getMenuInflater().inflate(R.menu.popup_menu_songs, songPopupMenu.getMenu());
                songPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.add_to_playlist:
                                loadPlaylistOptions();
                                playlistAdapter.setPlaylists(playlists);
                                playlistAdapter.notifyDataSetChanged();
                                // Kept for btn_playlist_done, which adds it when the user creates
                                // a new playlist from this dialog.
                                pendingSong = (Song) songAdapter.getSongs().get(selectedPosition);
                                jp.wasabeef.blurry.Blurry.with(getContext())
                                        .radius(7)
                                        .sampling(8)
                                        .async()
                                        .capture(mainLayout)
                                        .into(addPlaylistImage);
                                addToPlaylistDialog.show();
                                break;
                            case R.id.delete:
                                deleteDialog.show();
                                break;
                            case R.id.editInfo:
                                // The position is stored before the dialog opens, since
                                // btn_Edit_done writes the edited song back at this position.
                                editPosition = selectedPosition;
                                showEditTrackDialog((Song) songAdapter.getSongs().get(selectedPosition));
                                break;
                            case R.id.go_to_album: {
                                Song song = (Song) songAdapter.getSongs().get(selectedPosition);
                                // Both go-to entries open the same Album screen, told apart by the
                                // FRAGMENT_TYPE extra, and reset the play position to 0.
                                AppData.playPosition = 0;
                                Intent albumIntent = new Intent(getActivity(), Album.class);
                                albumIntent.putExtra("ALBUM_NAME", song.getAlbum());
                                albumIntent.putExtra("ID", song.getAlbumId());
                                albumIntent.putExtra("FRAGMENT_TYPE", "Album");
                                albumIntent.putExtra("isFromPlaylist", false);
                                AppData.fromSongList = false;
                                startActivity(albumIntent);
                            }
                            break;
                            case R.id.go_to_artist: {
                                Song song = (Song) songAdapter.getSongs().get(selectedPosition);
                                AppData.playPosition = 0;
                                Intent artistIntent = new Intent(getActivity(), Album.class);
                                artistIntent.putExtra("ALBUM_NAME", song.getArtist());
                                artistIntent.putExtra("FRAGMENT_TYPE", "Artist");
                                artistIntent.putExtra("ID", song.getArtistId());
                                artistIntent.putExtra("isAuto", false);
                                artistIntent.putExtra("isFromPlaylist", false);
                                AppData.fromSongList = false;
                                startActivity(artistIntent);
                            }
                            break;
                            // Inserts this one song with the same queue rule as
                            // addSelectedToQueue: after the current song and the songs queued
                            // before it.
                            case R.id.play_next:
                                MusicService.startQueue();
                                if (QueueManager.getInstance().getQueuedCount() <= 0) {
                                    QueueManager.getInstance().setQueuedCount(1);
                                }
                                if (MusicService.getSongs().size()
                                        <= MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount()) {
                                    QueueManager.getInstance().setQueuedCount(MusicService.getSongs().size() - MusicService.getSongPosition());
                                }
                                MusicService.getSongs().add(MusicService.getSongPosition() + QueueManager.getInstance().getQueuedCount(), selectedSong);
                                QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() + 1);
                                break;
                            // Same lookup and apply steps as setAsRingtone, but the path is that
                            // of the song under this menu.
                            case R.id.set_as_ringtone:
                                try {
                                    File file = new File(currentSongPath);
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                                    values.put(MediaStore.MediaColumns.TITLE, songs.get(selectedPosition).getTitle());
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                    String[] projection = {MediaStore.Audio.Media._ID};
                                    String selection = MediaStore.Audio.Media.DATA + " = ? ";
                                    String[] selectionArgs = {file.getAbsolutePath()};
                                    Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                                    if (cursor != null && cursor.getCount() >= 1) {
                                        cursor.moveToNext();
                                        long audioId = cursor.getLong(0);
                                        ringtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
                                    } else {
                                        ContentValues newValues = new ContentValues();
                                        newValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                                        newValues.put(MediaStore.MediaColumns.TITLE, file.getName());
                                        ringtoneUri = getActivity().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newValues);
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        setRingtoneWithPermission(getActivity());
                                    } else {
                                        RingtoneManager.setActualDefaultRingtoneUri(getActivity().getApplicationContext(),
                                                RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                                        Toast.makeText(getActivity(), getString(R.string.Ringtone_changed_successfully), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case R.id.share:
                                try {
                                    shareDialog.show();
                                    try {
                                        // Art comes from the file of the song under the menu,
                                        // while the text is built from the song under the menu.
                                        metadataRetriever.setDataSource(getActivity(), ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedSong.getId()));

                                        embeddedArt = metadataRetriever.getEmbeddedPicture();
                                        if (embeddedArt != null) {
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(embeddedArt, 0, embeddedArt.length);
                                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                                            if (bitmap != null) {
                                                shareImage.setImageDrawable(bitmapDrawable);
                                            }
                                        } else {
                                            shareImage.setImageResource(R.drawable.club_back);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The HTML line is rendered into the editable caption, so the
                                    // bold title and artist appear styled.
                                    String share = "Listening to <b>" + songs.get(selectedPosition).getTitle() + "</b> by " +
                                            "<b>" + songs.get(selectedPosition).getArtist() + "</b>";
                                    shareEditText.setText(Html.fromHtml(share));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                        // Returning false leaves the click unhandled for the menu framework after
                        // the action has run.
                        return false;
                    }
                });
                songPopupMenu.show();
            }
        }
    }

    /**
     * After the first launch, an empty shared library sends the app back to the splash screen in a
     * cleared task. When the fragment becomes visible and MainActivity asked for a reload, the
     * list is refreshed; rootLayout is null until onCreateView has run.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!AppData.justLaunched) {
            if (AppData.allSongs == null || AppData.allSongs.isEmpty()) {
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
                return;
            }
        }
        if (isVisibleToUser && rootLayout != null && MainActivity.reloadSongs) {
            MainActivity.reloadSongs = false;
            refreshSongs();
        }
    }

    /**
     * Binds to the running service with the stop-foreground action, first staging the restore
     * state when the session is fresh; when the service is not running, it binds and starts it
     * only in that fresh-session case.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (MusicService.isRunning) {
            if (!(getActivity() == null || getActivity().isFinishing())) {

                if (isFreshSession && Preferences.getPlaybackPosition(getActivity()) != 0 && !MusicService.isPlaying()) {
                    // The queue is the current list. playPosition points at the last played song
                    // by id and keeps its old value when that song is missing.
                    AppData.currentSongs = new ArrayList<Song>(songs);
                    // Example: the last song id sits at index 12, so playPosition becomes 12 and
                    // the mini player replaces the song count.
                    for (int index = 0; index < songs.size(); index++) {
                        if (Preferences.getLastSongId(getActivity()) == songs.get(index).getId()) {
                            songCountText.setVisibility(View.GONE);
                            songsPlayMenu.setVisibility(View.VISIBLE);
                            AppData.playPosition = index;
                            break;
                        }
                    }
                }

                serviceIntent = new Intent(getActivity(), MusicService.class);
                serviceIntent.setAction("net.innova_bd.www.musicplayerclient.action.stopforeground");
                getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {

            if (isFreshSession && Preferences.getPlaybackPosition(getActivity()) != 0 && !MusicService.isPlaying()) {
                try {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    AppData.currentSongs = new ArrayList<Song>(songs);
                    for (int index = 0; index < songs.size(); index++) {
                        if (Preferences.getLastSongId(getActivity()) == songs.get(index).getId()) {
                            songCountText.setVisibility(View.GONE);
                            songsPlayMenu.setVisibility(View.VISIBLE);

                            AppData.playPosition = index;
                            break;
                        }
                    }


                    Intent i = new Intent(getActivity(), MusicService.class);
                    i.setAction("net.innova_bd.www.musicplayerclient.action.stopforeground");
                    getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                    // The service is started only if binding has not already marked it as running.
                    if (!MusicService.isRunning) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            getActivity().startForegroundService(i);
                        } else {
                            getActivity().startService(i);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unbinding a connection that is not bound throws IllegalArgumentException, which is caught
     * here.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (serviceBound) {
                serviceBound = false;
            }
            Objects.requireNonNull(getActivity()).unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reload request and the stop marker are cleared with the view, so the next view
        // starts without them.
        MainActivity.reloadSongs = false;
        wasStopped = false;
        // The poll and the retriever start again with the next view.
        pollHandler.removeCallbacks(nowPlayingUpdater);
        try {
            metadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the home menu with equalizer, settings, sleep timer, share and next entries. It
     * returns early when the last row menu position lies outside songs.
     */
    private void showSongMenu(View v) {
        if (selectedPosition >= songs.size()) {
            return;
        }
        currentSongPath = songs.get(selectedPosition).getData();
        Context wrapper = new android.support.v7.view.ContextThemeWrapper(getContext(), R.style.PopupMenu);
        homePopupMenu = new PopupMenu(wrapper, v);
        homePopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });

        homePopupMenu.getMenuInflater().inflate(R.menu.popup_menu_home, homePopupMenu.getMenu());
        homePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_equalizer:
                        // EQUALIZER_TYPE 1, the default, opens the in-app equalizer; any other
                        // value opens the system effects panel for the player's audio session, or
                        // session 0 without a player.
                        if (preferences.getInt("EQUALIZER_TYPE", 1) == 1) {
                            Intent equalizerIntent = new Intent(getActivity(), Equalizer.class);
                            startActivity(equalizerIntent);
                        } else {
                            Intent equalizerIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                            equalizerIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, MusicService.player == null ? 0 : MusicService.player.getAudioSessionId());
                            startActivityForResult(equalizerIntent, 1);
                        }
                        break;
                    case R.id.action_settings:
                        Intent settingsIntent = new Intent(getActivity(), Setting.class);
                        startActivity(settingsIntent);
                        break;
                    case R.id.action_sleeper: {
                        showSleepTimerDialog();
                    }
                    break;
                    case R.id.action_share:
                        try {
                            shareDialog.show();
                            try {
                                // The card shows the now-playing song: art from the service's
                                // current URI with a fallback drawable, text from the current
                                // queue entry, and currentSongPath set so the share button sends
                                // that file.
                                metadataRetriever.setDataSource(getActivity(), MusicService.currentSongUri);

                                embeddedArt = metadataRetriever.getEmbeddedPicture();
                                if (embeddedArt != null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(embeddedArt, 0, embeddedArt.length);
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                                    if (bitmap != null) {
                                        shareImage.setImageDrawable(bitmapDrawable);
                                    }
                                } else {
                                    shareImage.setImageResource(R.drawable.raggae_back);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            List<Song> requestedList = MusicService.getSongs();
                            Song requestedSong = requestedList.get(MusicService.getSongPosition());
                            currentSongPath = requestedSong.getData();
                            String share = "Listening to <b>" + requestedSong.getTitle() + "</b> by " +
                                    "<b>" + requestedSong.getArtist() + "</b>";
                            shareEditText.setText(Html.fromHtml(share));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.play_next:
                        try {
                            // In selection mode this entry toggles the stored current index
                            // instead of skipping.
                            if (songAdapter.getSelectedCount() > 0) {
                                songAdapter.toggleSelection(Preferences.getCurrentSongIndex(getActivity()));
                                refreshSelectionMenu(Preferences.getCurrentSongIndex(getActivity()));
                            } else {
                                playButton.setImageResource(R.drawable.song_play_pause);
                                songCountText.setVisibility(View.GONE);
                                songsPlayMenu.setVisibility(View.VISIBLE);

                                songs = new ArrayList<Song>(songAdapter.getSongs());

                                // With the service not running, the song after the stored index is
                                // staged, or the first song after playback completed, and the
                                // service is started. Example: stored index 4 stages position 5.
                                // An index past the list's end throws, and the exception is caught
                                // below.
                                if (!MusicService.isRunning) {
                                    AppData.currentSongs = new ArrayList<Song>(songs);
                                    if (AppData.playbackCompleted) {
                                        AppData.playPosition = 0;
                                    } else {
                                        AppData.playPosition = Preferences.getCurrentSongIndex(getActivity()) + 1;
                                    }
                                    Song nextSong = songs.get(AppData.playPosition);
                                    songNameText.setText(nextSong.getTitle());
                                    songArtistText.setText(nextSong.getArtist());
                                    if (QueueManager.getInstance().getQueuedCount() > 0) {
                                        QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() - 1);
                                    }
                                    playButton.setImageResource(R.drawable.song_play_pause);
                                    if (ImageUtils.getAlbumArt(getContext(), Long.valueOf(nextSong.getAlbumId())) == null) {
                                        AppData.defaultArtIndex = AppData.playPosition % AppData.defaultArts.length;
                                    }
                                    SongAdapter2.highlightCurrent = true;
                                    Preferences.setCurrentSongIndex(getActivity(), Preferences.getCurrentSongIndex(getActivity()));
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            songAdapter.notifyDataSetChanged();
                                        }
                                    }, 50);
                                    AppData.fromSongList = true;
                                    bindPlaybackService();
                                    return false;
                                }

                                // With no service queue, the adapter's list becomes the queue;
                                // otherwise the position steps forward, and back to 0 after
                                // completion.
                                if (MusicService.getSongs() == null) {
                                    MusicService.setSongs(new ArrayList<Song>(songs));
                                    MusicService.setSongPosition(computeNextIndex(Preferences.getCurrentSongIndex(getActivity())));
                                } else {
                                    MusicService.setSongPosition(computeNextIndex(MusicService.getSongPosition()));
                                    if (AppData.playbackCompleted) {
                                        MusicService.setSongPosition(0);
                                    }
                                }
                                List<Song> requestedList = MusicService.getSongs();
                                Song requestedSong = requestedList.get(MusicService.getSongPosition());
                                songNameText.setText(requestedSong.getTitle());
                                songArtistText.setText(requestedSong.getArtist());
                                musicService.playSong(true);
                                if (QueueManager.getInstance().getQueuedCount() > 0) {
                                    int queuedCount = QueueManager.getInstance().getQueuedCount();
                                    QueueManager.getInstance().setQueuedCount(queuedCount - 1);
                                }
                                playButton.setImageResource(R.drawable.song_play_pause);

                                if (ImageUtils.getAlbumArt(getContext(), Long.valueOf(requestedSong.getAlbumId())) == null) {
                                    AppData.defaultArtIndex = MusicService.getSongPosition() % AppData.defaultArts.length;
                                }
                                SongAdapter2.highlightCurrent = true;
                                // The stored index is recomputed from the index before it.
                                // Example: with shuffle off and more than 4 songs, 4 gives
                                // computeNextIndex(3) = 4.
                                Preferences.setCurrentSongIndex(getActivity(), computeNextIndex(Preferences.getCurrentSongIndex(getActivity()) - 1));
                                // The adapter refreshes 50 ms later, after the index and highlight
                                // flag above are set.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        songAdapter.notifyDataSetChanged();
                                    }
                                }, 50);

                                AppData.fromSongList = true;

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return false;
            }
        });
        homePopupMenu.show();
    }

    /**
     * Single click handler for the fragment's buttons and the buttons of every dialog built in
     * onCreateView, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_setting:
                Log.e("Case", " 3");
                Intent settingsIntent = new Intent(getActivity(), Setting.class);
                startActivity(settingsIntent);
                break;

            case R.id.btn_search:
                Log.e("Case", " 4");
                Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                searchIntent.putExtra("FROM", "song");
                startActivity(searchIntent);
                break;

            case R.id.btn_app_share:
                Log.e("Case", " 5");
                // Shares the app's store page through AppShareDialog, with the main layout passed
                // in.
                AppShareDialog appShareDialog = new AppShareDialog("https://play.google.com/store/apps/details?id=com.star.music", mainLayout);
                appShareDialog.show(requireFragmentManager(), getString(R.string.Share_Using));
                break;

            case R.id.btn_equalizer:
                Log.e("Case", " 1");
                if (preferences.getInt("EQUALIZER_TYPE", 1) == 1) {
                    Intent equalizerIntent = new Intent(getActivity(), Equalizer.class);
                    startActivity(equalizerIntent);
                } else {
                    Intent equalizerIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    equalizerIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, MusicService.player == null ? 0 : MusicService.player.getAudioSessionId());
                    startActivityForResult(equalizerIntent, 1);
                }
                break;
            // The sort dialog is refreshed from the stored preferences and shown over a blurred
            // capture of the main layout.
            case R.id.btn_sort_type:
                Log.e("Case", " 6");
                setupSortDialog();
                jp.wasabeef.blurry.Blurry.with(getContext())
                        .radius(7)
                        .sampling(8)
                        .async()
                        .capture(mainLayout)
                        .into(sortImage);
                sortDialog.show();
                break;
            case R.id.btn_shuffle_landing:
                // Shuffle is toggled only when the library has songs; the toast and icon follow
                // the new stored value.
                if (songs.size() != 0) {
                    Preferences.setShuffleOn(getActivity(), !Preferences.isShuffleOn(getActivity()));
                    if (Preferences.isShuffleOn(getActivity())) {
                        Toast.makeText(getActivity(), getString(R.string.Shuffle_is_ON), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.Shuffle_is_OFF), Toast.LENGTH_SHORT).show();
                    }
                    updateShuffleButton();
                }
                break;

            case R.id.noButton:
                rateDialog.cancel();
                break;

            // Reached from the rate dialog's submit button; a 5-star rating goes to the awesome
            // dialog, any other to feedback.
            case R.id.yesButton:
                rateDialog.cancel();
                if (selectedRating == 5) {
                    awesomeDialog.show();
                } else {
                    feedbackDialog.show();
                }
                break;

            // Closes the dialog and resets the radio buttons to the stored sort, so unconfirmed
            // choices are dropped.
            case R.id.btn_sort_cancel:
                Log.e("Case", " 7");
                sortDialogCancelled = false;
                sortDialog.dismiss();
                if (Preferences.getSongSortOrder(getActivity()) == 1) {
                    sortAscendingButton.setChecked(true);
                    sortDescendingButton.setChecked(false);
                    updateSortRadioButtons();
                } else {
                    sortAscendingButton.setChecked(false);
                    sortDescendingButton.setChecked(true);
                    updateSortRadioButtons();
                }
                break;
            // sortPending tells sortSongs to read the radio buttons and store them rather than use
            // the passed type and order.
            case R.id.btn_sort_done:
                Log.e("Case", " 8");
                sortPending = true;
                sortSongs(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity()));
                updateSortRadioButtons();
                break;


            case R.id.btn_delete_cancel: {
                Log.e("Case", " 18");
                deleteDialog.dismiss();
            }
            break;

            // Deletes the song under the last row menu when nothing is selected, otherwise every
            // selected song: the file if it exists, then its media store row whether or not the
            // file existed. The selection is then reset, selection mode closed, storage rescanned
            // and the list rebuilt and resorted.
            case R.id.btn_delete_ok:
                Log.e("Case", " 19");
                try {
                    int position;
                    if (songAdapter.getSelectedCount() == 0) {
                        position = selectedPosition;
                        Song song = (Song) songAdapter.getSongs().get(position);

                        File file = new File(song.getData());
                        if (file.exists()) {
                            file.delete();
                        }

                        deleteSongFromMediaStore(String.valueOf(song.getId()));

                    } else {
                        for (int i = 0; i < songAdapter.getSelectedCount(); i++) {
                            int songIndex = (Integer) songAdapter.getSelectedPositions().get(i);
                            Song song = (Song) songAdapter.getSongs().get(songIndex);

                            File file = new File(song.getData());
                            if (file.exists()) {
                                file.delete();
                            }

                            deleteSongFromMediaStore(String.valueOf(song.getId()));

                        }
                    }
                    deleteDialog.dismiss();
                    songAdapter.resetSelection();
                    // Tells clearSelection to skip its next adapter clear, because
                    // resetSelection has already reset the selection.
                    adapterNeedsClear = false;
                    refreshSelectionMenu(0);
                    ((MainActivity) getActivity()).closeSelectionMode();

                    reloadSongsFromStorage();
                    copySongsFromCache();
                    sortSongs(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.btn_playlist_done:
                // -5 marks that no playlist was created because the name was empty; -1 from
                // PlaylistCreator is also treated as no playlist.
                long playListID = -5;
                if (playlistNameField.getText() != null) {
                    String playListName = playlistNameField.getText().toString().trim();
                    if (!playListName.isEmpty()) {
                        playListID = PlaylistCreator.createPlaylist(getActivity(), playListName);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.PlayList_Name_cannot_be_empty), Toast.LENGTH_SHORT).show();
                    }
                }
                if (playListID != -5 && playListID != -1) {
                    // The new playlist is added to both shared playlist lists and to this dialog's
                    // list.
                    Playlist newPlaylistNoName = PlaylistLoader.getPlaylist(getActivity(), playListID);
                    AppData.userPlaylists.add(newPlaylistNoName);
                    AppData.allPlaylists.add(newPlaylistNoName);
                    playlists.add(newPlaylistNoName);
                    List<Song> customSongList = new ArrayList<Song>();
                    // Selected songs are matched by id against songs; each match is added, so an
                    // id present twice in songs is added twice.
                    if (songAdapter.getSelectedCount() != 0) {
                        for (int i = 0; i < songAdapter.getSelectedCount(); i++) {
                            for (int j = 0; j < songs.size(); j++) {
                                if (((Song) songAdapter.getSongs().get((Integer) songAdapter.getSelectedPositions().get(i))).getId()
                                        == songs.get(j).getId()) {
                                    customSongList.add(songs.get(j));
                                }
                            }
                        }
                    } else if (pendingSong != null) {
                        customSongList.add(pendingSong);
                        pendingSong = null;
                    }
                    if (!customSongList.isEmpty()) {
                        long[] list = new long[customSongList.size()];
                        for (int i = 0; i < customSongList.size(); i++) {
                            list[i] = customSongList.get(i).getId();
                        }
                        PlaylistSongAdder.addToPlaylist(getActivity(), list, playListID);
                    }
                    // The playlist tab's adapter is refreshed only when its list exists and is not
                    // in a layout pass.
                    if (PlaylistFragment.recyclerView != null) {
                        if (!PlaylistFragment.recyclerView.isComputingLayout()) {
                            PlaylistFragment.playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                savePlaylistDialog.dismiss();
                playlistNameField.setText("");
                songAdapter.clearSelection();
                refreshSelectionMenu(0);
                ((MainActivity) getActivity()).closeSelectionMode();
                break;

            case R.id.btn_playlist_cancel:
                Log.e("Case", " 29");
                savePlaylistDialog.dismiss();
                playlistNameField.setText("");
                break;

            // Opens the player screen at the service's current position, marking the entry as
            // coming from the mini player.
            case R.id.songs_play_menu:
                Log.e("Case", " 30");
                songsPlayMenu.setBackgroundColor(getResources().getColor(R.color.item_click_background));
                songsPlayMenu.setBackgroundColor(getResources().getColor(R.color.null_color));
                AppData.fromSongList = true;
                AppData.fromMiniPlayer = true;
                Intent intent = new Intent(getActivity(), Play.class);
                int i = MusicService.getSongPosition();
                Bundle bundle = new Bundle();
                bundle.putInt("songPosition", i);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            // Toggles playback from the mini player. Pausing stores the position and releases the
            // wake lock. Playing resumes a bound service unless playback completed, or, with no
            // service running, starts from the first song of songs.
            case R.id.songs_play:
                Log.e("Case", " 26");
                if (musicService != null && MusicService.isPlaying()) {
                    AppData.playbackCompleted = false;
                    musicService.pause();
                    playButton.setImageResource(R.drawable.song_play);
                    if (MusicService.player != null) {
                        Preferences.setPlaybackPosition(getActivity(), MusicService.player.getCurrentPosition());
                    }
                    if (MusicService.wakeLock != null) {
                        if (MusicService.wakeLock.isHeld()) {
                            MusicService.wakeLock.release();
                        }
                    }
                } else {
                    if (musicService != null) {
                        if (MusicService.player != null && !AppData.playbackCompleted) {
                            musicService.resume();
                        }
                    } else {
                        if (!MusicService.isRunning) {
                            AppData.currentSongs = new ArrayList<Song>(songs);
                            AppData.playPosition = 0;
                            bindPlaybackService();
                        }

                    }
                    playButton.setImageResource(R.drawable.song_play_pause);
                    // A wake lock object that exists but is not held is replaced by a new partial
                    // wake lock, which is then acquired.
                    if (MusicService.wakeLock != null) {
                        if (!MusicService.wakeLock.isHeld()) {
                            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                            MusicService.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
                            MusicService.wakeLock.acquire();
                        }
                    }
                }
                if (MusicService.player != null) {
                    Preferences.setPlaybackPosition(getActivity(), MusicService.player.getCurrentPosition());
                }
                songAdapter.notifyDataSetChanged();
                break;

            // In selection mode this button toggles the stored current index instead. Otherwise
            // the next song is chosen with computeNextIndex, shown and played on the bound
            // service; without a bound service the play call throws and the exception is caught.
            case R.id.songs_next_btn:
                Log.e("Next Clicked", "YES");
                try {
                    if (songAdapter.getSelectedCount() > 0) {
                        songAdapter.toggleSelection(Preferences.getCurrentSongIndex(getActivity()));
                        refreshSelectionMenu(Preferences.getCurrentSongIndex(getActivity()));
                    } else {
                        playButton.setImageResource(R.drawable.song_play_pause);
                        songCountText.setVisibility(View.GONE);
                        songsPlayMenu.setVisibility(View.VISIBLE);

                        songs = new ArrayList<Song>(songAdapter.getSongs());

                        if (MusicService.getSongs() == null) {
                            MusicService.setSongs(new ArrayList<Song>(songs));
                            MusicService.setSongPosition(computeNextIndex(Preferences.getCurrentSongIndex(getActivity())));
                        } else {
                            MusicService.setSongPosition(computeNextIndex(MusicService.getSongPosition()));
                            if (AppData.playbackCompleted) {
                                MusicService.setSongPosition(0);
                            }
                        }
                        List<Song> requestedList = MusicService.getSongs();
                        Song requestedSong = requestedList.get(MusicService.getSongPosition());
                        songNameText.setText(requestedSong.getTitle());
                        songArtistText.setText(requestedSong.getArtist());
                        musicService.playSong(true);
                        if (QueueManager.getInstance().getQueuedCount() > 0) {
                            QueueManager.getInstance().setQueuedCount(QueueManager.getInstance().getQueuedCount() - 1);
                        }
                        playButton.setImageResource(R.drawable.song_play_pause);
                        if (ImageUtils.getAlbumArt(getContext(), Long.valueOf(requestedSong.getAlbumId())) == null) {
                            AppData.defaultArtIndex = MusicService.getSongPosition() % AppData.defaultArts.length;
                        }
                        SongAdapter2.highlightCurrent = true;
                        Preferences.setCurrentSongIndex(getActivity(), computeNextIndex(Preferences.getCurrentSongIndex(getActivity()) - 1));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                songAdapter.notifyDataSetChanged();
                            }
                        }, 50);

                        AppData.fromSongList = true;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.btn_share_cancel: {
                Log.e("Case", " 31");
                shareDialog.dismiss();
            }
            break;

            // The cursor is hidden while the share card is captured so it is not drawn into the
            // image, then shown again. The song file URI goes first and the card image second.
            case R.id.btn_share_share: {
                Log.e("Case", " 32");
                shareEditText.setCursorVisible(false);
                String path = currentSongPath;
                File file = new File(path);
                new ImageUtils();
                Bitmap imageBitmap = captureViewBitmap(shareContent);
                Uri shareUri = ImageUtils.getImageUri(getActivity(), imageBitmap);
                Uri uri = Uri.parse("file://" + file.getAbsolutePath());
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(uri);
                uris.add(shareUri);
                ShareDialog shareChooser = new ShareDialog("https://play.google.com/store/apps/details?id=com.star.music", mainLayout, uris);
                shareChooser.show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.Share_Using));
                shareEditText.setCursorVisible(true);
                shareDialog.dismiss();
                ((MainActivity) getActivity()).closeSelectionMode();
            }
            break;

            // The picked image comes back in onActivityResult under request 666 and replaces the
            // card's picture.
            case R.id.share_image: {
                Log.e("Case", " 33");
                Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickImageIntent, 666);
            }
            break;


            // Cancel clears the edit state so a later Done cannot apply to this song.
            case R.id.btn_Edit_cancel: {
                editTrackDialog.dismiss();
                editSongId = 0;
                trackNameField = null;
                artistNameField = null;
                albumNameField = null;
                editPosition = -1;
            }
            break;

            case R.id.btn_Edit_done: {

                // The fields are checked again here because Done may still be tappable before any
                // field has been edited.
                if (TextUtils.isEmpty(trackNameField.getText()) ||
                        TextUtils.isEmpty(artistNameField.getText().toString()) ||
                        TextUtils.isEmpty(albumNameField.getText())) {
                    Toast.makeText(getActivity(), "Please fill all fields", Toast.LENGTH_SHORT).show();
                    break;
                }

                editTrackDialog.dismiss();

                // Writes the new tags through ArtistEditor, reloads the song by id and puts it at
                // editPosition in the adapter's list.
                ArtistEditor.updateTrackInfo(getActivity(), editSongId, trackNameField.getText().toString(),
                        artistNameField.getText().toString(), albumNameField.getText().toString());

                Song song = SongLoader.getSong(getActivity(), editSongId);


                songAdapter.getSongs().set(editPosition, song);
                songs = new ArrayList<Song>();
                songs.addAll(songAdapter.getSongs());

                // Under most played, sortSongs copies the library from the cache, so the cache takes
                // the edited song first.
                for (int index = 0; index < AppData.allSongs.size(); index++) {
                    if (AppData.allSongs.get(index).getId() == song.getId()) {
                        AppData.allSongs.set(index, song);
                    }
                }
                // Copy of the whole library with the edited song, kept for the most-played case
                // below.
                ArrayList<Song> library = new ArrayList<Song>(AppData.allSongs);

                sortSongs(Preferences.getSongSortType(getActivity()), Preferences.getSongSortOrder(getActivity()));

                // The cache is replaced by the sorted working list, so it now holds the edited
                // song in the current order.
                AppData.allSongs.clear();
                AppData.allSongs.addAll(songs);
                // Under most played songs holds only that subset, so the cache takes the library back.
                if (Preferences.getSongSortType(getActivity()) == 6) {
                    AppData.allSongs.clear();
                    AppData.allSongs.addAll(library);
                }

                // Flags MainActivity that other views should reload their data.
                MainActivity.needsReload = true;

                editSongId = 0;
                editPosition = -1;
                trackNameField = null;
                artistNameField = null;
                albumNameField = null;

                songRecycler.scrollToPosition(songs.indexOf(song));
            }
            break;
        }
    }


    /**
     * Sort types are 1 title, 2 artist, 3 album, 4 length, 5 date added and 6 most played; order 1
     * is ascending and any other value descending. Both usually come from Preferences, but while
     * sortPending is set the dialog's checked buttons replace them and are stored. The result is
     * always handed to the adapter.
     */
    private void sortSongs(int type, int order) {

        // Under the most-played type, the list is first reset from the cache so sorting starts
        // from the full library rather than the earlier most-played subset.
        if (Preferences.getSongSortType(Objects.requireNonNull(getActivity())) == 6) {
            songs.clear();
            songs.addAll(AppData.allSongs);
        }


        Log.e("SongsFragment", "size " + songs.size());

        if (sortPending) {
            if (sortByNameButton.isChecked()) {
                Preferences.setSongSortType(getActivity(), 1);
                type = 1;
            }
            if (sortByArtistButton.isChecked()) {
                Preferences.setSongSortType(getActivity(), 2);
                type = 2;
            }
            if (sortByAlbumButton.isChecked()) {
                Preferences.setSongSortType(getActivity(), 3);
                type = 3;
            }
            if (sortByDateButton.isChecked()) {
                Preferences.setSongSortType(getActivity(), 5);
                type = 5;
            }
            // The most-played type is only stored further down, when a most-played list exists.
            if (sortByMostPlayedButton.isChecked()) {
                type = 6;
            }

            if (sortAscendingButton.isChecked()) {
                Preferences.setSongSortOrder(getActivity(), 1);
                order = 1;
            }
            if (sortDescendingButton.isChecked()) {
                Preferences.setSongSortOrder(getActivity(), 2);
                order = 2;
            }
        }

        switch (type) {


            case 1:
                if (order == 1) {
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song o1,
                                           Song o2) {
                            // Titles are compared in lower case, so apple sorts before Banana.
                            return o1.getTitle().toLowerCase().compareTo(
                                    o2.getTitle().toLowerCase());
                        }
                    });
                } else {
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song o1,
                                           Song o2) {
                            return o2.getTitle().toLowerCase().compareTo(
                                    o1.getTitle().toLowerCase());
                        }
                    });

                }
                break;

            case 2:
                if (order == 1) {
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song o1,
                                           Song o2) {
                            return o1.getArtist().toLowerCase().compareTo(
                                    o2.getArtist().toLowerCase());
                        }
                    });
                } else {
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song o1,
                                           Song o2) {
                            return o2.getArtist().toLowerCase().compareTo(
                                    o1.getArtist().toLowerCase());
                        }
                    });
                }
                break;

            case 3:
                if (order == 1) {
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song o1,
                                           Song o2) {
                            // Songs with no album sort toward the front in both orders.
                            if (o1 == null || o1.getAlbum() == null) {
                                return -1;
                            }
                            if (o2 == null || o2.getAlbum() == null) {
                                return 1;
                            }
                            return o1.getAlbum().toLowerCase().compareTo(
                                    o2.getAlbum().toLowerCase());
                        }
                    });
                } else {
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song o1,
                                           Song o2) {
                            if (o1 == null || o1.getAlbum() == null) {
                                return -1;
                            }
                            if (o2 == null || o2.getAlbum() == null) {
                                return 1;
                            }
                            return o2.getAlbum().toLowerCase().compareTo(
                                    o1.getAlbum().toLowerCase());
                        }
                    });
                }
                break;

            case 4:
                if (order == 1) {
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song o1,
                                           Song o2) {
                            // Lengths are Long values compared after unboxing; equal lengths keep
                            // their relative order, since Collections.sort is stable.
                            Long duration1 = o1.getLength();
                            Long duration2 = o2.getLength();
                            if (duration1 > duration2) {
                                return 1;
                            } else if (duration1 < duration2) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                } else {
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song o1,
                                           Song o2) {
                            Long duration1 = o2.getLength();
                            Long duration2 = o1.getLength();
                            if (duration1 > duration2) {
                                return 1;
                            } else if (duration1 < duration2) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }
                break;

            case 5:
                if (order == 1) {
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song o1,
                                           Song o2) {
                            return o1.getDateAdded().compareTo(
                                    o2.getDateAdded());
                        }
                    });
                } else {
                    Collections.sort(songs, new Comparator<Song>() {
                        @Override
                        public int compare(Song o1,
                                           Song o2) {
                            return o2.getDateAdded().compareTo(
                                    o1.getDateAdded());
                        }
                    });
                }
                break;
            case 6:

                ArrayList<Song> mostPlayedSongs = new ArrayList<>();
                try {
                    // A failing loader leaves the list empty, which leads to the toast and leaves
                    // songs unchanged.
                    mostPlayedSongs.addAll(new MediaLoader().getMostPlayedSongs(getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mostPlayedSongs.size() > 0) {
                    songs.clear();
                    songs.addAll(mostPlayedSongs);
                    Preferences.setSongSortType(getActivity(), 6);
                } else {
                    Toast.makeText(getActivity(), "Most Played List Not Available", Toast.LENGTH_SHORT).show();
                }
        }

        if (sortPending) {
            songAdapter.setSongs(songs);

            // After a dialog sort, the stored current index is found again by the id of the
            // service's current song in the new order.
            for (int i = 0; i < songAdapter.getSongs().size(); i++) {
                if (MusicService.getSongs() != null && ((Song) MusicService.getSongs().get(MusicService.songPosition)).getId() == ((Song) songAdapter.getSongs().get(i)).getId()) {
                    Preferences.setCurrentSongIndex(getActivity(), i);
                }
            }

            sortDialog.dismiss();
        } else {
            songAdapter.setSongs(songs);
        }
        sortPending = false;
    }

    /**
     * Renders the share dialog's rows from ShareSong items through data binding: HTML text, then
     * the item's art or a fallback image.
     */
    private class ShareAdapter extends RecyclerView.Adapter {
        private ArrayList<ShareSong> songs;

        public ShareAdapter(ArrayList<ShareSong> songs) {
            this.songs = songs;
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createShareHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindShareItem((ShareViewHolder) holder, position);
        }

        public void bindShareItem(ShareViewHolder holder, int position) {
            holder.binding.songText.setText(Html.fromHtml(songs.get(position).getText()));
            if (songs.get(position).getDrawable() != null) {

                holder.binding.songImage.setImageDrawable(songs.get(position).getDrawable());
            } else {
                holder.binding.songImage.setImageResource(R.drawable.alternative_back);
            }
            // Applies the binding at once instead of on the next frame.
            holder.binding.executePendingBindings();
        }

        public ShareViewHolder createShareHolder(ViewGroup parent, int viewType) {
            View itemView = SongsFragment.this.getLayoutInflater().inflate(R.layout.share_multiple_song_layout, parent, false);
            return new ShareViewHolder(itemView);
        }

        class ShareViewHolder extends RecyclerView.ViewHolder {
            ShareSongItemBinding binding;

            public ShareViewHolder(View itemView) {
                super(itemView);
                binding = android.databinding.DataBindingUtil.bind(itemView);
            }
        }
    }

    /**
     * Collects the selected songs, matched by id against songs in selection order, and plays them
     * as a new queue from the first one, starting the service if needed, then opens the player
     * screen. Selection mode is closed whether or not anything was selected.
     */
    public void playSelectedSongs() {
        List<Song> songList = new ArrayList<>();
        for (int i = 0; i < songAdapter.getSelectedCount(); i++) {
            for (int j = 0; j < songs.size(); j++) {
                if (((Song) songAdapter.getSongs().get(((Integer) songAdapter.getSelectedPositions().get(i)).intValue())).getId()
                        == songs.get(j).getId()) {
                    songList.add(songs.get(j));
                }
            }
        }
        if (!songList.isEmpty()) {
            if (!MusicService.isRunning) {
                AppData.currentSongs = new ArrayList<Song>(songList);
                AppData.playPosition = 0;
                bindPlaybackService();
            } else {
                MusicService.setSongs(songList);
                MusicService.setSongPosition(0);
                musicService.playSong(true);
            }
            AppData.fromSongList = true;
            songAdapter.clearSelection();
            refreshSelectionMenu(0);
            Intent playIntent = new Intent(getActivity(), Play.class);
            startActivity(playIntent);
        }
        ((MainActivity) getActivity()).closeSelectionMode();
    }

    /**
     * Greys out the rating bar's first layer and tints its second and third layers, the buttons
     * and the label with the color of the given rating, 1 to 5; other values change only the grey
     * layer.
     */
    public void updateRatingColors(int rating) {
        if (isAdded()) {
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.color_disable), PorterDuff.Mode.SRC_ATOP);
            switch (rating) {
                case 1: {
                    rateSubmitButton.setTextColor(getResources().getColor(R.color.color_1));
                    rateNotNowButton.setTextColor(getResources().getColor(R.color.color_1));
                    ratingLabelText.setTextColor(getResources().getColor(R.color.color_1));
                    stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.color_1), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.color_1), PorterDuff.Mode.SRC_ATOP);
                }
                break;
                case 2: {
                    rateSubmitButton.setTextColor(getResources().getColor(R.color.color_2));
                    rateNotNowButton.setTextColor(getResources().getColor(R.color.color_2));
                    ratingLabelText.setTextColor(getResources().getColor(R.color.color_2));
                    stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.color_2), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.color_2), PorterDuff.Mode.SRC_ATOP);
                }
                break;
                case 3: {
                    rateSubmitButton.setTextColor(getResources().getColor(R.color.color_3));
                    rateNotNowButton.setTextColor(getResources().getColor(R.color.color_3));
                    ratingLabelText.setTextColor(getResources().getColor(R.color.color_3));
                    stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.color_3), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.color_3), PorterDuff.Mode.SRC_ATOP);
                }
                break;
                case 4: {
                    rateSubmitButton.setTextColor(getResources().getColor(R.color.color_4));
                    rateNotNowButton.setTextColor(getResources().getColor(R.color.color_4));
                    ratingLabelText.setTextColor(getResources().getColor(R.color.color_4));
                    stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.color_4), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.color_4), PorterDuff.Mode.SRC_ATOP);
                }
                break;
                case 5: {
                    rateSubmitButton.setTextColor(getResources().getColor(R.color.color_5));
                    rateNotNowButton.setTextColor(getResources().getColor(R.color.color_5));
                    ratingLabelText.setTextColor(getResources().getColor(R.color.color_5));
                    stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.color_5), PorterDuff.Mode.SRC_ATOP);
                    stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.color_5), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            }
        }

    }

    /**
     * Negative positions change nothing. With more than one song selected, MainActivity gets the
     * multi-song menu state; with exactly one, its path becomes currentSongPath and the
     * single-song state is sent. An empty selection also clears playbackRequested.
     */
    public void refreshSelectionMenu(int position) {
        if (position > -1) {
            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                if (songAdapter.getSelectedCount() > 1) {
                    ((MainActivity) getActivity()).updateSelectionMenu(false, false, true);
                } else if (songAdapter.getSelectedCount() > 0) {
                    currentSongPath = songs.get(songAdapter.getSelectedPositions().get(0)).getData();
                    ((MainActivity) getActivity()).updateSelectionMenu(true, true, false);

                }
            }
            if (songAdapter.getSelectedCount() == 0) {
                playbackRequested = false;
            }
        }
    }

    /**
     * Open popup menus are closed before the configuration change is passed on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (songPopupMenu != null) {
            songPopupMenu.dismiss();
        }
        if (homePopupMenu != null) {
            homePopupMenu.dismiss();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * After the first launch, an empty library returns to the splash screen. After a pause with a
     * reload requested, the list is rebuilt; otherwise the mini player, play icon, highlighted
     * index and title are brought in line with the service. A failure in that path, such as a
     * missing service queue, skips the remaining steps, including the shuffle icon update.
     */
    @SuppressLint("LongLogTag")
    @Override
    public void onResume() {
        super.onResume();
        if (!AppData.justLaunched) {
            if (AppData.allSongs == null || AppData.allSongs.isEmpty()) {
                startActivity(new Intent(getActivity(), SplashActivity.class));
                getActivity().finish();
                return;
            }
        }
        // A reload happens only after a stop (wasStopped is set in onPause()) and when MainActivity
        // asked for it.
        if (wasStopped && rootLayout != null && MainActivity.reloadSongs) {
            wasStopped = false;
            MainActivity.reloadSongs = false;
            refreshSongs();
        } else {
            boolean scrolled = false;
            AppData.justLaunched = false;
            try {
                if (songAdapter.getItemCount() > 0) {
                    if (Preferences.getPlaybackPosition(getActivity()) != 0) {
                        songCountText.setVisibility(View.GONE);
                        songsPlayMenu.setVisibility(View.VISIBLE);
                    }
                    if (MusicService.isPlaying()) {
                        songCountText.setVisibility(View.GONE);
                        songsPlayMenu.setVisibility(View.VISIBLE);
                        playButton.setImageResource(R.drawable.song_play_pause);
                        // The current song is found in the adapter by id, and its index becomes
                        // the stored current index for highlighting.
                        for (int i = 0; i < songAdapter.getSongs().size(); i++) {
                            if (MusicService.songs.get(MusicService.songPosition).getId() == ((Song) songAdapter.getSongs().get(i)).getId()) {
                                Preferences.setCurrentSongIndex(getActivity(), i);
                                if (!songRecycler.isComputingLayout()) {
                                    songAdapter.notifyDataSetChanged();
                                    scrolled = true;
                                }
                                SongAdapter2.highlightCurrent = true;
                                break;
                            }
                        }
                    } else {
                        playButton.setImageResource(R.drawable.song_play);
                    }
                    List<Song> songList = MusicService.getSongs();
                    Song song = songList.get(MusicService.getSongPosition());
                    songNameText.setText(song.getTitle());
                    songArtistText.setText(song.getArtist());
                    if (!scrolled) {
                        if (!songRecycler.isComputingLayout()) {
                            songAdapter.notifyDataSetChanged();
                        }
                    }
                }
                updateShuffleButton();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores the player position once the session is no longer fresh, then marks the fragment as
     * paused for onResume.
     */
    @Override
    public void onPause() {
        if (!isFreshSession) {
            if (MusicService.player != null) {
                Preferences.setPlaybackPosition(getActivity(), MusicService.player.getCurrentPosition());
            }
        }
        super.onPause();
        wasStopped = true;
    }

    /**
     * Stores the position like onPause and closes an open row menu before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        if (!isFreshSession) {
            if (MusicService.player != null) {
                Preferences.setPlaybackPosition(getActivity(), MusicService.player.getCurrentPosition());
            }
        }
        if (songPopupMenu != null) {
            songPopupMenu.dismiss();
        }
        super.onDestroy();
    }

}
