package com.talverix.musicplayerapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.music.nicatsoft.R;
import com.talverix.musicplayerapp.utils.AppData;
import com.talverix.musicplayerapp.utils.LocaleHelper;
import com.talverix.musicplayerapp.utils.Preferences;

import java.util.Arrays;
import java.util.Locale;

/**
 * The settings the other screens read: the background of the screens and dialogs (none or one of
 * the default arts), the layout of the song screens, the columns of the genre grid and the app's
 * language. Each choice is stored at once; leaving with back after a change restarts the app from
 * SplashActivity, as the tabs and the language are set up when the screens are built.
 */
public class Setting extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /** The language codes offered after the device's language. */
    private static final String[] LANGUAGES = {"", "en", "es", "fr", "de", "pt"};

    private int[] backgrounds;
    private boolean changed;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        int background = new Preferences().getBackgroundResource(this);
        findViewById(R.id.setting_root).setBackgroundResource(background);

        backgrounds = new int[AppData.defaultArts.length + 1];
        System.arraycopy(AppData.defaultArts, 0, backgrounds, 1, AppData.defaultArts.length);
        String[] backgroundNames = new String[backgrounds.length];
        backgroundNames[0] = getString(R.string.No_background);
        System.arraycopy(getResources().getStringArray(R.array.background_names), 0, backgroundNames, 1, AppData.defaultArts.length);
        int checked = 0;
        for (int i = 0; i < backgrounds.length; i++) {
            if (backgrounds[i] == background) {
                checked = i;
            }
        }
        addChoices(R.id.setting_backgrounds, backgroundNames, checked);

        addChoices(R.id.setting_layouts, new String[]{getString(R.string.Layout_standard),
                getString(R.string.Layout_large_list)}, Preferences.getLayoutType(this) == 1 ? 0 : 1);
        addChoices(R.id.setting_grids, new String[]{getString(R.string.Two_columns),
                getString(R.string.Three_columns)}, Preferences.getGridType(this) == 2 ? 1 : 0);

        String[] languageNames = new String[LANGUAGES.length];
        languageNames[0] = getString(R.string.Device_language);
        for (int i = 1; i < LANGUAGES.length; i++) {
            Locale locale = new Locale(LANGUAGES[i]);
            languageNames[i] = locale.getDisplayLanguage(locale);
        }
        addChoices(R.id.setting_languages, languageNames, Math.max(0, Arrays.asList(LANGUAGES).indexOf(Preferences.getLanguage(this))));
    }

    /** Fills the group with one button for each name, the one at checked checked; the ids are 1, 2, ... */
    private void addChoices(int groupId, String[] names, int checked) {
        RadioGroup group = findViewById(groupId);
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setId(i + 1);
            button.setText(names[i]);
            group.addView(button);
        }
        group.check(checked + 1);
        group.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int choice = checkedId - 1;
        switch (group.getId()) {
            case R.id.setting_backgrounds:
                Preferences.setBackgroundResource(this, backgrounds[choice]);
                break;
            case R.id.setting_layouts:
                Preferences.setLayoutType(this, choice + 1);
                break;
            case R.id.setting_grids:
                Preferences.setGridType(this, choice + 1);
                break;
            case R.id.setting_languages:
                Preferences.setLanguage(this, LANGUAGES[choice]);
                break;
        }
        changed = true;
    }

    @Override
    public void onBackPressed() {
        if (changed) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.onBackPressed();
    }
}
