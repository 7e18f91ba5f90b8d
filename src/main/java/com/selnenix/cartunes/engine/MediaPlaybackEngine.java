package com.selnenix.cartunes.engine;

import static com.selnenix.cartunes.CarTunesApp.LogLevel.VERBOSE;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MediaAppWidgetProvider;
import com.selnenix.cartunes.lastfm.LastFmUtils;
import com.selnenix.cartunes.remotecontrol.PlaybackNotification;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// The playback engine manages generic media playback components and data.
// This is all the media-related components and state that is over and above what the media player is responsible for.
public class MediaPlaybackEngine {
	
	CarTunesApp mContext;
	MediaPlaybackService mService;
	PlaybackNotification mPlaybackNotification;
	MediaAppWidgetProvider mAppWidgetProvider;

	// Shared references to the audio engine.  (These exist in a single instance in memory.)
	MediaPlayerManager mPlayer;
	PlayState mPlayState;
	PlayStateController mController;
	NowPlaying mNowPlaying;
	ShuffleMode mShuffle;
	ExternalStorageManager mExternalStorageManager;

	/**
	 * A weak reference, so this static field does not keep the engine alive. getInstance returns
	 * null before createInstance, after destroy, or once the engine is collected.
	 */
	static WeakReference<MediaPlaybackEngine> INSTANCE = null;
	private ScheduledExecutorService scheduler;
	private ScheduledFuture mProgressFuture;
	
	/**
	 * Order matters: mPlayer is passed to NowPlaying and the controller, and mPlayState must exist
	 * before its media session goes to the notification.
	 */
	MediaPlaybackEngine(CarTunesApp application, MediaPlaybackService service) {
		// A single thread, so progress updates never run concurrently.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		mContext = application;
		mService = service;
		mPlayer = new MediaPlayerManager(mContext, this);
		mPlayState = new PlayState(mContext, this);
		mNowPlaying = new NowPlaying(mContext, this, mPlayer);
		mController = new PlayStateController(mContext, this, mPlayer, mPlayState, mNowPlaying);
		mShuffle = new ShuffleMode(mContext, mNowPlaying);
		mExternalStorageManager = new ExternalStorageManager(mContext);
		mPlaybackNotification = new PlaybackNotification(mContext, this, mPlayState.getMyMediaSession());
		mAppWidgetProvider = new MediaAppWidgetProvider();
	}
	
	static MediaPlaybackEngine createInstance(CarTunesApp application, MediaPlaybackService service) {
		MediaPlaybackEngine me = new MediaPlaybackEngine(application, service);
		INSTANCE = new WeakReference<MediaPlaybackEngine>(me);
		return me;
	}
	
	public static MediaPlaybackEngine getInstance() {
		return (INSTANCE != null) ? INSTANCE.get() : null;
	}
	
	public PlayState getPlayState() {
		return mPlayState;
	}
	
	public PlayStateController getController() {
		return mController;
	}
	
	public NowPlaying getNowPlaying() {
		return mNowPlaying;
	}
	
	public ShuffleMode getShuffleMode() {
		return mShuffle;
	}
	
	MediaPlaybackService getService() {
		return mService;
	}
	
	MediaPlayerManager getMediaPlayer() {
		return mPlayer;
	}
	
	/**
	 * The engine counts as foreground while playing, while temporarily paused, or while the
	 * service is in use.
	 */
	public boolean isForeground() {
		return mPlayState.isPlaying() || mPlayState.isTemporaryPaused() || MediaPlaybackService.isServiceInUse();
	}
	
	public void startForeground(int notificationId, Notification notification) {
		if (mService != null) {
			mService.startForeground(notificationId, notification);
		}
	}
	
	void stopService() {
		if (mService != null) {
			mService.stopSelf();
		}
	}
	
	/**
	 * With removeNotification false, the notification stays visible after leaving the foreground.
	 */
	public void moveServiceToIdle(boolean removeNotification) {
		// Schedule the delayed stop handler on the service and leave the foreground state.
		if (mService != null) {
			mService.scheduleDelayedStopHandler();
			mService.stopForeground(removeNotification);
		}
	}
	
	public void refreshNotification() {
		mPlaybackNotification.refreshNotification();
	}
	
	void onListenersUpdated() {
		// Refresh the notification, then let the service re-check its foreground state.
		mPlaybackNotification.submitNotification();
		if (mService != null) {
			mService.onListenersUpdated();
		}
	}
	
	void destroy() {
		// Save service status information.
		saveState();
		// Ends the progress updates and their thread, which would otherwise outlive the service.
		scheduler.shutdownNow();
		
		mExternalStorageManager.destroy();
		mNowPlaying.destroy();
		mController.destroy();
		mPlayer.release();
		mPlayer.destroy();
		mPlayState.destroy();
		
		// destroy must run only once after createInstance; a second call finds INSTANCE null.
		INSTANCE.clear();
		INSTANCE = null;
	}
	
