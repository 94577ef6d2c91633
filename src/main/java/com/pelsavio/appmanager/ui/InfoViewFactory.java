package com.pelsavio.appmanager.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the "label: value" lines shown in the APK details dialog.
 */
public class InfoViewFactory {

    public static View createInfoView(Context context, String... labelsAndValues) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);
        for (int i = 0; i + 1 < labelsAndValues.length; i += 2) {
            TextView line = new TextView(context);
            line.setText(labelsAndValues[i] + ": " + labelsAndValues[i + 1]);
            layout.addView(line);
        }
        return layout;
    }
}
