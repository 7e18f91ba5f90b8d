/*
 * Hosts an EqualizerFragment inside the shared GenericActivity layout and logs a verbose entry
 * after the base onResume registers the now-playing listener.
 */
package com.selnenix.cartunes.activities;

import android.support.v4.app.Fragment;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.fragments.EqualizerFragment;

public class EqualizerActivity extends GenericActivity {

    @Override
    Fragment createSupportFragment() {
        return new EqualizerFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerActivity->onResume()");
    }
}
