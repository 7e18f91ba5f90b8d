package com.selnenix.cartunes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.stubs.FakeMediaStore;

import org.robolectric.Robolectric;

/** The host's part before a test's screens run: the media store, and the playback service. */
public final class TestHost {

    private TestHost() {
    }

    /** Fills the media store stand-in; album-art lookups stay off the real Last.fm service. */
    public static FakeMediaStore installMediaStore(Application app) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("downloadAlbumArt", false).commit();
        return FakeMediaStore.install();
    }

    /** Creates the playback service as the system would; screens that bind get its binder. */
    public static MediaPlaybackEngine startPlaybackService(Application app) {
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // Robolectric binds only to a binder it was given
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent()));
        return MediaPlaybackEngine.getInstance();
    }
}
