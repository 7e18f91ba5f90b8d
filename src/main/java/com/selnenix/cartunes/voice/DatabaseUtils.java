package com.selnenix.cartunes.voice;

import android.provider.MediaStore;

import com.selnenix.cartunes.data.CustomDatabaseManager;
import com.selnenix.cartunes.utils.StringUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Looks spoken results up in the normalized name database, so a name the recognizer spells without
 * accents or punctuation still finds its media store spelling.
 */
public class DatabaseUtils {

	public static boolean searchCustomMediaDatabase(SearchUtils searchUtils, CustomDatabaseManager db, Collection<String> matches, DatabaseRowNormalized.Type type) {
		String column = (type == DatabaseRowNormalized.Type.ARTIST) ? MediaStore.Audio.Media.ARTIST
				: (type == DatabaseRowNormalized.Type.ALBUM) ? MediaStore.Audio.Media.ALBUM : MediaStore.Audio.Media.TITLE;

		for(String match : matches) {
			DatabaseRowNormalized row = db.doNormalizedNameSearch(StringUtils.normalize(match), type);
			// The stored media store name is matched exactly, so only that artist, album or title plays.
			if(row != null && searchUtils.searchExactMatch(Collections.singletonList(row.getName()), column, MatchType.EXACT_MATCH, false))
				return true;
		}
		return false;
	}
}
