package com.selnenix.cartunes.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.fragments.ThemeStoreFragment;

/**
 * The theme store screen.
 */
public class MarketActivity extends GenericActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // connect() clears the billing listeners, so it runs before the fragment registers its own.
        CarTunesApp.getApplication(this).getBillingManager().connect(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    Fragment createSupportFragment() {
        return new ThemeStoreFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A purchase flow reports back here.
        if (!CarTunesApp.getApplication(this).getBillingManager().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
