package com.pelsavio.appreport.cache;

import android.support.annotation.NonNull;

/**
 * Sort order puts a higher level first. Within a level, keys with amount 0 come first, then pinned
 * keys, then ascending amount. index is carried but never compared.
 */
public class SortKey implements Comparable {
    private int amount;
    private int level;
    private int index;
    private boolean pinned;

    public SortKey(int amount, int level, int index, boolean pinned) {
        this.amount = amount;
        this.level = level;
        this.index = index;
        this.pinned = pinned;
    }

    public int getAmount() {
        return amount;
    }

    public int compareKeys(@NonNull SortKey key) {
        if (level < key.getLevel()) {
            return 1;
        } else if (level == key.getLevel()) {
            if (amount == 0) {
                return key.getAmount() == 0 ? 0 : -1;
            }
            if (key.getAmount() == 0) {
                return 1;
            }
            if (pinned && !key.isPinned()) {
                return -1;
            }
            if (!pinned && key.isPinned()) {
                return 1;
            }
            if (amount < key.getAmount()) {
                return -1;
            } else if (amount > key.getAmount()) {
                return 1;
            }
            return 0;
        } else {
            return -1;
        }
    }

    public int getLevel() {
        return level;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        return compareKeys((SortKey) o);
    }

    public boolean isPinned() {
        return pinned;
    }
}
