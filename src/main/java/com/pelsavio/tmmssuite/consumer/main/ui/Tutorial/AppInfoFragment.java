/*
 * Builds the app-info tutorial page: a screenshot with a blinking point whose tap sends the
 * hosting PermissionTutorialActivity to its next page, once the point's hide animation ends. The
 * point is positioned once, on the screenshot's first pre-draw pass, and that listener then
 * removes itself.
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

public class AppInfoFragment extends Fragment {

	public AppInfoFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.tutorial_app_info, container, false);

        final BlinkingPointView blinkingPoint = (BlinkingPointView)view.findViewById(R.id.blinking_anim);
		
        blinkingPoint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PermissionTutorialActivity permissionTutorialActivity = (PermissionTutorialActivity) getActivity();
				permissionTutorialActivity.goToNextPage();
			}
		});

		ImageView imageView = (ImageView)view.findViewById(R.id.setting_image);

		imageView.setImageDrawable(getResources().getDrawable(R.drawable.app_info));

		imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                // Unlike the accessibility pages, the vertical position uses the full measured
                // height of the view. The horizontal position uses the displayed image width from
                // ViewUtil, centred in the view.
                int totalHeight = imageView.getMeasuredHeight();
                int totalWeight = imageView.getMeasuredWidth();

                Pair<Integer, Integer> sourceSize = ViewUtil.getImageDisplaySize(imageView);
                int width = sourceSize.second;
                int left = imageView.getLeft();
                int top = imageView.getTop();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blinkingPoint.getLayoutParams();
                if(params == null)
                    return true;

                int height = blinkingPoint.getHeight();
                int weight = blinkingPoint.getWidth();


                // Both factors come from string resources and must be decimal numbers, or
                // Float.parseFloat throws.
                float widthParameter = Float.parseFloat(getString(R.string.app_info_top));
                float leftParameter = Float.parseFloat(getString(R.string.app_info_left));
                // Example: measured width 1080, displayed width 900, left 0 and factor 0.5 give
                // left1 = 90 + 450 = 540, so a 100-pixel point gets a left margin of 490. Measured
                // height 1600, factor 0.3 and top 0 give a top margin of 480 - 50 = 430.
                int left1 = (totalWeight-width)/2 + left + (int)(width * leftParameter);
                params.setMargins(left1 - (int) (weight*0.5f), (int)(totalHeight * widthParameter) - (int) (height*0.5f) + top, 0, 0);
                blinkingPoint.setLayoutParams(params);
                blinkingPoint.requestLayout();


                return true;
            }
        });

		return view;
	}

	
}
