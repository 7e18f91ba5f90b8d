/*
 * Drives MainActivity's wheel and the now-playing bar under Robolectric, with the FakeMediaStore
 * installed and the playback service started by TestHost before each test. Gestures are built as
 * MotionEvents dispatched to the wheel: tap hits the ring at an angle, drag swipes out from the
 * centre, and longPressCentre holds past the long-press timeout. Each gesture idles the main
 * looper so the engine's change reaches the wheel, whose play, shuffle and repeat fields are then
 * compared with the engine. startPlayer must run before any gesture because it sets mWheel.
 * playAlbum gives the engine a queue to act on.
 */
package com.selnenix.cartunes.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selnenix.cartunes.TestHost;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.DebugActivity;
import com.selnenix.cartunes.activities.EqualizerActivity;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.activities.MarketActivity;
import com.selnenix.cartunes.activities.SettingsActivity;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.stubs.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The player screen through the real service and engine: theme, wheel gestures, now-playing bar. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    Application mApp;
    MediaPlaybackEngine mEngine;
    /**
     * Set by startPlayer and read by every gesture helper.
     */
    CustomControl mWheel;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        TestHost.installMediaStore(mApp);
        mEngine = TestHost.startPlaybackService(mApp);
    }

    private void playAlbum() {
        // The three Highway Songs tracks, started from the first.
        mEngine.getController().openAndPlay(new long[] {FakeMediaStore.idOf("Open Road"),
                FakeMediaStore.idOf("Night Drive"), FakeMediaStore.idOf("Last Exit")}, 0);
        idle();
    }

    private MainActivity startPlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        mWheel = (CustomControl) activity.findViewById(R.id.wheel);
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A fresh event is used for each call, with equal down time and event time.
        mWheel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // A tap on the ring at the given angle (degrees counter-clockwise from the right)
    private void tap(double degrees) {
        // The mean of the two radii scaled by half the width gives the ring's middle in pixels.
        // For example, radii 0.4 and 0.8 on a 400 px wheel give 0.6 × 200 = 120 px.
        float r = (mWheel.innerRadius + mWheel.outerRadius) / 2 * mWheel.getWidth() / 2;
        float x = mWheel.getWidth() / 2f + (float) (r * Math.cos(Math.toRadians(degrees)));
        // Screen y grows downward, so it is subtracted: 90° lands above the centre and 0° to its
        // right.
        float y = mWheel.getHeight() / 2f - (float) (r * Math.sin(Math.toRadians(degrees)));
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    // A drag from the centre, a third of the width long
    private void drag(double degrees) {
        // A third of the width is beyond the one-fifth threshold below which a move is not a drag.
        float cx = mWheel.getWidth() / 2f, cy = mWheel.getHeight() / 2f, d = mWheel.getWidth() / 3f;
        float x = cx + (float) (d * Math.cos(Math.toRadians(degrees)));
        float y = cy - (float) (d * Math.sin(Math.toRadians(degrees)));
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private void longPressCentre() {
        float cx = mWheel.getWidth() / 2f, cy = mWheel.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        // Advances looper time 50 ms past the long-press timeout so the long-press callback fires
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(MotionEvent.ACTION_UP, cx, cy);
        idle();
    }

    private boolean wheelShowsPlaying() {
        // The wheel's play state is read by reflection.
        return ReflectionHelpers.<Boolean>getField(mWheel, "isPlaying");
    }

    @Test
    public void startsWithSavedThemeAndShowsWheel() {
        CarTunesApp.setPref(mApp, ThemeManager.THEME_PREF_KEY, ThemeManager.CUSTOM_THEME_1);
        // Rerunning create makes ThemeManager read the saved key before the activity is built.
        ThemeManager.create((CarTunesApp) mApp);   // as on the next start of the app

        MainActivity activity = startPlayer();

        // CUSTOM_THEME_1 must resolve to the light orange style.
        assertEquals(R.style.Theme_CarTunes_Light_Orange, (int) shadowOf(activity).callGetThemeResId());
        assertTrue(mWheel.isShown());
        assertTrue(mWheel.getWidth() > 0 && mWheel.getWidth() == mWheel.getHeight());
        // Nothing is playing yet, so the now-playing bar is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.nowPlaying).getVisibility());
    }

    @Test
    public void menuOpensTheOtherScreens() {
        MainActivity activity = startPlayer();
        // A PopupMenu supplies an empty Menu for the activity to fill as it would its options
        // menu.
        Menu menu = new PopupMenu(activity, mWheel).getMenu();
        activity.onCreateOptionsMenu(menu);
        String[] screens = {EqualizerActivity.class.getName(), MarketActivity.class.getName(),
                SettingsActivity.class.getName(), DebugActivity.class.getName()};
        assertEquals(screens.length, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            activity.onOptionsItemSelected(menu.getItem(i));
            // getNextStartedActivity consumes each intent, so the menu items must start the
            // screens in the listed order.
            assertEquals(screens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tapAndDragReachTheEngineAndTheWheelFollows() {
        playAlbum();
        startPlayer();
        assertTrue(wheelShowsPlaying());

        tap(90);    // top: pause
        assertFalse(mEngine.getPlayState().isPlaying());
        assertFalse(wheelShowsPlaying());
        tap(90);    // and resume
        assertTrue(mEngine.getPlayState().isPlaying());
        assertTrue(wheelShowsPlaying());

        drag(0);    // right: next
        assertEquals("Night Drive", mEngine.getNowPlaying().getTrackInfo().getTrackName());

        // Under a fifth of the width it is no drag, and a tap in the hole does nothing
        float cx = mWheel.getWidth() / 2f, cy = mWheel.getHeight() / 2f;
        // The press starts in the hole and the finger moves a tenth of the width, under the drag
        // threshold, so the track must not change.
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx + mWheel.getWidth() / 10f, cy);
        idle();
        assertEquals("Night Drive", mEngine.getNowPlaying().getTrackInfo().getTrackName());

        drag(225);  // lower left: shuffle
        // The wheel mirrors the engine: shuffle mode is 1 here and 2 after the upper-right drag.
        assertEquals(1, mEngine.getShuffleMode().getShuffleMode());
        assertEquals(1, mWheel.shuffleMode);

        drag(135);  // upper left: repeat
        assertNotEquals(0, mWheel.repeatMode);
        // Repeat is only checked to be on and to agree with the engine.
        assertEquals(mEngine.getShuffleMode().getRepeatMode(), mWheel.repeatMode);

        drag(45);   // upper right: infinite playlist
        assertEquals(2, mEngine.getShuffleMode().getShuffleMode());
        assertEquals(2, mWheel.shuffleMode);

    }

    @Test
    public void longPressTogglesFullScreenOnlyWhilePlaying() {
        startPlayer();
        // With nothing playing, the long press leaves full-screen mode off.
        longPressCentre();
        assertFalse(mWheel.mIsFullScreenMode);

        playAlbum();
        longPressCentre();
        assertTrue(mWheel.mIsFullScreenMode);
        // Full-screen art shows only once three seconds of looper time have passed after entering
        // the mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(mWheel.isShowFullScreen());

        // Over the full-screen art a tap only brings the wheel back
        tap(90);
        // Playback continues, so this tap did not pause as a tap at the top normally does.
        assertTrue(mEngine.getPlayState().isPlaying());

        longPressCentre();
        assertFalse(mWheel.mIsFullScreenMode);
    }

    @Test
    public void nowPlayingBarShowsThePlayingTrack() {
        playAlbum();
        // The bar is checked on the settings screen, where its first child shows the title and its
        // second the artist.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        LinearLayout bar = (LinearLayout) activity.findViewById(R.id.nowPlaying);
        assertEquals("Open Road", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("Miles Ahead", ((TextView) bar.getChildAt(1)).getText().toString());

        // After next(true) and an idle, the bar shows the second track.
        mEngine.getController().next(true);
        idle();
        assertEquals("Night Drive", ((TextView) bar.getChildAt(0)).getText().toString());
    }
}
