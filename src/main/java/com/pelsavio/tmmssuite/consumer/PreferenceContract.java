package com.pelsavio.tmmssuite.consumer;

import com.pelsavio.tmmssuite.core.base.DataKey;

/** Keys of the "share_preference" file kept by SharedPreferenceStore. */
public interface PreferenceContract {
    DataKey<Long> firstLaunchKey = new DataKey<Long>("first_launch_time", 0L);
    DataKey<Long> LAST_FEEDBACK_TIME = new DataKey<Long>("last_feedback_time", 0L);
}
