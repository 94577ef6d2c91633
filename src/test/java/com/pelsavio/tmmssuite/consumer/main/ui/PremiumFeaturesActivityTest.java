package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void upsellOpensOnTheCardsFeatureAndBuyLeadsToThePurchaseScreen() throws Exception {
        ProviderConfig.setAppContext(app);
        PreferenceManager2.init(app);
        AccountTestSupport.reset(true);
        Intent start = new Intent(app, PremiumFeaturesActivity.class)
                .putExtra("intent_extra_from", app.getString(R.string.antitheft_title));
        PremiumFeaturesActivity upsell = Robolectric.buildActivity(PremiumFeaturesActivity.class, start).setup().get();

        ViewPager pager = upsell.findViewById(R.id.viewPager_features);
        assertTrue(pager.getAdapter().getCount() > 1);

        upsell.findViewById(R.id.btn_buy_activate).performClick();
        Intent buy = shadowOf(upsell).getNextStartedActivity();
        assertEquals(ExtendProtection.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getBooleanExtra("intent_extra_from_premium_features", false));

        upsell.findViewById(R.id.textView_remind_later).performClick();
        assertTrue(upsell.isFinishing());
    }
}
