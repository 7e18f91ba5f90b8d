/*
 * Turns a list of speech-recognition alternatives into playback or an equalizer change.
 * executeSearchAlgorithm runs eight passes from strict to loose, first on the top alternative and
 * then on the rest. Each pass tries categories in a fixed order and stops at the first search that
 * reports success. A keyword starting with a digit code limits which categories are tried.
 * createWhereClause builds LIKE clauses with bound arguments for the MediaStore queries. The
 * search methods hand any hit to the MediaPlayerConnection, and setEqualizerPreset matches
 * normalized preset names instead of querying.
 */
package com.selnenix.cartunes.voice;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.data.CustomDatabaseManager;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.utils.EqualizerManager;
import com.selnenix.cartunes.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchUtils {
	
	/**
	 * Receives every play and equalizer request. mContext supplies queries and string resources.
	 */
	MediaPlayerConnection mServiceController;
	Context mContext;
	
	//Media types
	public final static String SEARCH_ANY = "0";
    public final static String SEARCH_ARTIST = "1";
    public final static String SEARCH_ALBUM = "2";
    public final static String SEARCH_TITLE = "3";
    public final static String SEARCH_PLAYLIST = "4";
    public final static String SEARCH_GENRE = "5";
    /**
     * The keywords below begin with one of these digit codes followed by a spoken phrase, e.g.
     * "1play artist" maps to SEARCH_ARTIST. Within each group, longer phrases are listed before
     * the shorter ones they begin with.
     */
    public final static String SEARCH_EQ = "6";
    
    //Keywords for selecting a media type
    public static final String[] keywords = {
  	"3play song", "3play track", "3play file", "3play mp3", //Song
  	"1play artist", "1play band", //artist
  	"2play album", //album
  	"4play playlist", //playlist
  	"5play genre", "5play category",  "5play style", //Genre
  	"3song", "3track","3file", "3mp3", //Song
  	"1artist", "1band", //artist
  	"2album", //album
  	"4playlist", //playlist
  	"5genre", "5category",  "5style", //Genre
  	"0play", "0listen to", //General
  	"6set eq to", "6set e q to", //EQ
  	"6set e q 2", "6set equalizer to", "6set equalizer 2", //EQ
  	"6set equalizer", "6set eq", "6set e q", //EQ
  	"6use preset", "6set preset", //EQ
  	"6equalizer", "6preset", "6eq", "6e q" //EQ
  };
  
    public SearchUtils(Context context, MediaPlayerConnection controller) {
    	mContext = context;
    	mServiceController =controller;
    }
	
	//Execute a search
	public boolean executeSearchAlgorithm(Activity activity, Handler handler, ArrayList<String> matches, String keyword) {
		Context context = activity.getApplicationContext();
		boolean playing = false;
		
		//What we think they wanted to play
		ArrayList<String> bestMatch = new ArrayList<String>();
		// Moves the top alternative out of the caller's list, so the "all results" passes see only
		// the remaining ones. matches must be non-empty here.
		bestMatch.add(matches.remove(0));
		
		ArrayList<String> passMatches = null;
		MatchType matchType = null;
		boolean doKeyMatch = false;
		String status = null;	
		
    	CustomDatabaseManager db = new CustomDatabaseManager(context);
        try{
        	// A failed open is only reported, and the loop still runs.
        	db.open();
        }
        catch(SQLiteException e) {
        	CarTunesApp.sendException(e);
        }
			
		//Different ways to search the results
		//Attempt an exact match on the best result first,
		//Then expand out to the entire list, then use partial matches
		for(int i = 0; i < 8; i++)
			 {				
			// The pass table never sets doKeyMatch. Passes 0, 3 and 6 use only the top
			// alternative; passes 2, 4, 5 and 7 use the remaining list; pass 1 uses the top
			// alternative.
			switch(i) {
			//0 EXACT_MATCH on 1
			case 0: {
				passMatches = bestMatch;
				matchType = MatchType.EXACT_MATCH;
				doKeyMatch = false;
				status = "Checking Exact Match on #1";
				break;
			}
			//1 EXACT_MATCH on exact normalized string for 1
			case 1: {
				passMatches = bestMatch;
				matchType = MatchType.EXACT_MATCH;
				doKeyMatch = false;
				status = "Checking Normalized Results on #1";
				break;
			}
			//2 EXACT_MATCH on exact normalizedstring for matches list
			case 2: {
				passMatches = matches;
				matchType = MatchType.EXACT_MATCH;
				doKeyMatch = false;
				status = "Checking Normalized Results on All Voice Results";
				break;
			}
			//3 WORD_MATCH on 1
			case 3: {
				passMatches = bestMatch;
				matchType = MatchType.WORD_MATCH;
				doKeyMatch = false;
				status = "Checking Word Match on #1";
				break;
			}
			//4 EXACT_MATCH on matches list
			case 4: {
				passMatches = matches;
				matchType = MatchType.EXACT_MATCH;
				doKeyMatch = false;
				status = "Checking Exact Match on All Voice Results";
				break;
			}
			//5 WORD_MATCH on matches list
			case 5: {
				passMatches = matches;
				matchType = MatchType.WORD_MATCH;
				doKeyMatch = false;
				status = "Checking Word Match on All Voice Results";
				break;
			}
			//6 PARTIAL_MATCH on 1
			case 6: {
				passMatches = bestMatch;
				matchType = MatchType.PARTIAL_MATCH;
				doKeyMatch = false;
				status = "Checking Partial Match on #1";
				break;
			}
			//7 PARTIAL_MATCH on matches list
			case 7: {
				passMatches = matches;
				matchType = MatchType.PARTIAL_MATCH;
				doKeyMatch = false;
				status = "Checking Partial Match on All Voice Results";
				break;
			}
			}
			
			//If activity is dead, don't try anymore
			if(activity != null && activity.isFinishing())
				break;
			// Passes over an empty list are skipped. With a single recognition result, passes 2,
			// 4, 5 and 7 do nothing.
			if(passMatches != null && passMatches.size() != 0) {
				CarTunesApp.log(LogLevel.VERBOSE,status);
				
				// Passes 1 and 2 search only the custom database for artist, album and title, and
				// never reach playlists, genres or the equalizer.
				if(i==1 || i==2)
				{
					// A null keyword tries every media category. A keyword such as "2album"
					// restricts the search to SEARCH_ALBUM.
					if(keyword == null || keyword.startsWith(SEARCH_ARTIST))
					{
						if(!playing)
							playing = DatabaseUtils.searchCustomMediaDatabase(this, db, passMatches, DatabaseRowNormalized.Type.ARTIST);
					}
					if(keyword == null || keyword.startsWith(SEARCH_ALBUM))
					{
						if(!playing)
							playing = DatabaseUtils.searchCustomMediaDatabase(this, db, passMatches, DatabaseRowNormalized.Type.ALBUM);
					}
					if(keyword == null || keyword.startsWith(SEARCH_TITLE))
					{
						if(!playing)
							playing = DatabaseUtils.searchCustomMediaDatabase(this, db, passMatches, DatabaseRowNormalized.Type.TITLE);
					}
				}
				else
				{
					if(doKeyMatch)
					{
						if(keyword == null || keyword.startsWith(SEARCH_ARTIST))
						{
							if(!playing)
								playing = searchExactMatch(passMatches, "artist_key", matchType, doKeyMatch);
						}
						if(keyword == null || keyword.startsWith(SEARCH_ALBUM))
						{
							if(!playing)
								playing = searchExactMatch(passMatches, "album_key", matchType, doKeyMatch);
						}
						if(keyword == null || keyword.startsWith(SEARCH_TITLE))
						{
							if(!playing)
								playing = searchExactMatch(passMatches, "title_key", matchType, doKeyMatch);
						}
					}
					else
					{
						if(keyword == null || keyword.startsWith(SEARCH_ARTIST))
						{
							if(!playing)
								playing = searchExactMatch(passMatches, "artist", matchType, doKeyMatch);
						}
						if(keyword == null || keyword.startsWith(SEARCH_ALBUM))
						{
							if(!playing)
								playing = searchExactMatch(passMatches, "album", matchType, doKeyMatch);
						}
						if(keyword == null || keyword.startsWith(SEARCH_TITLE))
						{
							if(!playing)
								playing = searchExactMatch(passMatches, "title", matchType, doKeyMatch);
						}
						if(keyword == null || keyword.startsWith(SEARCH_PLAYLIST))
						{
							if(!playing)
								playing = searchPlaylist(passMatches, matchType);
						}
						if(keyword == null || keyword.startsWith(SEARCH_GENRE))
						{
							if(!playing)
								playing = searchGenre(passMatches, matchType);
						}
						// Unlike the other categories, the equalizer is tried only when the
						// keyword explicitly starts with SEARCH_EQ.
						if(keyword != null && keyword.startsWith(SEARCH_EQ))
						{
							if(!playing)
								playing = setEqualizerPreset(passMatches, matchType);
						}
					}	
				}
				
				// Closes the database before the early return, because the close after the loop
				// would be skipped.
				if(playing) {
					db.close();
					return playing;
				}
			}
		}
		
		db.close();
		return playing;
	}
	

	/**
	 * Fills filterWords with one bound argument per placeholder, in placeholder order. Example:
	 * column "artist", matches ["abba","ab"], WORD_MATCH. "abba" adds three placeholders with
	 * "abba %", "% abba" and "% abba %". "ab" is too short and adds one placeholder with "ab". For
	 * non-exact types, results after the fifth are dropped.
	 */
	static String createWhereClause(Collection<String> matches, String searchColumn, MatchType matchType, boolean doKeyMatch, List<String> filterWords)
{
		StringBuilder where = new StringBuilder();
		where.append(searchColumn + " != '' AND (");
		
		int size = 0;
		for(String result : matches) {
			if(size > 4 && matchType != MatchType.EXACT_MATCH) {
				break;
			}
			
			if(size >0) {
				where.append(" OR ");
			}
			
			where.append(searchColumn + " LIKE ?");
			
			//if key, normalize it
			String searchTerm  = (doKeyMatch ? MediaStore.Audio.keyFor(result) : result);
				
			if(matchType == MatchType.WORD_MATCH && searchTerm.length() > 2) {
				filterWords.add(searchTerm + " %");
				filterWords.add("% " + searchTerm);
				filterWords.add("% " + searchTerm + " %");
				where.append(" OR " + searchColumn + " LIKE ?");
				where.append(" OR " + searchColumn + " LIKE ?");
			}
			else if(matchType == MatchType.PARTIAL_MATCH && searchTerm.length() > 2) {
				filterWords.add("%" + searchTerm + "%");
			}
			else {
				filterWords.add(searchTerm);
			}
			
			size++;
		}
		
		where.append(")");
		return where.toString();
	}
	
	/**
	 * Plays every row that matches, starting at the first in artist-key, album-key and track
	 * order. Returns true once any row exists, even when playAll throws a NullPointerException
	 * that is only reported.
	 */
	public boolean searchExactMatch(Collection<String> matches, String searchColumn, MatchType matchType, boolean doKeyMatch) {
		Cursor cursor = null;
		
		try {			
			List<String> filterWords = new ArrayList<String>();
			String whereclause = createWhereClause(matches, searchColumn, matchType, doKeyMatch, filterWords);
			
			// Empty input means no arguments, so the method returns before any query runs.
			if(filterWords.size() <= 0)
				return false;
			
			String orderclause = MediaStore.Audio.Artists.ARTIST_KEY + ", " + MediaStore.Audio.Albums.ALBUM_KEY + ", " + MediaStore.Audio.Media.TRACK;
			
			// search
			String[] cols = new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
					MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM };
			
			String[] sampleArray = new String[0];
			
			cursor = MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, whereclause, filterWords.toArray(sampleArray), orderclause);       
			
			if (cursor == null || cursor.getCount() <= 0)
				return false;
			else {
		    	CarTunesApp.log(LogLevel.VERBOSE, "******** found match for " + filterWords.toString());
				
				try {
					//Start playing
		            mServiceController.playAll(mContext, cursor, 0);
		        } catch (NullPointerException ex) {
		        	CarTunesApp.sendException(ex);
		        }
				
				//Finished!
		        return true;
			}
		}
		catch (IllegalStateException e) {
			// An IllegalStateException from the query is logged and treated as no match.
			Log.e(CarTunesApp.TAG,  "", e);
			return false;
		}
		finally {
			//Close the cursor
			if(cursor != null)
				cursor.close();
		}
	}
	
	public boolean searchPlaylist(Collection<String> matches, MatchType matchType) {	
		CarTunesApp.log(LogLevel.VERBOSE, "searchPlaylist");
		Cursor playlistResult = null;
		
		//If we are trying to play "Recently Added"
		String recentlyAdded = mContext.getString(R.string.recentlyadded);
		if(recentlyAdded != null && recentlyAdded.length() > 0) {
			recentlyAdded = recentlyAdded.toLowerCase();
			
			//Allow an edit distance of a quarter of the name's length
			int acceptableLevenshteinDistance = recentlyAdded.length() / 4;
			
			for(String result : matches) {
				if(recentlyAdded.equals(result) || StringUtils.getLevenshteinDistance(recentlyAdded, result, acceptableLevenshteinDistance) >= 0) {
					mServiceController.playRecentlyAdded(mContext);
					return true;
				}
			}
		}
		
		List<String> filterWords = new ArrayList<String>();
		String whereClause = createWhereClause(matches, MediaStore.Audio.Playlists.NAME, matchType, false, filterWords);
		String orderClause = MediaStore.Audio.Playlists.NAME;
		
		// search
		String[] cols = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
		
		String[] sampleArray = new String[0];
		
		playlistResult = MusicUtils.query(mContext,MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cols, whereClause, filterWords.toArray(sampleArray), orderClause); 
		
		try {			
			// Only the first playlist in name order is played.
			if (playlistResult != null && playlistResult.moveToNext()) {
				Log.d(VoiceSearch.class.getName(), "found playlist: " + playlistResult.getString(1));
				
				mServiceController.playPlaylist(mContext, playlistResult.getLong(0));
				return true;
			}
		}
		finally {
			//Close the cursor
			if(playlistResult != null)
				playlistResult.close();
		}
		
		return false;
	}
	
	public boolean searchGenre(Collection<String> matches, MatchType matchType) {	
		CarTunesApp.log(LogLevel.VERBOSE, "searchGenre");
		Cursor genreResult = null;
		
		List<String> filterWords = new ArrayList<String>();
		String where = createWhereClause(matches, MediaStore.Audio.Genres.NAME, matchType, false, filterWords);
		String orderClause = MediaStore.Audio.Genres.NAME;
		
		// search
		String[] cols = new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
		
		String[] sampleArray = new String[0];
		
		genreResult = MusicUtils.query(mContext, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, cols, where, filterWords.toArray(sampleArray), orderClause); 
		
		try {			
			// Only the first genre in name order is played.
			if (genreResult != null && genreResult.moveToNext()) {
				Log.d(VoiceSearch.class.getName(), "found genre: " + genreResult.getString(1));
				
				mServiceController.playGenre(mContext, genreResult.getLong(0));;
				return true;
			}
		}
		finally {
			//Close the cursor
			if(genreResult != null)
				genreResult.close();
		}
		
		return false;
	}
	
	/**
	 * Acts only for EXACT_MATCH, and passes 1 and 2 take the database branch, so among the eight
	 * passes only 0 and 4 can change the preset.
	 */
	public boolean setEqualizerPreset(Collection<String> matches, MatchType matchType) {		
		//Change the EQ	
		if(matchType == MatchType.EXACT_MATCH)
		{
			boolean isSuccess = false;
			
			CarTunesApp.log(LogLevel.VERBOSE, "Searching EQ Preset");
        	
			//Check all the EQ presets and see if one matches what was set
	        Equalizer mEqualizer = mServiceController.getEqualizer();
	        
	        if(mEqualizer == null)
	        	return false;
	        else if(mEqualizer == null || !mEqualizer.hasControl()) {
	        	// An equalizer without control of the effect is reported by a toast and counts as
	        	// no match.
	        	CarTunesApp.getApplication(mContext).showToast(R.string.audiofx_not_found);
	        	return false;
	        }
				        
	        String customEqString = mContext.getString(R.string.equalizer_custom_preset_name);
	        String customEqNormalizedString = StringUtils.normalize(customEqString);
	        
			// Preset names and the custom label are normalized; each command is compared exactly
			// as given.
			String[] presetList = new String[mEqualizer.getNumberOfPresets()];
			for(short i=0;i<mEqualizer.getNumberOfPresets();i++) {
				presetList[i] = StringUtils.normalize(mEqualizer.getPresetName(i));
			}
			
			//Find the first match and return that that one
			for(String command : matches) {
				if(command.equals(customEqNormalizedString)) {
					mServiceController.doVoicePauseResume();
					// -1 makes EqualizerManager apply the stored custom band levels instead of a
					// built-in preset.
					EqualizerManager.setEqualizerPreset(mContext, mEqualizer, -1);
					
					isSuccess = true;
					break;
				}
				
				//Find out if any presets match
				boolean foundPreset = false;
				for(short i=0;i<presetList.length;i++) {
					if(command.equals(presetList[i])) {	
						mServiceController.doVoicePauseResume();
						EqualizerManager.setEqualizerPreset(mContext, mEqualizer, i);
						
						foundPreset = true;
						break;
					}					
				}
				
				if(foundPreset) {
					isSuccess = true;
					break;
				}
			}
						
			
			return isSuccess;
	    	
		}
		
		return false;
	}
	
    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one.
     */
    public static void showNoResultsMessage(Context context) {
    	CarTunesApp.showToast(context, R.string.voice_search_no_results);
    	final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    	tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
    	// The two short beeps are over well within a second; then the generator's audio track is freed.
    	new Handler().postDelayed(new Runnable() {
    		public void run() {
    			tg.release();
    		}
    	}, 1000);
    }
}
