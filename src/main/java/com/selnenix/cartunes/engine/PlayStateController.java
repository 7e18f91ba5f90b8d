/*
 * Turns player commands, track-end and media-server events and audio-focus changes into playback
 * changes on the engine. Most operations build a MediaPlayerTransaction on the engine, set a
 * status, queue position, seek position or pause type on it, and commit it. The controller reads
 * current state from PlayState, NowPlaying and the engine's ShuffleMode to decide what to put in
 * each transaction. Audio focus is requested before play, prev, next and opening a URI, and
 * mHaveAudioFocus caches the result so a granted focus is not asked for again. The focus listener
 * is built in the constructor and released in destroy.
 */
package com.selnenix.cartunes.engine;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.PlayState.PauseType;
import com.selnenix.cartunes.engine.PlayState.PlayStatus;

import java.util.Arrays;

public class PlayStateController
{
	AudioManager mAudioManager;

	NowPlaying mNowPlaying;
	PlayState mPlayState;
	MediaPlayerManager mPlayer;
	MediaPlaybackEngine mMediaPlaybackEngine;
	Context mContext;
	
	AudioManager.OnAudioFocusChangeListener mAudioFocusListener = null;
	/**
	 * Set when a focus request is granted or AUDIOFOCUS_GAIN arrives, and cleared on permanent
	 * loss and on a user pause, so the next play asks the system for focus again.
	 */
	boolean mHaveAudioFocus = false;
	
	public PlayStateController(Context context, MediaPlaybackEngine mediaPlaybackEngine, MediaPlayerManager mediaPlayerManager, 
			PlayState playState, NowPlaying nowPlaying)
	{
		mContext = context;
		mMediaPlaybackEngine = mediaPlaybackEngine;
		mPlayState = playState;
		mNowPlaying = nowPlaying;
		mPlayer = mediaPlayerManager;
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        createAudioFocusListener();
	}
	
    void destroy() 
    {
 		// Uses the same listener instance that requestAudioFocus registered, which is why it is
 		// created only once.
 		mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

	
	public void handleEvent(MediaPlayerEvent event)
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController: Received EVENT="+event);
		
		// PLAY is ignored while already playing, and VOICE_PAUSE_RESUME only resumes if a
		// VoiceSearch pause is pending. A user NEXT passes force=true, unlike the automatic
		// advance in handleTrackEnded.
		if (MediaPlayerEvent.NEXT == event)
			next(true);
		else if (MediaPlayerEvent.PREVIOUS == event)
			prev();
		else if (MediaPlayerEvent.PLAY == event)
		{
			if (mPlayState.isPlaying() == false)
				play();
		}
		else if (MediaPlayerEvent.TOGGLE_PAUSE == event)
		{
			if (mPlayState.isPlaying())
				pause();
			else
				play();
		}
		else if (MediaPlayerEvent.PAUSE == event)
			pause();
		else if (MediaPlayerEvent.STOP == event)
		{
			// STOP is a user pause followed by a rewind to 0, not a Stopped status. The pause
			// commits nothing if already paused, but the seek always commits.
			pause();
			seekTo(0);
		} 
		else if (MediaPlayerEvent.VOICE_PAUSE_RESUME == event)
			doResume(PauseType.VoiceSearch);
		else if (MediaPlayerEvent.EXIT == event)
		{
			// Pausing first records a user pause and drops the focus flag before the service is
			// stopped.
			pause();
			mMediaPlaybackEngine.stopService();
		}
	}
	

	
	void handleMediaServerDied()
	{
		// If playback was running, a forced next is committed. Otherwise play runs its full setup,
		// including the saved seek position when the player is not initialized.
		if (mPlayState.isPlaying())
			next(true);
		else
			play();
	}
	
	void handleTrackEnded()
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.handleTrackEnded(): Checking scrobble data due to TRACK ENDED");
		// Scrobbling runs before the next track is chosen, while NowPlaying still holds the
		// finished track.
		mNowPlaying.scrobble();
		
