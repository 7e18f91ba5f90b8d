/*
 * Drives an Android MediaPlayer for a MediaPlaybackEngine: it loads tracks synchronously or
 * asynchronously, starts, pauses, stops and seeks them, scales a saved volume while ducking, and
 * keeps a running play-time total. Crossfade and gapless transitions use a second player: near a
 * track's end a TRACKTRANSITION message turns the current player into mPrevMediaPlayer, creates a
 * fresh one, and tells the engine's controller through handleTrackEnded(). Timed work (fade steps,
 * transition checks, media-server recovery, wakelock release) runs as messages on
 * mMediaPlayerHandler. A track must be loaded, making isInitialized() true, before volume,
 * position and seek calls reach the player.
 */
package com.selnenix.cartunes.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.utils.EqualizerManager;

import java.io.IOException;

public class MediaPlayerManager {
    /**
     * Message codes handled by mMediaPlayerHandler; they are private to this class.
     */
    private static final int FADEIN = 0;
    private static final int FADEOUTPREV = 1;
    private static final int TRACKTRANSITION = 2;
    private static final int SERVER_DIED = 3;
    private static final int RELEASE_WAKELOCK = 4;
    /**
     * Multiplier on the saved volume while ducking, e.g. a saved volume of 1.0 plays at 0.185 and
     * 0.5 at 0.0925.
     */
    private static final float DUCKED_VOLUME_RATIO = 0.185f;

    private Context mContext;

    /**
     * Player for the track being played or loaded; it is replaced by a new instance after a
     * media-server death and at each crossfade or gapless transition.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Outgoing player during a crossfade or gapless handoff; null when no transition is in
     * progress.
     */
    private MediaPlayer mPrevMediaPlayer;
    /**
     * True only after a data source was set without error; it gates applyVolume(), duration(),
     * position(), timeRemaining() and seek(), and is cleared by stop(), errors and transitions.
     */
    private boolean mIsInitialized = false;
    private PowerManager.WakeLock mWakeLock;
    private long mTotalPlayTime;
    /**
     * Wall-clock start of the current playing stretch; a value of 0 or below means play time is
     * not being counted.
     */
    private long mLastPlayStart;
    private Equalizer mEqualizer;
    /**
     * Set when setDataSource() chained this player to mPrevMediaPlayer with setNextMediaPlayer(),
     * so start() must not start it a second time.
     */
    private boolean mWillStart = false;
    /**
     * Volume requested by callers and fades, from 0 to 1, before the ducking ratio is applied.
     */
    float mSavedVolume = 1.0f;
    float mFadeInVolume = 1.0f;
    float mFadeOutVolume = 1.0f;
    private boolean mIsDucking = false;

    /**
     * Session id taken from the first player and given to every replacement player, so the
     * Equalizer built on it keeps acting on whatever track plays.
     */
    private int mAudioSessionId;

    /* fade timing */
    private long mFadeInInterval;
    private long mFadeOutInterval;

    private MediaPlaybackEngine mMediaPlaybackEngine;

