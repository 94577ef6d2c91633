/*
 * Builds a tutorial page that shows a settings screenshot with a blinking point placed over it.
 * Tapping the point swaps in the touched screenshot, and two seconds later a hint panel appears
 * whose button asks the hosting PermissionTutorialActivity for the next page. Placement waits for
 * the screenshot's first pre-draw pass, because only then do the view bounds and the displayed
 * image size exist. That single pass moves the point and sizes the hint panel, then removes
 * itself.
 */
package com.pelsavio.tmmssuite.consumer.main.ui.Tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class AccessibilityEnableFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.tutorial_app_info, container, false);

		final BlinkingPointView blinkingPoint = (BlinkingPointView)view.findViewById(R.id.blinking_anim);

		final ImageView settingTouch = (ImageView)view.findViewById(R.id.setting_touch);

		final ImageView settingImage = (ImageView)view.findViewById(R.id.setting_image);
		// The touched image is made visible only in the point's click handler below.
		settingImage.setImageResource(R.drawable.mobile_security_original);
		settingTouch.setImageResource(R.drawable.mobile_security_touched);

		final RelativeLayout settingHint = (RelativeLayout)view.findViewById(R.id.setting_hint);

		final Button button = (Button)view.findViewById(R.id.btn_repeat);
		TextView textView = (TextView)view.findViewById(R.id.tv_thank);
		TextView tvDes = (TextView)view.findViewById(R.id.tv_des_1);
		TextView tvDes2 = (TextView)view.findViewById(R.id.tv_des_2);

		// The inner string fills the placeholder of the outer format string, so the same hint
		// texts serve several tutorial pages with a different subject.
		String thank = getString(R.string.hint_thank,getString(R.string.key_the_accessibility));
		String des1 = getString(R.string.hint_desc_1, getString(R.string.key_the_accessibility_setting));

		textView.setText(thank);
		tvDes.setText(des1);
		// hint_desc_2 is parsed as HTML, so markup in the formatted string is rendered rather than
		// shown literally.
		tvDes2.setText(Html.fromHtml(getString(R.string.hint_desc_2, getString(R.string.turn_on_now))));
		
		button.setClickable(true);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cast requires the fragment to be hosted by PermissionTutorialActivity; any
				// other host throws ClassCastException here.
				PermissionTutorialActivity permissionTutorialActivity = (PermissionTutorialActivity) getActivity();
				permissionTutorialActivity.goToNextPage();
			}
		});
		
        // BlinkingPointView calls this listener only after its own hide animation ends, so the
        // touched screenshot appears once the point has faded out.
        blinkingPoint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				blinkingPoint.setVisibility(View.GONE);
				settingTouch.setVisibility(View.VISIBLE);
				// The hint panel appears 2000 ms after this handler runs, not 2000 ms after the
				// tap.
				v.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						settingHint.setVisibility(View.VISIBLE);
					}
				}, 2000);
			}
		});
        
        settingImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes this placement run only once, on the first
                // draw after layout; later draws keep the margins set here.
                settingImage.getViewTreeObserver().removeOnPreDrawListener(this);

                int left = settingImage.getLeft();
                int top = settingImage.getTop();
                int height = blinkingPoint.getHeight();
                int weight = blinkingPoint.getWidth();
                int iWidth = settingImage.getWidth();

                int iHeight = settingImage.getHeight();
                Pair<Integer, Integer> sourceSize = ViewUtil.getImageDisplaySize(settingImage);//get image display size
                int sourceW = sourceSize.first;
                int sourceH = sourceSize.second;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blinkingPoint.getLayoutParams();
                if(params == null)
                    return true;

                // Both factors come from string resources and must parse as decimal numbers,
                // otherwise Float.parseFloat throws NumberFormatException during the draw pass.
                float widthParameter = Float.parseFloat(getString(R.string.accessibility_enable_top));
                float leftParameter = Float.parseFloat(getString(R.string.accessibility_enable_left));
                // The point is centred on a fraction of the displayed image: factor times the
                // image extent, minus half the point size, plus the view's own offset, plus half
                // the gap between view and displayed image. Example: top 0, sourceW 1400, iHeight
                // 1600, factor 0.5 and a 100-pixel point give h = 700 - 50 = 650 and heightHalf =
                // 100, so the top margin is 750; left 0, sourceH 1000, iWidth 1080 and factor 0.25
                // give a left margin of 200 + 40 = 240.
                int h = (int) (widthParameter * sourceW) - (int) (height*0.5f) + top ;
                int heightHalf = (iHeight-sourceW)/2;
                int right = (int)(leftParameter * sourceH) - (int) (weight*0.5f) +left;
                int widthHalf = (iWidth-sourceH)/2;
                params.setMargins(right + widthHalf, h + heightHalf,0,0);
                blinkingPoint.setLayoutParams(params);
                blinkingPoint.requestLayout();

                RelativeLayout.LayoutParams hintLayoutParams = (RelativeLayout.LayoutParams) settingHint.getLayoutParams();
                if(hintLayoutParams == null)
                    return true;
                // The hint panel keeps a tenth of the image's vertical extent as top margin and
                // spans 92 percent of its horizontal extent: sourceW 1400 and sourceH 1000 give
                // topMargin 140, height 1260 and width 920.
                int marginSpace = (int)(sourceW * 0.1f);
                hintLayoutParams.height = sourceW-marginSpace;
                hintLayoutParams.topMargin = marginSpace;
                hintLayoutParams.width = (int)(sourceH*0.92f);
                settingHint.setLayoutParams(hintLayoutParams);
                settingHint.requestLayout();
                // Returning true lets the current draw proceed; requestLayout makes the new
                // parameters take effect on the next layout pass.
                return true;
            }
        });


		return view;
	}

	
}
