package com.selnenix.cartunes.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;

import com.selnenix.cartunes.R;

/**
 * The settings screen: a framework PreferenceFragment (R.xml.settings) in GenericActivity's layout.
 * Everything is stored in the default shared preferences, where the rest of the app reads it.
 */
public class SettingsActivity extends GenericActivity {

    @Override
    Fragment createSupportFragment() {
        return null;
    }

    @Override
    android.app.Fragment createContentFragment() {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }
}
