package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The first visit to content shield opens its introduction; learn more leads to the product page. */
@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {

    @Test
    public void firstVisitShowsIntroductionOnceAndLearnMoreOpensWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.init(app);
        AppPrefs.setFirstUseCs(true);
        Robolectric.buildActivity(ContentShieldActivity.class).setup();
        Intent intro = shadowOf(app).getNextStartedActivity();
        while (intro != null && !PromotionActivity.class.getName().equals(
                intro.getComponent() == null ? null : intro.getComponent().getClassName())) {
            intro = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(intro);

        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, intro).setup().get();
        assertFalse(AppPrefs.getFirstUseCs());
        assertEquals(View.GONE, promotion.findViewById(R.id.btn_take).getVisibility());
        assertEquals(View.VISIBLE, promotion.findViewById(R.id.tv_learn_more).getVisibility());
        promotion.findViewById(R.id.tv_learn_more).performClick();
        Intent web = shadowOf(promotion).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString(), web.getDataString().startsWith("http"));
        promotion.findViewById(R.id.btn_skip).performClick();
        assertTrue(promotion.isFinishing());
    }
}
