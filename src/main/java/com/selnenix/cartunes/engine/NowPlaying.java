package com.selnenix.cartunes.engine;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.lastfm.LastFmUtils;

/**
 * The track loaded into the player, and the queue it came from.
 */
public class NowPlaying {

	private static final String[] TRACK_COLUMNS = {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media.YEAR,
			MediaStore.Audio.Media.DURATION
	};

	private Context mContext;
	private MediaPlayerManager mPlayer;
	private NowPlayingList mList = new NowPlayingList();
	/**
	 * null while no track is loaded.
	 */
	private TrackInfo mTrackInfo;

	NowPlaying(Context context, MediaPlaybackEngine mediaPlaybackEngine, MediaPlayerManager player) {
		mContext = context;
		mPlayer = player;
	}

	void destroy() {
		mTrackInfo = null;
	}

	public NowPlayingList getList() {
		return mList;
	}

	public TrackInfo getTrackInfo() {
		return mTrackInfo;
	}

	/**
	 * @return the play position in ms, or -1 while no track is loaded
	 */
	public long position() {
		return mPlayer.position();
	}

	/**
	 * Hands the track to Last.fm with the time it was actually played.
	 */
	public void scrobble() {
		if (mTrackInfo != null) {
			LastFmUtils.scrobble(mContext, mTrackInfo, (int) (mPlayer.getTotalPlayTime() / 1000));
		}
	}

	/**
	 * Loads the queue's track at this position; -1 unloads the player.
	 */
	void open(int queuePosition) {
		if (queuePosition < 0) {
			mTrackInfo = null;
			mPlayer.stop();
			return;
		}
		long id = mList.getTrackId(queuePosition);
		load(MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
				MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null), null);
	}

	/**
	 * Loads the current track again, or the track at the queue position when none is loaded.
	 */
	void reopen() {
		if (mTrackInfo != null) {
			openLocalFile(mTrackInfo.getPath());
		} else {
			open(mList.getQueuePosition());
		}
	}

	/**
	 * Loads a file path or content URI, which need not be in the queue. The track id is the media
	 * store id when the media store knows the file, else -1.
	 */
	public void openLocalFile(String path) {
		Cursor cursor;
		if (path.startsWith("content://")) {
			cursor = MusicUtils.query(mContext, Uri.parse(path), TRACK_COLUMNS, null, null, null);
		} else {
			cursor = MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
					MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
		}
		load(cursor, path);
	}

	/**
	 * Fills the track info from the cursor's first row and opens its file. Without a row the
	 * track is only known by path (null path: nothing is loaded).
	 */
	private void load(Cursor cursor, String path) {
		TrackInfo trackInfo = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				trackInfo = new TrackInfo();
				trackInfo.setTrackId(cursor.getLong(0));
				trackInfo.setPath(cursor.getString(1));
				trackInfo.setArtist(mContext.getResources(), cursor.getString(2));
				trackInfo.setAlbum(mContext.getResources(), cursor.getString(3), cursor.getLong(5), cursor.getLong(6));
				trackInfo.setTrack(cursor.getString(4));
				// The media store keeps the disc number in the thousands.
				trackInfo.setTrackNum(cursor.getInt(7) % 1000);
				trackInfo.setDiscNum(cursor.getInt(7) / 1000);
				trackInfo.setYear(cursor.getInt(8));
				trackInfo.setDatabaseDuration(cursor.getLong(9));
			}
			cursor.close();
		}
		if (trackInfo == null && path != null) {
			trackInfo = new TrackInfo();
			trackInfo.setPath(path);
			trackInfo.setTrack(Uri.parse(path).getLastPathSegment());
		}
		mTrackInfo = trackInfo;
		if (trackInfo == null) {
			mPlayer.stop();
		} else {
			// A content URI that the media store answered plays from the URI it was given.
			mPlayer.setDataSource(path != null ? path : trackInfo.getPath());
			trackInfo.setPlayerDuration(mPlayer.duration());
		}
	}
}
