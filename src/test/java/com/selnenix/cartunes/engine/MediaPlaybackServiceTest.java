/*
 * These tests drive MediaPlaybackService through Robolectric's ServiceController and check the
 * MediaPlaybackEngine singleton that service creation installs. Each test builds the service with
 * createService and plays the three-track queue mHighway. It then acts through a bound
 * MediaPlayerConnection, the engine's controller, onStartCommand intents or a media button
 * receiver. Queued and timed work runs only when idle or advance drains the main looper, so
 * asserts on positions and timers depend on those calls. tearDown destroys the service only while
 * an engine instance exists, because some tests have already destroyed it.
 */
package com.selnenix.cartunes.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.selnenix.cartunes.TestHost;
import com.selnenix.cartunes.MediaAppWidgetProvider;
import com.selnenix.cartunes.remotecontrol.MediaButtonIntentReceiver;
import com.selnenix.cartunes.stubs.FakeMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The playback service as the app runs it: created by the system, bound by screens through
 * MediaPlayerConnection, started with event intents by the widget, notification and media buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Each createService call sets this, so after a second create it holds the newest controller,
     * and that is the one tearDown destroys.
     */
    private ServiceController<MediaPlaybackService> mService;
    /**
     * Track ids looked up by title, where index 0, 1 and 2 are the queue positions that
     * assertPlaying compares with.
     */
    private long[] mHighway;

    @Before
    public void setUp() {
        // Runs before every test, so each service created afterwards sees the fake media store.
        TestHost.installMediaStore(mApp);
        mHighway = new long[] {FakeMediaStore.idOf("Open Road"), FakeMediaStore.idOf("Night Drive"),
                FakeMediaStore.idOf("Last Exit")};
    }

    @After
    public void tearDown() {
        // A destroyed service leaves no engine instance (the recreate test asserts this), so a
        // second destroy is skipped.
        if (MediaPlaybackEngine.getInstance() != null) {
            mService.destroy();
        }
    }

    private MediaPlaybackEngine createService() {
        // create() runs only onCreate, and the engine singleton can be read right after it.
        mService = Robolectric.buildService(MediaPlaybackService.class).create();
        return MediaPlaybackEngine.getInstance();
    }

    /** A screen's connection, bound the way the system binds it: to the service's own binder. */
    private MediaPlayerConnection connect(MediaPlayerConnection.ServiceControllerListener listener) {
        // Robolectric's bindService returns this binder for the service's component, so the
        // connection talks to the binder the service itself hands out from onBind.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MediaPlaybackService.class),
                mService.get().onBind(new Intent()));
        MediaPlayerConnection connection = new MediaPlayerConnection(mApp, listener);
        connection.onStart();
        // onStart binds, and idling the looper delivers the connected callback before the
        // connection is used.
        idle();
        return connection;
    }

    private static void idle() {
        // Runs every main-looper task due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(int ms) {
        // Moves the looper clock forward by ms and runs the timed tasks that fall due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void assertPlaying(MediaPlaybackEngine engine, boolean playing, int queuePos, long trackId) {
        assertEquals(playing, engine.getPlayState().isPlaying());
        assertEquals(queuePos, engine.getNowPlaying().getList().getQueuePosition());
        assertEquals(trackId, engine.getNowPlaying().getTrackInfo().getTrackId());
    }

    @Test
    public void screenPlaysQueueAndControlsIt() {
        MediaPlaybackEngine engine = createService();
        // A one-element array lets the lambda count calls; it is reset before playAll so
        // notifications from the bind itself are not counted.
        int[] told = {0};
        MediaPlayerConnection connection = connect(() -> told[0]++);
        assertEquals(engine, connection.getEngine());
        assertTrue(MediaPlaybackService.isServiceInUse());

        told[0] = 0;
        connection.playAll(mApp, mHighway, 0);
        idle();
        assertPlaying(engine, true, 0, mHighway[0]);
        assertArrayEquals(mHighway, engine.getNowPlaying().getList().getQueue());
        // The media session's broadcasts reach the screen's listeners.
        assertTrue(told[0] > 0);

        // NEXT is asserted with no idle, so handleEvent acts on the engine at once.
        PlayStateController controller = connection.getController();
        controller.handleEvent(MediaPlayerEvent.NEXT);
        assertPlaying(engine, true, 1, mHighway[1]);

        // Past 2 s "previous" restarts the track, within 2 s it goes back one.
        advance(5000);
        // 5000 ms is past the 2 s limit, so the first PREVIOUS restarts track 1; the position then
        // reads under 2000, so the second PREVIOUS goes back to index 0.
        assertTrue(engine.getNowPlaying().position() >= 5000);
        controller.handleEvent(MediaPlayerEvent.PREVIOUS);
        idle();
        assertPlaying(engine, true, 1, mHighway[1]);
        assertTrue(engine.getNowPlaying().position() < 2000);
        controller.handleEvent(MediaPlayerEvent.PREVIOUS);
        assertPlaying(engine, true, 0, mHighway[0]);

        controller.handleEvent(MediaPlayerEvent.PAUSE);
        assertTrue(engine.getPlayState().isPaused());
        // Three seconds of looper time pass while paused and the position must not move.
        long pausedAt = engine.getNowPlaying().position();
        advance(3000);
        assertEquals(pausedAt, engine.getNowPlaying().position());

        controller.handleEvent(MediaPlayerEvent.TOGGLE_PAUSE);
        assertPlaying(engine, true, 0, mHighway[0]);
        // Seeking to 60000 ms while playing; the next TOGGLE_PAUSE then flips playing to not
        // playing.
        controller.seekTo(60000);
        idle();
        assertEquals(60000, engine.getNowPlaying().position());
        controller.handleEvent(MediaPlayerEvent.TOGGLE_PAUSE);
        assertFalse(engine.getPlayState().isPlaying());

        // STOP is a user pause at the start of the same track.
        controller.handleEvent(MediaPlayerEvent.PLAY);
        controller.handleEvent(MediaPlayerEvent.STOP);
        idle();
        assertPlaying(engine, false, 0, mHighway[0]);
        assertTrue(engine.getPlayState().isPaused());
        assertEquals(0, engine.getNowPlaying().position());

        // onStop unbinds the screen, and the connection then reports no engine.
        connection.onStop();
        assertNull(connection.getEngine());
    }

    @Test
    public void savedQueuePositionAndSeekComeBackWithNewService() {
        MediaPlaybackEngine engine = createService();
        // The queue is opened at index 1, seeked to 50 s and paused before the destroy, and the
        // new service must come back with the same queue, index and position, not playing.
        engine.getController().openAndPlay(mHighway, 1);
        engine.getController().seekTo(50000);
        idle();
        engine.getController().pause();
        mService.destroy();
        assertNull(MediaPlaybackEngine.getInstance());

        engine = createService();
        // Idling lets the new service finish its startup work before its state is read.
        idle();
        assertArrayEquals(mHighway, engine.getNowPlaying().getList().getQueue());
        assertPlaying(engine, false, 1, mHighway[1]);
        assertEquals(50000, engine.getNowPlaying().position());

        engine.getController().play();
        // One second of play moves the position past the 50000 ms restored point, which shows
        // playback resumed from there.
        advance(1000);
        assertPlaying(engine, true, 1, mHighway[1]);
        assertTrue(engine.getNowPlaying().position() > 50000);
    }

    @Test
    public void destroyedServiceSendsNoMoreProgressUpdates() throws InterruptedException {
        createService().getController().openAndPlay(mHighway, 0);
        mService.destroy();
        // Clearing the record first means any intent seen afterwards was sent after the destroy.
        shadowOf(mApp).clearBroadcastIntents();
        // While playing, the progress updates come 1 s after the start and then every 3 s.
        Thread.sleep(1500);
        assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());
    }

    @Test
    public void startIntentsAndMediaButtonsReachController() {
        MediaPlaybackEngine engine = createService();
        engine.getController().openAndPlay(mHighway, 0);
        MediaPlaybackService service = mService.get();

        // The action is the event's own intent action, as the widget and notification send it;
        // start ids 1 to 4 are distinct, as the system gives them.
        service.onStartCommand(new Intent(MediaPlayerEvent.NEXT.getIntentAction()), 0, 1);
        assertPlaying(engine, true, 1, mHighway[1]);
        // A start without an event (a screen's start, or a restart after the process died) does nothing.
        service.onStartCommand(new Intent(mApp, MediaPlaybackService.class), 0, 2);
        service.onStartCommand(null, 0, 3);
        assertPlaying(engine, true, 1, mHighway[1]);

        // A media button press acts on key down only; other keys are not ours.
        MediaButtonIntentReceiver receiver = new MediaButtonIntentReceiver();
        // Started services are cleared so that only starts caused by the receiver below are seen.
        shadowOf(mApp).clearStartedServices();
        receiver.onReceive(mApp, mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        receiver.onReceive(mApp, mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Neither the key-up nor the non-media key started the service.
        assertNull(shadowOf(mApp).getNextStartedService());
        receiver.onReceive(mApp, mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service intent, so the test hands it to
        // onStartCommand itself; PLAY_PAUSE while playing leaves the engine paused.
        service.onStartCommand(started, 0, 4);
        assertTrue(engine.getPlayState().isPaused());

        // The widget's update request is heard by the receiver the service registered.
        assertTrue(shadowOf(mApp).getRegisteredReceivers().stream().anyMatch(r ->
                r.getBroadcastReceiver() instanceof ServiceBroadcastReceiver
                        && r.getIntentFilter().hasAction(MediaAppWidgetProvider.CMDAPPWIDGETUPDATE)));
    }

    /**
     * Builds the broadcast a media button press delivers: ACTION_MEDIA_BUTTON with the key event
     * as EXTRA_KEY_EVENT.
     */
    private static Intent mediaButton(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    @Test
    public void idleServiceStopsItselfUnlessPlayingOrBound() {
        MediaPlaybackEngine engine = createService();
        engine.getController().openAndPlay(mHighway, 0);
        // Seventy seconds of playing never trigger a self stop.
        advance(70000);
        assertFalse(shadowOf(mService.get()).isStoppedBySelf());

        // Paused while a screen is bound: still in use.
        engine.getController().pause();
        MediaPlaybackService service = mService.get();
        // Calling onBind directly is what marks the service in use here, with no connection
        // involved.
        service.onBind(new Intent());
        advance(70000);
        assertFalse(shadowOf(service).isStoppedBySelf());

        service.onUnbind(new Intent());
        assertFalse(MediaPlaybackService.isServiceInUse());
        advance(30000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Not stopped 30 s after the unbind but stopped by 70 s, so the idle stop falls in
        // between.
        advance(40000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
