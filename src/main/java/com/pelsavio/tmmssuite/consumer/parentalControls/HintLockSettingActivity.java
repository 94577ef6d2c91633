/*
 * Shows a translucent hint overlay whose layout and setup depend on the "hint_extra_type" extra.
 * Type 0 aligns a highlighted hole with the lock icon position kept by ParentalControlsActivity.
 * Type 1 shows the system Settings app icon, type 2 closes on any tap, and type 3 cuts a hole from
 * a rectangle passed in the intent. Any other type sets no content view at all. Each variant
 * finishes the activity from its own button or tap.
 */
package com.pelsavio.tmmssuite.consumer.parentalControls;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.tutorial.TutorialBackgroundView;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.Serializable;

public class HintLockSettingActivity extends BaseActivity {
    private TextView menuAssistView = null;
    private ImageView overflowIcon = null;
    private Button doneButton = null;
    private TutorialBackgroundView background = null;

    /**
     * Loads the Settings app's icon; if the package lookup fails, the error is only printed and
     * the layout's default image stays.
     */
    private void setupAppIcon() {
        PackageManager pm = PackageUtils.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo("com.android.settings", PackageManager.GET_DISABLED_COMPONENTS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button btnOk = (Button) findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Shrinks the icon on portrait-only narrow screens: at 1080px wide and density 3, 640dp is
        // 1920px, so the icon gets 1080/6 = 180px plus 4dp (12px), giving 192px square.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        ImageView icon = (ImageView) findViewById(R.id.img_Icon);
        ViewGroup.LayoutParams params = icon.getLayoutParams();

        if (getResources().getBoolean(R.bool.portrait_only)
                && screenWidth < ViewUtil.dpToPx(HintLockSettingActivity.this, 640)) {
            int iconWith = screenWidth / 6;
            params.width = iconWith + ViewUtil.dpToPx(HintLockSettingActivity.this, 4);
            params.height = iconWith + ViewUtil.dpToPx(HintLockSettingActivity.this, 4);
        }
        icon.setLayoutParams(params);

        if (packageInfo != null) {
            icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(pm));
        }
    }

    @SuppressLint("NewApi")
    private void setupBarViews() {
        menuAssistView = (TextView)findViewById(R.id.tv_menu_assist);
        overflowIcon = (ImageView)findViewById(R.id.iv_bar_overflow);
        doneButton = (Button)findViewById(R.id.btn_tips_done);
        background = (TutorialBackgroundView) findViewById(R.id.v_background);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On API 11 and up, the hole's x is taken from
        // ParentalControlsActivity.lockIconPosition[0].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            background.setHoleX(ParentalControlsActivity.lockIconPosition[0]);
            try {
                final ViewTreeObserver viewTreeObserver = getWindow().getDecorView().getViewTreeObserver();
                if (viewTreeObserver != null && viewTreeObserver.isAlive()) {

                    // Views have no size until layout, so the repositioning waits for the first
                    // global layout and then removes itself to run only once.
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Centres the overflow icon on the lock icon's x and moves the assist
                            // text by the same amount. With x 900, icon width 60 and left 800:
                            // delta = 900 - 30 - 800 = 70, so the icon goes to x 870 and the text
                            // moves 70px right.
                            float delta = ParentalControlsActivity.lockIconPosition[0] - overflowIcon.getWidth() / 2 - overflowIcon.getLeft();
                            overflowIcon.setX(ParentalControlsActivity.lockIconPosition[0] - overflowIcon.getWidth() / 2);
                            menuAssistView.setX(menuAssistView.getLeft() + delta);
                            if (viewTreeObserver.isAlive()) {
                                viewTreeObserver.removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Logger.error("Failed to create ViewTreeObserver");
                e.printStackTrace();
            }
        } else {
            ImageView overFlowIcon = (ImageView)findViewById(R.id.iv_bar_overflow);
            TextView marginOverflow = (TextView)findViewById(R.id.tv_menu_assist_margin);

            // The hole margin is 1 when the overflow icon is shown and 60 when the spacer text
            // takes its place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && ViewConfiguration.get(this).hasPermanentMenuKey()) {
                overFlowIcon.setVisibility(View.VISIBLE);
                marginOverflow.setVisibility(View.GONE);
                background.setHoleMarginToMenu(1);
            }
            else {
                overFlowIcon.setVisibility(View.INVISIBLE);
                marginOverflow.setVisibility(View.VISIBLE);
                background.setHoleMarginToMenu(60);
            }
        }
    }

    private void setupLayoutClick() {
        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.layout_main);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupHole() {
        // The rectangle comes in the intent as a serialized HintHoleRect in screen pixels.
        HintHoleRect holeRect = (HintHoleRect)getIntent().getSerializableExtra("hint_extra_hole_rect");
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Folds left into one screen width, so left 1200 on a 1080px screen becomes 120.
        holeRect.left %= screenWidth;

        // In this layout the v_background id is a BackgroundTransparencyView, unlike the
        // TutorialBackgroundView under the same id in the type 0 layout.
        BackgroundTransparencyView bgView = (BackgroundTransparencyView)findViewById(R.id.v_background);

        Logger.debug("Hint hole: " + holeRect.toString());

        bgView.setHoleRect(holeRect);

        TextView tvDes = (TextView)findViewById(R.id.tv_des);
        // Places the description 20dp below the bottom edge of the hole.
        tvDes.setY(holeRect.top + holeRect.height + ViewUtil.dpToPx(this, 20));

        Button btnDone = (Button)findViewById(R.id.btn_tips_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.initActivity(this);
        ViewUtil.initWindow(this);

        // A missing extra defaults to type 0, the settings bar hint.
        int hintType = getIntent().getIntExtra("hint_extra_type", 0);
        switch (hintType) {
            case 0: {
                setContentView(R.layout.app_lock_setting_hint);
                setupBarViews();
                break;
            }

            case 1: {
                setContentView(R.layout.app_lock_fragment_hint);
                setupAppIcon();
                break;
            }

            case 2: {
                setContentView(R.layout.app_lock_usage_access_hint);
                setupLayoutClick();
                break;
            }

            case 3: {
                setContentView(R.layout.app_lock_website_filter_hint);
                setupHole();
                break;
            }

            default:
                break;
        }

    }

    /**
     * Serializable so it can travel as an intent extra; setupHole reads all four fields as pixel
     * values.
     */
    public static class HintHoleRect implements Serializable {
        public int left;
        public int top;
        public int width;
        public int height;

        @Override
        public String toString() {
            return "Left: " + left
                    + ", Top: " + top
                    + ", Width: " + width
                    + ", Height: " + height;
        }

    }
}
