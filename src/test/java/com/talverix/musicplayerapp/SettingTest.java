/*
 * Starts the app from SplashActivity with one song. It opens Setting from the Artists tab, picks a
 * radio choice and checks that leaving with back restarts the app in a new, cleared task with the
 * choice applied. restart chains SplashActivity to the MainActivity it starts, and choose replaces
 * main with the restarted screen. tearDown puts back the default Locale taken when the test
 * instance was built, so a language choice does not carry into other tests.
 */
package com.talverix.musicplayerapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.Services.MusicService;
import com.talverix.musicplayerapp.utils.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private final Locale deviceLocale = Locale.getDefault();
    private MainActivity main;

    /** The app runs with one song; the Artists tab opens Setting. */
    @Before
    public void setUp() {
        // Cleared before the app starts, so the screens do not see a service left running by
        // another test.
        MusicService.isRunning = false;
        Context context = LibraryFixture.start();
        // Runs AsyncTask work inline, so the library has loaded by the time the splash screen
        // finishes setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LibraryFixture.addSong(context, "One", "Band", "First", "Rock", "Music/One.mp3");
        main = restart(new Intent(context, SplashActivity.class));
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    /** Starts the app from SplashActivity with intent, and gives the main screen it opens. */
    private MainActivity restart(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // MainActivity is built from the exact intent the splash screen started, keeping that
        // intent's extras and flags.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private Fragment tab(int position) {
        // Position 0 is the song tab and position 1 the Artists tab, which holds the fabSetting
        // and fabSort buttons.
        return ((FragmentPagerAdapter) main.getViewPager().getAdapter()).getItem(position);
    }

    /** Opens Setting from the Artists tab, picks the choice in the group and leaves with back. */
    private void choose(int group, int choice) {
        main.getViewPager().setCurrentItem(1);
        tab(1).getView().findViewById(R.id.fabSetting).performClick();
        Setting setting = Robolectric.buildActivity(Setting.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((RadioGroup) setting.findViewById(group)).getChildAt(choice).performClick();
        setting.onBackPressed();
        Intent restart = shadowOf(setting).getNextStartedActivity();
        // Back must restart with NEW_TASK and CLEAR_TASK together.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        main = restart(restart);
    }

    @Test
    public void aChosenThemeBackgroundShowsOnTheTabsAndDialogs() {
        choose(R.id.setting_backgrounds, 5);
        // Choice 5 in the backgrounds group comes out as AppData.defaultArts[4] on both tabs and
        // in the sort dialog.
        int rock = AppData.defaultArts[4];
        assertEquals(rock, shadowOf(tab(0).getView().findViewById(R.id.rlMain).getBackground()).getCreatedFromResId());
        assertEquals(rock, shadowOf(tab(1).getView().findViewById(R.id.rlMain).getBackground()).getCreatedFromResId());
        main.getViewPager().setCurrentItem(1);
        tab(1).getView().findViewById(R.id.fabSort).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        assertEquals(rock, shadowOf(sort.findViewById(R.id.imgView).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aChosenLanguageIsTheLocaleOfTheScreensOpenedAfterTheRestart() {
        choose(R.id.setting_languages, 3);
        // Choice 3 in the languages group gives French: the restarted screen's locale, tab title
        // and song count text all follow it.
        assertEquals("fr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Chansons", main.getViewPager().getAdapter().getPageTitle(0));
        assertEquals("1 chansons", ((TextView) tab(0).getView().findViewById(R.id.tv_total_song_view)).getText().toString());
    }
}
