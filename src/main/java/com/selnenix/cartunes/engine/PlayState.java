package com.selnenix.cartunes.engine;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;

import com.selnenix.cartunes.remotecontrol.MyMediaSession;

import java.util.EnumSet;

/**
 * The engine's play status and the reasons for a pause. Only MediaPlayerTransaction.commit()
 * changes it.
 */
public class PlayState {

	public enum PlayStatus {
		Playing(PlaybackStateCompat.STATE_PLAYING),
		Paused(PlaybackStateCompat.STATE_PAUSED),
		Stopped(PlaybackStateCompat.STATE_STOPPED),
		Completed(PlaybackStateCompat.STATE_STOPPED);

		private final int mPlaybackState;

		PlayStatus(int playbackState) {
			mPlaybackState = playbackState;
		}

		public int getPlaybackStateCompat() {
			return mPlaybackState;
		}
	}

	public enum PauseType {
		User,
		TransientLossOfFocus,
		VoiceSearch
	}

	private PlayStatus mStatus = PlayStatus.Stopped;
	// Several reasons can hold one pause, e.g. a voice search during a transient focus loss.
	private final EnumSet<PauseType> mPauseTypes = EnumSet.noneOf(PauseType.class);
	private MyMediaSession mMyMediaSession;

	PlayState(Context context, MediaPlaybackEngine mediaPlaybackEngine) {
		mMyMediaSession = new MyMediaSession(context, mediaPlaybackEngine);
		mMyMediaSession.register();
	}

	void destroy() {
		mMyMediaSession.unregister();
	}

	public MyMediaSession getMyMediaSession() {
		return mMyMediaSession;
	}

	PlayStatus getStatus() {
		return mStatus;
	}

	/**
	 * A pause adds its reason; any other status clears all reasons.
	 */
	void setStatus(PlayStatus status, PauseType pauseType) {
		mStatus = status;
		if (status != PlayStatus.Paused) {
			mPauseTypes.clear();
		} else if (pauseType != null) {
			mPauseTypes.add(pauseType);
		}
	}

	public boolean isPlaying() {
		return mStatus == PlayStatus.Playing;
	}

	public boolean isPaused() {
		return mStatus == PlayStatus.Paused;
	}

	/**
	 * Paused, but not by the user: playback is expected to resume by itself.
	 */
	public boolean isTemporaryPaused() {
		return isPaused() && !mPauseTypes.contains(PauseType.User);
	}

	/**
	 * @return true only when no reason for the pause is left, so the caller may resume
	 */
	public boolean removePauseType(PauseType type) {
		mPauseTypes.remove(type);
		return mPauseTypes.isEmpty();
	}
}
