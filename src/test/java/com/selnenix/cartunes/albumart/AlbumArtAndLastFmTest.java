package com.selnenix.cartunes.albumart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.lastfm.LastFmUtils;
import com.selnenix.cartunes.stubs.FakeMediaStore;
import com.selnenix.cartunes.stubs.LastFmApiServer;

import de.umass.lastfm.Caller;
import de.umass.lastfm.cache.Cache;
import de.umass.lastfm.cache.ExpirationPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Album art in the notification and Last.fm now-playing/scrobbles, through the real service against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AlbumArtAndLastFmTest {

    Application mApp;
    FakeMediaStore mStore;
    LastFmApiServer mServer = new LastFmApiServer();
    MediaPlaybackEngine mEngine;
    ShadowService mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mStore = FakeMediaStore.install();
        Caller.getInstance().setApiRootUrl(mServer.start());
        mService = shadowOf(Robolectric.buildService(MediaPlaybackService.class).create().get());
        mEngine = MediaPlaybackEngine.getInstance();
    }

    @After
    public void tearDown() {
        LastFmUtils.deleteSessionData(mApp);
        mServer.stop();
    }

    /** Background work (image loader, Last.fm calls) reports back through the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    private void play(String... titles) {
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = FakeMediaStore.idOf(titles[i]);
        }
        mEngine.getController().openAndPlay(ids, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Width of the art in the notification, or -1 while the default art (no logo) shows. */
    private int artWidth() {
        View view = mService.getLastForegroundNotification().contentView.apply(mApp, null);
        if (view.findViewById(R.id.logo).getVisibility() != View.VISIBLE) {
            return -1;
        }
        return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void albumArtComesFromTheStoreElseFromLastFm() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        mStore.setAlbumArt(FakeMediaStore.albumIdOf("Highway Songs"), png.toByteArray());

        play("Open Road", "Night Drive");
        waitFor(() -> artWidth() == 30);
        assertTrue(mServer.requests("album.search").isEmpty());
        // The next track of the same album keeps the art in the rebuilt notification.
        mEngine.getController().next(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, artWidth());

        // The store has no art for this album; the stand-in serves 64x64 art.
        play("Día de Sol");
        waitFor(() -> artWidth() == 64);
        assertEquals("Mañana Blues", mServer.requests("album.search").get(0).get("album"));
    }

    private List<String> scrobbledTracks() {
        List<String> tracks = new ArrayList<>();
        for (Map<String, String> request : mServer.requests("track.scrobble")) {
            for (Map.Entry<String, String> param : request.entrySet()) {
                if (param.getKey().startsWith("track")) {
                    tracks.add(param.getValue());
                }
            }
        }
        return tracks;
    }

    @Test
    public void nowPlayingIsSentAndATrackPastHalfIsScrobbledOnce() throws Exception {
        mServer.addUser("driver", "secret");
        LastFmUtils.createSession(mApp, "driver", "secret");

        play("Open Road", "Night Drive");
        waitFor(() -> !mServer.requests("track.updateNowPlaying").isEmpty());
        assertEquals("Open Road", mServer.requests("track.updateNowPlaying").get(0).get("track"));

        // The engine counts play time on the wall clock, which idling the looper does not move:
        // Open Road (180 s) counts as started 90 s ago, half its length, and Night Drive as just
        // started. Both play to their end.
        ReflectionHelpers.setField(ReflectionHelpers.getField(mEngine, "mPlayer"), "mLastPlayStart",
                System.currentTimeMillis() - 90000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180 + 200 + 1));
        waitFor(() -> !scrobbledTracks().isEmpty());
        Thread.sleep(200);
        assertEquals(List.of("Open Road"), scrobbledTracks());
    }

    @Test
    public void aScrobbleQueuedDuringASendGoesOutNext() throws Exception {
        mServer.addUser("driver", "secret");
        LastFmUtils.createSession(mApp, "driver", "secret");
        // The library asks the response cache how long to keep each answer; the first scrobble's
        // send is held there, after the answer, until a second track is queued.
        Cache cache = Caller.getInstance().getCache();
        ExpirationPolicy policy = cache.getExpirationPolicy();
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch queued = new CountDownLatch(1);
        cache.setExpirationPolicy((method, params) -> {
            if ("track.scrobble".equals(method) && sending.getCount() > 0) {
                sending.countDown();
                try {
                    queued.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return -1;
        });
        LastFmUtils.scrobble(mApp, "Miles Ahead", "Highway Songs", "Open Road", 180);
        assertTrue(sending.await(10, TimeUnit.SECONDS));
        LastFmUtils.scrobble(mApp, "Miles Ahead", "Highway Songs", "Night Drive", 200);
        queued.countDown();
        waitFor(() -> scrobbledTracks().size() == 2);
        assertEquals(List.of("Open Road", "Night Drive"), scrobbledTracks());
        cache.setExpirationPolicy(policy);
    }
}
