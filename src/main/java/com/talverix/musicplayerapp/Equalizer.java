/*
 * Drives an equalizer screen that adjusts the audio effects of a bound MusicService: five band
 * sliders, bass boost, virtualizer, volume and a preset list. onCreate reads preset names and band
 * center frequencies from a temporary platform Equalizer, wires the views, then binds and starts
 * the service. onServiceConnected keeps the service in a static field and calls refreshUi, which
 * applies stored settings to the service and moves the controls to match. Band sliders work in
 * offsets above the service's lower band level, so progress equals level minus lowerLevel and runs
 * from 0 to upperLevel minus lowerLevel. Settings live in the "MUSIC_PLAYER" preferences, and the
 * chosen preset index is also copied into "MUSIC_" under EQUALIZER_BACKUP_; index 0 is Custom,
 * which restores the saved band offsets, and index n selects service preset n minus 1.
 */
package com.talverix.musicplayerapp;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.Preferences;

public class Equalizer extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Static so the connection callback, the popups and the list handlers all reach the same
     * service; it is null until onServiceConnected runs, and onServiceDisconnected leaves the last
     * value in place.
     */
    public static MusicService musicService;
    /**
     * Static label showing the current preset name; onDestroy clears it only while it still points
     * at this screen's view.
     */
    public static TextView presetSpinner;
    private SharedPreferences prefs;
    private Intent serviceIntent;
    /**
     * Background drawable id from Preferences, applied to the main layout and to the preset
     * dialog's image before the blur is drawn over it.
     */
    private int backgroundRes = 0;
    /**
     * Index 0 holds the localized Custom label and index i the name of platform preset i minus 1;
     * a platform name not matched by the switch in onCreate leaves its entry null.
     */
    private String[] presetNames;
    /**
     * Platform preset count plus one for the Custom slot.
     */
    private int presetCount;
    private ListView genresListView;
    /**
     * Band level range read from the service in refreshUi; both stay 0 until then, so any slider
     * offset computed earlier equals the raw level.
     */
    private short lowerLevel = 0, upperLevel = 0;
    /**
     * Built by the runnable posted in onCreate, so it is null until that runnable has run; tapping
     * the preset label shows it.
     */
    private Dialog presetDialog;
    private TextView headingText, bassLabel, volumeLabel, virtualizerLabel, bandFreqLabel1, bandFreqLabel2, bandFreqLabel3, bandFreqLabel4, bandFreqLabel5;
    private LinearLayout equalizerBody, virtualizerBackground, bassBackground;
    private RelativeLayout mainBackground;
    private ImageButton onOffSwitch;
    private CircularSeekBar bassBar, virtualizerBar, volumeBar;
    private VerticalSeekBar bandSlider1, bandSlider2, bandSlider3, bandSlider4, bandSlider5;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iService) {
            // The binder is cast to MusicService.MusicBinder. refreshUi runs only after this
            // assignment because it reads the volume, band range and levels from the service.
            musicService = ((MusicService.MusicBinder) iService).getService();
            Log.e("Equalizer", "STATE - onServiceConnected - 3 ");
            refreshUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Reads the selected preset index, defaulting to 0 (Custom) when none is stored; the value
     * indexes presetNames, and refreshUi uses it to choose between restoring custom bands and
     * applying service preset index minus 1.
     */
    public static int getEqualizerPreset(Context context) {
        return context.getSharedPreferences("MUSIC_PLAYER", Context.MODE_PRIVATE).getInt("EQUALIZER_", 0);
    }

    /**
     * Sets the enabled flag on the view and, depth-first, on every descendant, so disabling the
     * equalizer body also disables each band slider inside it.
     */
    private static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setEnabledRecursive(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Reads the copy of the preset index kept in the separate "MUSIC_" file; this screen writes it
     * next to EQUALIZER_, and writes 0 there when a hand-moved band level is stored.
     */
    public static int getEqualizerBackup(Context context) {
        return context.getSharedPreferences("MUSIC_", Context.MODE_PRIVATE).getInt("EQUALIZER_BACKUP_", 0);
    }

    /**
     * Releases the service's equalizer, bass boost and virtualizer objects before the platform
     * effect panel takes over the session; the equalizer is reached through a static field and the
     * other two through the bound instance, so musicService must be set.
     */
    private void releaseMediaPlayers() {
        if (MusicService.equalizerEffect != null) {
            MusicService.equalizerEffect.release();
        }
        if (musicService.bassBoostEffect != null) {
            musicService.bassBoostEffect.release();
        }
        if (musicService.virtualizerEffect != null) {
            musicService.virtualizerEffect.release();
        }
    }

    /**
     * Stores every band as an offset above lowerLevel, the format restoreBandLevels reads back,
     * plus the range bounds; with lowerLevel -1500 a level of -300 is stored as 1200. Because
     * commit comes last, an exception from any getBandLevel call drops all of these writes.
     */
    private void saveBandLevels() {
        try {
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putInt("BAND1", musicService.getBandLevel(0) - this.lowerLevel);
            edit.putInt("BAND2", musicService.getBandLevel(1) - this.lowerLevel);
            edit.putInt("BAND3", musicService.getBandLevel(2) - this.lowerLevel);
            edit.putInt("BAND4", musicService.getBandLevel(3) - this.lowerLevel);
            edit.putInt("BAND5", musicService.getBandLevel(4) - this.lowerLevel);
            edit.putInt("LOWER_EQUALIZER_BUTTON", this.lowerLevel);
            edit.putInt("UPPER_EQUALIZER_BUTTON", this.upperLevel);
            edit.commit();
        } catch (Exception e) {
        }
    }

    private void restoreBandLevels() {
        // Stored band values are offsets above lowerLevel, so a missing key defaults to the
        // midpoint. With lower -1500 and upper 1500 that is (0 / 2) + 1500 = 1500, which the
        // setBandLevel calls below turn back into level 0.
        short s = (short) this.prefs.getInt("BAND1", (this.upperLevel + this.lowerLevel) / 2 - this.lowerLevel);
        short s2 = (short) this.prefs.getInt("BAND2", (this.upperLevel + this.lowerLevel) / 2 - this.lowerLevel);
        short s3 = (short) this.prefs.getInt("BAND3", (this.upperLevel + this.lowerLevel) / 2 - this.lowerLevel);
        short s4 = (short) this.prefs.getInt("BAND4", (this.upperLevel + this.lowerLevel) / 2 - this.lowerLevel);
        short s5 = (short) this.prefs.getInt("BAND5", (this.upperLevel + this.lowerLevel) / 2 - this.lowerLevel);
        // Adding lowerLevel turns each offset back into an absolute level, so a stored 1200 with
        // lowerLevel -1500 becomes -300; a failure on one band skips the bands after it.
        try {
            musicService.setBandLevel(0, (short) (s + this.lowerLevel));
            musicService.setBandLevel(1, (short) (s2 + this.lowerLevel));
            musicService.setBandLevel(2, (short) (s3 + this.lowerLevel));
            musicService.setBandLevel(3, (short) (s4 + this.lowerLevel));
            musicService.setBandLevel(4, (short) (s5 + this.lowerLevel));
        } catch (Exception e) {
        }
    }

    /**
     * Checked before launching the platform audio effect panel, so the launch is only tried when
     * at least one activity can handle the intent.
     */
    public boolean isIntentResolvable(Intent intent) {
        return getPackageManager().queryIntentActivities(intent, 65536).size() > 0;
    }

    /**
     * Called from onServiceConnected and after each on/off toggle. The first block installs the
     * knob listeners, replacing any earlier ones; the second applies stored bass, virtualizer,
     * preset and on/off state to the service and sets the controls. lowerLevel and upperLevel are
     * read before the preset step because restoreBandLevels computes its defaults and levels from
     * them.
     */
    public void refreshUi() {
        try {
            Log.e("Equalizer", "OnCreateUI");

            // The volume bar's scale comes from the service, so its progress can be passed
            // straight to setVolume.
            volumeBar.setMax(musicService.getMaxVolume());
            volumeBar.setProgress(musicService.getVolume());
            volumeBar.setOnSeekBarChangeListener(new CircularSeekBar.CircularSeekBarListener() {

                @Override
                public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                    // fromUser is ignored, so every change the bar reports is forwarded to the
                    // service.
                    musicService.setVolume(progress);
                }

                @Override
                public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {

                }

                @Override
                public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

                }
            });

            bassBar.setOnSeekBarChangeListener(new CircularSeekBar.CircularSeekBarListener() {
                @Override
                public void onStartTrackingTouch(CircularSeekBar seekBar) {
                    Equalizer.this.bassBackground.setBackgroundResource(R.drawable.bass_selected);
                }

                @Override
                public void onStopTrackingTouch(CircularSeekBar seekBar) {
                    Equalizer.this.bassBackground.setBackgroundResource(R.drawable.bass_not_selected);
                }

                @Override
                public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {

                    // Progress 0 is skipped, so the service and the stored BASSPROGRESS keep the
                    // last nonzero strength when the knob reaches zero.
                    if (progress != 0) {
                        try {
                            musicService.setBassBoostEnabled(false);
                            musicService.setBassBoostStrength(progress);
                            musicService.setBassBoostEnabled(true);
                            // apply writes in the background; the other handlers in this screen
                            // use commit.
                            SharedPreferences.Editor edit = Equalizer.this.prefs.edit();
                            edit.putInt("BASSPROGRESS", progress);
                            edit.putBoolean("BASS", true);
                            edit.apply();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            virtualizerBar.setOnSeekBarChangeListener(new CircularSeekBar.CircularSeekBarListener() {
                @Override
                public void onStartTrackingTouch(CircularSeekBar seekBar) {
                    Equalizer.this.virtualizerBackground.setBackgroundResource(R.drawable.virtualizer_selected);
                }

                @Override
                public void onStopTrackingTouch(CircularSeekBar seekBar) {
                    Equalizer.this.virtualizerBackground.setBackgroundResource(R.drawable.virtualizer_not_selected);
                }

                @Override
                public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                    // Same zero rule as the bass knob: VPROGRESS and the virtualizer strength keep
                    // their last nonzero value.
                    if (progress != 0) {
                        try {
                            // never taken; keeps the RemoteException handler valid
                            if (false) {
                                throw (RemoteException) null;
                            }
                            musicService.setVirtualizerEnabled(false);
                            musicService.setVirtualizerStrength(progress);
                            musicService.setVirtualizerEnabled(true);
                            SharedPreferences.Editor edit = Equalizer.this.prefs.edit();
                            edit.putInt("VPROGRESS", progress);
                            edit.putBoolean("VIRTUALIZER", true);
                            edit.apply();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Stored strengths default to 0; both effects are enabled here whatever the stored
            // values are.
            int bassStrength = this.prefs.getInt("BASSPROGRESS", 0);
            int vProgress = this.prefs.getInt("VPROGRESS", 0);
            // The on/off state defaults to on when never stored and is shared with other code
            // through AppData.
            AppData.equalizerEnabled = this.prefs.getBoolean("EQUALIZER_ONOFF", true);
            this.virtualizerBar.setProgress(vProgress);
            musicService.setVirtualizerEnabled(true);
            musicService.setVirtualizerStrength(vProgress);
            this.bassBar.setProgress(bassStrength);
            musicService.setBassBoostEnabled(true);
            musicService.setBassBoostStrength(bassStrength);
            presetSpinner.setText(presetNames[getEqualizerPreset(this)]);
            lowerLevel = musicService.getLowerBandLevel();
            upperLevel = musicService.getUpperBandLevel();
            // The slider maximum is the width of the range, e.g. 3000 for levels -1500 to 1500.
            bandSlider1.setMax(upperLevel - lowerLevel);
            bandSlider2.setMax(upperLevel - lowerLevel);
            bandSlider3.setMax(upperLevel - lowerLevel);
            bandSlider4.setMax(upperLevel - lowerLevel);
            bandSlider5.setMax(upperLevel - lowerLevel);
            // Index 0 restores the saved custom offsets; index n applies service preset n minus 1,
            // so a stored 3 selects preset 2.
            if (getEqualizerPreset(this) == 0) {
                restoreBandLevels();
            } else {
                MusicService.usePreset((short) (getEqualizerPreset(this) - 1));
            }
            if (AppData.equalizerEnabled) {
                MusicService.enableEqualizer();
                equalizerBody.setAlpha(1.0f);
                setEnabledRecursive(equalizerBody, true);
            } else {
                musicService.disableEqualizer();
                equalizerBody.setAlpha(0.3f);
                setEnabledRecursive(equalizerBody, false);
            }
            // While enabled the sliders show the service's actual levels, and the return skips the
            // centering below.
            if (AppData.equalizerEnabled) {
                bandSlider1.setProgressAndThumb(musicService.getBandLevel(0) - this.lowerLevel);
                bandSlider2.setProgressAndThumb(musicService.getBandLevel(1) - this.lowerLevel);
                bandSlider3.setProgressAndThumb(musicService.getBandLevel(2) - this.lowerLevel);
                bandSlider4.setProgressAndThumb(musicService.getBandLevel(3) - this.lowerLevel);
                bandSlider5.setProgressAndThumb(musicService.getBandLevel(4) - this.lowerLevel);
                return;
            }
            // While disabled every slider sits at half the range, e.g. 1500 of 3000, which reads
            // as level 0 for a range of -1500 to 1500 whatever the service holds.
            bandSlider1.setProgressAndThumb((this.upperLevel - this.lowerLevel) / 2);
            bandSlider2.setProgressAndThumb((this.upperLevel - this.lowerLevel) / 2);
            bandSlider3.setProgressAndThumb((this.upperLevel - this.lowerLevel) / 2);
            bandSlider4.setProgressAndThumb((this.upperLevel - this.lowerLevel) / 2);
            bandSlider5.setProgressAndThumb((this.upperLevel - this.lowerLevel) / 2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1 is the platform effect panel started from the overflow popup; this screen
     * finishes on return from it whatever the result code.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i == 1) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // serviceIntent is set only where onCreate binds the service.
        if (serviceIntent != null) {
            unbindService(serviceConnection);
        }
        // The static label would keep this screen alive, unless a newer screen holds it already.
        if (presetSpinner == findViewById(R.id.eq_spinner)) {
            presetSpinner = null;
        }
    }

    /**
     * Only the preset label and the on/off switch register this activity as their click listener.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.eq_spinner) {
            if (id == R.id.equalizer_on_off_switch) {
                // Until the service is bound there is nothing to switch; refreshUi shows the state
                // once it is.
                if (musicService == null) {
                    return;
                }
                // The volume read before the switch is pushed back to the service and the volume
                // bar afterwards, so the volume shown matches what the service reported before
                // toggling.
                int volume = musicService.getVolume();
                if (AppData.equalizerEnabled) {
                    AppData.equalizerEnabled = false;
                    musicService.disableEqualizer();
                    equalizerBody.setAlpha(0.3f);
                    musicService.setVolume(volume);
                    volumeBar.setProgress(volume);
                    setEnabledRecursive(equalizerBody, false);
                    Toast.makeText(this, getResources().getString(R.string.Equalizer_OFF), Toast.LENGTH_SHORT).show();
                } else {
                    MusicService.enableEqualizer();
                    musicService.setVolume(volume);
                    volumeBar.setProgress(volume);
                    Toast.makeText(this, getResources().getString(R.string.Equalizer_ON), Toast.LENGTH_SHORT).show();
                    AppData.equalizerEnabled = true;
                    equalizerBody.setAlpha(1.0f);
                    setEnabledRecursive(equalizerBody, true);
                }
                // The new state is committed before refreshUi, which reads EQUALIZER_ONOFF back,
                // repeats the enable or disable call and resets the sliders.
                SharedPreferences.Editor edit = this.prefs.edit();
                edit.putBoolean("EQUALIZER_ONOFF", AppData.equalizerEnabled);
                edit.commit();
                refreshUi();
            }
        } else {
            // presetDialog is null until the runnable posted in onCreate has run.
            presetDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_equalizer);
        // A throwaway player and Equalizer are used only to read preset names and band center
        // frequencies. Both are released once the band labels are set. If the effect cannot be created, onCreate
        // returns here, leaving every later view lookup, listener and the service binding undone.
        MediaPlayer mediaPlayer = new MediaPlayer();
        backgroundRes = new Preferences().getBackgroundResource((Context) this);
        android.media.audiofx.Equalizer equalizer;
        try {
            // The first argument is the effect priority and the second the throwaway player's
            // audio session.
            equalizer = new android.media.audiofx.Equalizer(5, mediaPlayer.getAudioSessionId());
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            return;
        }

        // Lacking control only produces a warning; the names and frequencies are still read.
        if (!equalizer.hasControl()) {
            Toast.makeText(this, "Equalizer does not have control", Toast.LENGTH_LONG).show();
        }
        Log.e("Equalizer", "STATE - Oncreate - 1");
        // Assigned only past the early return above, so prefs stays null when effect creation
        // fails.
        this.prefs = getSharedPreferences("MUSIC_PLAYER", Context.MODE_PRIVATE);
        bandFreqLabel1 = findViewById(R.id.freq_band1);
        bandFreqLabel2 = findViewById(R.id.freq_band2);
        bandFreqLabel3 = findViewById(R.id.freq_band3);
        bandFreqLabel4 = findViewById(R.id.freq_band4);
        bandFreqLabel5 = findViewById(R.id.freq_band5);
        mainBackground = findViewById(R.id.equalizer_main_background);
        // The overflow button opens a popup whose single entry hands equalization over to the
        // platform effect panel.
        findViewById(R.id.equalizer_overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View inflate = LayoutInflater.from(Equalizer.this).inflate(R.layout.eq_change_popup, null);
                PopupWindow popupWindow = new PopupWindow(Equalizer.this);
                popupWindow.setFocusable(true);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setContentView(inflate);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAsDropDown(view, -5, 0);
                ((TextView) inflate.findViewById(R.id.popup_system_eq)).setText(Equalizer.this.getResources().getString(R.string.System_Equalizer));
                inflate.findViewById(R.id.tv_system_eq_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // This action and the AUDIO_SESSION extra below are the platform
                        // AudioEffect constants for the system control panel.
                        Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                        if (Equalizer.this.isIntentResolvable(intent)) {
                            // EQUALIZER_TYPE 0 marks the system equalizer as in use, and the
                            // default 1 means it is not; when it is already 0 the tap only shows a
                            // toast and the panel is not opened again.
                            if (Equalizer.this.prefs.getInt("EQUALIZER_TYPE", 1) != 0) {
                                SharedPreferences.Editor edit = Equalizer.this.prefs.edit();
                                edit = Equalizer.this.prefs.edit();
                                edit.putInt("EQUALIZER_TYPE", 0);
                                edit.apply();

                                // The in-app effects are released before the session id is handed
                                // over; this needs musicService to be set.
                                Equalizer.this.releaseMediaPlayers();

                                Toast.makeText(Equalizer.this, "System equalizer will be used from now", Toast.LENGTH_SHORT).show();
                                intent.putExtra("android.media.extra.AUDIO_SESSION", MusicService.player.getAudioSessionId());
                                // Request code 1 is the one onActivityResult answers by finishing
                                // this screen.
                                Equalizer.this.startActivityForResult(intent, 1);
                                return;
                            }
                            Toast.makeText(Equalizer.this, "System equalizer already in use", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(Equalizer.this, "Device equalizer not available!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        if (this.mainBackground != null) {
            this.mainBackground.setBackgroundResource(this.backgroundRes);
            // Posted, so it runs after onCreate returns; by then presetNames has been filled
            // further down in onCreate, which the null check below relies on.
            this.mainBackground.post(new Runnable() {
                @Override
                public void run() {
                    Equalizer.this.presetDialog = new Dialog(Equalizer.this);
                    // The title must be dropped before
                    // setContentView.
                    Equalizer.this.presetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    Equalizer.this.presetDialog.setContentView(R.layout.equalizer_popup);
                    Equalizer.this.genresListView = (ListView) Equalizer.this.presetDialog.findViewById(R.id.equalizerGenresListView);

                    ImageView imgView = (ImageView) Equalizer.this.presetDialog.findViewById(R.id.imgView);
                    imgView.setBackgroundResource(backgroundRes);

                    if (Equalizer.this.mainBackground != null) {
                        // Blurry captures the main background and draws a blurred copy (radius 10,
                        // sampling 4) into the dialog image off the main thread.
                        jp.wasabeef.blurry.Blurry
                                .with(Equalizer.this).radius(10).sampling(4).async()
                                .capture(mainBackground)
                                .into(imgView);
                    }

                    if (Equalizer.this.presetNames != null) {
                        Equalizer.this.genresListView.setAdapter(new GenreAdapter());
                        Equalizer.this.genresListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                                // Without a bound service the band changes are skipped, but the
                                // index is still stored and the label updated below.
                                if (Equalizer.musicService != null) {
                                    // Picking a preset writes only the CURRENT_BAND_LEVEL keys.
                                    // The BAND offsets that Custom restores are written only by
                                    // saveBandLevels, so choosing Custom after a preset brings
                                    // back the last hand-set curve.
                                    if (i == 0) {
                                        Equalizer.this.restoreBandLevels();
                                    } else {
                                        MusicService.usePreset((short) (i - 1));
                                        try {
                                            SharedPreferences.Editor edit = Equalizer.this.prefs.edit();
                                            edit.putInt("LOWER_EQUALIZER_BUTTON", Equalizer.musicService.getLowerBandLevel());
                                            edit.putInt("UPPER_EQUALIZER_BUTTON", Equalizer.musicService.getUpperBandLevel());
                                            edit.putInt("CURRENT_BAND_LEVEL_0", Equalizer.musicService.getBandLevel(0));
                                            edit.putInt("CURRENT_BAND_LEVEL_1", Equalizer.musicService.getBandLevel(1));
                                            edit.putInt("CURRENT_BAND_LEVEL_2", Equalizer.musicService.getBandLevel(2));
                                            edit.putInt("CURRENT_BAND_LEVEL_3", Equalizer.musicService.getBandLevel(3));
                                            edit.putInt("CURRENT_BAND_LEVEL_4", Equalizer.musicService.getBandLevel(4));
                                            edit.commit();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    try {
                                        // Sliders follow the service only while enabled, as in
                                        // refreshUi.
                                        if (AppData.equalizerEnabled) {
                                            Equalizer.this.bandSlider1.setProgressAndThumb(Equalizer.musicService.getBandLevel(0) - Equalizer.this.lowerLevel);
                                            Equalizer.this.bandSlider2.setProgressAndThumb(Equalizer.musicService.getBandLevel(1) - Equalizer.this.lowerLevel);
                                            Equalizer.this.bandSlider3.setProgressAndThumb(Equalizer.musicService.getBandLevel(2) - Equalizer.this.lowerLevel);
                                            Equalizer.this.bandSlider4.setProgressAndThumb(Equalizer.musicService.getBandLevel(3) - Equalizer.this.lowerLevel);
                                            Equalizer.this.bandSlider5.setProgressAndThumb(Equalizer.musicService.getBandLevel(4) - Equalizer.this.lowerLevel);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The list position equals the preset index, so it goes unchanged
                                // into both files, each with commit.
                                SharedPreferences.Editor edit2 = Equalizer.this.prefs.edit();
                                edit2.putInt("EQUALIZER_", i);
                                edit2.commit();
                                SharedPreferences.Editor edit3 = Equalizer.this.getSharedPreferences("MUSIC_", Context.MODE_PRIVATE).edit();
                                edit3.putInt("EQUALIZER_BACKUP_", i);
                                edit3.commit();
                                Equalizer.presetSpinner.setText(Equalizer.this.presetNames[i]);
                                Equalizer.this.presetDialog.dismiss();
                            }
                        });
                    }
                }
            });
        }
        this.headingText = findViewById(R.id.equalizer_heading);
        this.headingText.setText(getResources().getString(R.string.Equalizer));
        this.equalizerBody = findViewById(R.id.equalizer_body);
        bassBackground = (LinearLayout) findViewById (R.id.ll_bass_bakground);
        virtualizerBackground = (LinearLayout) findViewById(R.id.ll_virtualizer_bakground);
        this.bassLabel = findViewById(R.id.bass_name);
        this.bassLabel.setText(getResources().getString(R.string.BASS));
        this.volumeLabel = findViewById(R.id.volume_name);
        this.volumeLabel.setText(getResources().getString(R.string.VOLUME));
        this.virtualizerLabel = findViewById(R.id.virtualizer_name);
        this.virtualizerLabel.setText(getResources().getString(R.string.VIRTUALIZER));
        // Kept in the static field so other code can reach the label; this activity's onClick
        // opens the preset dialog from it.
        presetSpinner = (TextView) findViewById(R.id.eq_spinner);
        presetSpinner.setOnClickListener(this);
        // One extra slot for Custom at index 0, so a device with 10 presets gives 11 entries.
        this.presetCount = equalizer.getNumberOfPresets() + 1;
        Log.e("Equalizer", "STATE - 2");
        this.presetNames = new String[this.presetCount];
        this.presetNames[0] = getResources().getString(R.string.Custom);
        for (int i = 1; i < this.presetCount; i++) {
            // Platform preset i minus 1 fills slot i; only the ten names listed get a localized
            // label.
            switch (equalizer.getPresetName((short) (i - 1))) {
                case "Normal":
                    this.presetNames[i] = getResources().getString(R.string.Normal);
                    break;
                case "Classical":
                    this.presetNames[i] = getResources().getString(R.string.Classical);
                    break;
                case "Dance":
                    this.presetNames[i] = getResources().getString(R.string.Dance);
                    break;
                case "Flat":
                    this.presetNames[i] = getResources().getString(R.string.Flat);
                    break;
                case "Folk":
                    this.presetNames[i] = getResources().getString(R.string.Folk);
                    break;
                case "Heavy Metal":
                    this.presetNames[i] = getResources().getString(R.string.Heavy_Metal);
                    break;
                case "Hip Hop":
                    this.presetNames[i] = getResources().getString(R.string.Hip_Hop);
                    break;
                case "Jazz":
                    this.presetNames[i] = getResources().getString(R.string.Jazz);
                    break;
                case "Pop":
                    this.presetNames[i] = getResources().getString(R.string.Pop);
                    break;
                case "Rock":
                    this.presetNames[i] = getResources().getString(R.string.Rock);
                    break;
                default:
                    break;
            }
        }

        // getCenterFreq returns milliHertz, so integer division by 1000 gives whole hertz, e.g.
        // 60000 becomes "60 Hz"; band indices 0 to 4 match the five labels.
        this.bandFreqLabel1.setText(equalizer.getCenterFreq((short) 0) / 1000 + " Hz");
        this.bandFreqLabel2.setText(equalizer.getCenterFreq((short) 1) / 1000 + " Hz");
        this.bandFreqLabel3.setText(equalizer.getCenterFreq((short) 2) / 1000 + " Hz");
        this.bandFreqLabel4.setText(equalizer.getCenterFreq((short) 3) / 1000 + " Hz");
        this.bandFreqLabel5.setText(equalizer.getCenterFreq((short) 4) / 1000 + " Hz");
        // Both temporary objects are released only after the last read from the equalizer.
        equalizer.release();
        mediaPlayer.release();
        this.bassBar = findViewById(R.id.bass_bar_control);
        this.volumeBar = findViewById(R.id.volume_bar_control);
        this.virtualizerBar = findViewById(R.id.virtualizer_bar_control);
        // Bass and virtualizer progress go to the service unchanged, so 0 to 1000 is the strength
        // range sent.
        this.bassBar.setMax(1000);
        this.virtualizerBar.setMax(1000);
        this.onOffSwitch = findViewById(R.id.equalizer_on_off_switch);
        this.onOffSwitch.setOnClickListener(this);
        this.bandSlider1 = findViewById(R.id.eq_band1);
        this.bandSlider2 = findViewById(R.id.eq_band2);
        this.bandSlider3 = findViewById(R.id.eq_band3);
        this.bandSlider4 = findViewById(R.id.eq_band4);
        this.bandSlider5 = findViewById(R.id.eq_band5);
        // All five sliders share this activity's onProgressChanged, which tells them apart by view
        // id.
        this.bandSlider1.setOnSeekBarChangeListener(this);
        this.bandSlider2.setOnSeekBarChangeListener(this);
        this.bandSlider3.setOnSeekBarChangeListener(this);
        this.bandSlider4.setOnSeekBarChangeListener(this);
        this.bandSlider5.setOnSeekBarChangeListener(this);
        try {
            if (this.serviceIntent == null) {
                Log.e("Equalizer", "STATE - Start");
                this.serviceIntent = new Intent(this, MusicService.class);
                this.serviceIntent.setAction(AppData.ACTION_START_SERVICE);

                // onServiceConnected later triggers refreshUi.
                bindService(this.serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);

                // Binding alone creates the service; it is also started when
                // MusicService.isRunning is false, through startForegroundService on Android O and
                // later.
                if ( !MusicService.isRunning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(this.serviceIntent);
                    } else {
                        startService(this.serviceIntent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slider progress i is an offset, so the level is i plus lowerLevel; with lowerLevel -1500 a
     * progress of 2000 sets 500, and that absolute level is saved under CURRENT_BAND_LEVEL_n.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        // The sliders also report the levels set from code; only the user's moves edit the curve.
        if (!fromUser) {
            return;
        }
        // the preset falls back to custom only when a band level was applied and stored
        boolean bandStored = false;
        // An id outside the five cases, or an exception inside a case, leaves bandStored false, so
        // the stored preset index is not reset.
        switch (seekBar.getId()) {
            case R.id.eq_band1:
                try {
                    musicService.setBandLevel(0, (short) (i + this.lowerLevel));
                    SharedPreferences.Editor edit = this.prefs.edit();
                    edit.putInt("CURRENT_BAND_LEVEL_0", musicService.getBandLevel(0));
                    edit.commit();
                    bandStored = true;
                    break;
                } catch (Exception e) {
                    break;
                }
            case R.id.eq_band2:
                try {
                    musicService.setBandLevel(1, (short) (i + this.lowerLevel));
                    SharedPreferences.Editor edit2 = this.prefs.edit();
                    edit2.putInt("CURRENT_BAND_LEVEL_1", musicService.getBandLevel(1));
                    edit2.commit();
                    bandStored = true;
                    break;
                } catch (Exception e) {
                    break;
                }
            case R.id.eq_band3:
                try {
                    musicService.setBandLevel(2, (short) (i + this.lowerLevel));
                    SharedPreferences.Editor edit3 = this.prefs.edit();
                    edit3.putInt("CURRENT_BAND_LEVEL_2", musicService.getBandLevel(2));
                    edit3.commit();
                    bandStored = true;
                    break;
                } catch (Exception e) {
                    break;
                }
            case R.id.eq_band4:
                try {
                    musicService.setBandLevel(3, (short) (i + this.lowerLevel));
                    SharedPreferences.Editor edit4 = this.prefs.edit();
                    edit4.putInt("CURRENT_BAND_LEVEL_3", musicService.getBandLevel(3));
                    edit4.commit();
                    bandStored = true;
                    break;
                } catch (Exception e) {
                    break;
                }
            case R.id.eq_band5:
                try {
                    musicService.setBandLevel(4, (short) (i + this.lowerLevel));
                    SharedPreferences.Editor edit5 = this.prefs.edit();
                    edit5.putInt("CURRENT_BAND_LEVEL_4", musicService.getBandLevel(4));
                    edit5.commit();
                    bandStored = true;
                    break;
                } catch (Exception e) {
                    break;
                }
        }

        // The range is written on every user move, whether or not a band level was stored.
        try {
            SharedPreferences.Editor edit6 = this.prefs.edit();
            edit6.putInt("LOWER_EQUALIZER_BUTTON", this.lowerLevel);
            edit6.putInt("UPPER_EQUALIZER_BUTTON", this.upperLevel);
            edit6.commit();
            if (bandStored) {
                // The backup file and the main file both carry the preset index. Both are reset
                // together here, as in the preset list's onItemClick.
                SharedPreferences.Editor edit7 = getSharedPreferences("MUSIC_", Context.MODE_PRIVATE).edit();
                edit7.putInt("EQUALIZER_BACKUP_", 0);
                edit7.commit();
                edit7 = this.prefs.edit();
                edit7.putInt("EQUALIZER_", 0);
                edit7.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rewrites all five BAND offsets from the service, so the Custom curve follows the latest
        // move; the label shows Custom after any user move, even when bandStored is false.
        saveBandLevels();
        presetSpinner.setText(this.presetNames[0]);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Row cache for the preset list, holding the label found once per inflated row.
     */
    static class GenreViewHolder {
        TextView label;
    }

    /**
     * Adapter over presetNames for the preset dialog; a row's position equals the preset index
     * that onItemClick stores.
     */
    class GenreAdapter extends BaseAdapter {

        /**
         * Every row reports id 0; the click handler uses the position, not the id.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getCount() {
            return Equalizer.this.presetNames.length;
        }

        @Override
        public Object getItem(int i) {
            return Equalizer.this.presetNames[i];
        }

        /**
         * Reuses a recycled row and takes its holder from the tag, inflating and tagging a new row
         * only when none is passed in.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GenreViewHolder genreViewHolder;
            if (view == null) {
                genreViewHolder = new GenreViewHolder();
                view = LayoutInflater.from(Equalizer.this).inflate(R.layout.layout_equalizer_popup, viewGroup, false);
                genreViewHolder.label = view.findViewById(R.id.tv_genre_name);

                view.setTag(genreViewHolder);
            } else {
                genreViewHolder = (GenreViewHolder) view.getTag();
            }
            genreViewHolder.label.setText(Equalizer.this.presetNames[i]);
            return view;
        }


    }
}
