package com.selnenix.cartunes.voice;

/**
 * How a spoken result is compared with a media store column: the whole value, a whole word in it,
 * or any part of it (see SearchUtils.createWhereClause).
 */
public enum MatchType {
	EXACT_MATCH, WORD_MATCH, PARTIAL_MATCH
}
