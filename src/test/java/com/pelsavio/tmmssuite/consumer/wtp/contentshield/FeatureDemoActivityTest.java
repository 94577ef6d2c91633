package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.ExtendProtection;
import com.pelsavio.tmmssuite.consumer.main.ui.MainActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The dashboard's demo card opens the feature demo; with the licence expired its link is greyed and activate leads to purchase. */
@RunWith(RobolectricTestRunner.class)
public class FeatureDemoActivityTest {

    @Test
    public void demoCardOpensDemoWithLinkLockedBehindExpiredLicence() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        main.findViewById(R.id.ll_feature_demo_card).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FeatureDemoActivity.class.getName(), open.getComponent().getClassName());

        FeatureDemoActivity demo = Robolectric.buildActivity(FeatureDemoActivity.class, open).setup().get();
        TextView link = demo.findViewById(R.id.tv_feature_demo_link);
        assertTrue(link.getText().toString(), link.getText().toString().endsWith("/FeatureDemo.html"));
        assertFalse(link.isClickable());
        assertEquals(View.VISIBLE, demo.findViewById(R.id.ll_license_expired).getVisibility());
        demo.findViewById(R.id.btn_activate_now).performClick();
        Intent buy = shadowOf(demo).getNextStartedActivity();
        assertEquals(ExtendProtection.class.getName(), buy.getComponent().getClassName());
    }
}
