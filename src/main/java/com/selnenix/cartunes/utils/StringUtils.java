package com.selnenix.cartunes.utils;

import java.text.Normalizer;
import java.util.Locale;

public class StringUtils {

	/**
	 * Folds case, accents, punctuation and spacing, so "Señor Café!" and "senor  cafe" both give
	 * "senor cafe". Apostrophes are dropped ("Don't" gives "dont"); other punctuation separates words.
	 */
	public static String normalize(String s) {
		String folded = Normalizer.normalize(s.toLowerCase(Locale.US), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		return folded.replaceAll("['\u2019]", "").replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}

	/**
	 * @return the edit distance between a and b, or -1 when it is greater than threshold
	 */
	public static int getLevenshteinDistance(String a, String b, int threshold) {
		if(Math.abs(a.length() - b.length()) > threshold)
			return -1;

		int[] prev = new int[b.length() + 1];
		int[] cur = new int[b.length() + 1];
		for(int j = 0; j <= b.length(); j++)
			prev[j] = j;

		for(int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			int rowMin = i;
			for(int j = 1; j <= b.length(); j++) {
				int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;
				cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + cost);
				rowMin = Math.min(rowMin, cur[j]);
			}
			// Distances never shrink from one row to the next, so the search can stop here.
			if(rowMin > threshold)
				return -1;
			int[] swap = prev;
			prev = cur;
			cur = swap;
		}
		return (prev[b.length()] > threshold) ? -1 : prev[b.length()];
	}
}
