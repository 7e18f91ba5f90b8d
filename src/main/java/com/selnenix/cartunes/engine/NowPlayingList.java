package com.selnenix.cartunes.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The play queue (media store track ids), the queue position of the playing track and the
 * history of played track ids (for "previous" in shuffle mode). The position follows the playing
 * track through inserts, removes and moves; only a transaction moves it to another track.
 */
public class NowPlayingList {

	// Older entries are dropped, so the saved history stays short.
	private static final int MAX_HISTORY = 100;

	private final ArrayList<Long> mQueue = new ArrayList<>();
	private final ArrayList<Long> mHistory = new ArrayList<>();
	/**
	 * -1 means no track is selected.
	 */
	private int mQueuePosition = -1;

	public int getQueuePosition() {
		return mQueuePosition;
	}

	void setQueuePosition(int position) {
		mQueuePosition = position;
	}

	public int size() {
		return mQueue.size();
	}

	public boolean isEmpty() {
		return mQueue.isEmpty();
	}

	public void clear() {
		mQueue.clear();
		mHistory.clear();
		mQueuePosition = -1;
	}

	public long[] getQueue() {
		long[] queue = new long[mQueue.size()];
		for (int i = 0; i < queue.length; i++) {
			queue[i] = mQueue.get(i);
		}
		return queue;
	}

	long getTrackId(int position) {
		return mQueue.get(position);
	}

	List<Long> getHistory() {
		return mHistory;
	}

	void addToHistory(long id) {
		mHistory.add(id);
		if (mHistory.size() > MAX_HISTORY) {
			mHistory.remove(0);
		}
	}

	/**
	 * Inserts the ids before position at (clamped to the queue). A track inserted at the playing
	 * position takes that position, which is how a newly opened file becomes the playing one.
	 */
	public void addToPlayList(MediaPlayerTransaction transaction, long[] ids, int at) {
		at = Math.max(0, Math.min(at, mQueue.size()));
		for (int i = 0; i < ids.length; i++) {
			mQueue.add(at + i, ids[i]);
		}
		if (at < mQueuePosition) {
			mQueuePosition += ids.length;
		}
		transaction.setQueueListChanged();
	}

	/**
	 * Removes every occurrence of the track.
	 * @return the number of tracks removed
	 */
	public int removeTrack(MediaPlayerTransaction transaction, long id) {
		int numremoved = 0;
		// Front to back, so once the playing track is gone every later removal lies after it.
		for (int i = 0; i < mQueue.size(); i++) {
			if (mQueue.get(i) == id) {
				numremoved += removeTracks(transaction, i, i);
				i--;
			}
		}
		return numremoved;
	}

	/**
	 * Removes positions first to last (clamped to the queue). When the playing track is among
	 * them, the transaction moves on to the track after the range, or to the first track when the
	 * range reached the end, and stops when the queue is empty.
	 * @return the number of tracks removed
	 */
	public int removeTracks(MediaPlayerTransaction transaction, int first, int last) {
		first = Math.max(first, 0);
		last = Math.min(last, mQueue.size() - 1);
		if (first > last) {
			return 0;
		}
		int count = last - first + 1;
		mQueue.subList(first, last + 1).clear();
		transaction.setQueueListChanged();
		if (mQueuePosition > last) {
			mQueuePosition -= count;
			// A switch already pending in this transaction must follow the shift as well.
			transaction.shiftQueuePosition(last, count);
		} else if (mQueuePosition >= first) {
			if (mQueue.isEmpty()) {
				mQueuePosition = -1;
				transaction.setStatus(PlayState.PlayStatus.Stopped);
			} else {
				mQueuePosition = (first < mQueue.size()) ? first : 0;
			}
			transaction.setQueuePosition(mQueuePosition);
		}
		return count;
	}

	/**
	 * @param transaction unused: the caller saves the queue itself
	 */
	public void moveQueueItem(MediaPlayerTransaction transaction, int from, int to) {
		mQueue.add(to, mQueue.remove(from));
		if (mQueuePosition == from) {
			mQueuePosition = to;
		} else if (from < mQueuePosition && mQueuePosition <= to) {
			mQueuePosition--;
		} else if (to <= mQueuePosition && mQueuePosition < from) {
			mQueuePosition++;
		}
	}

	/**
	 * Writes the queue and the history as ';'-separated ids.
	 */
	public void serialize(StringBuilder q, StringBuilder h) {
		join(q, mQueue);
		join(h, mHistory);
	}

	/**
	 * Replaces the queue and history with the saved ones; no track is selected afterwards.
	 */
	public void deserialize(String q, String h) {
		clear();
		split(q, mQueue);
		split(h, mHistory);
	}

	private static void join(StringBuilder sb, List<Long> ids) {
		for (Long id : ids) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(id);
		}
	}

	private static void split(String s, List<Long> ids) {
		if (s.length() > 0) {
			for (String id : s.split(";")) {
				ids.add(Long.parseLong(id));
			}
		}
	}
}
