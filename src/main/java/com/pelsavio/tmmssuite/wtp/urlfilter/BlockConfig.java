package com.pelsavio.tmmssuite.wtp.urlfilter;

/**
 * Per-level block rules. Parental control blocks a URL whose category is in the level's list
 * (level 0 low, 2 high); web reputation blocks a score at or below the level's threshold
 * (71 is untested, 100 safe).
 */
public class BlockConfig {
    public static final int[] PC_LEVEL0_CATEGORIES = {1, 2, 3};
    public static final int[] PC_LEVEL1_CATEGORIES = {1, 2, 3, 4, 5, 6, 7, 8};
    public static final int[] PC_LEVEL2_CATEGORIES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    public static final int[] WRS_LEVEL_SCORES = {49, 59, 79};
}
