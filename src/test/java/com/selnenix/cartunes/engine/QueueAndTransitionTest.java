package com.selnenix.cartunes.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.TestHost;
import com.selnenix.cartunes.stubs.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;

/**
 * Queue edits, play modes, track ends, audio focus and track transitions, through the engine
 * that the real service creates.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueAndTransitionTest {

	// Durations from tracks.csv: Open Road 180 s, Night Drive 200 s, Last Exit 210 s
	static final String[] TITLES = {"Open Road", "Night Drive", "Last Exit", "Coastline", "Harbor Lights"};

	MediaPlaybackEngine mEngine;
	PlayStateController mController;
	NowPlayingList mList;

	@Before
	public void setUp() {
		TestHost.installMediaStore(RuntimeEnvironment.getApplication());
		Robolectric.buildService(MediaPlaybackService.class).create();
		mEngine = MediaPlaybackEngine.getInstance();
		mController = mEngine.getController();
		mList = mEngine.getNowPlaying().getList();
	}

	static long id(int i) {
		return FakeMediaStore.idOf(TITLES[i]);
	}

	static long[] ids(int... indexes) {
		long[] ids = new long[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			ids[i] = id(indexes[i]);
		}
		return ids;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	long playingId() {
		return mEngine.getNowPlaying().getTrackInfo().getTrackId();
	}

	MediaPlayer player(String field) {
		return ReflectionHelpers.getField(mEngine.getMediaPlayer(), field);
	}

	@Test
	public void queueEditsKeepThePlayingTrack() {
		mController.openAndPlay(ids(0, 1, 2), 1);
		mController.enqueue(ids(3), 2);
		mController.enqueue(ids(4), 3);
		assertArrayEquals(ids(0, 1, 3, 2, 4), mList.getQueue());
		assertEquals(1, mList.getQueuePosition());

		mController.moveQueueItem(0, 3);
		assertEquals(0, mList.getQueuePosition());
		mController.moveQueueItem(2, 0);
		assertArrayEquals(ids(2, 1, 3, 0, 4), mList.getQueue());
		assertEquals(1, mList.getQueuePosition());

		// A removal before the playing track shifts its position only
		assertEquals(1, mController.removeTrack(id(2)));
		assertEquals(0, mList.getQueuePosition());
		assertEquals(id(1), playingId());

		// Removing the playing track moves on to the track after the range
		assertEquals(2, mController.removeTracks(0, 1));
		assertArrayEquals(ids(0, 4), mList.getQueue());
		assertEquals(id(0), playingId());
		assertTrue(mEngine.getPlayState().isPlaying());

		mController.enqueue(ids(2), 1);
		assertEquals(2, mList.getQueuePosition());
		assertEquals(id(2), playingId());

		// Removing the last track stops
		mController.removeTracks(0, 2);
		assertNull(mEngine.getNowPlaying().getTrackInfo());
		assertFalse(mEngine.getPlayState().isPlaying());
	}

	@Test
	public void trackEndAdvancesRepeatsOrStops() {
		ShuffleMode shuffle = mEngine.getShuffleMode();
		mController.openAndPlay(ids(0, 1), 0);
		idle(180500);
		assertEquals(id(1), playingId());

		shuffle.cycleRepeat();
		assertEquals(ShuffleMode.REPEAT_ALL, shuffle.getRepeatMode());
		idle(200500);
		assertEquals(0, mList.getQueuePosition());

		shuffle.cycleRepeat();
		assertTrue(shuffle.isRepeatCurrent());
		idle(180500);
		assertEquals(0, mList.getQueuePosition());
		assertTrue(mEngine.getPlayState().isPlaying());

		shuffle.cycleRepeat();
		idle(180500 + 200500);
		assertEquals(1, mList.getQueuePosition());
		assertFalse(mEngine.getPlayState().isPlaying());
		assertEquals(PlayState.PlayStatus.Completed, mEngine.getPlayState().getStatus());
	}

	@Test
	public void shufflePlaysEachTrackOnceAndGoesBackThroughHistory() {
		mEngine.getShuffleMode().toggleShuffle();
		mController.openAndPlay(ids(0, 1, 2, 3), -1);
		long[] order = new long[4];
		for (int i = 0; i < 4; i++) {
			order[i] = playingId();
			if (i < 3) {
				mController.next(false);
			}
		}
		assertEquals(4, set(order).size());
		assertFalse(mEngine.getShuffleMode().hasNextTrack());

		mController.prev();
		assertEquals(order[2], playingId());

		// A track that simply ends after the whole round completes playback; a forced next starts
		// a new round.
		mController.next(false);
		mController.next(false);
		assertFalse(mEngine.getPlayState().isPlaying());
		mController.next(true);
		assertTrue(mEngine.getPlayState().isPlaying());
	}

	@Test
	public void infinitePlaylistFillsTrimsAndEndsWithAnExplicitList() {
		// Play with an empty queue turns on the infinite playlist
		mController.play();
		assertEquals(2, mEngine.getShuffleMode().getShuffleMode());
		assertEquals(7, mList.size());
		assertEquals(7, set(mList.getQueue()).size());
		assertEquals(0, mList.getQueuePosition());
		assertTrue(mEngine.getPlayState().isPlaying());

		for (int i = 0; i < 15; i++) {
			long upcoming = mList.getQueue()[mList.getQueuePosition() + 1];
			mController.next(true);
			assertEquals(upcoming, playingId());
		}
		// Tracks played long ago are dropped, so the queue stops growing
		assertEquals(11, mList.getQueuePosition());
		assertEquals(17, mList.size());

		mController.openAndPlay(ids(0, 1), 0);
		assertEquals(0, mEngine.getShuffleMode().getShuffleMode());
		assertEquals(2, mList.size());
	}

	static HashSet<Long> set(long[] ids) {
		HashSet<Long> set = new HashSet<>();
		for (long id : ids) {
			set.add(id);
		}
		return set;
	}

	@Test
	public void oneShotPlaysOneFileAndCompletes() {
		mController.openAndPlay(ids(0, 1), 0);
		// A media store uri keeps the queue and takes the playing position
		mController.openAndPlay(Uri.parse("content://media/external/audio/media/" + id(2)));
		assertTrue(mEngine.getShuffleMode().isOneShot());
		assertEquals(id(2), playingId());
		assertArrayEquals(ids(2, 0, 1), mList.getQueue());
		assertEquals(0, mList.getQueuePosition());

		idle(210500);
		assertEquals(PlayState.PlayStatus.Completed, mEngine.getPlayState().getStatus());
		assertEquals(id(2), playingId());
		mController.next(true);
		assertTrue(mEngine.getPlayState().isPlaying());
		assertEquals(id(2), playingId());

		// A file outside the media store clears the queue and has no track id
		mController.openAndPlay(Uri.parse("file:///sdcard/Download/memo.mp3"));
		assertTrue(mList.isEmpty());
		assertEquals(-1, playingId());
		assertEquals("memo.mp3", mEngine.getNowPlaying().getTrackInfo().getTrackName());
		assertTrue(mEngine.getPlayState().isPlaying());

		mController.openAndPlay(ids(0, 1), 0);
		assertFalse(mEngine.getShuffleMode().isOneShot());
	}

	@Test
	public void audioFocusLossTransientLossAndDuck() {
		mController.openAndPlay(ids(0, 1), 0);
		// next() asks for audio focus, which openAndPlay() does not
		mController.next(true);
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		ShadowMediaPlayer player = shadowOf(player("mMediaPlayer"));

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.185f, player.getLeftVolume(), 0.001f);
		assertTrue(mEngine.getPlayState().isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, player.getLeftVolume(), 0.001f);

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(mEngine.getPlayState().isTemporaryPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(500);
		assertTrue(mEngine.getPlayState().isPlaying());
		assertTrue(player.isReallyPlaying());

		// A user pause in the middle of the fade-in stays, and play is at full volume again
		mController.pause();
		idle(2000);
		assertTrue(mEngine.getPlayState().isPaused());
		mController.play();
		assertEquals(1f, player.getLeftVolume(), 0.001f);

		// A focus gain never undoes a user pause
		mController.pause();
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(2000);
		assertTrue(mEngine.getPlayState().isPaused());
		assertFalse(mEngine.getPlayState().isTemporaryPaused());

		mController.play();
		idle(20000);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(PlayState.PlayStatus.Stopped, mEngine.getPlayState().getStatus());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(2000);
		assertFalse(mEngine.getPlayState().isPlaying());
		// Play resumes where the loss stopped the track
		mController.play();
		idle(0);
		assertTrue(mEngine.getNowPlaying().position() >= 20000);
	}

	@Test
	public void crossfadeOverlapsTheTracks() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("transition_type", "Crossfade").commit();
		mController.openAndPlay(ids(0, 1), 0);
		// A seek schedules the crossfade again from the new position. It starts 7 s before the
		// end and fades the old track out over 4 s
		idle(1000);
		mController.seekTo(100000);
		idle(80000 - 7000 + 100);
		assertEquals(id(1), playingId());
		assertTrue(shadowOf(player("mMediaPlayer")).isReallyPlaying());
		assertTrue(shadowOf(player("mPrevMediaPlayer")).isReallyPlaying());
		idle(4100);
		assertNull(player("mPrevMediaPlayer"));
		assertTrue(mEngine.getPlayState().isPlaying());
	}

	@Test
	public void gaplessChainsTheNextTrack() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("transition_type", "Gapless").commit();
		mController.openAndPlay(ids(0, 1), 0);
		idle(180000 - 1800 + 100);
		// The next player is prepared for the platform to start; the old one plays to its end
		assertEquals(id(1), playingId());
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player("mMediaPlayer")).getState());
		assertTrue(shadowOf(player("mPrevMediaPlayer")).isReallyPlaying());
		idle(2000);
		assertNull(player("mPrevMediaPlayer"));
	}
}
