/*
 * Connects the playback engine to an Android media session and to sticky broadcasts that carry the
 * current track's details. register() builds the session with a media-button PendingIntent, a
 * launch intent for the main activity and the transport callback. It must run before
 * notifyPlaybackState or notifyMetaData, because both dereference mSession. Each notify call first
 * sends a broadcast through sendMetaDataBroadcast, then pushes the same state into the session.
 * Commands from controllers and media buttons arrive in mMediaSessionCallback and are forwarded to
 * the engine's controller.
 */
package com.selnenix.cartunes.remotecontrol;

import static com.selnenix.cartunes.CarTunesApp.log;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlayerEvent;
import com.selnenix.cartunes.engine.PlayState;

public class MyMediaSession {
    private Context mContext;
    private MediaSessionCompat mSession;
    private MediaControllerCompat mController;
    private MediaPlaybackEngine mMediaPlaybackEngine;

    /**
     * Action names for the sticky broadcasts built in sendMetaDataBroadcast; PlaybackNotification
     * also passes the meta-changed one when it resends position updates.
     */
    static final String AVRCP_META_CHANGED = "com.android.music.metachanged";
    static final String AVRCP_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    static final String AVRCP_QUEUE_CHANGED = "com.android.music.queuechanged";
    static final String AVRCP_TRACK_COMPLETED = "com.android.music.playbackcomplete";

    public MyMediaSession(Context context, MediaPlaybackEngine mediaPlaybackEngine) {
        // Keeps the application context rather than the caller's, so the session, PendingIntents
        // and broadcasts retain no activity or service context.
        mContext = context.getApplicationContext();
        mMediaPlaybackEngine = mediaPlaybackEngine;
    }

    public MediaSessionCompat.Token getSessionToken() {
        // Null until register() has run; PlaybackNotification reads the token again on every
        // refresh, so an early null read is replaced once the session exists.
        return (mSession == null) ? null : mSession.getSessionToken();
    }

    public void register() {
        log(LogLevel.VERBOSE, "MyMediaSesson.register()");

        // Register media button control handler
        ComponentName remoteControlResponder = new ComponentName(mContext.getPackageName(), MediaButtonIntentReceiver
                .class.getName());

        // build the PendingIntent for the remote control client
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The explicit component sends button presses from the system to MediaButtonIntentReceiver
        // in this package.
        mediaButtonIntent.setComponent(remoteControlResponder);
        // Request code 0 and no flags, so repeated register() calls get back the same
        // PendingIntent for an equal intent.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent, 0);

        // Start main activity inside the app
        Intent intent = new Intent(mContext, MainActivity.class);
        // NEW_TASK is needed because the activity is launched from outside any activity, through
        // the PendingIntent built on the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent activityIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        mSession = new MediaSessionCompat(mContext, "CarTunes", remoteControlResponder, mediaPendingIntent);
        mSession.setCallback(mMediaSessionCallback);

        // These flags let the session receive hardware button and transport control events, which
        // go to mMediaSessionCallback set just above.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        mSession.setSessionActivity(activityIntent);
        // Publishes metadata before activation, so controllers never see an active session without
        // metadata; with nothing playing, an empty TrackInfo and null art go out. This needs
        // mSession already assigned.
        notifyMetaData(null);
        mSession.setActive(true);

        mController = new MediaControllerCompat(mContext, mSession);
    }

    public void notifyPlaybackState(PlayState.PlayStatus playStatus) {
        log(LogLevel.VERBOSE, "MyMediaSession.setPlaybackState(): " + playStatus.name());

        // A Completed status selects the playback-complete action; every other status, paused or
        // playing, goes out as a play-state change.
        String action = (playStatus == PlayState.PlayStatus.Completed) ? AVRCP_TRACK_COMPLETED :
                AVRCP_PLAYSTATE_CHANGED;
        sendMetaDataBroadcast(action);

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SET_RATING |
                PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM);
        // The position is a snapshot from the engine's now-playing entry; with speed 1,
        // controllers extrapolate elapsed time at normal rate from it.
        stateBuilder.setState(playStatus.getPlaybackStateCompat(), mMediaPlaybackEngine.getNowPlaying().position(), 1);

        mSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * When there is no now-playing entry or it has no track info, an empty TrackInfo, position 0
     * and "false" are sent, so receivers always get every extra. The broadcast is sticky, so a
     * receiver that registers later still gets the last intent sent for each action.
     */
    public void sendMetaDataBroadcast(String what) {
        TrackInfo trackInfo;
        long position;
        boolean playing;
        if (mMediaPlaybackEngine.getNowPlaying() == null || mMediaPlaybackEngine.getNowPlaying().getTrackInfo() == null) {
            trackInfo = new TrackInfo();
            position = 0;
            playing = false;
        } else {
            trackInfo = mMediaPlaybackEngine.getNowPlaying().getTrackInfo();
            position = mMediaPlaybackEngine.getNowPlaying().position();
            playing = mMediaPlaybackEngine.getPlayState().isPlaying();
        }

        log(LogLevel.VERBOSE, "MyMediaSession.sendMetaDataBroadcast(), what=%s", what);
        Intent intent = new Intent(what);
        intent.putExtra("id", trackInfo.getTrackId());
        intent.putExtra("track", trackInfo.getTrackName());
        intent.putExtra("artist", trackInfo.getArtistDisplayName());
        intent.putExtra("album", trackInfo.getAlbumDisplayName());
        intent.putExtra("duration", trackInfo.getDuration());
        intent.putExtra("position", position);
        // The flag is sent as a string, not a boolean extra, so receivers have to read it with
        // getStringExtra.
        intent.putExtra("playing", playing ? "true" : "false");

        mContext.sendStickyBroadcast(intent);
    }

    /**
     * albumArt may be null, as register() passes it; the same bitmap fills both art keys, and the
     * artist name also serves as the album artist.
     */
    public void notifyMetaData(Bitmap albumArt) {
        TrackInfo trackInfo;
        if (mMediaPlaybackEngine.getNowPlaying() == null || mMediaPlaybackEngine.getNowPlaying().getTrackInfo() == null) {
            trackInfo = new TrackInfo();
        } else {
            trackInfo = mMediaPlaybackEngine.getNowPlaying().getTrackInfo();
        }

        log(LogLevel.VERBOSE, "MyMediaSession.setMetaData: artist=%s, album=%s, title=%s, duration=%d, disc=%d, trackNum=%d, year=%d, albumArt=%s",
                trackInfo.getArtistDisplayName(), trackInfo.getAlbumDisplayName(), trackInfo.getTrackName(), trackInfo.getDuration(),
                trackInfo.getDiscNum(), trackInfo.getTrackNum(), trackInfo.getYear(), (albumArt != null ? "NOT NULL" : "NULL"));

        sendMetaDataBroadcast(AVRCP_META_CHANGED);

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.getArtistDisplayName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, trackInfo.getAlbumDisplayName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, trackInfo.getArtistDisplayName())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackInfo.getTrackName())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, trackInfo.getTrackName())
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackInfo.getTrackNum())
                .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, trackInfo.getDiscNum())
                .putLong(MediaMetadataCompat.METADATA_KEY_YEAR, trackInfo.getYear())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, trackInfo.getDuration())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);

        mSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Releases the session created by register(); a later register() builds a new one.
     */
    public void unregister() {
        mSession.release();
    }

    /**
     * MediaSession callback
     */
    MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        // Besides onMediaButtonEvent, only play, pause, skip next and previous, stop and seek
        // reach the engine's controller; the remaining handlers, this one included, only log.
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            log(LogLevel.VERBOSE, "MediaSessonCallback.onCommand=" + command);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            log(LogLevel.VERBOSE, "MediaSessonCallback.onMediaButtonEvent()");
            // Events arriving with no session or another action fall through to false, reporting
            // them as unhandled.
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    // Keys that fromKeyEvent cannot map give null and are left unhandled.
                    MediaPlayerEvent command = MediaPlayerEvent.fromKeyEvent(event);
                    if (command != null) {
                        // Only process button down or button up, depending on the user preference
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                        boolean bluetoothButtonUp = settings.getBoolean("bluetoothButtonUp", false);
                        // Each press yields a down and an up event, and only one of them is acted
                        // on, so a press never runs twice. With the default false, ACTION_DOWN
                        // runs the command and the matching ACTION_UP returns false.
                        int expectedAction = bluetoothButtonUp ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN;
                        if (event.getAction() == expectedAction) {
                            mMediaPlaybackEngine.getController().handleEvent(command);
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void onPlay() {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onPlay()");
            mMediaPlaybackEngine.getController().play();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onPlayFromMediaId()");
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onPlayFromSearch()");

        }

        @Override
        public void onSkipToQueueItem(long id) {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onSkipToQueueItem()");
        }

        @Override
        public void onPause() {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onPause()");
            mMediaPlaybackEngine.getController().pause();
        }

        @Override
        public void onSkipToNext() {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onSkipToNext()");
            mMediaPlaybackEngine.getController().next(true);
        }

        @Override
        public void onSkipToPrevious() {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onSkipToPrevious()");
            mMediaPlaybackEngine.getController().prev();
        }

        @Override
        public void onFastForward() {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onFastForward()");
        }

        @Override
        public void onRewind() {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onRewind()");
        }

        @Override
        public void onStop() {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onStop()");
            mMediaPlaybackEngine.getController().stop();
        }

        @Override
        public void onSeekTo(long pos) {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onSeekTo(), pos=" + pos);
            // The position arrives as a long and is narrowed to int for the controller's seekTo.
            mMediaPlaybackEngine.getController().seekTo((int) pos);
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onSetRating()");
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            log(LogLevel.VERBOSE, "MediaSessionCallback.onCustomAction(), action=" + action);
        }
    };
}
