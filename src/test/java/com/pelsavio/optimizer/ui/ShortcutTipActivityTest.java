package com.pelsavio.optimizer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ShortcutManager;

import com.pelsavio.optimizer.OptimizerTestSupport;
import com.pelsavio.tmmspersonal.apac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTipActivityTest {

    @Test
    public void okPinsTheOptimizer() {
        Context context = OptimizerTestSupport.startApp();
        Activity boost = Robolectric.buildActivity(Activity.class).setup().get();
        ShortcutTipActivity.launch(boost);
        ShortcutTipActivity tip = Robolectric.buildActivity(ShortcutTipActivity.class,
                shadowOf(boost).getNextStartedActivity()).setup().get();
        tip.findViewById(R.id.btn_ok).performClick();

        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals(OptimizerMainEntry.class.getName(),
                shortcuts.getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());
    }
}
