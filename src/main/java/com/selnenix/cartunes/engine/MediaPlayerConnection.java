package com.selnenix.cartunes.engine;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.os.IBinder;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MusicUtils;

import java.util.ArrayList;

/**
 * A screen's link to MediaPlaybackService. onStart starts and binds the service, onStop unbinds
 * it; in between, getEngine() and getController() reach the running engine (both are null while
 * unbound, and the play calls then do nothing).
 */
public class MediaPlayerConnection {

	/** Implemented by screens whose fragments need the screen's connection. */
	public interface ServiceControllerHolder {
		MediaPlayerConnection getServiceController();
	}

	/**
	 * Told when the service connects or disconnects, and when the track, play state, queue or
	 * progress changes. Read the new state through getEngine().
	 */
	public interface ServiceControllerListener {
		void onServiceStateChanged();
	}

	/**
	 * The media session broadcasts these on every change (metachanged also every few seconds while
	 * playing), so listening to them follows the engine without it knowing about screens.
	 */
	private static final String[] STATE_ACTIONS = {
			"com.android.music.metachanged",
			"com.android.music.playstatechanged",
			"com.android.music.playbackcomplete"
	};

	private Context mContext;
	private MediaPlaybackEngine mEngine;
	private boolean mBound = false;
	private final ArrayList<ServiceControllerListener> mListeners = new ArrayList<>();

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only the in-process binder carries the engine.
			if (service instanceof MediaPlaybackService.LocalBinder) {
				mEngine = ((MediaPlaybackService.LocalBinder) service).getEngine();
			}
			notifyListeners();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mEngine = null;
			notifyListeners();
		}
	};

	private BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyListeners();
		}
	};

	/**
	 * @param listener registered at once when not null
	 */
	public MediaPlayerConnection(Context context, ServiceControllerListener listener) {
		mContext = context;
		if (listener != null) {
			mListeners.add(listener);
		}
	}

	public void onStart() {
		Intent intent = new Intent(mContext, MediaPlaybackService.class);
		// Started as well as bound, so playback outlives the screen.
		mContext.startService(intent);
		mBound = mContext.bindService(intent, mConnection, 0);

		IntentFilter filter = new IntentFilter();
		for (String action : STATE_ACTIONS) {
			filter.addAction(action);
		}
		mContext.registerReceiver(mStateReceiver, filter);
	}

	public void onStop() {
		mContext.unregisterReceiver(mStateReceiver);
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}
		mEngine = null;
	}

	public void registerListener(ServiceControllerListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(ServiceControllerListener listener) {
		mListeners.remove(listener);
	}

	private void notifyListeners() {
		// A copy, so a listener may remove itself while being told.
		for (ServiceControllerListener listener : new ArrayList<>(mListeners)) {
			listener.onServiceStateChanged();
		}
	}

	/** @return the running engine, or null while unbound */
	public MediaPlaybackEngine getEngine() {
		return mEngine;
	}

	/** @return the engine's controller, or null while unbound */
	public PlayStateController getController() {
		return (mEngine != null) ? mEngine.getController() : null;
	}

	/** @return the player's equalizer, or null while unbound or when the device has none */
	public Equalizer getEqualizer() {
		return (mEngine != null) ? mEngine.getMediaPlayer().getEqualizer() : null;
	}

	public void playAll(Context context, long[] list, int position) {
		PlayStateController controller = getController();
		if (controller == null || list.length == 0) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlayerConnection.playAll(): nothing to play or not bound");
			return;
		}
		controller.openAndPlay(list, position);
	}

	/** The ids are the cursor's first column; the cursor stays open. */
	public void playAll(Context context, Cursor cursor, int position) {
		long[] list = new long[cursor.getCount()];
		cursor.moveToPosition(-1);
		for (int i = 0; cursor.moveToNext(); i++) {
			list[i] = cursor.getLong(0);
		}
		playAll(context, list, position);
	}

	/** Appends to the end of the queue (enqueue action 3: neither "now" 1 nor "next" 2). */
	public void addToCurrentPlaylist(Context context, long[] list) {
		PlayStateController controller = getController();
		if (controller != null && list != null && list.length > 0) {
			controller.enqueue(list, 3);
		}
	}

	public void playRecentlyAdded(Context context) {
		playAll(context, MusicUtils.getRecentlyAddedSongs(context), 0);
	}

	public void playPlaylist(Context context, long playlistId) {
		playAll(context, MusicUtils.getSongListForPlaylist(context, playlistId), 0);
	}

	public void playGenre(Context context, long genreId) {
		playAll(context, MusicUtils.getSongListForGenre(context, genreId), 0);
	}

	/** Lifts a pause made for voice search, unless another pause reason remains. */
	public void doVoicePauseResume() {
		PlayStateController controller = getController();
		if (controller != null) {
			controller.handleEvent(MediaPlayerEvent.VOICE_PAUSE_RESUME);
		}
	}
}
