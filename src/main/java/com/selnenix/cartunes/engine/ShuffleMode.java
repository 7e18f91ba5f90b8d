package com.selnenix.cartunes.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.engine.PlayState.PlayStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * Picks the next and previous track. Shuffle mode: 0 in queue order, 1 shuffled, 2 infinite
 * playlist (random tracks from the library, added as the queue runs low). Repeat mode: 0 off,
 * 1 the current track, 2 the whole queue. One-shot mode plays a single opened file.
 */
public class ShuffleMode {

	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_CURRENT = 1;
	public static final int REPEAT_ALL = 2;

	// The infinite playlist keeps this many played tracks, and this many upcoming ones.
	private static final int INFINITE_PLAYED = 10;
	private static final int INFINITE_UPCOMING = 6;

	private Context mContext;
	private NowPlaying mNowPlaying;
	private Random mRandom = new Random();
	private int mShuffleMode = 0;
	// The mode to return to when the infinite playlist is turned off.
	private int mPrevShuffleMode = 0;
	private int mRepeatMode = REPEAT_NONE;
	private boolean mOneShot = false;

	ShuffleMode(Context context, NowPlaying nowPlaying) {
		mContext = context;
		mNowPlaying = nowPlaying;
	}

	public boolean isOneShot() {
		return mOneShot;
	}

	public void setOneShotMode(boolean oneShot) {
		mOneShot = oneShot;
	}

	public boolean isRepeatCurrent() {
		return mRepeatMode == REPEAT_CURRENT;
	}

	public int getRepeatMode() {
		return mRepeatMode;
	}

	/**
	 * Off, then the whole queue, then the current track, then off again.
	 */
	public void cycleRepeat() {
		mRepeatMode = (mRepeatMode == REPEAT_NONE) ? REPEAT_ALL : (mRepeatMode == REPEAT_ALL) ? REPEAT_CURRENT : REPEAT_NONE;
	}

	/**
	 * Shuffle on, or back to queue order; from the infinite playlist it turns shuffle on.
	 */
	public void toggleShuffle() {
		mShuffleMode = (mShuffleMode == 1) ? 0 : 1;
	}

	public int getShuffleMode() {
		return mShuffleMode;
	}

	public int getPrevShuffleMode() {
		return mPrevShuffleMode;
	}

	/**
	 * Mode 2 leaves one-shot mode and fills the queue, selecting its first track when none is.
	 */
	public void setShuffleMode(MediaPlayerTransaction transaction, int mode) {
		if (mode == 2 && mShuffleMode != 2) {
			mPrevShuffleMode = mShuffleMode;
		}
		mShuffleMode = mode;
		if (mode == 2) {
			mOneShot = false;
			updateInfinitePlaylist(transaction);
			NowPlayingList list = mNowPlaying.getList();
			if (list.getQueuePosition() < 0 && !list.isEmpty()) {
				transaction.setQueuePosition(0);
			}
		}
	}

	/**
	 * An explicit list replaces the infinite playlist and the one-shot file.
	 */
	public void disableInfinitePlaylist() {
		if (mShuffleMode == 2) {
			mShuffleMode = mPrevShuffleMode;
		}
		mOneShot = false;
	}

	/**
	 * @return a random queue position
	 */
	public int getRandom() {
		return mRandom.nextInt(mNowPlaying.getList().size());
	}

	/**
	 * Whether the playing track will be followed by another one (the repeated track counts).
	 */
	public boolean hasNextTrack() {
		NowPlayingList list = mNowPlaying.getList();
		if (mOneShot || list.isEmpty()) {
			return false;
		}
		if (mRepeatMode != REPEAT_NONE || mShuffleMode == 2) {
			return true;
		}
		if (mShuffleMode == 1) {
			return !getUnplayed().isEmpty();
		}
		return list.getQueuePosition() < list.size() - 1;
	}

