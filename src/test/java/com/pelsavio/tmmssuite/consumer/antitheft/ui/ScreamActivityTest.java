package com.pelsavio.tmmssuite.consumer.antitheft.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.tmmssuite.consumer.antitheft.LdpTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SCREAM command's work: the alarm at full volume until the lock screen is unlocked. */
@RunWith(RobolectricTestRunner.class)
public class ScreamActivityTest {
    @Test
    public void alarmSoundsAtFullVolumeUntilUnlocked() {
        LdpTestSupport ldp = new LdpTestSupport();
        ActivityController<ScreamActivity> scream = Robolectric.buildActivity(ScreamActivity.class).setup();
        AudioManager audio = (AudioManager) ldp.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(scream.get().isFinishing());

        LocalBroadcastManager.getInstance(ldp.app).sendBroadcast(new Intent("tmms.action.SCREAM_STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scream.get().isFinishing());
    }
}
