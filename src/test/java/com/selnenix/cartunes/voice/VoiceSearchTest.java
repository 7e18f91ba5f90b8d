/*
 * Feeds scripted speech results to the VoiceSearch activity and checks the queue and play state
 * the engine ends with. It covers artists, albums, titles, playlists, genres, recently added
 * tracks, accent-folded names found through the synced database, equalizer presets and failed
 * searches. Every command goes through answer(): it opens the activity, expects it to pause
 * playback and start the recognizer, hands back the result and polls until the activity finishes.
 * setUp installs the fake media store and starts the playback service, whose engine the tests
 * read; ids() resolves titles through the same store.
 */
package com.selnenix.cartunes.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.selnenix.cartunes.TestHost;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.DatabaseSyncService;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.fragments.ShadowControlledEffect;
import com.selnenix.cartunes.fragments.ShadowPresetEqualizer;
import com.selnenix.cartunes.stubs.FakeMediaStore;
import com.selnenix.cartunes.utils.EqualizerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {

    private Application mApp;
    private MediaPlaybackEngine mEngine;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        TestHost.installMediaStore(mApp);
        mEngine = TestHost.startPlaybackService(mApp);
    }

    @Test
    public void playArtistQueuesTheArtistsTracksInAlbumOrder() throws Exception {
        say("Play artist Miles Ahead");
        // The expected queue runs album by album, and playback starts at once.
        assertArrayEquals(ids("Coastline", "Harbor Lights", "Open Road", "Night Drive", "Last Exit"), queue());
        assertTrue(mEngine.getPlayState().isPlaying());
    }

    @Test
    public void albumAndTitleByExactWordAndPartialMatch() throws Exception {
        // Exact, on the recognizer's second guess: the keyword goes from every result.
        say("play album high way songs", "play album highway songs");
        assertArrayEquals(ids("Open Road", "Night Drive", "Last Exit"), queue());
        // A whole word: "Night Drive", not "Midnight City Lights".
        say("play song night");
        assertArrayEquals(ids("Night Drive"), queue());
        // Three titles contain "light" but none has it as a whole word, so the test expects the
        // partial matches, in this order.
        say("play song light");
        assertArrayEquals(ids("Harbor Lights", "Midnight City Lights", "Moonlight"), queue());
    }

    @Test
    public void nameMatchingOnlyWhenNormalizedIsFoundThroughTheSyncedDatabase() throws Exception {
        // Syncs first, so that the normalized names this lookup relies on are in the app's
        // database.
        sync();
        say("play artist senor cafe");
        assertArrayEquals(ids("Día de Sol", "Noche Azul"), queue());

        // A later sync adds only names it has not seen in normalized form.
        ContentValues track = new ContentValues();
        track.put(MediaStore.Audio.Media.TITLE, "Tarde");
        track.put(MediaStore.Audio.Media.ARTIST, "SEÑOR CAFÉ!");
        track.put(MediaStore.Audio.Media.ALBUM, "Mañana Blues");
        // A minute past now, which is newer than every loaded track, since their dates run up to
        // the present; the next sync therefore sees it as recent.
        track.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + 60);
        mApp.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track);
        sync();
        // The accented, upper-case, punctuated artist and the album normalize to names already
        // synced, so only the track counts as new.
        assertTrue(CarTunesApp.DEBUG_LOG.contains("Added 0 artists, 0 albums, 1 tracks out of 1 recently modified items."));
    }

    @Test
    public void playlistGenreAndRecentlyAdded() throws Exception {
        ContentResolver resolver = mApp.getContentResolver();
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        // The fake store's insert returns the new row's uri, whose last segment is the playlist
        // id.
        long playlistId = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist));
        String[] members = {"Last Exit", "Moonlight"};
        for (int i = 0; i < members.length; i++) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, FakeMediaStore.idOf(members[i]));
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), member);
        }
        say("play playlist road trip");
        assertArrayEquals(ids(members), queue());

        say("play genre jazz");
        assertArrayEquals(ids("Día de Sol", "Noche Azul"), queue());

        // One letter off still counts; the newest track comes first.
        String recentlyAdded = mApp.getString(R.string.recentlyadded).toLowerCase();
        // Drops the last letter of the localized name, lower-cased, to hit the one-letter-off
        // match.
        say("play playlist " + recentlyAdded.substring(0, recentlyAdded.length() - 1));
        assertEquals(10, queue().length);
        assertEquals(FakeMediaStore.idOf("Owl Song"), queue()[0]);
    }

    @Test
    @Config(shadows = {ShadowPresetEqualizer.class, ShadowControlledEffect.class})
    public void setEqualizerToAPresetOrTheCustomPreset() throws Exception {
        // Uses a connection of its own, so getEqualizer returns the shadowed equalizer whose state
        // the commands change; the idle lets its start-up work run.
        MediaPlayerConnection connection = new MediaPlayerConnection(mApp, null);
        connection.onStart();
        shadowOf(Looper.getMainLooper()).idle();
        Equalizer equalizer = connection.getEqualizer();
        mEngine.getController().openAndPlay(ids("Open Road"), 0);
        say("set equalizer to rock");
        assertEquals(1, equalizer.getCurrentPreset());
        assertTrue(equalizer.getEnabled());
        assertTrue(mEngine.getPlayState().isPlaying());

        Equalizer.Settings custom = equalizer.getProperties();
        // Band 2 is raised to 300 and saved as the custom preset, so choosing that preset by its
        // localized name must bring the 300 back.
        custom.bandLevels[2] = 300;
        EqualizerManager.saveCustomPreset(mApp, equalizer, custom);
        say("set equalizer to " + mApp.getString(R.string.equalizer_custom_preset_name).toLowerCase());
        assertEquals(300, equalizer.getBandLevel((short) 2));
    }

    @Test
    public void noMatchOrNoAnswerResumesPlayback() throws Exception {
        mEngine.getController().openAndPlay(ids("Open Road"), 0);
        say("play artist nobody we know");
        // The message appears in the app's own toast layout and is read through its text view id.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView);
        assertEquals(mApp.getString(R.string.voice_search_no_results), toast.getText().toString());
        assertTrue(mEngine.getPlayState().isPlaying());

        // A cancelled recognizer returns no data; playback must still resume.
        answer(Activity.RESULT_CANCELED, null);
        assertTrue(mEngine.getPlayState().isPlaying());
    }

    private void say(String... results) throws InterruptedException {
        answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(results))));
    }

    /** Opens VoiceSearch as the widget does, answers its recognizer and waits until it closes. */
    private void answer(int resultCode, Intent data) throws InterruptedException {
        ActivityController<VoiceSearch> controller =
                Robolectric.buildActivity(VoiceSearch.class, new Intent(Intent.ACTION_SEARCH)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Every call requires VoiceSearch to have paused playback before the recognizer answers.
        assertFalse(mEngine.getPlayState().isPlaying());

        ShadowActivity activity = shadowOf(controller.get());
        Intent recognizer = activity.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        activity.receiveResult(recognizer, resultCode, data);
        // Polls for at most 500 rounds of 10 ms, about five seconds. It sleeps for real so that
        // work off the main thread can finish, and idles so that posted callbacks run.
        for (int i = 0; i < 500 && !controller.get().isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(controller.get().isFinishing());
        // Completes the lifecycle so the next answer() starts from a fresh activity.
        controller.pause().stop().destroy();
    }

    private static void sync() {
        // Calls onHandleIntent by reflection on the test thread with an empty intent, so the sync
        // has finished when sync() returns.
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(DatabaseSyncService.class), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
    }

    private static long[] ids(String... titles) {
        // An unknown title throws from the store lookup rather than giving a placeholder id.
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = FakeMediaStore.idOf(titles[i]);
        }
        return ids;
    }

    private long[] queue() {
        return mEngine.getNowPlaying().getList().getQueue();
    }
}
