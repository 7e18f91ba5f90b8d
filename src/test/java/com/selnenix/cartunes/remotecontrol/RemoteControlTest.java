/*
 * Drives a track through the real playback service and engine, then checks what reaches the
 * outside: the foreground notification in its themed and media-style forms, the sticky AVRCP
 * broadcasts, the notification's delete intent, media button events and the home screen widget.
 * Each test first starts playback through the engine's controller. It then idles the main looper
 * so that posted work has landed before it reads the service shadow, sticky intents or widget
 * views. setUp installs the fake media store before creating the service, and play() resolves
 * titles through that store.
 */
package com.selnenix.cartunes.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selnenix.cartunes.TestHost;
import com.selnenix.cartunes.MediaAppWidgetProvider;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.stubs.FakeMediaStore;
import com.selnenix.cartunes.themes.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowService;

/** Notification, media session broadcasts, media buttons and the home widget, through the real service and engine. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    Application mApp;
    MediaPlaybackEngine mEngine;
    ShadowService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        TestHost.installMediaStore(mApp);
        // create() runs the service's onCreate; the shadow records the notifications passed to
        // startForeground and whether the service stopped itself, which the tests read.
        mService = shadowOf(Robolectric.buildService(MediaPlaybackService.class).create().get());
        mEngine = MediaPlaybackEngine.getInstance();
    }

    private static void idle() {
        // Runs every task queued on the main looper so far; without it, work posted by the engine
        // or service would not have happened when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String title) {
        // Queues just the one track, found by title in the fake store, and starts it at index 0.
        mEngine.getController().openAndPlay(new long[] {FakeMediaStore.idOf(title)}, 0);
        idle();
    }

    private static String text(View root, int id) {
        // Throws if the id is missing from the inflated layout or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent sticky(String action) {
        // Registering a null receiver returns the current sticky broadcast for the action, or null
        // if none was sent, so the latest session state can be read back.
        return mApp.registerReceiver(null, new IntentFilter(action));
    }

    @Test
    public void playingTrackIsInForegroundNotificationAndBroadcasts() {
        play("Open Road");

        Notification notification = mService.getLastForegroundNotification();
        assertFalse(mService.isForegroundStopped());
        // "useCustomNotification" is on by default: the themed layouts carry the track.
        View small = notification.contentView.apply(mApp, null);
        assertEquals("Open Road", text(small, R.id.trackname));
        assertEquals("Miles Ahead", text(small, R.id.artistname));
        // Filling in the track keeps the theme's colours.
        assertEquals(ThemeManager.getInstance().getWidgetTheme().primaryTextColor,
                ((TextView) small.findViewById(R.id.trackname)).getCurrentTextColor());
        assertEquals("Open Road", text(notification.bigContentView.apply(mApp, null), R.id.trackname));

        Intent meta = sticky(MyMediaSession.AVRCP_META_CHANGED);
        assertEquals("Open Road", meta.getStringExtra("track"));
        assertEquals("Highway Songs", meta.getStringExtra("album"));
        // The play state travels as the string "true", not as a boolean extra.
        assertEquals("true", sticky(MyMediaSession.AVRCP_PLAYSTATE_CHANGED).getStringExtra("playing"));

        // commit() writes at once; after idling, the test expects the service to have rebuilt the
        // notification in the platform's own layout.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("useCustomNotification", false).commit();
        idle();
        notification = mService.getLastForegroundNotification();
        assertEquals("Open Road", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Miles Ahead - Highway Songs", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotEquals(R.layout.notification_layout, notification.contentView.getLayoutId());
        // A media-style notification, linked to the app's media session.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        mEngine.getController().pause();
        idle();
        // Pausing ends foreground state, and the sticky play state flips to "false".
        assertTrue(mService.isForegroundStopped());
        assertEquals("false", sticky(MyMediaSession.AVRCP_PLAYSTATE_CHANGED).getStringExtra("playing"));
    }

    @Test
    public void notificationDeleteIntentStopsTheServiceOnlyWhenNotPlaying() throws Exception {
        play("Open Road");
        PendingIntent delete = mService.getLastForegroundNotification().deleteIntent;
        // Sent while playing, the delete intent leaves the service running; the same intent sent
        // after pausing makes it stop itself.
        delete.send();
        idle();
        assertFalse(mService.isStoppedBySelf());

        mEngine.getController().pause();
        idle();
        delete.send();
        idle();
        assertTrue(mService.isStoppedBySelf());
    }

    @Test
    public void nextTrackOfAnAlbumWithoutArtShowsTheDefaultArtWithoutLogo() {
        mEngine.getController().openAndPlay(new long[] {FakeMediaStore.idOf("Open Road"), FakeMediaStore.idOf("Night Drive")}, 0);
        idle();
        // Moves from Open Road to Night Drive in the two-track queue opened above.
        mEngine.getController().next(true);
        idle();
        View small = mService.getLastForegroundNotification().contentView.apply(mApp, null);
        assertEquals("Night Drive", text(small, R.id.trackname));
        assertEquals(View.GONE, small.findViewById(R.id.logo).getVisibility());
    }

    private boolean pressPlayPause(int action) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Calls the session callback directly rather than dispatching a broadcast; its return
        // value says whether the event was acted on.
        boolean handled = mEngine.getPlayState().getMyMediaSession().mMediaSessionCallback.onMediaButtonEvent(intent);
        idle();
        return handled;
    }

    @Test
    public void mediaButtonActsOnKeyDownOrOnKeyUpWhenSet() {
        play("Open Road");
        // By default only ACTION_DOWN toggles: the up event is not handled and playback continues.
        assertFalse(pressPlayPause(KeyEvent.ACTION_UP));
        assertTrue(mEngine.getPlayState().isPlaying());
        assertTrue(pressPlayPause(KeyEvent.ACTION_DOWN));
        assertFalse(mEngine.getPlayState().isPlaying());

        // No looper idle separates this write from the next press, so the test expects the setting
        // to count for the very next event, reversing which action toggles.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("bluetoothButtonUp", true).commit();
        assertFalse(pressPlayPause(KeyEvent.ACTION_DOWN));
        assertFalse(mEngine.getPlayState().isPlaying());
        assertTrue(pressPlayPause(KeyEvent.ACTION_UP));
        assertTrue(mEngine.getPlayState().isPlaying());
    }

    @Test
    public void widgetShowsThePlayingTrackAndHidesInfoWhenNarrow() {
        play("Night Drive");
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // createWidget runs MediaAppWidgetProvider.onUpdate, whose broadcast reaches the service.
        int id = widgets.createWidget(MediaAppWidgetProvider.class, R.layout.widget_simple);
        idle();
        assertEquals("Night Drive", text(widgets.getViewFor(id), R.id.trackname));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.appwidget_info_area).getVisibility());

        Bundle narrow = new Bundle();
        // A minimum width of 110 is the narrow case here; the test expects the provider to hide
        // the info area at that width.
        narrow.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        manager.updateAppWidgetOptions(id, narrow);
        // The test does not rely on the options update alone; it calls onUpdate by hand so the
        // provider rebuilds the views with the new options.
        widgets.getAppWidgetProviderFor(id).onUpdate(mApp, manager, new int[] {id});
        idle();
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.appwidget_info_area).getVisibility());
    }
}
