package com.selnenix.cartunes.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.MediaPlayerEvent;

/**
 * Receives the media button broadcasts that MyMediaSession routes here (older platforms, or while
 * the session is not active) and passes each press to the playback service as its event.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        MediaPlayerEvent event = MediaPlayerEvent.fromKeyEvent(keyEvent);
        if (event == null) {
            return;
        }

        // As in MyMediaSession: a press sends both key down and key up, and only the edge chosen
        // by the user acts, so one press never toggles twice.
        boolean bluetoothButtonUp = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("bluetoothButtonUp", false);
        int expectedAction = bluetoothButtonUp ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN;
        if (keyEvent.getAction() == expectedAction) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaButtonIntentReceiver: " + event);
            Intent serviceIntent = new Intent(event.getIntentAction());
            serviceIntent.setComponent(new ComponentName(context, MediaPlaybackService.class));
            context.startService(serviceIntent);
        }

        // The button was ours, so other players do not react to it as well.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
