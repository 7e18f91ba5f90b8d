/*
 * Base screen for activities that show one fragment under a toolbar beside a now-playing bar, all
 * sharing a single MediaPlayerConnection. onCreate applies the theme, builds the toolbar, hands
 * the connection to the NowPlayingView and installs the subclass's fragment in R.id.content. The
 * lifecycle methods come in pairs: the connection follows onStart/onStop and the view's listener
 * follows onResume/onPause. Subclasses must supply createSupportFragment and may override
 * createContentFragment to use a framework fragment instead.
 */
package com.selnenix.cartunes.activities;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.view.NowPlayingView;

public abstract class GenericActivity extends AppCompatActivity
        implements MediaPlayerConnection.ServiceControllerHolder {

    MediaPlayerConnection mServiceController;
    NowPlayingView mNowPlayingView;
    /**
     * Set once in onCreate; null when a subclass relies on a framework fragment.
     */
    Fragment mSupportFragment;
    CompoundButton mToggleButton;

    Fragment getSupportFragment() {
        return mSupportFragment;
    }

    /**
     * Null default means no framework fragment; it is used only when createSupportFragment returns
     * null.
     */
    android.app.Fragment createContentFragment() {
        return null;
    }

    abstract Fragment createSupportFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView inflates the layout.
        ThemeManager.getInstance().applyTheme(this);

        setContentView(R.layout.generic_layout);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        CarTunesApp.hideSystemUI(this);

        // One connection per activity, shared with the now-playing view and with any caller using
        // this activity as a ServiceControllerHolder.
        mServiceController = new MediaPlayerConnection(this, null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ThemeManager.getInstance().fixIconColors(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // findViewById returns null when the toolbar has no such view; getToolbarToggle passes
        // that through unchanged.
        mToggleButton = (CompoundButton) toolbar.findViewById(R.id.toggleButton);
        TextView titleView = (TextView) toolbar.findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(getTitle());
        }
        mNowPlayingView = (NowPlayingView) findViewById(R.id.nowPlaying);
        mNowPlayingView.setServiceController(mServiceController);

        // A support fragment takes precedence over a framework fragment
        mSupportFragment = createSupportFragment();
        // Both factories are called even though at most one fragment is installed.
        android.app.Fragment contentFragment = createContentFragment();

        if (mSupportFragment != null) {
            // If both factories return null, the content container stays empty.
            getSupportFragmentManager().beginTransaction().replace(R.id.content, mSupportFragment).commit();
        } else if (contentFragment != null) {
            getFragmentManager().beginTransaction().replace(R.id.content, contentFragment).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connection's onStart/onStop mirror the activity's visible lifetime.
        mServiceController.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view hears from the connection only between onResume and onPause.
        mNowPlayingView.registerServiceControllerListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNowPlayingView.removeServiceControllerListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mServiceController.onStop();
    }

    protected void setNowPlayingVisible(int visible) {
        mNowPlayingView.setVisibility(visible);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Repeats the onCreate call whenever focus is gained or lost.
        CarTunesApp.hideSystemUI(this);
    }

    @Override
    public MediaPlayerConnection getServiceController() {
        return mServiceController;
    }

    public CompoundButton getToolbarToggle() {
        return mToggleButton;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ThemeManager.getInstance().fixMenuIconColors(menu);
        return super.onCreateOptionsMenu(menu);
    }
}
