/*
 * Plays tracks through the platform MediaPlayer, keeping a current player and an outgoing previous
 * one so that tracks can overlap for crossfades or be chained for gapless playback. A single
 * Handler drives timed work: volume fades in 0.01 steps, the scheduled track transition, wake lock
 * release and recovery after the media server dies. Usually setDataSource and start run first.
 * Later a TRACKTRANSITION message rotates the players and calls the controller's handleTrackEnded,
 * and the next setDataSource prepares the new player and, in gapless mode, chains it to the
 * previous one. Completion and error listeners handle tracks that end without a scheduled
 * transition.
 */
package com.selnenix.cartunes.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.CrossfadePlugin.TransitionType;

public class DecoderManagerNative  extends DecoderManagerAbstract{

	/**
	 * Player for the current track; replaced on every transition and after a media server death.
	 */
	MediaPlayer mMediaPlayer;
	/**
	 * Outgoing player still playing a crossfade or gapless tail; null when there is none.
	 */
	MediaPlayer mPrevMediaPlayer;
	/**
	 * True when the prepared player was chained with setNextMediaPlayer, so start() must not start
	 * it; the platform starts it when the previous one completes.
	 */
	boolean mWillStart = false;
	
    // two mediaplayers are needed for gapless playback
    Handler mMediaPlayerHandler = new Handler() {
        // Runs on the looper of the thread that built this object; each fade step reposts itself,
        // so removing a message code ends that chain.
        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                    case FADEIN:
                        // On the startAndFadeIn path playback has not begun yet, so it starts from
                        // silence and checks again next tick instead of raising the level.
                        if (!mMediaPlaybackEngine.getPlayState().isPlaying()) {
                            mFadeInVolume = 0.0f;
                            setVolume(mFadeInVolume);
                            mMediaPlaybackEngine.getController().play();
                            mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, mFadeInInterval);
                            break;
                        }
                        CarTunesApp.log(LogLevel.VERBOSE, "DecoderManagerNative: FADEIN mFadeInVolume="+mFadeInVolume);
                        // Rises 0.01 per tick, about 100 ticks in all; the last step clamps to
                        // exactly 1.0.
                        mFadeInVolume += 0.01f;
                        if (mFadeInVolume < 1.0f) {
                           mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, mFadeInInterval);
                        } else {
                           mFadeInVolume = 1.0f;
                        }

                        setVolume(mFadeInVolume);
                        break;
                    case FADEOUT:
                        // Stop the previous media player if there is one.
                        if (mPrevMediaPlayer != null) {
                        	mPrevMediaPlayer.stop();
                        	mPrevMediaPlayer.release();
                            mPrevMediaPlayer = null;
                        }

                        if (mIsInitialized) {
                            // Falls from 1.0 to 0 in about 100 steps; sleep() uses 100 ms steps,
                            // about ten seconds, before the controller is told to stop.
                            mFadeOutVolume -= 0.01f; //TODO: Make steps based on time
                            CarTunesApp.log(LogLevel.VERBOSE, "DecoderManagerNative.FADEOUT: mFadeOutVolume="+mFadeOutVolume);
                            if (mFadeOutVolume > 0.0f) {
                                if (mIsDucking) {
                                	// Sets the player directly rather than through mSavedVolume,
                                	// so the duck ratio is applied here by hand.
                                	mMediaPlayer.setVolume(mFadeOutVolume * DUCKED_VOLUME_RATIO, mFadeOutVolume * DUCKED_VOLUME_RATIO);
                                } else {
                                	mMediaPlayer.setVolume(mFadeOutVolume, mFadeOutVolume);
                                }
                                mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUT, mFadeOutInterval);
                            } else {
                            	mMediaPlaybackEngine.getController().stop();
                            }
                        }

                        break;

                    case FADEOUTPREV:
                        // Fade out the previous player
                    	if (mPrevMediaPlayer != null) {
	                        // Shares mFadeOutVolume with FADEOUT; the step delay is the crossfade
	                        // fade-out duration divided by 100.
	                        mFadeOutVolume -= 0.01f; //TODO: Make steps based on time
	                        CarTunesApp.log(LogLevel.VERBOSE, "DecoderManagerNative: FADEOUTPREV mFadeOutVolume="+mFadeOutVolume);
	                        if (mFadeOutVolume > 0.0f) {
                                if (mIsDucking) {
                                	mPrevMediaPlayer.setVolume(mFadeOutVolume * DUCKED_VOLUME_RATIO, mFadeOutVolume * DUCKED_VOLUME_RATIO);
                                } else {
                                	mPrevMediaPlayer.setVolume(mFadeOutVolume, mFadeOutVolume);
                                }
	                            mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUTPREV, mFadeOutInterval);
	                        } else {
	                        	// At silence the outgoing player is released; the completion
	                        	// listener can release it earlier, which is why each path checks
	                        	// it for null.
	                        	mPrevMediaPlayer.reset();
	                        	mPrevMediaPlayer.release();
	                            mPrevMediaPlayer = null;
	                            mFadeOutVolume = 0.0f;
	                        }
                        }
                        break;
                    case TRACKTRANSITION:
                    	// More than 30 s left means the message fired too early for the current
                    	// position, so it is rescheduled from there instead of run.
                    	if (timeRemaining() > 30000) {
                    		scheduleTrackTransition();
                    	} else {
                    		// With no next track nothing rotates and the current player plays out
                    		// to its completion listener.
                    		if (mMediaPlaybackEngine.getShuffleMode().hasNextTrack()) {
                    			CarTunesApp.log(LogLevel.VERBOSE, "DecoderManagerNative: TRACKTRANSITION triggered");
                    			// Switch DataSources
	                        	if (mPrevMediaPlayer != null) {
	                                mPrevMediaPlayer.reset();
	                                mPrevMediaPlayer.release();
	                            }
	                            // Rotation: the current player becomes the outgoing one and a
	                            // fresh player with the same audio session id takes its place.
	                            mPrevMediaPlayer = mMediaPlayer;
	                            mMediaPlayer = new MediaPlayer();
	                            mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
	                            mMediaPlayer.setAudioSessionId(mAudioSessionId);
	                            applyVolume();
	                            
	                            // Stays false until setDataSourceHelper prepares the new player,
	                            // so duration, position and timeRemaining report -1 meanwhile.
	                            mIsInitialized = false;
	                            
	                            // When crossfading, fade out the previous player
	                            if (mCrossfadePlugin != null && TransitionType.Crossfade == mCrossfadePlugin.getTransitionType()) {
	                            	int crossFadeDuration = mCrossfadePlugin.getFadeOutDuration();
		                            if (crossFadeDuration > 0) {
		    	                        // Integer division over 100 steps: a 4000 ms fade-out
		    	                        // steps every 40 ms.
		    	                        mFadeOutInterval = crossFadeDuration/100;
		    	                        mFadeOutVolume = 1.0f;
		    	                        mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUTPREV, mFadeOutInterval);
		    	                    } else {
		    	                    	// A zero or negative fade-out duration drops the old track
		    	                    	// at once.
		    	                    	mPrevMediaPlayer.reset();
		    	                        mPrevMediaPlayer.release();
		    	                        mPrevMediaPlayer = null;
		    	                    }
	                            }
	                            
	                            // Called after the rotation, so a following setDataSource prepares
	                            // the new player and not the outgoing one.
	                            mMediaPlaybackEngine.getController().handleTrackEnded();
	                        }
                    	}
                        break;
                    case SERVER_DIED:
                        // the mediaplayer died and we need to reset.
                        mMediaPlaybackEngine.getController().handleMediaServerDied();
                        break;
                    case RELEASE_WAKELOCK:
                    	// The lock is not reference counted, so this one release ends the 30 s
                    	// hold taken in the completion listener.
                    	mWakeLock.release();
                    	break;
                    default:
                        break;
                }
        }
    };

	public DecoderManagerNative(Context ctx, MediaPlaybackEngine mpe) {
		super(ctx, mpe);

		// The audio session id is set later, through initAudioSessionId.
		mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
	}

	public void destroy() {
		// stop() also resets the current player before release; the queue is cleared afterwards so
		// no pending fade or transition reaches a released player.
		stop();
		mMediaPlayer.release();
		if (mPrevMediaPlayer != null) {
			mPrevMediaPlayer.release();
		}
		stopVolumeDuck();
        stopCountingPlayTime();
        mMediaPlayerHandler.removeCallbacksAndMessages(null);
        mWakeLock.release();
	}

	@Override
	public int initAudioSessionId(int audioSessionId) {
		// A non-positive id adopts the current player's session; the stored id is reused for every
		// replacement player.
		if (audioSessionId > 0) {
			mAudioSessionId = audioSessionId;
		} else {
			mAudioSessionId = mMediaPlayer.getAudioSessionId();
		}
		return mAudioSessionId;
	}

	/**
	 * setNextMediaPlayer needs API 16.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void setDataSourceHelper(Uri uri, String path) {
		
		// Gapless only when a plugin exists and selects Gapless; a null plugin means plain
		// transitions.
		final boolean isGapless = mCrossfadePlugin == null ? 
				false : TransitionType.Gapless == mCrossfadePlugin.getTransitionType();
        CarTunesApp.log(LogLevel.VERBOSE, "DecoderManagerNative.setDataSource(): isGapless=%b, path=%s", isGapless, path);
        try {
            // reset returns the player to idle so a new source can be set on a player that already
            // played.
            mMediaPlayer.reset();
            mMediaPlayer.setOnPreparedListener(null);

            mMediaPlayer.setAudioSessionId(mAudioSessionId);
            
            if (uri != null) {
            	mMediaPlayer.setDataSource(mContext, uri);
            } else {
            	mMediaPlayer.setDataSource(path);
            }

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Synchronous: blocks the calling thread until the source is ready or an exception is
            // thrown.
            mMediaPlayer.prepare();
            
            applyVolume();
            
            // Chaining is done only while the previous player is still playing; otherwise start()
            // starts this player itself.
            if (mPrevMediaPlayer != null
                	&& mPrevMediaPlayer.isPlaying()
                	&& isGapless) {
            	mWillStart = true;
            	mPrevMediaPlayer.setNextMediaPlayer(mMediaPlayer);
            } else {
            	mWillStart = false;
            }
            
        } catch (Exception e) {
            // Any failure leaves the player uninitialized and skips the listener setup and
            // play-time reset below.
            CarTunesApp.sendException(e);
            mIsInitialized = false;
            CarTunesApp.showBackgroundToast(mContext, R.string.file_open_error);
            return;
        }
        // Listeners are attached only after a successful prepare.
        mMediaPlayer.setOnCompletionListener(listener);
        mMediaPlayer.setOnErrorListener(errorListener);
        // Play time counts per track and restarts at zero for each new source.
        mTotalPlayTime = 0;
        mIsInitialized = true;
	}

	@Override
	public void start() {
		// Starting cancels a sleep, so a later completion advances tracks instead of stopping.
		mIsSleeping = false;
		if (!mWillStart) {
			mMediaPlayer.start();
			
			int fadeInTime = -1;
	        // Fades in only when a crossfade overlaps a still-playing previous player; otherwise
	        // it plays at the applied volume.
	        if (mPrevMediaPlayer != null
	        		&& mPrevMediaPlayer.isPlaying()
	        		&& mCrossfadePlugin != null 
	    			&& TransitionType.Crossfade == mCrossfadePlugin.getTransitionType()) {
	        	fadeInTime = mCrossfadePlugin.getFadeInDuration();
	        }
	        
	        if (fadeInTime > 0) {
               mFadeInVolume = 0.01f;
               // Integer division: 3000 ms gives steps of 30 ms, and anything under 100 ms gives a
               // 0 ms interval.
               mFadeInInterval = fadeInTime/100;
               setVolume(mFadeInVolume);
               mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, mFadeInInterval);
	        } else {
	        	applyVolume();
	        }
	        
		}
		mWillStart = false;
		
		// Replaces any earlier schedule with one measured from the new position.
		mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
		scheduleTrackTransition();
		
		mLastPlayStart = System.currentTimeMillis();
	}

	@Override
	public void stop() {
		mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
		// A pending fade-in would start playback again; the next track plays at full volume.
		mMediaPlayerHandler.removeMessages(FADEIN);
		mSavedVolume = 1.0f;
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		if (mPrevMediaPlayer != null && mPrevMediaPlayer.isPlaying()) {
			mPrevMediaPlayer.stop();
			mPrevMediaPlayer.release();
			mPrevMediaPlayer = null;
		}
		// reset returns the player to idle in any state; mIsInitialized false then makes duration
		// and position report -1.
		mMediaPlayer.reset();
		mIsInitialized = false;
		stopCountingPlayTime();
	}
	
	public void pause() {
		mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
		// A pending fade-in would resume playback; stopVolumeDuck() below sets full volume again.
		mMediaPlayerHandler.removeMessages(FADEIN);
		mSavedVolume = 1.0f;
		mIsSleeping = false;
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		if (mPrevMediaPlayer != null && mPrevMediaPlayer.isPlaying()) {
			// The outgoing player is stopped for good, so resuming does not bring back the
			// crossfade tail.
			mPrevMediaPlayer.stop();
			mPrevMediaPlayer.release();
			mPrevMediaPlayer = null;
		}
		stopVolumeDuck();
        stopCountingPlayTime();
	}

	@Override
	public int duration() {
		// -1 means no prepared track; callers must handle it.
		return isInitialized() ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	public int position() {
		return isInitialized() ? mMediaPlayer.getCurrentPosition() : -1;
	}
	
	int timeRemaining() {
		// Milliseconds left in the current track, or -1; the scheduling thresholds compare against
		// this.
		return isInitialized() ? mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition() : -1;
	}


	@Override
	public int seek(int whereto) {
		if (isInitialized()) {
            // Clamped to [0, duration - 1000]: on a 200000 ms track a target of 199500 becomes
            // 199000.
            if (whereto > duration() - 1000) {
                whereto = duration() - 1000;
            } else if (whereto < 0) {
            	whereto = 0;
            }
            // Any pending transition is stale after the jump; callers reschedule through
            // finishSeeking once seeking ends.
            mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
            mMediaPlayer.seekTo(whereto);
        }
		// Returns the clamped target, or the input unchanged when nothing is loaded.
		return whereto;
	}

	@Override	
	public void finishSeeking() {
		scheduleTrackTransition();
	}

	void applyVolume() {
		// Has no effect while no track is prepared; setDataSourceHelper calls it again after
		// prepare.
		if (mIsInitialized) {
			if (mIsDucking) {
				mMediaPlayer.setVolume(mSavedVolume * DecoderManagerAbstract.DUCKED_VOLUME_RATIO, mSavedVolume * DecoderManagerAbstract.DUCKED_VOLUME_RATIO);
			} else {
				mMediaPlayer.setVolume(mSavedVolume, mSavedVolume);
			}
		}
	}
	
	OnCompletionListener listener = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Completion of the outgoing player only releases it; the current track keeps playing.
            if (mp == mPrevMediaPlayer && mPrevMediaPlayer != null) {
                CarTunesApp.log(LogLevel.VERBOSE, "DecoderManagerNative.OnCompletionListener(): for previous track");
                mPrevMediaPlayer.reset();
                mPrevMediaPlayer.release();
                mPrevMediaPlayer = null;            
            } else {
            	// During sleep the end of a track stops playback instead of advancing.
            	if (mIsSleeping) {
            		mMediaPlaybackEngine.getController().stop();
            	} else {
            		// Normal transition type
                    CarTunesApp.log(LogLevel.VERBOSE, "DecoderManagerNative.OnCompletionListener(): normal transition type");
                    mMediaPlaybackEngine.getController().handleTrackEnded();
                    // Hold a wakelock briefly; RELEASE_WAKELOCK releases it again.
                    mWakeLock.acquire(30 * 1000);
                    mMediaPlayerHandler.sendEmptyMessage(RELEASE_WAKELOCK);
            	}
            }
        }
    };

    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            CarTunesApp.sendException(new RuntimeException("DecoderManagerNative.OnErrorListener, msg="+what));
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    // The media player died, so we need to re-instantiate it.
                    mIsInitialized = false;
                    mMediaPlayer.release();
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
                    mMediaPlayer.setAudioSessionId(mAudioSessionId);
                    applyVolume();
                    mMediaPlayerHandler.sendMessageDelayed(mMediaPlayerHandler.obtainMessage(SERVER_DIED), 2000);
                    // Returning true marks the error handled, so the platform does not call the
                    // completion listener.
                    return true;
                default:
                    CarTunesApp.log(LogLevel.VERBOSE, "DecoderManagerNative.OnErrorListener("+what+","+extra+")");
                    break;
            }
            // Returning false lets the platform call the completion listener, which advances or
            // stops as it does for a normal end.
            return false;
        }
    };
    
	public void startAndFadeIn() {
		// FADEIN first starts playback from silence, then rises 0.01 every 10 ms, about one second
		// in total.
		mFadeInInterval = 10;
		mMediaPlayerHandler.sendEmptyMessageDelayed(FADEIN, mFadeInInterval);
	}

	@Override
	public void sleep() {
		// Blocks new transitions and makes completion stop playback; the FADEOUT chain ends by
		// telling the controller to stop.
		mIsSleeping = true;
		mFadeOutVolume = 1.0f;
        mFadeOutInterval = 100;
        mMediaPlayerHandler.sendEmptyMessageDelayed(FADEOUT, mFadeOutInterval);
	}

    @Override
    public void onCrossfadeUpdated() {
    	// May be null; each use of mCrossfadePlugin checks for that.
    	mCrossfadePlugin = mContext.getPluginManager().getCrossfade();
    	// Reschedules with the new settings; during construction nothing is loaded yet, so nothing
    	// gets scheduled.
    	scheduleTrackTransition();
    }
    
	public void scheduleTrackTransition() {

        //Schedule a transition based on crossfade settings
    	if (mMediaPlayerHandler != null) {
    		// Keeps at most one TRACKTRANSITION pending; the null check covers the call made from
    		// the superclass constructor before this field is set.
    		mMediaPlayerHandler.removeMessages(TRACKTRANSITION);
    	}
    	
    	if (mCrossfadePlugin != null) {
    		// Tracks shorter than 10 s, less than 10 s left, or a sleep in progress get no
    		// scheduled transition and end through the completion listener.
    		if (timeRemaining() >= 10*1000 && duration() >= 10*1000 && !mIsSleeping) {
    			if (TransitionType.Crossfade == mCrossfadePlugin.getTransitionType()) {
    				// schedule the crossfade
        			long crossfadeStart = mCrossfadePlugin.getCrossfadeStart();
        			// Fires crossfadeStart ms before the end: 60000 ms left with crossfadeStart
        			// 8000 gives 52000 ms, and a negative result fires at once.
        			long timeTillCrossFade = timeRemaining() - crossfadeStart;
        			if (timeTillCrossFade < 0) {
        				timeTillCrossFade = 0;
        			}
                    CarTunesApp.log(LogLevel.VERBOSE, 
                    		"DecoderManagerNative.scheduleTrackTransition(): schedule TRACKTRANSITION for crossfade in %dms (crossfadeStart=%dms)", 
                    		timeTillCrossFade, crossfadeStart); 
    				mMediaPlayerHandler.sendMessageDelayed(mMediaPlayerHandler.obtainMessage(TRACKTRANSITION), timeTillCrossFade);
    			} else if (TransitionType.Gapless == mCrossfadePlugin.getTransitionType()) {
    				// schedule gapless
        			long timeTillNextTrack = duration() - 1800 - position();
        			if (timeTillNextTrack < 0) {
        				timeTillNextTrack = 0;
        			}
                    CarTunesApp.log(LogLevel.VERBOSE, 
                    		"DecoderManagerNative.scheduleTrackTransition(): schedule TRACKTRANSITION for gapless in %dms", 
                    		timeTillNextTrack);
    				mMediaPlayerHandler.sendMessageDelayed(mMediaPlayerHandler.obtainMessage(TRACKTRANSITION), timeTillNextTrack);
    			}
    		}
    	}
	}
	

	
}
