/*
 * Robolectric tests that drive the Equalizer screen against a running MusicService and a device
 * equalizer simulated by ShadowDeviceEqualizer, which @Config installs for every test. setUp fills
 * the media library, creates the service and registers its binder, so the screen's bindService
 * connects to that instance. Each test taps sliders, knobs, the preset spinner or the on/off
 * switch. It then checks three places together: band levels read back through MusicService, the
 * widgets, and the MUSIC_PLAYER shared preferences. Later tests recreate the screen or the service
 * to show that settings come back from preferences, and that the system effect panel takes over
 * once it is chosen.
 */
package com.talverix.musicplayerapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.artist.SongsFragment;
import com.talverix.musicplayerapp.utils.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static android.media.audiofx.Equalizer.PARAM_BAND_LEVEL;
import static android.media.audiofx.Equalizer.PARAM_CENTER_FREQ;
import static android.media.audiofx.Equalizer.PARAM_CURRENT_PRESET;
import static android.media.audiofx.Equalizer.PARAM_GET_NUM_OF_PRESETS;
import static android.media.audiofx.Equalizer.PARAM_GET_PRESET_NAME;
import static android.media.audiofx.Equalizer.PARAM_LEVEL_RANGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.ShadowDeviceEqualizer.class)
public class EqualizerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE. Tests seed keys in this file before building the screen and
     * read back what the screen and service wrote.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MUSIC_PLAYER", 0);
    /**
     * Kept so tests can destroy this service to check behaviour with no player, or with a freshly
     * created service.
     */
    private ServiceController<MusicService> service;

    /** The service runs and the screens' bindService reaches it. */
    @Before
    public void setUp() {
        // Registers the media provider and grants the storage permissions the screens need.
        LibraryFixture.start();
        service = Robolectric.buildService(MusicService.class).create();
        // Without this binding, bindService from the screen would not reach the created service,
        // and MusicService's static effects would never be driven by the widgets.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, MusicService.class), service.get().onBind(new Intent()));
    }

    /**
     * Sends a down and an up at the same view-local point with one timestamp, which is a tap. The
     * seek bars take their new value from these coordinates.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bandSlidersShowTheirFrequenciesAndAMovedBandMakesTheCurveCustom() {
        // Value 2 means Rock. The spinner lists Custom at 0 followed by the device presets, so
        // device preset i is spinner item i + 1.
        prefs.edit().putInt("EQUALIZER_", 2).commit();
        Equalizer screen = Robolectric.buildActivity(Equalizer.class).setup().get();
        // The shadow reports centre frequencies in millihertz, as Equalizer does, so 60000 is
        // shown as "60 Hz" and 14000000 as "14000 Hz".
        assertEquals("60 Hz", text(screen, R.id.freq_band1));
        assertEquals("14000 Hz", text(screen, R.id.freq_band5));
        assertEquals("Rock", text(screen, R.id.eq_spinner));
        VerticalSeekBar band3 = screen.findViewById(R.id.eq_band3);
        // The bar spans the whole level range, 1500 - (-1500) = 3000, with progress = level +
        // 1500. Rock's band 3 level of -100 therefore gives progress 1400.
        assertEquals(3000, band3.getMax());
        assertEquals(-100 + 1500, band3.getProgress());

        // A tap at the top edge (y = 0) of the vertical bar is expected to set the maximum, 3000,
        // which is level 3000 - 1500 = 1500.
        touch(band3, band3.getWidth() / 2f, 0);
        assertEquals(1500, MusicService.getBandLevel(2));
        assertEquals("Custom", text(screen, R.id.eq_spinner));
        // Moving any band switches to Custom (preset 0). The saved values are progress values:
        // BAND3 is 3000, and the untouched BAND1 keeps Rock's 500 as 2000.
        assertEquals(0, Equalizer.getEqualizerPreset(context));
        assertEquals(3000, prefs.getInt("BAND3", 0));
        assertEquals(500 + 1500, prefs.getInt("BAND1", 0));
    }

    @Test
    public void aPresetSetsTheBandsAndCustomBringsBackTheSavedCurve() {
        // A saved Custom curve whose band 0 progress is 2500, that is, level 2500 - 1500 = 1000.
        prefs.edit().putInt("BAND1", 2500).commit();
        Equalizer screen = Robolectric.buildActivity(Equalizer.class).setup().get();
        screen.findViewById(R.id.eq_spinner).performClick();
        ListView presets = ShadowDialog.getLatestDialog().findViewById(R.id.equalizerGenresListView);
        // Three rows: Custom plus the shadow's two presets, Normal and Rock.
        assertEquals(3, presets.getAdapter().getCount());
        assertEquals("Custom", presets.getAdapter().getItem(0));

        // Item 2 is Rock. Its band 0 level of 500 reaches both the service and the slider as
        // progress 2000.
        presets.performItemClick(null, 2, 0);
        assertEquals(500, MusicService.getBandLevel(0));
        assertEquals(500 + 1500, ((VerticalSeekBar) screen.findViewById(R.id.eq_band1)).getProgress());
        assertEquals("Rock", text(screen, R.id.eq_spinner));
        assertEquals(2, Equalizer.getEqualizerPreset(context));

        // Going back to Custom reloads the curve saved in preferences, so band 0 returns to 1000
        // instead of keeping Rock's 500.
        presets.performItemClick(null, 0, 0);
        assertEquals(1000, MusicService.getBandLevel(0));
        assertEquals("Custom", text(screen, R.id.eq_spinner));
    }

    @Test
    public void bassBoostVirtualizerAndVolumeKnobsSetTheirStrengths() {
        Equalizer screen = Robolectric.buildActivity(Equalizer.class).setup().get();
        CircularSeekBar bass = screen.findViewById(R.id.bass_bar_control);
        // A tap at the bottom centre of the bass knob is expected to give 500, half of BassBoost's
        // 0..1000 strength range, and to enable the effect.
        touch(bass, bass.getWidth() / 2f, bass.getHeight());
        assertEquals(500, MusicService.bassBoostEffect.getRoundedStrength());
        assertTrue(MusicService.bassBoostEffect.getEnabled());
        CircularSeekBar virtualizer = screen.findViewById(R.id.virtualizer_bar_control);
        // A tap at the middle of the right edge is expected to give 250. Both strengths are also
        // stored under BASSPROGRESS and VPROGRESS.
        touch(virtualizer, virtualizer.getWidth(), virtualizer.getHeight() / 2f);
        assertEquals(250, MusicService.virtualizerEffect.getRoundedStrength());
        assertEquals(500, prefs.getInt("BASSPROGRESS", 0));
        assertEquals(250, prefs.getInt("VPROGRESS", 0));

        AudioManager audio = context.getSystemService(AudioManager.class);
        CircularSeekBar volume = screen.findViewById(R.id.volume_bar_control);
        // The same bottom-centre tap on the volume knob is expected to set the music stream to
        // half its maximum, rounded.
        touch(volume, volume.getWidth() / 2f, volume.getHeight());
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theSwitchTurnsTheEqualizerOffAndOnWithItsCurve() {
        // Saved band index 1 at level 2500 - 1500 = 1000. After switching off and on, the test
        // checks that this saved level is applied again.
        prefs.edit().putInt("BAND2", 2500).commit();
        Equalizer screen = Robolectric.buildActivity(Equalizer.class).setup().get();
        View band2 = screen.findViewById(R.id.eq_band2);
        // The first tap turns the equalizer off, disabling both the effect and the band sliders.
        screen.findViewById(R.id.equalizer_on_off_switch).performClick();
        assertFalse(MusicService.equalizerEffect.getEnabled());
        assertFalse(band2.isEnabled());

        screen.findViewById(R.id.equalizer_on_off_switch).performClick();
        assertTrue(MusicService.equalizerEffect.getEnabled());
        assertTrue(band2.isEnabled());
        assertEquals(1000, MusicService.getBandLevel(1));
    }

    @Test
    public void aSwitchTapBeforeTheServiceIsBoundChangesNothing() {
        // With the static service reference cleared and binding refused, the screen has no
        // service. The switch tap must then return before it stores EQUALIZER_ONOFF.
        Equalizer.musicService = null;
        shadowOf(context).declareComponentUnbindable(new ComponentName(context, MusicService.class));
        Equalizer screen = Robolectric.buildActivity(Equalizer.class).setup().get();
        screen.findViewById(R.id.equalizer_on_off_switch).performClick();
        assertFalse(prefs.contains("EQUALIZER_ONOFF"));
    }

    @Test
    public void theSettingsOutliveTheScreenAndAreAppliedByTheService() {
        // The controller is kept so this first screen can be paused, stopped and destroyed after
        // its changes.
        ActivityController<Equalizer> first = Robolectric.buildActivity(Equalizer.class).setup();
        first.get().findViewById(R.id.eq_spinner).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.equalizerGenresListView)).performItemClick(null, 1, 0);
        // Bass is set to 500 and the equalizer is switched off after choosing Normal (item 1).
        CircularSeekBar bass = first.get().findViewById(R.id.bass_bar_control);
        touch(bass, bass.getWidth() / 2f, bass.getHeight());
        first.get().findViewById(R.id.equalizer_on_off_switch).performClick();
        // Destroying the screen shows that the settings live in preferences, not in the activity.
        first.pause().stop().destroy();

        // The new screen restores Normal and the disabled sliders from preferences alone.
        Equalizer screen = Robolectric.buildActivity(Equalizer.class).setup().get();
        assertEquals("Normal", text(screen, R.id.eq_spinner));
        assertFalse(screen.findViewById(R.id.eq_band1).isEnabled());

        // A service created after the old one is gone must apply the saved settings itself: band 0
        // at Normal's 300, the equalizer off, and bass at 500.
        service.destroy();
        Robolectric.buildService(MusicService.class).create();
        assertEquals(300, MusicService.getBandLevel(0));
        assertFalse(MusicService.equalizerEffect.getEnabled());
        assertEquals(500, MusicService.bassBoostEffect.getRoundedStrength());
    }

    @Test
    public void theSystemEqualizerOnceChosenIsOpenedInstead() {
        // One song is added so the Songs tab has content, and allSongs is rebuilt from the library
        // before MainActivity reads it.
        LibraryFixture.addSong(context, "One", "Band", "First", "Rock", "a/1.mp3");
        AppData.allSongs.clear();
        AppData.allSongs.addAll(AppData.getSongsInPath(context, "/", true));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View songsEqualizer = null;
        // Finds the Songs tab's equalizer button among the fragments the main screen created.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SongsFragment) {
                songsEqualizer = fragment.getView().findViewById(R.id.btn_equalizer);
            }
        }
        // While no system panel has been chosen, the button opens the in-app Equalizer.
        songsEqualizer.performClick();
        assertEquals(Equalizer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // An activity that resolves the control-panel intent gives the system equalizer option a
        // target.
        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "android";
        resolveInfo.activityInfo.name = "EffectPanel";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(panel, resolveInfo);
        Equalizer screen = Robolectric.buildActivity(Equalizer.class).setup().get();
        // Opens the overflow popup and picks its system equalizer entry.
        screen.findViewById(R.id.equalizer_overflow).performClick();
        shadowOf(context).getLatestPopupWindow().getContentView().findViewById(R.id.tv_system_eq_view).performClick();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(panel.getAction(), started.getAction());
        // The panel gets the player's audio session, so it acts on the same output. The app's own
        // equalizer effect is expected to be released first, so it is no longer among the live
        // AudioEffects.
        assertEquals(MusicService.player.getAudioSessionId(), started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
        assertFalse(ShadowAudioEffect.getAudioEffects().contains(MusicService.equalizerEffect));
        // A RESULT_OK coming back from the panel closes the in-app screen.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());

        // From now on the same button starts the system panel directly, because the choice was
        // remembered.
        songsEqualizer.performClick();
        assertEquals(panel.getAction(), shadowOf(main).getNextStartedActivity().getAction());

        // With no service started since the launch, there is no player yet.
        service.destroy();
        songsEqualizer.performClick();
        // The extra is expected to be present with value 0; a default of -1 would reveal a missing
        // extra.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }

    @Test
    public void openingItPlaysNoSongsThatAScreenLeft() {
        // No service runs, while currentSongs still holds songs that an earlier screen left
        // behind.
        service.destroy();
        LibraryFixture.addSong(context, "One", "Band", "First", "Rock", "a/1.mp3");
        AppData.currentSongs = AppData.getSongsInPath(context, "/", true);
        Equalizer screen = Robolectric.buildActivity(Equalizer.class).setup().get();
        // The Equalizer screen is expected to start the service. The test builds the service from
        // that very intent and delivers a start command, so it acts on what the screen sent.
        ServiceController<MusicService> started = Robolectric.buildService(MusicService.class,
                shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
        // Runs the work posted to the main looper before checking the outcome.
        shadowOf(context.getMainLooper()).idle();
        assertFalse(MusicService.isPlaying());
        // The started service must neither play the leftover songs nor stay in the foreground.
        assertTrue(shadowOf(started.get()).isForegroundStopped());
    }

    /** A device's equalizer: five bands of -1500..1500 mB and the presets Normal and Rock, which set them. */
    @Implements(android.media.audiofx.Equalizer.class)
    public static class ShadowDeviceEqualizer extends ShadowEqualizer {
        /**
         * A preset's index in this array is the device preset number. Spinner item i + 1 maps to
         * it.
         */
        private static final String[] PRESETS = {"Normal", "Rock"};
        /**
         * Band levels in millibels, one row per preset in PRESETS order, five bands per row.
         */
        private static final short[][] PRESET_LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -100, 300, 500}};
        /**
         * Centre frequencies in millihertz, one per band.
         */
        private static final int[] FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
        /**
         * Each Equalizer instance has its own shadow. A newly created equalizer therefore starts
         * with all five bands at 0 until levels or a preset are set.
         */
        private short[] levels = new short[5];

        /**
         * AudioEffect packs its parameter and value arrays in native byte order, so every read and
         * write here uses the same order.
         */
        private static ByteBuffer buffer(byte[] bytes) {
            return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        }

        @Implementation
        @Override
        protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
            // The first int of param is the parameter id. For a band level, the second int is the
            // band index and the value is a short level.
            if (buffer(param).getInt(0) == PARAM_BAND_LEVEL) {
                levels[buffer(param).getInt(4)] = buffer(value).getShort(0);
            } else if (buffer(param).getInt(0) == PARAM_CURRENT_PRESET) {
                // A copy is taken so that later band writes do not change the preset table.
                levels = PRESET_LEVELS[buffer(value).getShort(0)].clone();
            }
            // The call is still passed to ShadowEqualizer so that its own bookkeeping runs.
            return super.native_setParameter(paramSize, param, valueSize, value);
        }

        @Implementation
        @Override
        protected int native_getParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
            // Per-band and per-preset queries carry an index as a second int. Single-int queries
            // have paramSize 4, so index stays 0.
            int index = paramSize > 4 ? buffer(param).getInt(4) : 0;
            switch (buffer(param).getInt(0)) {
                case PARAM_LEVEL_RANGE:
                    // The minimum then the maximum, two shorts in 4 bytes.
                    buffer(value).putShort((short) -1500).putShort((short) 1500);
                    return 4;
                case PARAM_BAND_LEVEL:
                    buffer(value).putShort(levels[index]);
                    return 2;
                case PARAM_CENTER_FREQ:
                    buffer(value).putInt(FREQUENCIES[index]);
                    return 4;
                case PARAM_GET_NUM_OF_PRESETS:
                    buffer(value).putShort((short) PRESETS.length);
                    return 2;
                case PARAM_GET_PRESET_NAME:
                    // The name's bytes are followed by a terminating zero byte.
                    buffer(value).put(PRESETS[index].getBytes()).put((byte) 0);
                    return PRESETS[index].length();
                default:
                    // Any other parameter is left to ShadowEqualizer.
                    return super.native_getParameter(paramSize, param, valueSize, value);
            }
        }
    }
}
