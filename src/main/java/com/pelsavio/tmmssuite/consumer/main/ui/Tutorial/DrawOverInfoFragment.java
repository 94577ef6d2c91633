/*
 * Builds the draw-over-other-apps tutorial page without an interactive point. The blinking point
 * is hidden, the touched screenshot is shown at once, and the hint panel appears two seconds after
 * the view is created. The screenshot's first pre-draw pass sizes the hint panel to the displayed
 * image. The hint's button asks the hosting PermissionTutorialActivity for the next page.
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

public class DrawOverInfoFragment extends Fragment {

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
		TextView tvDes = (TextView)view.findViewById(R.id.tv_des_1);
		TextView tvDes2= (TextView)view.findViewById(R.id.tv_des_2);

		tvThank.setText(getString(R.string.hint_thank,getString(R.string.key_the_permission)));
		tvDes.setText(getString(R.string.hint_desc_1, getString(R.string.key_turn_on_permission)));
		tvDes2.setText(Html.fromHtml(getString(R.string.hint_desc_2, getString(R.string.turn_on_now))));

		button.setClickable(true);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires a PermissionTutorialActivity host, or ClassCastException is
				// thrown on the click.
				PermissionTutorialActivity activity = (PermissionTutorialActivity) getActivity();
				activity.goToNextPage();
			}
		});

		// The delay is counted from view creation, not from any tap.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				hintLayout.setVisibility(View.VISIBLE);
			}
		},2000);

		BlinkingPointView pointView = (BlinkingPointView)view.findViewById(R.id.blinking_anim);
        	// INVISIBLE keeps the point's place in the layout while hiding it and its animations.
        	pointView.setVisibility(View.INVISIBLE);

		ImageView settingTouch = (ImageView)view.findViewById(R.id.setting_touch);
        	// The touched screenshot is shown immediately here, rather than after a tap as on the
        	// other pages.
        	settingTouch.setImageDrawable(getResources().getDrawable(R.drawable.usage_access_touched));
        	settingTouch.setVisibility(View.VISIBLE);

        final ImageView imageView = (ImageView)view.findViewById(R.id.setting_image);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.draw_over_other_apps_normal));


        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so the hint is sized on the first draw only.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                Pair<Integer, Integer> sourceSize = ViewUtil.getImageDisplaySize(imageView);

                // The first value is used as the vertical extent and the second as the horizontal
                // one, the same order the other pages follow.
                int sourceH = sourceSize.first;
                int sourceW = sourceSize.second;

                    RelativeLayout.LayoutParams hintLayoutParams = (RelativeLayout.LayoutParams) hintLayout.getLayoutParams();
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

                return true;
            }
        });


		return view;
	}

	
}