	/**
	 * Moves the transaction to the next track and plays it. At the end of the queue (in shuffle
	 * mode: once every track was played) repeat-all or a forced next starts over, and a track that
	 * simply ended completes playback.
	 */
	public void selectNextTrack(MediaPlayerTransaction transaction, boolean force) {
		NowPlayingList list = mNowPlaying.getList();
		int next;
		if (mShuffleMode == 1) {
			if (list.getQueuePosition() >= 0) {
				list.addToHistory(list.getTrackId(list.getQueuePosition()));
			}
			ArrayList<Integer> unplayed = getUnplayed();
			if (unplayed.isEmpty() && (force || mRepeatMode == REPEAT_ALL)) {
				list.getHistory().clear();
				unplayed = getUnplayed();
				if (unplayed.isEmpty()) {
					// A single track
					unplayed.add(0);
				}
			}
			next = unplayed.isEmpty() ? -1 : unplayed.get(mRandom.nextInt(unplayed.size()));
		} else {
			// Trimming first moves the queue position to where it will be.
			updateInfinitePlaylist(transaction);
			next = list.getQueuePosition() + 1;
			if (next >= list.size()) {
				next = (force || mRepeatMode == REPEAT_ALL) ? 0 : -1;
			}
		}
		if (next < 0) {
			transaction.setStatus(PlayStatus.Completed);
		} else {
			transaction.setQueuePosition(next);
			transaction.setStatus(PlayStatus.Playing);
		}
	}

	/**
	 * Shuffled: the track played before this one, if any; else the queue's previous track, the last
	 * one before the first.
	 */
	public void selectPreviousTrack(MediaPlayerTransaction transaction) {
		NowPlayingList list = mNowPlaying.getList();
		if (list.isEmpty()) {
			return;
		}
		int pos = list.getQueuePosition();
		if (mShuffleMode == 1) {
			int size = list.getHistory().size();
			if (size > 0) {
				long id = list.getHistory().remove(size - 1);
				long[] queue = list.getQueue();
				for (int i = 0; i < queue.length; i++) {
					if (queue[i] == id) {
						pos = i;
						break;
					}
				}
			}
		} else {
			pos = (pos > 0) ? pos - 1 : list.size() - 1;
		}
		transaction.setQueuePosition(pos);
	}

	/**
	 * Queue positions whose track was not played yet in this round of shuffle.
	 */
	private ArrayList<Integer> getUnplayed() {
		NowPlayingList list = mNowPlaying.getList();
		HashSet<Long> played = new HashSet<>(list.getHistory());
		ArrayList<Integer> unplayed = new ArrayList<>();
		long[] queue = list.getQueue();
		for (int i = 0; i < queue.length; i++) {
			if (i != list.getQueuePosition() && !played.contains(queue[i])) {
				unplayed.add(i);
			}
		}
		return unplayed;
	}

	/**
	 * In mode 2: drops the tracks played long ago and tops the queue up with random library tracks,
	 * preferring ones not queued yet.
	 */
	public void updateInfinitePlaylist(MediaPlayerTransaction transaction) {
		if (mShuffleMode != 2) {
			return;
		}
		NowPlayingList list = mNowPlaying.getList();
		if (list.getQueuePosition() > INFINITE_PLAYED) {
			list.removeTracks(transaction, 0, list.getQueuePosition() - INFINITE_PLAYED - 1);
		}
		int toAdd = Math.max(list.getQueuePosition(), 0) + INFINITE_UPCOMING + 1 - list.size();
		if (toAdd <= 0) {
			return;
		}
		ArrayList<Long> library = new ArrayList<>();
		Cursor cursor = MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				library.add(cursor.getLong(0));
			}
			cursor.close();
		}
		if (library.isEmpty()) {
			return;
		}
		HashSet<Long> queued = new HashSet<>();
		for (long id : list.getQueue()) {
			queued.add(id);
		}
		ArrayList<Long> fresh = new ArrayList<>();
		for (Long id : library) {
			if (!queued.contains(id)) {
				fresh.add(id);
			}
		}
		long[] ids = new long[toAdd];
		for (int i = 0; i < toAdd; i++) {
			ids[i] = fresh.isEmpty() ? library.get(mRandom.nextInt(library.size())) : fresh.remove(mRandom.nextInt(fresh.size()));
		}
		list.addToPlayList(transaction, ids, list.size());
	}

	public void save(SharedPreferences.Editor editor) {
		editor.putInt("shufflemode", mShuffleMode);
		editor.putInt("prevshufflemode", mPrevShuffleMode);
		editor.putInt("repeatmode", mRepeatMode);
	}

	/**
	 * One-shot mode is never saved, so a reload leaves it.
	 */
	public void reload(SharedPreferences preferences) {
		mShuffleMode = preferences.getInt("shufflemode", 0);
		mPrevShuffleMode = preferences.getInt("prevshufflemode", 0);
		mRepeatMode = preferences.getInt("repeatmode", REPEAT_NONE);
		mOneShot = false;
	}
}
