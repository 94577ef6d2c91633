/*
 * Extends UrlScore's category, score and risk with a block type and three flags. blockType −1
 * means not blocked; codes 0 to 3 name block sources, which the paired tests below group by list.
 * isCacheable decides whether a result may be stored.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

public class UrlCheckResult extends UrlScore {
    public int blockType;
    public boolean pcException;
    public boolean wrsException;
    public boolean cacheHit;

    public UrlCheckResult() {
        blockType = -1;
        pcException = false;
        wrsException = false;
        cacheHit = false;
    }

    /**
     * Copies the score fields, then resets the block type and flags exactly as the default
     * constructor does.
     */
    public UrlCheckResult(UrlScore source) {
        super(source);
        blockType = -1;
        pcException = false;
        wrsException = false;
        cacheHit = false;
    }

    public void lookup(String url, int port, boolean pcEnabled) {
        UrlChecker2.getInstance().lookupUrl(url, this, port, pcEnabled);
    }

    /**
     * Any non-negative code counts as blocked, including codes that getBlockedTypeName reports as
     * UNKNOWN.
     */
    public boolean isBlocked() {
        return blockType >= 0;
    }

    public String getBlockedTypeName() {
        switch (blockType) {
            case 0:
                return "WRS";
            case 1:
                return "PC";
            case 2:
                return "SS_BLACK";
            case 3:
                return "PC_BLACK";
        }
        return "UNKNOWN";
    }

    public boolean isPcBlocked() {
        return blockType == 1 || blockType == 3;
    }

    public boolean isWrsBlocked() {
        return blockType == 0 || blockType == 2;
    }

    public boolean isBlacklisted() {
        return blockType == 3 || blockType == 2;
    }

    /**
     * Rules out unscored results, results read from the cache, blacklist hits and anything with an
     * exception flag. For example, category 0 fails isScored, so the result is not cacheable.
     */
    public boolean isCacheable() {
        return isScored() && !cacheHit && !isBlacklisted() && !pcException && !wrsException;
    }

    @Override
    public String toString() {
        return super.toString() +
                ", nBlockedType: " + getBlockedTypeName() +
                ", bPCException: " + pcException +
                ", bWRSException: " + wrsException +
                ", bCacheHit: " + cacheHit;
    }
}
