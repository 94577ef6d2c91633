/*
 * Sort key for report cards; compareTo casts its argument and delegates to compareKeys, so
 * comparing against anything that is not a SortKey throws ClassCastException.
 */
package com.pelsavio.appreport.cache;

import android.support.annotation.NonNull;

/**
 * Sort order puts a higher activity count first. Within a count, keys with card type 0 come first,
 * then enabled keys, then ascending card type. riskCount is carried but never compared.
 */
public class SortKey implements Comparable {
    private int cardType;
    private int activityCount;
    private int riskCount;
    private boolean enabled;

    public SortKey(int cardType, int activityCount, int riskCount, boolean enabled) {
        this.cardType = cardType;
        this.activityCount = activityCount;
        this.riskCount = riskCount;
        this.enabled = enabled;
    }

    public int getCardType() {
        return cardType;
    }

    /**
     * Negative means this key sorts first. For example, counts 5 versus 3 give -1; equal counts
     * with types 0 and 2 give -1 from this side and 1 from the other; equal counts, both enabled,
     * with types 1 and 3 give -1.
     */
    public int compareKeys(@NonNull SortKey key) {
        if (activityCount < key.getActivityCount()) {
            return 1;
        } else if (activityCount == key.getActivityCount()) {
            if (cardType == 0) {
                return key.getCardType() == 0 ? 0 : -1;
            }
            if (key.getCardType() == 0) {
                return 1;
            }
            if (enabled && !key.isEnabled()) {
                return -1;
            }
            if (!enabled && key.isEnabled()) {
                return 1;
            }
            if (cardType < key.getCardType()) {
                return -1;
            } else if (cardType > key.getCardType()) {
                return 1;
            }
            return 0;
        } else {
            return -1;
        }
    }

    public int getActivityCount() {
        return activityCount;
    }

    public int getRiskCount() {
        return riskCount;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        return compareKeys((SortKey) o);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
