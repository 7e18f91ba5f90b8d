package com.selnenix.cartunes.engine;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MediaAppWidgetProvider;

/**
 * Hosts the playback engine. Screens bind to it in-process through MediaPlayerConnection; the
 * widget, notification and media buttons start it with a MediaPlayerEvent action.
 */
public class MediaPlaybackService extends Service {

	/** How long an idle service (not playing, not temporarily paused, not bound) stays alive. */
	private static final int IDLE_DELAY = 60000;

	/** Set while a screen is bound; the system calls onBind/onRebind for the first client and onUnbind after the last. */
	private static boolean sServiceInUse = false;

	private MediaPlaybackEngine mEngine;
	private ServiceBroadcastReceiver mReceiver;
	private int mServiceStartId = -1;
	private final IBinder mBinder = new LocalBinder();

	/** In-process binder: clients take the engine straight from it. */
	public class LocalBinder extends Binder {
		public MediaPlaybackEngine getEngine() {
			return mEngine;
		}
	}

	private Handler mDelayedStopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Something may have started playing or bound since the stop was scheduled.
			if (mEngine.isForeground()) {
				return;
			}
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService: idle, stopping");
			// A start that arrived after mServiceStartId keeps the service running.
			stopSelf(mServiceStartId);
		}
	};

	public static boolean isServiceInUse() {
		return sServiceInUse;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onCreate()");
		mEngine = MediaPlaybackEngine.createInstance(CarTunesApp.getApplication(this), this);
		mEngine.reloadState();

		// The widget update is sent with FLAG_RECEIVER_REGISTERED_ONLY, so only a receiver
		// registered here can hear it.
		mReceiver = new ServiceBroadcastReceiver();
		registerReceiver(mReceiver, new IntentFilter(MediaAppWidgetProvider.CMDAPPWIDGETUPDATE));

		// Started only to be bound, or by an intent without work: stop again if nothing happens.
		scheduleDelayedStopHandler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mServiceStartId = startId;
		mDelayedStopHandler.removeCallbacksAndMessages(null);

		// A restart after the process was killed brings a null intent.
		MediaPlayerEvent event = (intent != null) ? MediaPlayerEvent.fromIntentAction(intent.getAction()) : null;
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onStartCommand(), event=" + event);
		if (event != null) {
			mEngine.getController().handleEvent(event);
		}

		scheduleDelayedStopHandler();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		onClientsChanged(true);
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		onClientsChanged(true);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		onClientsChanged(false);
		// true asks for onRebind when a screen binds again.
		return true;
	}

	private void onClientsChanged(boolean inUse) {
		sServiceInUse = inUse;
		// Being in use changes isForeground(), so the notification and idle stop are re-checked.
		mEngine.onListenersUpdated();
	}

	/** Called by the engine after the notification was re-submitted for a change of clients. */
	void onListenersUpdated() {
		if (mEngine.isForeground()) {
			mDelayedStopHandler.removeCallbacksAndMessages(null);
		} else {
			scheduleDelayedStopHandler();
		}
	}

	/** Each call restarts the idle delay. */
	void scheduleDelayedStopHandler() {
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		mDelayedStopHandler.sendEmptyMessageDelayed(0, IDLE_DELAY);
	}

	@Override
	public void onDestroy() {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onDestroy()");
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mReceiver);
		mEngine.destroy();
		sServiceInUse = false;
		super.onDestroy();
	}
}
