package com.talverix.musicplayerapp.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Beans.Song;
import com.talverix.musicplayerapp.media.MediaLoader;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.Preferences;
import com.talverix.musicplayerapp.utils.QueueManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the queue through one MediaPlayer. The queue, the position, the player and the audio
 * effects are static: the screens read them through the class, and a MusicService made with new
 * (as the screens do while unbound) plays through the running service.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    public static boolean isRunning;
    /**
     * The queue. Null until a screen hands one over.
     */
    public static List<Song> songs;
    public static int songPosition;
    public static MediaPlayer player;
    public static Uri currentSongUri;
    public static PowerManager.WakeLock wakeLock;
    /**
     * A random order of the queue's positions, followed when shuffle is on; shuffleIndex is the
     * playing song's place in it.
     */
    public static List<Integer> shuffleOrder = new ArrayList<>();
    public static int shuffleIndex;
    /**
     * The position saved by the last session is still to be restored when its song is prepared.
     */
    public static boolean resumePending;
    /**
     * The prepared song starts playing.
     */
    public static boolean autoPlay;
    public static android.media.audiofx.Equalizer equalizerEffect;
    public static BassBoost bassBoostEffect;
    public static Virtualizer virtualizerEffect;
    private static MusicService service;
    private final IBinder binder = new MusicBinder();

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    public static boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public static List<Song> getSongs() {
        return songs;
    }

    /**
     * Takes the list itself, not a copy, shuffles a new order for it and sets the count of queued
     * songs back to 0.
     */
    public static void setSongs(List<Song> songList) {
        songs = songList;
        QueueManager.getInstance().setQueuedCount(0);
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < songList.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Play next and add to queue before any queue was handed over start an empty one at position
     * 0, so that the songs they add become the queue in order; nothing plays until asked. Gives
     * whether it started one.
     */
    public static boolean startQueue() {
        if (songs != null) {
            return false;
        }
        setSongs(new ArrayList<Song>());
        songPosition = 0;
        return true;
    }

    public static int getSongPosition() {
        return songPosition;
    }

    public static void setSongPosition(int position) {
        songPosition = position;
    }

    public static void seekTo(int millis) {
        player.seekTo(millis);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        isRunning = true;
        resumePending = Preferences.getPlaybackPosition(this) != 0;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.setReferenceCounted(false);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        applyEqualizer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * On API 26+ every screen starts the service through startForegroundService, which must be
     * answered by startForeground whatever the action. Unless the start plays, the service then
     * leaves the foreground at once: it plays in the foreground alone (see resume).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        if (intent != null && intent.getBooleanExtra(AppData.EXTRA_PLAY, false) && !AppData.currentSongs.isEmpty()) {
            // A screen that asked to play and found no service running left the songs in AppData.
            setSongs(new ArrayList<>(AppData.currentSongs));
            setSongPosition(AppData.playPosition);
            playSong(true);
        } else {
            stopForeground(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        player.release();
        player = null;
        releaseWakeLock();
        isRunning = false;
        service = null;
        super.onDestroy();
    }

    /**
     * Prepares the queue's song at songPosition, and plays it once prepared when play is true.
     */
    public void playSong(boolean play) {
        autoPlay = play;
        AppData.playbackCompleted = false;
        Song song = songs.get(songPosition);
        currentSongUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        try {
            player.reset();
            player.setDataSource(service, currentSongUri);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Song song = songs.get(songPosition);
        if (resumePending && song.getId() == Preferences.getLastSongId(this)) {
            mp.seekTo((int) Preferences.getPlaybackPosition(this));
        }
        resumePending = false;
        // The saved position belongs to the saved song, so another song's starts at 0.
        if (song.getId() != Preferences.getLastSongId(this)) {
            Preferences.setPlaybackPosition(this, 0);
        }
        Preferences.setLastSongId(this, song.getId());
        if (autoPlay) {
            resume();
            new MediaLoader().addPlayedSong(this, song.getId());
        }
    }

    /**
     * Plays the next song of the queue, or of the shuffle order when shuffle is on. Without
     * shuffle, the end of the queue ends playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (Preferences.isShuffleOn(this)) {
            shuffleIndex = (shuffleOrder.indexOf(songPosition) + 1) % shuffleOrder.size();
            songPosition = shuffleOrder.get(shuffleIndex);
        } else if (songPosition < songs.size() - 1) {
            songPosition++;
        } else {
            AppData.playbackCompleted = true;
            releaseWakeLock();
            return;
        }
        playSong(true);
    }

    public void pause() {
        player.pause();
        Preferences.setPlaybackPosition(this, player.getCurrentPosition());
        releaseWakeLock();
    }

    /**
     * Plays on through the running service (this may be one made with new), in the foreground
     * with the song's notification.
     */
    public void resume() {
        player.start();
        // The Songs tab may have put its own lock in wakeLock, so both ends test isHeld.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        service.startForeground(NOTIFICATION_ID, service.buildNotification());
    }

    private static void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name));
        if (songs != null && songPosition < songs.size()) {
            builder.setContentTitle(songs.get(songPosition).getTitle())
                    .setContentText(songs.get(songPosition).getArtist());
        }
        return builder.build();
    }

    /**
     * Applies what the Equalizer screen saved, unless the system equalizer was chosen there: the
     * preset or the custom curve (stored as offsets above the lowest level), bass boost,
     * virtualizer and the on/off switch.
     */
    private void applyEqualizer() {
        SharedPreferences prefs = getSharedPreferences("MUSIC_PLAYER", Context.MODE_PRIVATE);
        if (prefs.getInt("EQUALIZER_TYPE", 1) != 1) {
            return;
        }
        try {
            int session = player.getAudioSessionId();
            equalizerEffect = new android.media.audiofx.Equalizer(0, session);
            bassBoostEffect = new BassBoost(0, session);
            virtualizerEffect = new Virtualizer(0, session);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        int preset = prefs.getInt("EQUALIZER_", 0);
        if (preset == 0) {
            short lower = getLowerBandLevel();
            int middle = (getUpperBandLevel() - lower) / 2;
            for (short band = 0; band < equalizerEffect.getNumberOfBands(); band++) {
                setBandLevel(band, (short) (lower + prefs.getInt("BAND" + (band + 1), middle)));
            }
        } else {
            usePreset((short) (preset - 1));
        }
        bassBoostEffect.setStrength((short) prefs.getInt("BASSPROGRESS", 0));
        bassBoostEffect.setEnabled(true);
        virtualizerEffect.setStrength((short) prefs.getInt("VPROGRESS", 0));
        virtualizerEffect.setEnabled(true);
        equalizerEffect.setEnabled(prefs.getBoolean("EQUALIZER_ONOFF", true));
    }

    public static void usePreset(short preset) {
        equalizerEffect.usePreset(preset);
    }

    public static void enableEqualizer() {
        equalizerEffect.setEnabled(true);
    }

    public static void disableEqualizer() {
        equalizerEffect.setEnabled(false);
    }

    public static short getBandLevel(int band) {
        return equalizerEffect.getBandLevel((short) band);
    }

    public static void setBandLevel(int band, short level) {
        equalizerEffect.setBandLevel((short) band, level);
    }

    public static short getLowerBandLevel() {
        return equalizerEffect.getBandLevelRange()[0];
    }

    public static short getUpperBandLevel() {
        return equalizerEffect.getBandLevelRange()[1];
    }

    /**
     * Declares RemoteException for the Equalizer screen, which catches it around these calls.
     */
    public static void setBassBoostEnabled(boolean enabled) throws RemoteException {
        bassBoostEffect.setEnabled(enabled);
    }

    public static void setBassBoostStrength(int strength) {
        bassBoostEffect.setStrength((short) strength);
    }

    public static void setVirtualizerEnabled(boolean enabled) {
        virtualizerEffect.setEnabled(enabled);
    }

    public static void setVirtualizerStrength(int strength) {
        virtualizerEffect.setStrength((short) strength);
    }

    public int getMaxVolume() {
        return ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolume() {
        return ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
