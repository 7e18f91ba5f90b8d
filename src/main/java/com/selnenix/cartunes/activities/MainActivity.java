package com.selnenix.cartunes.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selnenix.cartunes.DatabaseSyncService;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.fragments.PlaybackControlFragment;
import com.selnenix.cartunes.themes.ThemeManager;

/**
 * The launcher screen: the player wheel. Its menu opens the screens nothing else reaches.
 */
public class MainActivity extends GenericActivity {

    // The theme this screen was built with, so a theme chosen in the store shows on return
    int mThemeResId;

    @Override
    Fragment createSupportFragment() {
        return new PlaybackControlFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThemeResId = ThemeManager.getInstance().getThemeResId();
        // The wheel shows the track itself
        setNowPlayingVisible(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Keeps the voice search's name database in step with the media store
        DatabaseSyncService.run(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mThemeResId != ThemeManager.getInstance().getThemeResId()) {
            recreate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        switch (item.getItemId()) {
            case R.id.action_equalizer:
                screen = EqualizerActivity.class;
                break;
            case R.id.action_theme_store:
                screen = MarketActivity.class;
                break;
            case R.id.action_settings:
                screen = SettingsActivity.class;
                break;
            case R.id.action_debug:
                screen = DebugActivity.class;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }
}
