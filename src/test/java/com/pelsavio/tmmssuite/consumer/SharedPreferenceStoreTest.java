package com.pelsavio.tmmssuite.consumer;

import static org.junit.Assert.assertEquals;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceStoreTest {

    /** The feedback time reads 0 until stored (MpaHelper counts days from it), then the stored time. */
    @Test
    public void contractKeysDefaultToZeroThenKeepStoredValue() {
        AppContextProvider.set(AppContextHolder.context, RuntimeEnvironment.getApplication());
        SharedPreferenceStore store = SharedPreferenceStore.getInstance();
        assertEquals(Long.valueOf(0), store.get(SharedPreferenceStore.LAST_FEEDBACK_TIME));

        store.set(SharedPreferenceStore.LAST_FEEDBACK_TIME, 1234L);
        store.setLong(SharedPreferenceStore.firstLaunchKey, 5678L);
        assertEquals(Long.valueOf(1234), store.get(SharedPreferenceStore.LAST_FEEDBACK_TIME));
        assertEquals(5678L, store.getLong(SharedPreferenceStore.firstLaunchKey));
        store.set(SharedPreferenceStore.LAST_FEEDBACK_TIME, null);
    }
}
