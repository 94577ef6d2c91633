/*
 * Shows the tutorial_draw_over_off page and places a tappable blinking marker over a spot in its
 * settings image. Tapping the marker asks the hosting PermissionTutorialActivity to show its next
 * page. The marker is placed in a one-time pre-draw callback, because the image's measured size
 * and position exist only after layout.
 */
package com.pelsavio.tmmssuite.consumer.main.ui.Tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.util.ViewUtil;

public class DrawOverOffFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tutorial_draw_over_off, container, false);
		final BlinkingPointView blinkingPoint = (BlinkingPointView) v.findViewById(R.id.blinking_anim);
		blinkingPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast assumes PermissionTutorialActivity hosts this fragment; any other host
				// throws ClassCastException here.
				PermissionTutorialActivity parentActivity = (PermissionTutorialActivity) getActivity();
				parentActivity.goToNextPage();
			}
		});

		final ImageView settingImage = (ImageView) v.findViewById(R.id.setting_image);
		settingImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				ViewTreeObserver vto = settingImage.getViewTreeObserver();
				// Removing the listener before anything else makes the placement run on the first
				// draw only, even though requestLayout below triggers more passes.
				vto.removeOnPreDrawListener(this);
				int height = settingImage.getMeasuredHeight();
				int width = settingImage.getMeasuredWidth();
				int imageTopX = settingImage.getLeft();
				int imageTopY = settingImage.getTop();
				Pair<Integer, Integer> imageSize = ViewUtil.getImageSize(settingImage);
				int imageHeight = imageSize.first;
				int imageWidth = imageSize.second;

				// Marker position comes from string resources as fractions of the image; a value
				// that is not a float throws NumberFormatException.
				float top = Float.parseFloat(getString(R.string.draw_over_off_top));
				float left = Float.parseFloat(getString(R.string.draw_over_off_left));

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blinkingPoint.getLayoutParams();
				int blinkingHeight = blinkingPoint.getHeight();
				int blinkingWidth = blinkingPoint.getWidth();

				// Horizontal margin assumes the drawn image is centred in the view, for example
				// view width 400, image width 300, left 0, fraction 0.5 and marker width 40 give
				// 50 + 0 + 150 - 20 = 180; vertically the fraction is applied to the whole view
				// height, so height 800, fraction 0.25, marker height 40 and top 10 give 200 - 20
				// + 10 = 190.
				params.setMargins((width - imageWidth) / 2 + imageTopX + (int) (left * imageWidth) - (int)(0.5f * blinkingWidth),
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
