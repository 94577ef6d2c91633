package com.pelsavio.tmmssuite.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The scam-message match rate. */
public class StringSimilarityTest {

    @Test
    public void diceCoefficientOfCharacterPairs() {
        assertEquals(1.0, StringSimilarity.diceSimilarity("Your parcel is held", "your PARCEL is held", false), 1e-9);
        assertEquals(0.0, StringSimilarity.diceSimilarity("abc", "xyz", false), 1e-9);
        // night / nacht share only "ht": 2 * 1 / (4 + 4).
        assertEquals(0.25, StringSimilarity.diceSimilarity("night", "nacht", false), 1e-9);
        assertTrue(StringSimilarity.diceSimilarity("Abc", "abc", true) < 1.0);
    }

    @Test
    public void repeatedPairsCountOnlyAsOftenAsTheyOccur() {
        // "aaaa" has three "aa" pairs, "aa" one: 2 * 1 / (3 + 1).
        assertEquals(0.5, StringSimilarity.diceSimilarity("aaaa", "aa", false), 1e-9);
    }
}
