/*
 * Shows the content shield introduction in one of three variants, chosen by intent extras: feature
 * demo, migrate, or plain. The static start helpers set the extras, and onCreate reads them to
 * swap the image, texts and visible buttons. onClick handles the learn-more, take and skip
 * buttons. Taking the offer turns the WRS setting on and opens ContentShieldActivity.
 */
package com.pelsavio.tmmssuite.consumer.wtp.contentshield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.LegalUrls;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

// content shield introduction activity
public class PromotionActivity extends BaseActivity {
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_desc)
    TextView mTvDesc;
    @BindView(R.id.tv_learn_more)
    TextView mTvLearnMore;
    @BindView(R.id.btn_take)
    TextView mTvTake;
    @BindView(R.id.img_promotion)
    ImageView mImgPromotion;
    /**
     * Set from EXTRA_FEATURE_DEMO in onCreate and read by onClick to tag the ContentShieldActivity
     * intent.
     */
    private boolean fromFeatureDemo = false;

    static public void start(Activity activity) {
        Intent intent = new Intent(activity,
                PromotionActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.survey_small_big_normal, -1);
    }

    static public void startWithMigrate(Activity activity, boolean showMigrate) {
        Intent intent = new Intent(activity,
                PromotionActivity.class);
        // Passing false selects the plain variant, which hides the take button.
        intent.putExtra("EXTRA_SHOW_MIGRATE", showMigrate);
        activity.startActivity(intent);
    }

    static public void startFeatureDemo(Activity activity) {
        Logger.verbose("PromotionActivity", "showFeaturedDemo");
        Intent intent = new Intent(activity, PromotionActivity.class);
        intent.putExtra("EXTRA_FEATURE_DEMO", true);
        activity.startActivity(intent);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_learn_more:
                LegalUrls.openLinkWithType(this, "Full", "CS");
                break;
            case R.id.btn_take:
                // The btn_take case has no break, so it falls into btn_skip and this activity
                // finishes after ContentShieldActivity starts.
                WtpSettings.getInstance().setWrsStatus(true);
                Intent i = new Intent(this, ContentShieldActivity.class);
                if(fromFeatureDemo) {
                    i.putExtra("is_source", "from_feature_demo");
                }
                startActivity(i);
            case R.id.btn_skip:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, or Android throws an exception.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Logger.verbose("PromotionActivity", "onCreate");
        setContentView(R.layout.wtp_promotion);

        ViewUtil.setupWindow(this);
        // Binding must follow setContentView so the annotated views exist. The code below
        // dereferences them.
        ButterKnife.bind(this);
        Intent i = getIntent();
        // The default is true, so an intent from start() without the extra shows the migrate title
        // and description and hides learn-more. Only startWithMigrate(activity, false) gives the
        // plain variant.
        boolean showMigrate = i.getBooleanExtra("EXTRA_SHOW_MIGRATE", true);
        fromFeatureDemo = i.getBooleanExtra("EXTRA_FEATURE_DEMO", false);
        Logger.verbose("PromotionActivity", "onCreate" + fromFeatureDemo);
        if(fromFeatureDemo) {
            mImgPromotion.setImageDrawable(getResources().getDrawable(R.drawable.img_ss__promotion));
            mTvTitle.setText(R.string.feature_demo_promotion_title);
            mTvDesc.setText(R.string.feature_demo_promotion_desc);
            mTvLearnMore.setVisibility(View.GONE);
        } else {
            if(showMigrate) {
                mTvTitle.setText(R.string.content_shield_introduction_title_for_migrate);
                mTvDesc.setText(R.string.content_shield_introduction_desc_for_migrate);
                mTvLearnMore.setVisibility(View.GONE);
            } else {
                mTvTake.setVisibility(View.GONE);
            }
            // Both preferences are cleared only in the non-demo branch, so the feature demo
            // variant leaves them unchanged.
            AppPrefs.setMigratedToCs(false);
            AppPrefs.setFirstUseCs(false);
        }
    }
}