		// Repeat-current is checked before one-shot, so it wins if both are set. In one-shot mode
		// nothing advances; the status becomes Completed.
		if (mMediaPlaybackEngine.getShuffleMode().isRepeatCurrent())
		{
			// Single-track repeat
			playFromBeginning();
		}
		else if (mMediaPlaybackEngine.getShuffleMode().isOneShot() == false)
			next(false);
		else
		{
			MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
			transaction.setStatus(PlayStatus.Completed);
			transaction.commit();
		}
	}
    
	private void createAudioFocusListener()
	{
		// Guards against replacing the listener, since abandonAudioFocus needs the instance that
		// was registered.
		if (mAudioFocusListener == null)
        {
        	mAudioFocusListener = 
			 new AudioManager.OnAudioFocusChangeListener() 
			 {
				public void onAudioFocusChange(int focusChange) 
				{
					switch(focusChange)
					{
						case AudioManager.AUDIOFOCUS_GAIN:
							CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AudioFocus: received AUDIOFOCUS_GAIN");
							// Ducking is undone first. Playback resumes with a fade-in only when
							// paused and removePauseType returns true for TransientLossOfFocus.
							mPlayer.stopVolumeDuck();
                            mHaveAudioFocus = true;
                            
                            if (mPlayState.isPaused() && mPlayState.removePauseType(PauseType.TransientLossOfFocus) )
                            	mPlayer.startAndFadeIn();

                        	break;
						case AudioManager.AUDIOFOCUS_LOSS:
							CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AudioFocus: received AUDIOFOCUS_LOSS");
							mHaveAudioFocus = false;
							// Permanent loss commits a Stopped status rather than a pause.
							stop();
							break;
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
							// Only a User pause clears mHaveAudioFocus, so the flag stays true
							// here. The TransientLossOfFocus type lets the GAIN branch tell this
							// pause apart.
							pause(PauseType.TransientLossOfFocus);
							break;
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
							// Playback is not paused. The duck is undone in the GAIN branch.
							mPlayer.startVolumeDuck();
							break;
						default:
							CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Unknown audio focus change code");
					}
				}
			};			 
        }
	}
	
	private boolean requestAudioFocus()
	{
		boolean success = true;
		// When the flag is already set, the call returns true without asking the system. A denied
		// request returns false, and play, prev, next and the URI path then do nothing.
		if (mHaveAudioFocus == false)
		{
	        int result = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	        {
				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.requestAudioFocus(): AUDIOFOCUS_REQUEST_GRANTED");
	        	mHaveAudioFocus = true;
	        }
	        else
	        	success = false;
		}
		
		return success;
	}

	public void play()
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.play(), initialized=" + mPlayer.isInitialized());
		if (requestAudioFocus())
		{
			NowPlayingList nowPlayingList = mNowPlaying.getList();
			
			MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
            // With no initialized player and an empty queue, shuffle mode 2 is set on this
            // transaction. If the list is still empty afterwards, the method returns without
            // committing, so the transaction is dropped.
            if (!mPlayer.isInitialized() && nowPlayingList.isEmpty()) 
            {
            	// Nothing queued, so fall back to the infinite playlist (shuffle mode 2)
            	mMediaPlaybackEngine.getShuffleMode().setShuffleMode(transaction, 2);
	            if (nowPlayingList.isEmpty()) 
	            	return;
            } 
            else if (!mPlayer.isInitialized() && nowPlayingList.getQueuePosition() >= 0) 
            {
                // Resume from the saved seek position
                transaction.setSeekPosition(mMediaPlaybackEngine.getSavedSeekPos());
            }
            
            // Reads the list's current position, not one set on this transaction. For example, -1
            // becomes 0.
            if (nowPlayingList.getQueuePosition() < 0) 
            {
            	// No track selected yet, so start at the first one
            	transaction.setQueuePosition(0);
            }
			
            transaction.setStatus(PlayStatus.Playing);
            transaction.commit();
		}
	}

	/**
	 * Shared by single-track repeat, next in one-shot mode, and prev past the time threshold.
	 */
	void playFromBeginning()
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.playFromBeginning()");
		MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
		transaction.setSeekPosition(0);
		transaction.setStatus(PlayStatus.Playing);
		transaction.commit();
	}
	
	public void stop()
	{          
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.stop()");
		MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
		transaction.setStatus(PlayStatus.Stopped);
		transaction.commit();
	}
	
	public void clearQueue(boolean persist)
	{                      
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.clearQueue()");
		// stop commits its own transaction before the list is cleared. The queue reset then
		// follows in a second transaction.
		stop();
		mNowPlaying.getList().clear();
		MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
		transaction.setQueuePosition(-1);
		transaction.setQueueListChanged();
		// A non-persistent clear skips saving both state and queue, and switches to one-shot mode.
		if (persist == false)
		{
			transaction.setSkipSaveState();
			transaction.setSkipSaveQueue();
			mMediaPlaybackEngine.getShuffleMode().setOneShotMode(true);
		}
		transaction.commit();
	}

	public void pause()
	{
		pause(PauseType.User);
	}
	
	public void pause(PauseType type)
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.pause()");
		
		if (PauseType.User == type)
			mHaveAudioFocus = false;
		
		// No-op when not playing, apart from the focus flag being cleared for a User pause.
		if (mPlayState.isPlaying())
		{
			MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
			transaction.setPaused(type);
			transaction.commit();
		}
	}
	
	public void prev()
	{
		if (requestAudioFocus())
		{
			// If we're more than 2 seconds into the song, seek to zero. Otherwise, jump to previous song
			if (mNowPlaying.getList().isEmpty())
				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController: No play queue");
			else
				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.prev()");
				
			// In one-shot mode this always restarts the track. Otherwise, position() 1500 selects
			// the previous track and 2500 restarts the current one, with 2000 still counting as
			// previous.
			if (mMediaPlaybackEngine.getShuffleMode().isOneShot() == false && mNowPlaying.position() <= 2000) 
			{
				MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
				mMediaPlaybackEngine.getShuffleMode().selectPreviousTrack(transaction);
				transaction.setStatus(PlayStatus.Playing);
				transaction.commit();
			} 
			else 
			{
				// Start song from the beginning
				playFromBeginning();
			}
		}
	}

	public void next(boolean force)
	{
		if (requestAudioFocus())
		{
			// An empty queue only logs; no transaction is committed.
			if (mNowPlaying.getList().isEmpty())
				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.next(): No play queue");
			else
			{	
				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.next()");
				
				if (mMediaPlaybackEngine.getShuffleMode().isOneShot())
					playFromBeginning();
				else
				{
					MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
					// The force flag is passed through to ShuffleMode, which chooses the track. No
					// status is set here.
					mMediaPlaybackEngine.getShuffleMode().selectNextTrack(transaction, force);
					transaction.commit();
				}
			}
		}
	}
	
	public void setQueuePosition(int position)
	{
		MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        transaction.setQueuePosition(position);
        transaction.setStatus(PlayStatus.Playing);
        transaction.commit();

        
		// The infinite playlist is updated in a second transaction, after the jump to the new
		// position has been committed.
		if (mMediaPlaybackEngine.getShuffleMode().getShuffleMode() == 2) 
		{
			MediaPlayerTransaction playlistTransaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
			mMediaPlaybackEngine.getShuffleMode().updateInfinitePlaylist(playlistTransaction);
			playlistTransaction.commit();
		}
	}
	
	public void seekTo(int position)
	{
		// Changes only the seek position; the play status is left as it is.
		MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
		transaction.setSeekPosition(position);
		transaction.commit();
	}

	public void finishSeeking()
	{
		mMediaPlaybackEngine.getMediaPlayer().finishSeeking();
	}
	
	public void doResume(PauseType type)
	{
		// play, which re-requests focus, runs only if the player is paused and removePauseType
		// returns true for this type.
		if (mPlayState.isPaused())
		{
			if (mPlayState.removePauseType(type))
				play();
		}
	}
	

    
    public void openAndPlay(final long[] list, final int position) 
    {
    	MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
    	
		ShuffleMode shuffleMode = mMediaPlaybackEngine.getShuffleMode();
		// The infinite playlist is switched off before the queue is compared or replaced.
		shuffleMode.disableInfinitePlaylist();
		
		NowPlayingList nowPlayingList = mMediaPlaybackEngine.getNowPlaying().getList();		
		// Compares the queue by content. A matching list keeps the queue, and only the position
		// and status change.
		boolean sameList = Arrays.equals(list, nowPlayingList.getQueue());
		if (sameList == false)
		{
			nowPlayingList.clear();
			nowPlayingList.addToPlayList(transaction, list, 0);			
		}
			
		// A negative position picks the start track from the shuffle mode. Mode 1 uses
		// shuffleMode.getRandom(); any other mode starts at 0.
		if (position >= 0)
			transaction.setQueuePosition(position);
		else
		{
			if (shuffleMode.getShuffleMode() == 1)
				transaction.setQueuePosition(shuffleMode.getRandom());
			else
				transaction.setQueuePosition(0);
		}

		transaction.setStatus(PlayStatus.Playing);
        transaction.commit();
    }
    
    /**
     * @param uri The source of the file
     */
    public void openAndPlay(Uri uri) 
    {
        if (uri != null) 
        {
            String mFileToPlay = null;
            String scheme = uri.getScheme();
            // A file URI plays its path, and any other scheme plays the full URI string.
            if ("file".equals(scheme)) 
            	mFileToPlay = uri.getPath();
            else 
                mFileToPlay = uri.toString();
            
        	if (mFileToPlay != null)
        	{
        		boolean remote_file = false;
	            if (!"content".equals(scheme)
	                    || !MediaStore.AUTHORITY.equals(uri.getAuthority())) 
	            {
	            	remote_file = true;
	            }
	
	            if (remote_file)
	            {
	            	// Only clear the queue for files outside the media store
	            	mMediaPlaybackEngine.getNowPlaying().getList().clear();
	            }
	            
	            // The current track is stopped before the new file is opened.
	            stop();
	            
	            mNowPlaying.openLocalFile(mFileToPlay);
	            
	            // One-shot mode is set even if the focus request that follows is denied.
	            mMediaPlaybackEngine.getShuffleMode().setOneShotMode(true);
				if (requestAudioFocus())
				{
					
					MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
					transaction.setStatus(PlayStatus.Playing);
					transaction.setQueueListChanged();
					
					
					TrackInfo newTrackInfo = mNowPlaying.getTrackInfo();
					// When the opened file has a non-negative track id, it is inserted into the
					// queue at the current queue position in the same transaction. Otherwise only
					// the status and the list-changed flag are committed.
					if (newTrackInfo != null && newTrackInfo.getTrackId() >= 0)
					{
						long playlist[] = { newTrackInfo.getTrackId() };
						int queuePosition = mMediaPlaybackEngine.getNowPlaying().getList().getQueuePosition();
						mMediaPlaybackEngine.getNowPlaying().getList().addToPlayList(transaction, playlist, queuePosition);
					}
					
					transaction.commit();
				}
			}
        }
    }

	
    public void enqueue(final long[] list, final int action) 
    {
    	NowPlayingList nowPlayingList = mNowPlaying.getList();
    	
    	MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
    	
        // Action 2 inserts right after the current track; any other action appends to the end.
        if (action == 2) 
            nowPlayingList.addToPlayList(transaction, list, nowPlayingList.getQueuePosition() + 1);
        else 
            nowPlayingList.addToPlayList(transaction, list, nowPlayingList.size());

        // Action 1 jumps to the first added track, computed as size() minus list.length. For
        // example, adding 3 tracks when size() then reads 8 gives position 5.
        if (action == 1) 
            transaction.setQueuePosition(nowPlayingList.size() - list.length);
        else 
        {
            // For other actions, the position changes only when none is selected, and then it
            // becomes 0.
            if (nowPlayingList.getQueuePosition() < 0)
                transaction.setQueuePosition(0);
        }
        
        transaction.setPlayNewQueuePosition(true);
        transaction.commit();
    }
    
    /**
     * Removes every occurrence of the given track from the play list.
     * @param id The id of the track to be removed
     * @return the number of tracks deleted
     */
    public int removeTrack(long id) 
    {
    	MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);        
        // The removal and the infinite-playlist refresh share one transaction, so they commit
        // together.
        int numremoved = mMediaPlaybackEngine.getNowPlaying().getList().removeTrack(transaction, id);
        
        transaction.setPlayNewQueuePosition(true);
        mMediaPlaybackEngine.getShuffleMode().updateInfinitePlaylist(transaction);
        transaction.commit();
        
        return numremoved;
    }

    /**
     * Removes the range of tracks specified from the play list. If a file within the range is
     * the file currently being played, playback will move to the next file after the
     * range.
     * @param first The first file to be removed
     * @param last The last file to be removed
     * @return the number of tracks deleted
     */
    public int removeTracks(int first, int last) 
    {
    	MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        int numremoved = mMediaPlaybackEngine.getNowPlaying().getList().removeTracks(transaction, first, last);
        
        transaction.setPlayNewQueuePosition(true);
        mMediaPlaybackEngine.getShuffleMode().updateInfinitePlaylist(transaction);
        transaction.commit();
        
        return numremoved;
    }

    /**
     * Moves an item in the queue from one position to another.
     * @param from The position to move the item from
     * @param to The position to move the item to
     */
    public void moveQueueItem(int from, int to)
    {
        // The null transaction means nothing is committed. The queue is saved directly afterwards.
        mMediaPlaybackEngine.getNowPlaying().getList().moveQueueItem(null, from, to);
        mMediaPlaybackEngine.saveQueueList();
    }


	public void toggleInfinitePlaylist() 
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.toggleInfinitePlaylist()");
		
		ShuffleMode shuffleMode = mMediaPlaybackEngine.getShuffleMode();
		MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
		
		// Turning mode 2 off restores the previous shuffle mode without touching the play status.
		// Turning it on also sets Playing.
		if (shuffleMode.getShuffleMode() == 2)
		{
			shuffleMode.setShuffleMode(transaction, shuffleMode.getPrevShuffleMode());
			CarTunesApp.getApplication(mContext).showToast(R.string.infinite_playlist_off);
		}
		else 
		{
			shuffleMode.setShuffleMode(transaction, 2);				
			CarTunesApp.getApplication(mContext).showToast(R.string.infinite_playlist_on);
			
			transaction.setStatus(PlayStatus.Playing);
		}
		
		transaction.commit();
	}

	public void enableInfinitePlaylist()
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayStateController.enableInfinitePlaylist()");
		
		MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
		// Unlike the toggle, this sets mode 2 unconditionally, even if it is already active.
		mMediaPlaybackEngine.getShuffleMode().setShuffleMode(transaction, 2);				
		
		transaction.setStatus(PlayStatus.Playing);
		transaction.commit();
		
		CarTunesApp.getApplication(mContext).showToast(R.string.infinite_playlist_on);
	}

}
