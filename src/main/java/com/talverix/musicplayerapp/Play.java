package com.talverix.musicplayerapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.ImageUtils;
import com.talverix.musicplayerapp.utils.LocaleHelper;
import com.talverix.musicplayerapp.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The now-playing screen. The lists open it with their queue and its index in
 * AppData.currentSongs and AppData.playPosition. While the service runs, the Songs tab, My files
 * and Album hand their queue to it themselves and say so (AppData.fromSongList,
 * AppData.playRequested), and the mini player opens Play only to show what plays
 * (AppData.fromMiniPlayer). Otherwise Play hands AppData's queue to the service, starting the
 * service when it does not run, and plays it. The screen then follows the service.
 */
public class Play extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private MusicService musicService;
    private boolean handOver;
    private ImageView artView;
    private TextView titleView, artistView;
    private ImageButton playButton;
    private SeekBar seekBar;
    private Song shownSong;
    private final Handler handler = new Handler();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicService = ((MusicService.MusicBinder) service).getService();
            if (handOver) {
                handOver = false;
                // A copy, as the tabs clear and refill AppData.currentSongs for their next play.
                MusicService.setSongs(new ArrayList<>(AppData.currentSongs));
                MusicService.setSongPosition(AppData.playPosition);
                musicService.playSong(true);
            }
            handler.post(follower);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    /** Shows the service's song, whether it plays and where, twice a second. */
    private final Runnable follower = new Runnable() {
        @Override
        public void run() {
            showSong();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        findViewById(R.id.play_root).setBackgroundResource(new Preferences().getBackgroundResource(this));
        artView = findViewById(R.id.play_art);
        titleView = findViewById(R.id.play_title);
        artistView = findViewById(R.id.play_artist);
        playButton = findViewById(R.id.play_pause);
        seekBar = findViewById(R.id.play_seek_bar);
        playButton.setOnClickListener(this);
        findViewById(R.id.play_previous).setOnClickListener(this);
        findViewById(R.id.play_next).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        handOver = !AppData.fromMiniPlayer && !AppData.currentSongs.isEmpty() && (!MusicService.isRunning
                || MusicService.getSongs() == null || !(AppData.playRequested || AppData.fromSongList));
        AppData.fromMiniPlayer = false;
        AppData.playRequested = false;
        AppData.fromSongList = false;
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction(AppData.ACTION_START_SERVICE);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Started as well as bound, so that it plays on after this screen closes.
        if (handOver && !MusicService.isRunning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(follower);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    private void showSong() {
        List<Song> songs = MusicService.getSongs();
        int position = MusicService.getSongPosition();
        if (songs == null || position >= songs.size()) {
            return;
        }
        Song song = songs.get(position);
        if (song != shownSong) {
            shownSong = song;
            titleView.setText(song.getTitle());
            artistView.setText(song.getArtist());
            Bitmap art = ImageUtils.getAlbumArt(this, song.getAlbumId());
            if (art != null) {
                artView.setImageBitmap(art);
            } else {
                artView.setImageResource(AppData.defaultArts[position % AppData.defaultArts.length]);
            }
            seekBar.setMax((int) song.getLength());
        }
        // The player is asked for its place only while it plays: a player still preparing
        // would fail.
        if (MusicService.isPlaying()) {
            seekBar.setProgress(MusicService.player.getCurrentPosition());
        }
        playButton.setImageResource(MusicService.isPlaying() ? R.drawable.song_play_pause : R.drawable.song_play);
    }

    @Override
    public void onClick(View v) {
        if (musicService == null || MusicService.getSongs() == null || MusicService.getSongs().isEmpty()) {
            return;
        }
        switch (v.getId()) {
            case R.id.play_pause:
                if (MusicService.isPlaying()) {
                    musicService.pause();
                } else {
                    musicService.resume();
                }
                break;
            case R.id.play_next:
                playStep(1);
                break;
            case R.id.play_previous:
                playStep(-1);
                break;
        }
        showSong();
    }

    /**
     * Plays the song direction steps away in the queue, or in the shuffle order when shuffle is
     * on, as the service does at the end of a song; both ends wrap around.
     */
    private void playStep(int direction) {
        int size = MusicService.getSongs().size();
        if (Preferences.isShuffleOn(this)) {
            size = MusicService.shuffleOrder.size();
            MusicService.shuffleIndex = (MusicService.shuffleOrder.indexOf(MusicService.getSongPosition()) + direction + size) % size;
            MusicService.setSongPosition(MusicService.shuffleOrder.get(MusicService.shuffleIndex));
        } else {
            MusicService.setSongPosition((MusicService.getSongPosition() + direction + size) % size);
        }
        musicService.playSong(true);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && MusicService.player != null) {
            MusicService.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
