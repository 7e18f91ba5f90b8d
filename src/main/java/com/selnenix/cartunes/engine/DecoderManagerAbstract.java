/*
 * Base for decoder managers that wrap the platform audio players for a playback engine. Subclasses
 * supply player control. This class holds the shared state for volume, ducking, fades, sleep and
 * crossfade settings, and counts listened time. The constructor fetches crossfade settings through
 * the subclass hook and creates a partial wake lock. Both setDataSource overloads pass to
 * setDataSourceHelper with exactly one non-null argument.
 */
package com.selnenix.cartunes.engine;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.plugins.CrossfadePlugin;

public abstract class DecoderManagerAbstract implements CrossfadePlugin.CrossfadeListener{

	/**
	 * Multiplier used while ducking: a saved volume of 0.5 plays at 0.0925.
	 */
	static final float DUCKED_VOLUME_RATIO = 0.185f;

	// Handler message codes
	static final int FADEIN = 0;
	static final int FADEOUT = 1;
	static final int TRACKTRANSITION = 3;
	static final int SERVER_DIED = 4;
	static final int RELEASE_WAKELOCK = 5;
	static final int FADEOUTPREV = 2; //Try to fade out previous track

	/**
	 * Wall-clock start of the running play stretch, or 0/-1 when not counting; mTotalPlayTime
	 * holds finished stretches in milliseconds.
	 */
	long mLastPlayStart;
	long mTotalPlayTime;
	boolean mIsInitialized = false;
	boolean mIsDucking = false;
	boolean mIsSleeping = false;
	/**
	 * Volume before ducking is applied; ducking scales it at apply time but never overwrites it.
	 */
	float mSavedVolume = 1.0f;
	int mAudioSessionId;

	/**
	 * Fade state shared with the subclass message handler: current level and delay between 0.01
	 * steps.
	 */
	float mFadeInVolume = 1.0f;
	long mFadeInInterval;
	float mFadeOutVolume = 1.0f;
	long mFadeOutInterval;
	CrossfadePlugin mCrossfadePlugin;

	CarTunesApp mContext;
	MediaPlaybackEngine mMediaPlaybackEngine;
	
	PowerManager.WakeLock mWakeLock;
	
	public DecoderManagerAbstract(Context ctx, MediaPlaybackEngine mpe) {
		mContext = CarTunesApp.getApplication(ctx);
		mMediaPlaybackEngine = mpe;
		// Calls the subclass override before the subclass field initializers have run, so the
		// override must cope with unset subclass fields.
		onCrossfadeUpdated();
		
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
		// Not reference counted, so one release() undoes any number of acquire() calls.
		mWakeLock.setReferenceCounted(false);

		CarTunesApp.log(LogLevel.DEBUG, "DecoderManagerAbstract(mCrossfadePlugin=%s)", mCrossfadePlugin == null ? "null" : "NOT NULL");
	}
	
	abstract void destroy();
	
	public void setDataSource(String path) {
		CarTunesApp.log(LogLevel.VERBOSE, "DecoderManagerAbstract.setDataSource(path=%s)", path);
		setDataSourceHelper(null, path);
	}
	
	public void setDataSource(Uri uri) {
		CarTunesApp.log(LogLevel.VERBOSE, "DecoderManagerAbstract.setDataSource(path=%s)", String.valueOf(uri));
		setDataSourceHelper(uri, null);
	}
	
	abstract void setDataSourceHelper(Uri uri, String path);

	public boolean isInitialized(){
		return mIsInitialized;
	}
	
	abstract void start();
	abstract void stop();
	abstract void pause();
	
	void stopCountingPlayTime() {
		// After the first call mLastPlayStart is -1, so repeated calls add nothing.
		if (mLastPlayStart > 0) {
			long newPlayTime = System.currentTimeMillis() - mLastPlayStart;
			mTotalPlayTime += newPlayTime;
			mLastPlayStart = -1;
		}
	}

	public long getTotalPlayTime() {
		// Includes the running stretch: with 60000 ms stored and play started 5000 ms ago, this
		// returns 65000.
		return mLastPlayStart <= 0 ? mTotalPlayTime : mTotalPlayTime + (System.currentTimeMillis() - mLastPlayStart);
	}

	abstract int duration();
	abstract int position();
	
	abstract int seek(int whereto);

	void setVolume(float vol) {
		mSavedVolume = vol;
		applyVolume();
	}

	public void startVolumeDuck() {
		// Ducking is only a flag read by applyVolume, so stopping it restores the saved volume
		// unchanged.
		mIsDucking = true;
		applyVolume();
	}

	public void stopVolumeDuck() {
		mIsDucking = false;
		applyVolume();
	}

	abstract void applyVolume();

	abstract void startAndFadeIn();
	
	abstract void finishSeeking();
	abstract void sleep();
	
	@Override
	public abstract void onCrossfadeUpdated();
	abstract int initAudioSessionId(int audioSessionId);
}
