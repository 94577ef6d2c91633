/*
 * Builds a permission tutorial page whose texts depend on the tutorial type reported by the
 * hosting PermissionTutorialActivity. A blinking point sits over the permissions screenshot.
 * Tapping it, after the point fades, shows the touched screenshot, and two seconds later a hint
 * panel appears whose button moves to the next page. The screenshot's first pre-draw pass sizes
 * the hint panel, then positions the point, then removes its listener.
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

public class AppPermissionOffFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.tutorial_app_info, container, false);
		final RelativeLayout hintLayout = (RelativeLayout)view.findViewById(R.id.setting_hint);

		final Button button = (Button)view.findViewById(R.id.btn_repeat);

		TextView tvThank = (TextView)view.findViewById(R.id.tv_thank);
		final TextView tvDes = (TextView)view.findViewById(R.id.tv_des_1);
		TextView tvDes2= (TextView)view.findViewById(R.id.tv_des_2);

		tvDes2.setText(Html.fromHtml(getString(R.string.hint_desc_2, getString(R.string.turn_on_now))));

		// getActivity is read during onCreateView, while the fragment is attached; the cast
		// requires a PermissionTutorialActivity host.
		PermissionTutorialActivity permissionTutorialActivity = (PermissionTutorialActivity) getActivity();
		int showImgIndex = permissionTutorialActivity.getTutorialType();
		// Type 4 selects the app-permission-setting texts; every other value, including unknown
		// ones, falls back to the app-info texts.
		if(showImgIndex==4) {
			tvThank.setText(getString(R.string.hint_thank,getString(R.string.key_app_permission_setting)));
			tvDes.setText(getString(R.string.hint_desc_1, getString(R.string.key_turn_on_permission)));
		}else {
			tvThank.setText(getString(R.string.hint_thank,getString(R.string.key_app_info)));
			tvDes.setText(getString(R.string.hint_desc_1, getString(R.string.key_allow_app_info)));
		}

		button.setClickable(true);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionTutorialActivity activity = (PermissionTutorialActivity) getActivity();
				activity.goToNextPage();
			}
		});

        ImageView imageView = (ImageView)view.findViewById(R.id.setting_image);
		imageView.setImageDrawable(getResources().getDrawable(R.drawable.app_permissions_normal));

		final ImageView settingTouch = (ImageView)view.findViewById(R.id.setting_touch);
        final BlinkingPointView blinkingPoint = (BlinkingPointView)view.findViewById(R.id.blinking_anim);
		
        blinkingPoint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs after BlinkingPointView's hide animation, which has already made its point
				// and finger images invisible; the point view itself is not hidden here.
				settingTouch.setImageDrawable(getResources().getDrawable(R.drawable.app_permission_touched));
				settingTouch.setVisibility(View.VISIBLE);
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						hintLayout.setVisibility(View.VISIBLE);
					}
				}, 2000);
			}
		});


        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);

				Pair<Integer, Integer> sourceSize = ViewUtil.getImageDisplaySize(imageView);

				int sourceH = sourceSize.first;
				int sourceW = sourceSize.second;


				RelativeLayout.LayoutParams hintLayoutParams = (RelativeLayout.LayoutParams) hintLayout.getLayoutParams();
    			// A missing layout parameter returns early, which also skips the point placement
    			// below.
    			if(hintLayoutParams == null)
    				return true;
    			// Example: sourceH 1400 and sourceW 1000 give a top margin of 140, a height of
    			// 1260 and a width of 920, so margin plus height equals sourceH.
    			int marginSpace = (int)(sourceH * 0.1f);
    			hintLayoutParams.height = sourceH-marginSpace;
    			hintLayoutParams.topMargin = marginSpace;
    			hintLayoutParams.width = (int)(sourceW*0.92f);
    			hintLayout.setLayoutParams(hintLayoutParams);
    			hintLayout.requestLayout();

				int totalHeight = imageView.getMeasuredHeight();
				int totalWeight= imageView.getMeasuredWidth();
				int top = imageView.getTop();
				int left = imageView.getLeft();


				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blinkingPoint.getLayoutParams();
				if(params == null)
					return true;

				int height = blinkingPoint.getHeight();
				int weight = blinkingPoint.getWidth();


				// Both factors must parse as decimal numbers, or onPreDraw throws
				// NumberFormatException.
				float widthParameter = Float.parseFloat( getString(R.string.app_per_on_top));
				float leftParameter = Float.parseFloat( getString(R.string.app_per_on_left));

				// The displayed image is centred horizontally, so half the leftover width is added
				// before the fraction of the image width; vertically the full measured height is
				// used. Example: width 1080, sourceW 1000, left 0 and factor 0.2 give left1 = 40 +
				// 200 = 240, so an 80-pixel point gets a left margin of 200.
				int left1 = (totalWeight-sourceW)/2 + left + (int)(sourceW * leftParameter);
				params.setMargins(left1 - (int) (weight*0.5f), (int) (totalHeight * widthParameter) - (int) (height*0.5f) + top, 0, 0);
				blinkingPoint.setLayoutParams(params);
				blinkingPoint.requestLayout();

                return true;
            }
        });

        return view;
    }
}
