package com.selnenix.cartunes.engine;

import android.view.KeyEvent;

import java.util.Locale;

/**
 * Player commands from outside the screens (widget, notification, media buttons). Each travels to
 * MediaPlaybackService as the action of a start intent.
 */
public enum MediaPlayerEvent {
	NEXT, PREVIOUS, PLAY, PAUSE, TOGGLE_PAUSE, STOP, VOICE_PAUSE_RESUME, EXIT;

	private static final String ACTION_PREFIX = "com.selnenix.cartunes.musicservicecommand.";

	public String getIntentAction() {
		return ACTION_PREFIX + name().toLowerCase(Locale.US);
	}

	/**
	 * @return the event whose getIntentAction() equals action, or null for any other action
	 */
	static MediaPlayerEvent fromIntentAction(String action) {
		for (MediaPlayerEvent event : values()) {
			if (event.getIntentAction().equals(action)) {
				return event;
			}
		}
		return null;
	}

	/**
	 * Maps media keys and the headset hook to events; null for every other key. The key's action
	 * (down or up) is not looked at here.
	 */
	public static MediaPlayerEvent fromKeyEvent(KeyEvent keyEvent) {
		switch (keyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				return NEXT;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				return PREVIOUS;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				return PLAY;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				return PAUSE;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				return STOP;
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				return TOGGLE_PAUSE;
			default:
				return null;
		}
	}
}
