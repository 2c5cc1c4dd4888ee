/*
 * Inflates the preference screen from the preferences XML resource; the framework saves the
 * changed values to the default shared preferences, and this class adds no logic of its own.
 */
package com.bradedex.rconqueryclient.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.bradedex.rconqueryclient.R;

/**
 * The list refresh interval ("listOn"), which GlobalState listens to.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
