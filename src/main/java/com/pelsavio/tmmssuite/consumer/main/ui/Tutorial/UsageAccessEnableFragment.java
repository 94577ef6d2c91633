/*
 * Shows the usage-access tutorial page: a settings image with a blinking marker placed on it once
 * in a pre-draw callback, plus a hint panel sized to the drawn image. Tapping the marker hides it,
 * shows the touched image and reveals the hint 2 seconds later. The hint's repeat button asks the
 * hosting PermissionTutorialActivity for its next page.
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

public class UsageAccessEnableFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Shares tutorial_app_info with DrawOverOnFragment; the usage-access images set below make
		// this page distinct.
		View v = inflater.inflate(R.layout.tutorial_app_info, container, false);
		final BlinkingPointView blinkingPoint = (BlinkingPointView) v.findViewById(R.id.blinking_anim);
		final ImageView settingTouch = (ImageView) v.findViewById(R.id.setting_touch);
		final ImageView settingImage = (ImageView) v.findViewById(R.id.setting_image);
		settingImage.setImageResource(R.drawable.usage_access_normal);
		settingTouch.setImageResource(R.drawable.usage_access_touched);
		final RelativeLayout settingHint = (RelativeLayout) v.findViewById(R.id.setting_hint);
		Button btnRepeat = (Button) v.findViewById(R.id.btn_repeat);
		TextView tvThank = (TextView) v.findViewById(R.id.tv_thank);
		TextView tvDes1 = (TextView) v.findViewById(R.id.tv_des_1);
		TextView tvDes2 = (TextView) v.findViewById(R.id.tv_des_2);
		// Each hint string is a format that takes another string resource as its argument; the
		// second is parsed as HTML.
		tvThank.setText(getString(R.string.hint_thank, getString(R.string.key_the_usage_access)));
		tvDes1.setText(getString(R.string.hint_desc_1, getString(R.string.key_the_usage_access_setting)));
		tvDes2.setText(Html.fromHtml(getString(R.string.hint_desc_2, getString(R.string.turn_on_now))));
        btnRepeat.setClickable(true);
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionTutorialActivity parentActivity = (PermissionTutorialActivity) getActivity();
                // The cast requires PermissionTutorialActivity as host, otherwise it throws
                // ClassCastException.
                parentActivity.goToNextPage();
            }
        });
		blinkingPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				blinkingPoint.setVisibility(View.GONE);
				settingTouch.setVisibility(View.VISIBLE);
				// The delayed runnable is posted on the tapped marker view, so the hint appears
				// 2000 ms after the tap.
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
				ViewTreeObserver vto = settingImage.getViewTreeObserver();
				// Removed on the first pass, so placement and hint sizing run once.
				vto.removeOnPreDrawListener(this);
				int imageTopX = settingImage.getLeft();
				int imageTopY = settingImage.getTop();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blinkingPoint.getLayoutParams();
				// With no layout params the marker and hint both keep their XML layout, and
				// nothing retries.
				if (params == null) {
					return true;
				}
				int blinkingHeight = blinkingPoint.getHeight();
				int blinkingWidth = blinkingPoint.getWidth();
				int defaultWidth = settingImage.getWidth();
				int defaultHeight = settingImage.getHeight();
				Pair<Integer, Integer> imageSize = ViewUtil.getImageSize(settingImage);
				int imageHeight = imageSize.first;
				int imageWidth = imageSize.second;
				// Parsed from string resources; a non-numeric value throws NumberFormatException.
				float top = Float.parseFloat(getString(R.string.usage_access_enable_top));
				float left = Float.parseFloat(getString(R.string.usage_access_enable_left));
				// Both axes scale by the drawn image and centre it inside the view: view 400 by
				// 600, image 300 by 450, fractions 0.5 and 0.2, marker 40 by 40 at origin give 150
				// - 20 + 50 = 180 and 90 - 20 + 75 = 145.
				params.setMargins((int) (left * imageWidth) - (int) (0.5f * blinkingWidth) + imageTopX + (defaultWidth - imageWidth) / 2,
						(int) (top * imageHeight) - (int) (0.5f * blinkingHeight) + imageTopY + (defaultHeight - imageHeight) / 2,
						0,
						0);
				blinkingPoint.setLayoutParams(params);
				blinkingPoint.requestLayout();
				params = (RelativeLayout.LayoutParams) settingHint.getLayoutParams();
				if (params == null) {
					return true;
				}
				// Hint fits inside the drawn image: image 300 by 450 gives margin 45, height 405
				// and width 276.
				int margin =  (int) (imageHeight * 0.1f);
				params.height = imageHeight - margin;
				params.topMargin = margin;
				params.width = (int) (imageWidth * 0.92f);
				settingHint.setLayoutParams(params);
				settingHint.requestLayout();
				return true;
			}
		});

		return v;
	}
}