    // seek() removed any pending transition; it is scheduled again from the new position.
    MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Only a seek on the current player while playing reschedules the transition; a paused
            // player gets its transition scheduled again when start() runs.
            if (mp == mMediaPlayer && mMediaPlaybackEngine.getPlayState().isPlaying()) {
                mMediaPlaybackEngine.getController().finishSeeking();
            }
        }
    };

    MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // A finishing previous player (e.g. the old track after a gapless handoff) is only
            // freed; the current player finishing is a real track end.
            if (mp == mPrevMediaPlayer && mPrevMediaPlayer != null) {
                CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "MediaPlayerManager.OnCompletionListener(): for previous track");
                mPrevMediaPlayer.reset();
                mPrevMediaPlayer.release();
                mPrevMediaPlayer = null;
            } else {
                CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "MediaPlayerManager.OnCompletionListener(): normal transition type");

                // Acquire a temporary wakelock, since when we return from
                // this callback the MediaPlayer will release its wakelock
                // and allow the device to go to sleep.
                // This temporary wakelock is released in the RELEASE_WAKELOCK
                // handler, but just in case there's a problem with that,
                // a 30 second timeout is specified.
                mMediaPlaybackEngine.getController().handleTrackEnded();

                // The wakelock is not reference counted, so the single release in the
                // RELEASE_WAKELOCK message ends it however many times it was acquired.
                mWakeLock.acquire(30000);
                mMediaPlayerHandler.sendEmptyMessage(RELEASE_WAKELOCK);
            }
        }
    };

    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            CarTunesApp.sendException(new RuntimeException("MediaPlayer.OnErrorListener, msg=" + what));

            // Only a dead media server is recovered from: the player is rebuilt with the same wake
            // mode and session id, and the controller hears of it two seconds later through
            // SERVER_DIED. Returning true marks the error as handled, so MediaPlayer does not go
            // on to report a completion.
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    mIsInitialized = false;
                    mMediaPlayer.release();
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
                    mMediaPlayer.setAudioSessionId(mAudioSessionId);
                    // mIsInitialized was just cleared, so this call does not touch the new, empty
                    // player.
                    applyVolume();
                    mMediaPlayerHandler.sendMessageDelayed(mMediaPlayerHandler.obtainMessage(SERVER_DIED), 2000);
                    return true;
                default:
                    CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService Error: " + what + "," + extra);
                    break;
            }
            return false;
        }
    };

    /**
     * Every fade, transition and recovery step runs here, one message at a time, so the player
     * fields are swapped and released in a fixed order.
     */
    Handler mMediaPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADEIN:
                    // The first FADEIN after startAndFadeIn() finds nothing playing: it mutes,
                    // asks the controller to play, and later messages raise the volume.
                    if (!mMediaPlaybackEngine.getPlayState().isPlaying()) {
                        mFadeInVolume = 0;
                        setVolume(mFadeInVolume);
                        mMediaPlaybackEngine.getController().play();
                        mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, mFadeInInterval);
                    } else {
                        CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "MediaPlayerManager.FADEIN: mFadeInVolume=" + mFadeInVolume);
                        // Each step adds 1%; with the 10 ms interval from startAndFadeIn() full
                        // volume is reached after about 100 steps, roughly one second.
                        mFadeInVolume += 0.01f;
                        if (mFadeInVolume < 1.0f) {
                            mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, mFadeInInterval);
                        } else {
                            // Float sums of 0.01 rarely land exactly on 1.0, so the final value is
                            // clamped.
                            mFadeInVolume = 1.0f;
                        }
                        setVolume(mFadeInVolume);
                    }
                    break;
                case FADEOUTPREV:
                    if (mPrevMediaPlayer != null) {
                        // Each step takes 1% off the outgoing track, still scaled by the ducking
                        // ratio when ducking; e.g. a 4000 ms fade-out steps every 40 ms for about
                        // 100 steps.
                        mFadeOutVolume -= 0.01f;
                        CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "MediaPlayerManager.FADEOUTPREV: mFadeOutVolume=" + mFadeOutVolume);
                        if (mFadeOutVolume > 0.0f) {
                            if (mIsDucking) {
                                mPrevMediaPlayer.setVolume(mFadeOutVolume * DUCKED_VOLUME_RATIO,
                                        mFadeOutVolume * DUCKED_VOLUME_RATIO);
                            } else {
                                mPrevMediaPlayer.setVolume(mFadeOutVolume, mFadeOutVolume);
                            }
                            mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUTPREV, mFadeOutInterval);
                        } else {
                            // At zero volume the old track is freed; if it had already completed,
                            // the completion listener nulled the field and this branch is skipped.
                            mPrevMediaPlayer.reset();
                            mPrevMediaPlayer.release();
                            mPrevMediaPlayer = null;
                            mFadeOutVolume = 0.0f;
                        }
                    }
                    break;
                case TRACKTRANSITION:
                    // A transition is carried out only within the last 30 seconds of the track; an
                    // earlier message just computes a new delay.
                    if (timeRemaining() > 30 * 1000) {
                        // Just schedule the transition
                        scheduleTrackTransition();
                        break;
                    } else {
                            // With no next track nothing is swapped, and the track plays to its
                            // end so the completion listener reports it.
                            if (mMediaPlaybackEngine.getShuffleMode().hasNextTrack()) {
                                CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "MediaPlayerManager.TRACKTRANSITION triggered");

                                if (mPrevMediaPlayer != null) {
                                    // Superfluous, but just to make sure, we'll clean up the existing instance
                                    // of this.
                                    mPrevMediaPlayer.reset();
                                    mPrevMediaPlayer.release();
                                }
                                // Make the current MediaPlayer instance the previous one, and create a new
                                // one to host the upcoming track
                                mPrevMediaPlayer = mMediaPlayer;
                                mMediaPlayer = new MediaPlayer();
                                mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
                                mMediaPlayer.setAudioSessionId(mAudioSessionId);
                                applyVolume();
                                // The new player holds no track until the controller loads one, so
                                // position and volume calls must treat it as unloaded.
                                mIsInitialized = false;

                                // In gapless mode the old player keeps playing so setDataSource()
                                // can chain the new player behind it; in crossfade mode it is
                                // faded out or dropped at once.
                                if (TransitionType.Crossfade == getTransitionType()) {
                                    // In order to fade out, fade duration needs to be > 0
                                    int crossFadeDuration = getFadeOutDuration();
                                    if (crossFadeDuration > 0) {
                                        // Integer division: a fade-out shorter than 100 ms gives a
                                        // 0 ms step, so the fade runs on back-to-back messages.
                                        mFadeOutInterval = crossFadeDuration / 100;
                                        mFadeOutVolume = 1.0f;
                                        mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUTPREV, mFadeOutInterval);
                                    } else {
                                        // Switch right away - gapless
                                        mPrevMediaPlayer.reset();
                                        mPrevMediaPlayer.release();
                                        mPrevMediaPlayer = null;
                                    }
                                }
                                mMediaPlaybackEngine.getController().handleTrackEnded();
                            }
                    }
                    break;
                case SERVER_DIED:
                    mMediaPlaybackEngine.getController().handleMediaServerDied();
                    break;
                case RELEASE_WAKELOCK:
                    mWakeLock.release();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The application context is kept so the manager does not hold on to a shorter-lived context
     * passed in.
     */
    public MediaPlayerManager(Context context, MediaPlaybackEngine mediaPlaybackEngine) {
        mContext = context.getApplicationContext();
        mMediaPlaybackEngine = mediaPlaybackEngine;
        mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mAudioSessionId = mMediaPlayer.getAudioSessionId();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // Not reference counted, so one release() undoes any number of acquire() calls.
        mWakeLock.setReferenceCounted(false);

        // Needs to be instantiated before MediaPlayer.start() is called
        if (CarTunesApp.isEqualizerAvailable()) {
            try {
                // Construction may throw on devices without effect support, in which case
                // mEqualizer stays null.
                mEqualizer = new Equalizer(CarTunesApp.EQ_PRIORITY_HIGH, mAudioSessionId);
            } catch (Exception e) {
                CarTunesApp.sendException(e);
            } catch (Throwable t) {
                // Errors (e.g. class loading failures) are reported as well
                CarTunesApp.sendException(new Exception(t));
            }

            if (mEqualizer != null) {
                // Saved equalizer settings are loaded into the new effect; the following log is
                // informational only, and any failure there is just logged.
                EqualizerManager.loadEqualizer(context, mEqualizer);
                try {
                    if (mEqualizer.getProperties() != null) {
                        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService: Equalizer Control Status=%b, Enabled=%b, properties=%s",
                                mEqualizer.hasControl(), mEqualizer.getEnabled(), mEqualizer.getProperties().toString());
                    }
                } catch (Exception e) {
                    Log.w("Caught exception", e);
                }
            }
        }
    }

    void destroy() {
        // Pending fades, transition checks and server-death notices are dropped so none of them
        // run against a torn-down manager.
        mMediaPlayerHandler.removeCallbacksAndMessages(null);

        if (mEqualizer != null) {
            mEqualizer.release();
        }

        mWakeLock.release();
    }

    void setDataSourceAsync(String path, MediaPlayer.OnPreparedListener preparedListener) {
        CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "MediaPlayerManager.setDataSourceAsync(): " + path);
        try {
            // reset() returns the player to idle so it accepts a new data source whatever state it
            // was in.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(preparedListener);
            mMediaPlayer.prepareAsync();

            // mIsInitialized has not been set yet, so this applies volume only if a previous track
            // left it true.
            applyVolume();
        } catch (IOException | IllegalArgumentException e) {
            mIsInitialized = false;
            return;
        }
        // Listeners are attached only after a successful load, so a failed load leaves the player
        // without them.
        mMediaPlayer.setOnCompletionListener(listener);
        mMediaPlayer.setOnErrorListener(errorListener);
        mMediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        // Always reset the play time to 0 when a track is loaded.
        mTotalPlayTime = 0;

        mIsInitialized = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void setDataSource(String path){
        // Gapless is read first; below API 16 getTransitionType() never returns it, which keeps
        // the setNextMediaPlayer() call below on supported devices.
        boolean isGapless = TransitionType.Gapless == getTransitionType();

        CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "MediaPlayerManager.setDataSource(): isGapless=" + isGapless + ", path=" + path);
        try {
            mMediaPlayer.reset();

            // In case we're reusing this instance
            mMediaPlayer.setOnPreparedListener(null);

            // Content URIs need the context to be resolved, while plain paths go straight to the
            // player.
            if (path.startsWith("content://")) {
                mMediaPlayer.setDataSource(mContext, Uri.parse(path));
            } else {
                mMediaPlayer.setDataSource(path);
            }

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Synchronous prepare: the track is ready to start when this method returns without
            // error.
            mMediaPlayer.prepare();

            applyVolume();

            // If we're playing and this is a handoff from another track, we'll disable
            // the extra start() command which fixes a pause before playing issue.
            if (mPrevMediaPlayer != null && mPrevMediaPlayer.isPlaying() && isGapless) {
                // The previous player starts this one on completion, so start() must skip its own
                // start() call.
                mWillStart = true;
                mPrevMediaPlayer.setNextMediaPlayer(mMediaPlayer);
            } else {
                mWillStart = false;
            }

        } catch (Exception e) {
            CarTunesApp.sendException(e);
            mIsInitialized = false;
            CarTunesApp.showBackgroundToast(mContext, R.string.file_open_error);
            return;
        }
        mMediaPlayer.setOnCompletionListener(listener);
        mMediaPlayer.setOnErrorListener(errorListener);
        mMediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        // Always reset the play time to 0 when a track is loaded.
        mTotalPlayTime = 0;

        mIsInitialized = true;
    }

    boolean isInitialized() {
        return mIsInitialized;
    }

    void start() {
        // When the player was chained for gapless playback the explicit start is skipped, but the
        // flag is still cleared and the transition check scheduled.
        if (!mWillStart) {
            mMediaPlayer.start();

            // If we're playing and this is a handoff from another track,
            // and crossfade is enabled, then fade in the volume instead
            // of applying it directly.
            int fadeInTime = getFadeInDuration();
            // Fading in is only done while the old track is still audible during a crossfade with
            // a positive fade-in time; otherwise volume is applied at once.
            if (mPrevMediaPlayer != null && mPrevMediaPlayer.isPlaying() && fadeInTime > 0 &&
                    TransitionType.Crossfade == getTransitionType()) {
                // In order to fade in, fade duration needs to be > 0
                mFadeInVolume = 0.01f;
                // e.g. a 2000 ms fade-in gives 20 ms steps from 1% up to full volume.
                mFadeInInterval = fadeInTime / 100;
                setVolume(mFadeInVolume);
                mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, mFadeInInterval);
            } else {
                applyVolume();
            }
        }
        mWillStart = false;
        mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
        scheduleTrackTransition();
        // Opens a new play-time stretch, closed later by stopCountingPlayTime().
        mLastPlayStart = System.currentTimeMillis();
    }

    void stop() {
        mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
        // A pending fade-in would start playback again; the next track plays at full volume.
        mMediaPlayerHandler.removeMessages(FADEIN);
        // The saved volume is reset so the next track does not keep a partial fade volume.
        mSavedVolume = 1.0f;
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        // A previous player that has stopped on its own is left for the completion listener to
        // free.
        if (mPrevMediaPlayer != null && mPrevMediaPlayer.isPlaying()) {
            mPrevMediaPlayer.stop();
            mPrevMediaPlayer.release();
            mPrevMediaPlayer = null;
        }

        // Resetting returns the player to idle so the next setDataSource call can load a track.
        mMediaPlayer.reset();
        mIsInitialized = false;

        stopCountingPlayTime();
    }

    /**
     * You CANNOT use this player anymore after calling release()
     */
    void release() {
        // stop() clears mIsInitialized, so the stopVolumeDuck() call below does not touch the
        // released player.
        stop();

        mMediaPlayer.release();

        if (mPrevMediaPlayer != null) {
            mPrevMediaPlayer.release();
        }

        stopVolumeDuck();

        stopCountingPlayTime();
    }

    void pause() {
        mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
        // A pending fade-in would resume playback; stopVolumeDuck() below sets full volume again.
        mMediaPlayerHandler.removeMessages(FADEIN);
        mSavedVolume = 1.0f;
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }

        // Pausing ends any crossfade or gapless handoff by freeing the old track, since it cannot
        // resume in step with the new one.
        if (mPrevMediaPlayer != null && mPrevMediaPlayer.isPlaying()) {
            mPrevMediaPlayer.stop();
            mPrevMediaPlayer.release();
            mPrevMediaPlayer = null;
        }

        stopVolumeDuck();

        stopCountingPlayTime();
    }

    void stopCountingPlayTime() {
        // Adds the open stretch to the total once, e.g. started at 1000 and stopped at 4500 adds
        // 3500 ms; the -1 marker makes a second call a no-op.
        if (mLastPlayStart > 0) {
            long newPlayTime = System.currentTimeMillis() - mLastPlayStart;
            mTotalPlayTime += newPlayTime;

            mLastPlayStart = -1;
        }
    }

    long getTotalPlayTime() {
        // While counting, the open stretch is added on the fly without closing it.
        if (mLastPlayStart <= 0) {
            return mTotalPlayTime;
        } else {
            return mTotalPlayTime + (System.currentTimeMillis() - mLastPlayStart);
        }
    }

    int duration() {
        // Returns -1 instead of asking a player that holds no prepared track.
        return (isInitialized()) ? mMediaPlayer.getDuration() : -1;
    }

    int position() {
        return (isInitialized()) ? mMediaPlayer.getCurrentPosition() : -1;
    }

    int timeRemaining() {
        // -1 when unloaded, which is below scheduleTrackTransition()'s 10 second threshold, so no
        // transition is scheduled.
        return (isInitialized()) ? mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition(): -1;
    }

    int seek(int whereto) {
        if (isInitialized()) {
            // Don't allow seek position to exceed duration
            if (whereto > duration() - 1000) {
                whereto = duration() - 1000;
            } else if (whereto < 0) {
                whereto = 0;
            }

            // Remove any track transition messages until seeking is finished
            mMediaPlayerHandler.removeMessages(TRACKTRANSITION);

            mMediaPlayer.seekTo(whereto);
        }
        // Returns the clamped target, or the request unchanged if no track is loaded.
        return whereto;
    }

    /**
     * Called after a seek completes, once the player reports its new position.
     */
    void finishSeeking() {
        // Reschedule transition check
        scheduleTrackTransition();
    }

    void setVolume(float vol) {
        // Stored before applying so a later ducking change or new player uses the same requested
        // volume.
        mSavedVolume = vol;
        applyVolume();
    }

    /**
     * Apply the current volume, taking ducking into account
     */
    void applyVolume() {
        // Skipped while no track is loaded; the saved value is applied when the next track
        // finishes loading.
        if (mIsInitialized) {
            if (mIsDucking) {
                mMediaPlayer.setVolume(mSavedVolume * DUCKED_VOLUME_RATIO,
                        mSavedVolume * DUCKED_VOLUME_RATIO);
            } else {
                mMediaPlayer.setVolume(mSavedVolume, mSavedVolume);
            }
        }
    }

    void startVolumeDuck() {
        mIsDucking = true;
        applyVolume();
    }

    void stopVolumeDuck() {
        mIsDucking = false;
        applyVolume();
    }

    int getAudioSessionId() {
        // Matches mAudioSessionId, since each replacement player is given that id.
        return mMediaPlayer.getAudioSessionId();
    }

    Equalizer getEqualizer() {
        return mEqualizer;
    }

    void startAndFadeIn() {
        // In order to fade in, fade duration needs to be > 0
        mFadeInInterval = 10;
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
    }

    void scheduleTrackTransition() {
        // Any earlier transition message is dropped, so at most one TRACKTRANSITION is pending.
        mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
        // Tracks shorter than 10 seconds, and the last 10 seconds of any track, get no early
        // transition; Normal mode schedules nothing and relies on the completion listener.
        if (timeRemaining() >= 10 * 1000 && duration() >= 10 * 1000) {
            // Schedule Track Transition event
            if (TransitionType.Crossfade == getTransitionType()) {
                long crossfadeStart = getCrossfadeStart();
                // e.g. 60000 ms remaining with crossfade_start 7000 and fade_out_duration 4000
                // waits 53000 ms; a start point beyond what remains fires at once.
                long timeTillCrossFade = timeRemaining() - crossfadeStart;
                if (timeTillCrossFade < 0) {
                    timeTillCrossFade = 0;
                }

                CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "MediaPlayerManager.scheduleTrackTransition(): schedule " +
                        "TRACKTRANSITION for crossfade in " + timeTillCrossFade + "ms" +
                        " (crossfadeStart=" + crossfadeStart + "ms)");
                mMediaPlayerHandler.sendMessageDelayed(mMediaPlayerHandler.obtainMessage(TRACKTRANSITION),
                        timeTillCrossFade);
            } else if (TransitionType.Gapless == getTransitionType()){
                // Gapless handoff is prepared 1800 ms before the end, e.g. duration 200000 at
                // position 50000 waits 148200 ms.
                long timeTillNextTrack = duration() - 1800 - position();
                if (timeTillNextTrack < 0) {
                    timeTillNextTrack = 0;
                }

                CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "MediaPlayerManager.scheduleTrackTransition(): schedule " +
                        "TRACKTRANSITION for gapless in " + timeTillNextTrack + "ms");
                mMediaPlayerHandler.sendMessageDelayed(mMediaPlayerHandler.obtainMessage(TRACKTRANSITION),
                        timeTillNextTrack);
            }
        }
    }

    private TransitionType getTransitionType() {
        // Read from preferences on every call, so a settings change applies to the next transition
        // without restarting playback.
        String transitionTypeStr = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                "transition_type", "Normal");

        TransitionType type;
        try {
            // An unknown stored name falls back to Normal instead of failing.
            type = TransitionType.valueOf(transitionTypeStr);
        } catch (Exception e) {
            return TransitionType.Normal;
        }

        // Gapless mode requires JB (API 16)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && type == TransitionType.Gapless) {
            type = TransitionType.Normal;
        }

        return type;
    }

    /**
     *
     * @return the time in ms before the crossfade should start (this time from the end)
     */
    private int getCrossfadeStart() {
        int fadeStartPref = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
                "crossfade_start", 7000);

        // The crossfade never starts later than the fade-out needs, e.g. crossfade_start 3000 with
        // a 4000 ms fade-out starts 4000 ms before the end.
        return Math.max(fadeStartPref, getFadeOutDuration());
    }

    /**
     * @return Amount of time in ms for current track fade out
     */
    private int getFadeOutDuration() {
        // Default 4000 ms; the fade-out steps it in 1% increments.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
                "fade_out_duration", 4000);
    }

    /**
     *
     * @return Amount of time in ms for next track fade in
     */
    private int getFadeInDuration() {
        // Default 0, which turns crossfade fade-in off in start().
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
                "fade_in_duration", 0);
    }

    /**
     * The names must match the stored transition_type preference strings exactly, because
     * valueOf() is case-sensitive.
     */
    public enum TransitionType {
        Normal,
        Crossfade,
        Gapless
    }
}
