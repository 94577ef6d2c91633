/*
 * Builds a tutorial page with a screenshot and a blinking point placed over it. Tapping the point
 * asks the hosting PermissionTutorialActivity to move to the next page, once the point's hide
 * animation has finished. The point's position is computed once, on the screenshot's first
 * pre-draw pass, from the view bounds, the displayed image size returned by ViewUtil and two
 * factors read from string resources.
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

public class AccessibilityFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.tutorial_app_info, container, false);

        final BlinkingPointView blinkingPoint = (BlinkingPointView)view.findViewById(R.id.blinking_anim);
		
        // BlinkingPointView defers this call until its hide animation ends; the cast throws
        // ClassCastException if the host is not a PermissionTutorialActivity.
        blinkingPoint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PermissionTutorialActivity permissionTutorialActivity = (PermissionTutorialActivity) getActivity();
				permissionTutorialActivity.goToNextPage();
			}
		});

        ImageView imageView = (ImageView)view.findViewById(R.id.setting_image);
        imageView.setImageResource(R.drawable.accessibility);

        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so the point is placed on the first draw only.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                int left = imageView.getLeft();
                int top = imageView.getTop();
                int height = blinkingPoint.getHeight();
                int weight = blinkingPoint.getWidth();
                int iWidth = imageView.getWidth();
                int iHeight = imageView.getHeight();
                Pair<Integer,Integer> sourceSize = ViewUtil.getImageDisplaySize(imageView); //get image display size
                int sourceW = sourceSize.first;
                int sourceH = sourceSize.second;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blinkingPoint.getLayoutParams();
                if(params == null)
                    return true;

                // These factors must parse as decimal numbers, or onPreDraw throws
                // NumberFormatException.
                float widthParameter = Float.parseFloat( getString(R.string.accessibility_info_top));
                float leftParameter = Float.parseFloat(getString(R.string.accessibility_info_left));
                // Factor times the displayed extent, minus half the point size, plus the view's
                // top or left, plus half the gap between view and image. Example: top 0, sourceW
                // 1200, iHeight 1600, factor 0.4 and a 60-pixel point give h = 480 - 30 = 450 and
                // heightHalf = 200, so the top margin is 650.
                int h = (int) (widthParameter * sourceW) - (int) (height*0.5f) + top ;
                int heightHalf = (iHeight-sourceW)/2;
                int right = (int)(leftParameter * sourceH) - (int) (weight*0.5f) +left;
                int widthHalf = (iWidth-sourceH)/2;
                params.setMargins(right + widthHalf, h + heightHalf,0,0);
                blinkingPoint.setLayoutParams(params);
                blinkingPoint.requestLayout();
                return true;
            }
        });

		return view;
	}

	
}