	// Save our place in the playlist, for later resumption
	void saveState() {
		if (mShuffle.isOneShot()) {
			// One shot doesn't save the queue or position.  All other states *do*, including Shuffle None.
			return;
		}
		
		CarTunesApp.log(VERBOSE, "MediaPlaybackEngine.saveState(), playlistIndex=" + mNowPlaying.getList().getQueuePosition()
				+ ", seekPos=" + ((mPlayer.isInitialized() ? mPlayer.position() : -1))
				);
		SharedPreferences preferences = mContext.getSharedPreferences("Music", MediaPlaybackService.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putInt("queuePos", mNowPlaying.getList().getQueuePosition());
		// When the player is not initialized, any earlier "seekPos" stays stored, and reloadState
		// will use it.
		if (mPlayer.isInitialized()) {
			prefsEditor.putInt("seekPos", mPlayer.position());
		}
		mShuffle.save(prefsEditor);
		// apply writes asynchronously, so a later read in this process already sees the new
		// values.
		prefsEditor.apply();
	}

	// Save queue/card ID, so we can restore it later. 
	// This should be called any time the nowplaying queue is updated.
	void saveQueueList() {
		if (mShuffle.isOneShot()) {
			// One shot doesn't save the queue or position.  All other states *do* save the queue, including Shuffle None.
			return;
		}
		
		// Save the current playlist
		CarTunesApp.log(VERBOSE, "MediaPlaybackEngine.saveQueueList(), cardId=" + mExternalStorageManager.getCardId());
		SharedPreferences preferences = mContext.getSharedPreferences("Music", MediaPlaybackService.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = preferences.edit();
		StringBuilder q = new StringBuilder();
		StringBuilder h = new StringBuilder();
		mNowPlaying.getList().serialize(q, h);
		prefsEditor.putString("queue", q.toString());
		prefsEditor.putString("history", h.toString());
		prefsEditor.putInt("cardid", mExternalStorageManager.getCardId());
		prefsEditor.apply();
	}

	/**
	 * The saved queue is restored only when the saved card id matches the current card. Otherwise
	 * the list stays empty.
	 */
	void reloadState() {
		// Restore the last play queue and such, if necessary.
		NowPlayingList nextPlayList = mNowPlaying.getList();
		nextPlayList.clear();
		SharedPreferences preferences = mContext.getSharedPreferences("Music", Context.MODE_PRIVATE);
		int cardId = mExternalStorageManager.getCardId();
		if (preferences.contains("cardid")) {
			// The ~cardId default can never equal cardId. For example, card 5 gives -6, so a
			// missing value reads as a mismatch.
			cardId = preferences.getInt("cardid", ~cardId);
		}
		CarTunesApp.log(VERBOSE, "MediaPlaybackEngine.reloadState(), cardId=" + cardId);
		if (cardId == mExternalStorageManager.getCardId()) {
			// Restore the queue and position without saving them back.
			MediaPlayerTransaction nextTransaction = new MediaPlayerTransaction(this);
			// Both saves are skipped so that restoring does not write the same data straight back.
			nextTransaction.setSkipSaveState();
			nextTransaction.setSkipSaveQueue();
		
			String q = preferences.getString("queue", "");
			String h = preferences.getString("history", "");
			nextPlayList.deserialize(q, h);
			mShuffle.reload(preferences);
			int pos = preferences.getInt("queuePos", 0);
			// An out-of-range position drops the whole queue. For example, pos 10 with 10 items
			// clears the list.
			if (pos >= 0 && pos < nextPlayList.size()) {
				nextTransaction.setQueuePosition(pos);
				int seekPos = preferences.getInt("seekPos", 0);
				nextTransaction.setSeekPosition(seekPos);
				CarTunesApp.log(VERBOSE, "MediaPlaybackEngine: restored queue, pos=%d, seekPos=%d", pos, seekPos);
				
				nextTransaction.commit();
			} else {
				CarTunesApp.log(VERBOSE, "MediaPlaybackEngine.reloadState(): invalid pos=" + pos + " for list size=" + nextPlayList.size());
				nextPlayList.clear();
			}
		} else {
			CarTunesApp.log(VERBOSE, "MediaPlaybackEngine.reloadState(): invalid cardId=" + cardId + " expected=" + mExternalStorageManager.getCardId());
		}
	}

	int getSavedSeekPos() {
		return mContext.getSharedPreferences("Music", Context.MODE_PRIVATE).getInt("seekPos", 0);
	}
	
	public void updateWidgets(int[] appWidgetIds) {
		mAppWidgetProvider.performUpdate(mContext, appWidgetIds);
	}

	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
	    	mPlaybackNotification.updateNotificationProgress();
	    }
	};
	
	void onStateChanged() {
		// Start or stop the progress update thread, depending on if the player is playing, paused or stopped.
		boolean isPlaying = mPlayState.isPlaying();
		// A live schedule is kept, so repeated state changes while playing do not stack updaters.
		if (isPlaying && (mProgressFuture == null || mProgressFuture.isCancelled())) {
		    // The first progress update comes after 1 s, then every 3 s while playing.
		    mProgressFuture = scheduler.scheduleAtFixedRate(progressUpdater, 1, 3, TimeUnit.SECONDS);
		} else if (!isPlaying && mProgressFuture != null && !mProgressFuture.isCancelled()) {
			// cancel(true) may interrupt an update that is in progress.
			mProgressFuture.cancel(true);
			mProgressFuture = null;
		}

		// Update the last.fm now-playing state.
		LastFmUtils.updateNowPlaying(mContext, mNowPlaying.getTrackInfo());
		
		mPlaybackNotification.refreshNotification();
		
		// Now also update any running widgets.
		updateWidgets(null);
	}

}
