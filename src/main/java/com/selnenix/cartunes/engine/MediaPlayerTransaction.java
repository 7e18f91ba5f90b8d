package com.selnenix.cartunes.engine;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.engine.PlayState.PauseType;
import com.selnenix.cartunes.engine.PlayState.PlayStatus;

/**
 * Collects a change of status, queue position and seek position, and applies it all at once in
 * commit(): the player, the play state, the media session, the notification and widgets, and the
 * saved state.
 */
public class MediaPlayerTransaction {

	private static final int UNSET = -2;

	private MediaPlaybackEngine mEngine;
	private PlayStatus mStatus = null;
	private PauseType mPauseType = null;
	private int mQueuePosition = UNSET;
	private int mSeekPosition = -1;
	private boolean mQueueListChanged = false;
	private boolean mPlayNewQueuePosition = false;
	private boolean mSkipSaveState = false;
	private boolean mSkipSaveQueue = false;

	public MediaPlayerTransaction(MediaPlaybackEngine engine) {
		mEngine = engine;
	}

	public void setStatus(PlayStatus status) {
		mStatus = status;
	}

	public void setPaused(PauseType type) {
		mStatus = PlayStatus.Paused;
		mPauseType = type;
	}

	/**
	 * Switches to the track at this position (-1: none); the track is loaded even when the
	 * position equals the current one, because the queue may have changed under it.
	 */
	public void setQueuePosition(int position) {
		mQueuePosition = position;
	}

	/**
	 * Keeps a pending position on its track when positions up to last lose count entries.
	 */
	void shiftQueuePosition(int last, int count) {
		if (mQueuePosition > last) {
			mQueuePosition -= count;
		}
	}

	public void setSeekPosition(int position) {
		mSeekPosition = position;
	}

	public void setQueueListChanged() {
		mQueueListChanged = true;
	}

	/**
	 * With true, a switch to another queue position starts playing it, unless a status is set.
	 */
	public void setPlayNewQueuePosition(boolean play) {
		mPlayNewQueuePosition = play;
	}

	public void setSkipSaveState() {
		mSkipSaveState = true;
	}

	public void setSkipSaveQueue() {
		mSkipSaveQueue = true;
	}

	public void commit() {
		MediaPlayerManager player = mEngine.getMediaPlayer();
		PlayState playState = mEngine.getPlayState();
		NowPlaying nowPlaying = mEngine.getNowPlaying();
		NowPlayingList list = nowPlaying.getList();
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlayerTransaction.commit(), status=%s, queuePos=%d, seekPos=%d",
				mStatus, mQueuePosition, mSeekPosition);

		if (mQueuePosition != UNSET) {
			if (mPlayNewQueuePosition && mStatus == null) {
				mStatus = PlayStatus.Playing;
			}
			list.setQueuePosition(mQueuePosition);
			nowPlaying.open(mQueuePosition);
		} else if (mStatus == PlayStatus.Playing && !player.isInitialized()) {
			// Stopped, or a transition left a fresh player: load the current track again.
			nowPlaying.reopen();
		}

		if (mSeekPosition >= 0) {
			player.seek(mSeekPosition);
		}

		if (mStatus == PlayStatus.Playing) {
			if (!player.isInitialized()) {
				// Nothing could be opened
				mStatus = PlayStatus.Stopped;
			} else {
				// Also after a track ended, when the status still says Playing.
				player.start();
			}
		}
		// Saved before a stop, while the player still knows the position to resume from.
		if (!mSkipSaveState) {
			mEngine.saveState();
		}
		if (mStatus == PlayStatus.Paused) {
			player.pause();
		} else if (mStatus == PlayStatus.Stopped) {
			player.stop();
		}

		if (mStatus != null) {
			playState.setStatus(mStatus, mPauseType);
		}
		playState.getMyMediaSession().notifyPlaybackState(playState.getStatus());
		mEngine.onStateChanged();

		if (mQueueListChanged && !mSkipSaveQueue) {
			mEngine.saveQueueList();
		}
	}
}
