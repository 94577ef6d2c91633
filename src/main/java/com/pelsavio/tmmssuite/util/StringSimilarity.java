package com.pelsavio.tmmssuite.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * How alike two texts are.
 */
public class StringSimilarity {

	// Dice's coefficient over character pairs: 2 * shared pairs / all pairs, from 0 (nothing
	// shared) to 1 (the same pairs). Each pair is shared at most as often as it occurs in both.
	public static double diceSimilarity(String a, String b, boolean caseSensitive) {
		if (!caseSensitive) {
			a = a.toLowerCase(Locale.ENGLISH);
			b = b.toLowerCase(Locale.ENGLISH);
		}
		if (a.length() < 2 || b.length() < 2) {
			return a.equals(b) ? 1.0D : 0.0D;
		}
		Map<String, Integer> pairs = new HashMap<String, Integer>();
		for (int i = 0; i < a.length() - 1; i++) {
			String pair = a.substring(i, i + 2);
			Integer n = pairs.get(pair);
			pairs.put(pair, n == null ? 1 : n + 1);
		}
		int shared = 0;
		for (int i = 0; i < b.length() - 1; i++) {
			String pair = b.substring(i, i + 2);
			Integer n = pairs.get(pair);
			if (n != null && n > 0) {
				shared++;
				pairs.put(pair, n - 1);
			}
		}
		return 2.0D * shared / (a.length() - 1 + b.length() - 1);
	}
}
