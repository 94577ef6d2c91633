/*
 * Shows one usage-access tutorial screen: it inflates the layout, sets the illustration image and
 * places a blinking point over a spot in that image. Tapping the point asks the host
 * PermissionTutorialActivity to move to the next page. The point is placed only once the views
 * have been laid out, using fractional coordinates that are read from string resources.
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

public class UsageAccessFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_app_info, container, false);

        final BlinkingPointView blinkingPoint = (BlinkingPointView) view.findViewById(R.id.blinking_anim);
        // The cast assumes that the host activity is a PermissionTutorialActivity; any other host
        // throws ClassCastException on tap.
        blinkingPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PermissionTutorialActivity)getActivity()).goToNextPage();
            }
        });

        final ImageView settingImage = (ImageView) view.findViewById(R.id.setting_image);
        settingImage.setImageResource(R.drawable.app_with_usage_access);
        // View positions and sizes are zero until layout, so placing the point waits for the first
        // pre-draw pass.
        settingImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the placement runs only once per view.
                settingImage.getViewTreeObserver().removeOnPreDrawListener(this);
                int imageLeft = settingImage.getLeft();
                int imageTop = settingImage.getTop();
                RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) blinkingPoint.getLayoutParams();
                // Returning true lets drawing go ahead even when the point is left at its layout
                // position.
                if(pointParams == null) {
                    return true;
                }

                int pointHeight = blinkingPoint.getHeight();
                int pointWidth  = blinkingPoint.getWidth();
                int imageLayoutWidth = settingImage.getWidth();
                int imageLayoutHeight = settingImage.getHeight();

                // The pair is read as width first and height second, and these values are used in
                // the margin formula below.
                Pair<Integer, Integer> imageSize = ViewUtil.getImageDisplaySize(settingImage);
                int imageWidth = imageSize.first;
                int imageHeight = imageSize.second;

                // Both fractions come from string resources, so a value that isn't a number throws
                // NumberFormatException here.
                float vTop  = Float.parseFloat(getString(R.string.usage_access_top));
                float hLeft = Float.parseFloat(getString(R.string.usage_access_left));

                // Each margin is the fraction times an image dimension, minus half the point's
                // size so the point is centred, plus the image's offset and half the space between
                // the view's bounds and the image. For example, with hLeft 0.5, imageHeight 400,
                // pointWidth 40, imageLeft 10 and imageLayoutWidth 500, the left margin is 200 −
                // 20 + 10 + 50 = 240.
                pointParams.setMargins((int)(hLeft * imageHeight) - (int)(0.5f * pointWidth) + imageLeft
                                                                    + (imageLayoutWidth - imageHeight)/2,
                                       (int)(vTop * imageWidth) - (int)(0.5f * pointHeight) +imageTop
                                                                    +(imageLayoutHeight - imageWidth)/2, 0, 0);

                blinkingPoint.setLayoutParams(pointParams);
                // Setting new margins alone does not move the view; the layout pass that is
                // requested here applies them.
                blinkingPoint.requestLayout();

                return true;
            }

        });

        return view;
    }

}
