/*
 * Shows the data-collection EULA as a fixed-size dialog that can be dismissed only through its
 * accept button. A checkbox persists the help-improve choice on every toggle. A scroll overlay
 * image is shown while more text remains below the visible area. Views and handlers are wired by
 * ButterKnife after the content view is set.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.BaseActivity;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.LegalUrls;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class DataEulaCheckActivity extends BaseActivity {

    /**
     * Views are assigned by ButterKnife.bind in onCreate and stay null before that call.
     */
    @BindView(R.id.btn_welcome_accept)
    Button btnWelcomeAccept;
    @BindView(R.id.scroll_eula_content)
    ScrollView scrollEulaContent;
    @BindView(R.id.scrollOverlay)
    ImageView scrollOverlay;
    @BindView(R.id.welcome_instruction2)
    TextView welcomeInstruction;
    @BindView(R.id.check_help_improve)
    CheckBox checkHelpImprove;

    @OnClick(R.id.btn_welcome_accept)
    public void onViewClicked() {
        // Accept only logs the event and closes; the help-improve choice is already saved by the
        // checkbox handler.
        FirebaseEventTracker.getInstance(this).onEulaAcceptClick();
        finish();
    }

    @OnCheckedChanged(R.id.check_help_improve)
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        AppPrefs.setHelpImproveTmms(isChecked);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is attached, hence before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_collect_eula);

        // Binding must follow setContentView, otherwise the bound views cannot be found.
        ButterKnife.bind(this);

        ViewUtil.initDialog(this);

        setFinishOnTouchOutside(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The width is 90% of the screen, for example 972 px on a 1080 px wide display.
        lp.width = (int) (dm.widthPixels * 0.9);
        // Screens taller than 500 dp get a 500 dp dialog, and those under 200 dp get 200 dp;
        // heights in between keep the window's default.
        if (ViewUtil.pxToDp(this, dm.heightPixels) > 500) {
            lp.height = ViewUtil.dpToPx(this, 500);
        }
        if (ViewUtil.pxToDp(this, dm.heightPixels) < 200) {
            lp.height = ViewUtil.dpToPx(this, 200);
        }

        getWindow().setAttributes(lp);

        welcomeInstruction.setText(Html.fromHtml(getString(R.string.activity_data_eula_desc, getString(com.pelsavio.trendvpn.R.string.app_name), LegalUrls.getGdprDataUrl(this), LegalUrls.getPrivacyUrl(this))));
        // The HTML text holds links, and LinkMovementMethod makes them clickable.
        welcomeInstruction.setMovementMethod(LinkMovementMethod.getInstance());

        observeScrollOverlay();
    }

    /**
     * Show scroll overlay image only when it is scrollable.
     */
    private void observeScrollOverlay() {
        final ViewTreeObserver observerView;
        if (scrollEulaContent == null) {
            return;
        }

        observerView = scrollEulaContent.getViewTreeObserver();

        observerView.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // A negative difference means the content is taller than the viewport, e.g. 400 -
                // 600 = -200, so the overlay shows; the listener removes itself after this first
                // layout pass.
                int diff = scrollEulaContent.getMeasuredHeight() - scrollEulaContent.getChildAt(0).getHeight();
                if (diff < 0) {
                    scrollOverlay.setVisibility(View.VISIBLE);
                } else {
                    scrollOverlay.setVisibility(View.GONE);
                }
                scrollEulaContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        observerView.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (scrollEulaContent != null) {
                    int bottomPaddingFix = 0;
                    // This is the content height still below the viewport, for example 600 - (400
                    // + 200) = 0, which hides the overlay.
                    int diff = (scrollEulaContent.getChildAt(0).getBottom() - (scrollEulaContent.getHeight() + scrollEulaContent.getScrollY()));

                    if (diff <= bottomPaddingFix) {
                        scrollOverlay.setVisibility(View.GONE);
                    } else {
                        scrollOverlay.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Search are consumed so the dialog cannot be dismissed without accepting.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
