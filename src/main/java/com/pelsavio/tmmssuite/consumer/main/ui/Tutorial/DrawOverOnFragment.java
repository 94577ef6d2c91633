/*
 * Shows a draw-over tutorial page on the tutorial_app_info layout, swapping in draw-over images
 * and showing the touched overlay from the start. A blinking marker, placed once in a pre-draw
 * callback from fraction resources, advances the hosting PermissionTutorialActivity to its next
 * page when tapped.
 */
package com.pelsavio.tmmssuite.consumer.main.ui.Tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class DrawOverOnFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same layout as UsageAccessEnableFragment; only the drawables set below make it a
		// draw-over page.
		View v = inflater.inflate(R.layout.tutorial_app_info, container, false);
		final BlinkingPointView blinkingPoint = (BlinkingPointView) v.findViewById(R.id.blinking_anim);
		blinkingPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires PermissionTutorialActivity as the host; any other activity
				// throws ClassCastException.
				PermissionTutorialActivity parentActivity = (PermissionTutorialActivity) getActivity();
				parentActivity.goToNextPage();
			}
		});

		final ImageView settingTouch = (ImageView) v.findViewById(R.id.setting_touch);
		// The touched image is made visible immediately here, whereas UsageAccessEnableFragment
		// reveals it only after the marker is tapped.
		settingTouch.setImageDrawable(getResources().getDrawable(R.drawable.usage_access_touched));
		settingTouch.setVisibility(View.VISIBLE);

		final ImageView settingImage = (ImageView) v.findViewById(R.id.setting_image);
		settingImage.setImageDrawable(getResources().getDrawable(R.drawable.draw_over_other_apps_normal));
		settingImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				ViewTreeObserver vto = settingImage.getViewTreeObserver();
				vto.removeOnPreDrawListener(this);
				int height = settingImage.getMeasuredHeight();
				int width = settingImage.getMeasuredWidth();
				int imageTopX = settingImage.getLeft();
				int imageTopY = settingImage.getTop();
				int imageWidth = ViewUtil.getImageSize(settingImage).second;

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blinkingPoint.getLayoutParams();
				// The listener is already removed, so with no layout params the marker keeps its
				// XML position and no later draw retries the placement.
				if (params == null) {
					return true;
				}
				int blinkingHeight = blinkingPoint.getHeight();
				int blinkingWidth = blinkingPoint.getWidth();

				// Both fractions are parsed from string resources; a non-numeric value throws
				// NumberFormatException.
				float top = Float.parseFloat(getString(R.string.draw_over_on_top));
				float left = Float.parseFloat(getString(R.string.draw_over_on_left));

				// Centres horizontally using the drawn width but scales vertically by the full
				// view height: view 400 by 800, image width 300, fractions 0.5 and 0.25, marker 40
				// by 40 at origin give margins 50 + 150 - 20 = 180 and 200 - 20 = 180.
				params.setMargins( (width - imageWidth) / 2 + imageTopX + (int) (left * imageWidth)  - (int)(0.5f * blinkingWidth),
						(int) (top * height) - (int)(0.5f * blinkingHeight) + imageTopY,
						0, 0);
				blinkingPoint.setLayoutParams(params);
				blinkingPoint.requestLayout();

				return true;
			}
		});

		return v;
	}
}
