/*
 * Keeps one Last.fm session and the now-playing and scrobble state in static fields. Now-playing
 * updates go out on a new thread, and scrobbles go out through an AsyncTask that drains a shared
 * pending list. The session is built lazily from the default shared preferences, or from a
 * username and password by createSession, which writes the key and the enabled flag back;
 * deleteSessionData clears all of it. updateNowPlaying records lastNowPlaying, which scrobble
 * reuses for timestamp and duration and, together with lastScrobbleData, uses to avoid repeats.
 * getArtworkURL searches albums by name and returns the largest image of an album whose artist
 * matches.
 */
package com.selnenix.cartunes.lastfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.TrackInfo;

import de.umass.lastfm.Album;
import de.umass.lastfm.Authenticator;
import de.umass.lastfm.Caller;
import de.umass.lastfm.ImageSize;
import de.umass.lastfm.Session;
import de.umass.lastfm.Track;
import de.umass.lastfm.cache.Cache;
import de.umass.lastfm.cache.FileSystemCache;
import de.umass.lastfm.scrobble.ScrobbleData;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LastFmUtils {

	private static final String key = "YOUR_LASTFM_API_KEY";
	private static final String secret = "YOUR_LASTFM_API_SECRET";
	/**
	 * Cached session, null until getSession or createSession sets it; once set, getSession no
	 * longer reads preferences.
	 */
	private static Session mSession;
	/**
	 * Entry last sent as now playing; scrobble reuses it when the same track ends.
	 */
	private static ScrobbleData lastNowPlaying;
	/**
	 * Entry last queued for scrobbling, compared with lastNowPlaying to skip a second scrobble of
	 * it.
	 */
	private static ScrobbleData lastScrobbleData;
	/**
	 * Non-null once init has run, so it also marks the Caller as configured.
	 */
	private static String userAgent = null;
	/**
	 * Pending scrobbles, guarded by their own lock. ScrobbleTask sends what the list holds and
	 * removes those entries only when the send does not throw, so entries from a failed send, and
	 * any queued meanwhile, go out with the next one.
	 */
	private static List<ScrobbleData> scrobbleDataCache = new ArrayList<ScrobbleData>();

	/**
	 * Sets the user agent and a file-system cache on the shared Caller, only on the first call per
	 * process.
	 */
	public static void init(Context context) {
		if (userAgent==null) {
			userAgent = context.getString(R.string.title);
			Caller.getInstance().setUserAgent(userAgent);
			File cacheDir = context.getCacheDir();
			Cache cache = new FileSystemCache(cacheDir);
			Caller.getInstance().setCache(cache);
		}
	}

	/**
	 * Returns null unless scrobbling is enabled and a non-empty session key is stored.
	 */
	public static Session getSession(Context context) {
		if (mSession==null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String sessionKey = preferences.getString("lastFmSessionKey", null);
			String username = preferences.getString("scrobbleUsername", null);
			boolean scrobbleEnabled = preferences.getBoolean("scrobbleEnabled", false);
			if (scrobbleEnabled && sessionKey!=null && sessionKey.length()>0) {
				mSession = Session.createSession(key, secret, sessionKey, username, false);
			}
		}
		return mSession;
	}
	
	public static String getSessionKey(Context context) {
		Session session = getSession(context);
		if (session!=null) {
			return session.getKey();
		} else {
			return null;
		}
	}
	
	/**
	 * True only when getSession yields a session with a non-empty key.
	 */
	public static boolean isLoggedIn(Context context) {
		String sessionKey = getSessionKey(context);
		if (sessionKey!=null && sessionKey.length()>0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Makes a blocking network call; empty credentials clear the session, and a thrown error is
	 * only logged, leaving mSession as it was.
	 */
	public static void createSession(Context context, String username, String password) {
		String sessionKey = null;
		if (username!=null && username.length()>0 && password!=null && password.length()>0) {
			try {
				init(context);
				mSession = Authenticator.getMobileSession(username, password, key, secret);
			} catch (Throwable t) {
				Log.i(CarTunesApp.TAG, "", t);
			}
		} else {
			mSession = null;
		}
		if (mSession!=null) {
			sessionKey = mSession.getKey();
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = preferences.edit();
		prefEdit.putString("lastFmSessionKey", sessionKey);
		// The enabled flag follows whether a key was obtained, so a failed login stores a null key
		// and disables scrobbling.
		prefEdit.putBoolean("scrobbleEnabled", sessionKey!=null && sessionKey.length()!=0);
		prefEdit.commit();
	}
	
	/**
	 * Also drops pending scrobbles and the now-playing and scrobble history.
	 */
	public static void deleteSessionData(Context context) {
		mSession = null;
		synchronized (scrobbleDataCache) {
			scrobbleDataCache.clear();
		}
		lastNowPlaying = null;
		lastScrobbleData = null;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = preferences.edit();
		prefEdit.remove("lastFmSessionKey");
		prefEdit.putBoolean("scrobbleEnabled", false);
		prefEdit.commit();
	}
	
	/**
	 * Tried in order, largest first; the first non-null URL wins.
	 */
	final static ImageSize[] LARGE_SIZES = {ImageSize.MEGA, ImageSize.HUGE, ImageSize.EXTRALARGE, ImageSize.LARGE, ImageSize.LARGESQUARE, ImageSize.ORIGINAL};
	
	/**
	 * Returns null for empty names, disabled downloads or a failed search, and throws when the
	 * search finds nothing or no matching album has a URL that parses.
	 */
	public synchronized static URL getArtworkURL(Context context, String artistName, String albumName) throws NoResultsFoundException {
		URL result = null;
		if (albumName == null || artistName == null || albumName.length() == 0 || artistName.length() == 0) {
			return result;
		}
		
		init(context);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean downloadAlbumArt = preferences.getBoolean("downloadAlbumArt", true);
		if (!downloadAlbumArt) {
			return result;
		}
		
		String urlTxt = null;
		// Only the artist is matched, ignoring case and surrounding spaces: " The Band " matches
		// an album by "the band".
		final String artistL = artistName.toLowerCase().trim();
		String artist;
		final Collection<Album> collection;
		try {
			// The album name only drives the search, and results are not filtered by it.
			collection = Album.search(albumName, key);
		} catch (Throwable t) {
			Log.i(CarTunesApp.TAG, "Could not retrieve album art from Last.fm", t);
			return result;
		}
		CarTunesApp.log(LogLevel.VERBOSE, "LastFMUtils.getArtwork() for " + albumName);		
		
		if (collection==null || collection.size()==0) {
			throw new NoResultsFoundException();
		}
		for (Album a : collection) {
			if (a.getArtist()!=null) {
				artist = a.getArtist().toLowerCase().trim();
			} else {
				artist = null;
			}
			if (artistL!=null && artistL.equals(artist)) {
				for(ImageSize size : LARGE_SIZES) {
					urlTxt = a.getImageURL(size);
					if (urlTxt!=null) {
						break;
					}
				}
			}
			if (urlTxt==null || urlTxt.length()==0) {
				continue;
			} else {
				URL url;
				try {
					url = new URL(urlTxt);
					return url;
				} catch (MalformedURLException e) {
					Log.w(CarTunesApp.TAG, "", e);
				}
			}
		}
		throw new NoResultsFoundException();
	}

	/**
	 * Skips tracks with a negative id; duration goes from milliseconds to seconds, so 245000
	 * becomes 245.
	 */
	public static void updateNowPlaying(final Context context, TrackInfo item) {
		if (item==null || item.getTrackId()<0) {
			return;
		}
		final Session session = getSession(context);
		final  String artist = item.getArtistDisplayName();
		final String album = item.getAlbumDisplayName();
		final String track = item.getTrackName();
		final int duration = (int) (item.getDuration()/1000);
		if (session!=null) {
			// Example: the same track arrives again 100 s after it was sent and its duration is
			// 245, so it is skipped; at 245 s or later it is sent again as a new play.
			if (lastNowPlaying!=null && isSameTrack(lastNowPlaying, artist, album, track)) {
				if (scrobbleDataAge(lastNowPlaying)<duration) {
					CarTunesApp.log(LogLevel.VERBOSE, "Skipping updateNowPlaying because it is the same track that was just sent!");
					return;
				}
			}
			CarTunesApp.log(LogLevel.VERBOSE, "Sending Last.fm->updateNowPlaying for %s, %s, duration=%d", artist, track, duration);
			final ScrobbleData data = createScrobbleData(artist, album, track);
			data.setDuration(duration);
			// Set here, before the call and even when it fails, so a scrobble or update that comes
			// meanwhile sees this entry, and scrobble can reuse its timestamp and duration.
			lastNowPlaying = data;
			// Keeps the network call off the caller's thread; failures are only logged.
			Thread thread = new Thread() {
				public void run() {
					try {
						Track.updateNowPlaying(data, session);
					} catch (Throwable t) {
						Log.i(CarTunesApp.TAG, "", t);
					}
				}
			};
			thread.start();
		} else {
			CarTunesApp.log(LogLevel.VERBOSE, "Last.fm disabled: Not sending updateNowPlaying for %s, %s", artist, track);
		}
	}

	public static void scrobble(Context context, TrackInfo item, int totalPlayTime) {
		// Passes artist and album names rather than the display names updateNowPlaying uses, so
		// lastNowPlaying is reused only when the two agree.
		scrobble(context, item.getArtistName(), item.getAlbumName(), item.getTrackName(), totalPlayTime);
	}
	
	/**
	 * Null artist and track become empty strings. Skipped when the last scrobbled entry equals the
	 * current now-playing entry of this track, so one now-playing entry is scrobbled at most once.
	 */
	public static void scrobble(Context context, String artist, String album, String track, int totalPlayTime) {
		if (artist==null) {
			artist = "";
		}
		if (track==null) {
			track = "";
		}
		if (lastScrobbleData!=null && lastNowPlaying!=null && lastScrobbleData.equals(lastNowPlaying)
				&& isSameTrack(lastNowPlaying, artist, album, track)) {
			CarTunesApp.log(LogLevel.VERBOSE, "Skipping scrobble because it has already been scrobbled.");
			return;
		}
		final Session session = getSession(context);
		if (session!=null) {
			CarTunesApp.log(LogLevel.VERBOSE, "Checking scrobble for %s, %s, %s, playTime=%d", artist, album, track, totalPlayTime);
			ScrobbleData scrobbleData;
			// Reusing the now-playing entry keeps its start timestamp. Example: duration 245 gives
			// halfDuration 122, so a playTime of 100 is skipped; with duration 0 the scrobble is
			// always queued.
			if (lastNowPlaying!=null && isSameTrack(lastNowPlaying, artist, album, track)) {
				scrobbleData = lastNowPlaying;
				int halfDuration = scrobbleData.getDuration()/2;
				if (scrobbleData.getDuration()>0 && totalPlayTime<halfDuration) {
					CarTunesApp.log(LogLevel.VERBOSE, "Last.fm scrobble: Skipped because playtime=%d, halfDuration=%d", totalPlayTime, halfDuration);
					return;
				}
			} else {
				scrobbleData = createScrobbleData(artist, album, track);
			}
			// Set before sending, so a repeat call for this now-playing entry hits the skip check
			// above.
			lastScrobbleData = scrobbleData;
			synchronized (scrobbleDataCache) {
				scrobbleDataCache.add(scrobbleData);
			}
			CarTunesApp.log(LogLevel.VERBOSE, "Scrobble data SENT for %s, %s", artist, track);
			// Each scrobble starts a new task, and that task sends everything still pending.
			ScrobbleTask mBackgroundTask = new ScrobbleTask(session);
			mBackgroundTask.execute();
		} else {			
			CarTunesApp.log(LogLevel.VERBOSE, "Last.fm disabled: Not sending scrobble data for %s, %s", artist, track);
		}
	}
	
	public static ScrobbleData createScrobbleData(String artist, String album, String track) {
		if (artist==null) {
			artist = "";
		}
		if (track==null) {
			track = "";
		}
		// Uses the current time, so an entry made here marks when the scrobble happened, not when
		// the track started.
		int timestamp = getTimestamp();
		ScrobbleData scrobbleData = new ScrobbleData(artist, track, timestamp);
		scrobbleData.setAlbum(album);
		return scrobbleData;
	}
	
	/**
	 * Seconds since the entry's timestamp, or -1 for null.
	 */
	public static int scrobbleDataAge(ScrobbleData src) {
		int result = -1;
		if (src==null) {
			return result;
		}
		result = getTimestamp() - src.getTimestamp();
		return result;
	}
	
	/**
	 * Unix time in seconds, truncated to int.
	 */
	public static int getTimestamp() {
		long currentTime = System.currentTimeMillis();
		return (int) (currentTime / 1000);
	}
	
	/**
	 * A null album never matches, so a track without an album is never skipped by updateNowPlaying
	 * and is never reused by scrobble.
	 */
	public static boolean isSameTrack(ScrobbleData src, String artist, String album, String track) {
		return (src!=null && artist!=null && track!=null 
			&& src.getArtist()!=null && (src.getArtist().equals(artist)) 
			&& src.getAlbum()!=null && (src.getAlbum().equals(album)) 
			&& src.getTrack()!=null && (src.getTrack().equals(track)));
	}

	public static class NoResultsFoundException extends Exception {
		private static final long serialVersionUID = 1L;
	}	

	/**
	 * Sends the pending scrobbles with the session it was created with.
	 */
	private static class ScrobbleTask extends AsyncTask<Void, Void, Void> {
		
		Session mSession;

		public ScrobbleTask(Session session) {
			mSession = session;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The snapshot is copied under the lock, so the lock is not held during the network
			// call; removeAll then drops only entries equal to those sent.
			try {
				List<ScrobbleData> sending;
				synchronized (scrobbleDataCache) {
					sending = new ArrayList<ScrobbleData>(scrobbleDataCache);
				}
				Track.scrobble(sending, mSession);
				synchronized (scrobbleDataCache) {
					scrobbleDataCache.removeAll(sending);
				}
			} catch (Throwable t) {
				CarTunesApp.log(LogLevel.DEBUG, "", t);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(URL result) {
		}		
		
	}
	
}
