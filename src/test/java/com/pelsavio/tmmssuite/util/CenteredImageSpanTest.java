package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.pelsavio.tmmspersonal.apac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CenteredImageSpanTest {

    @Test
    public void alertDotIsCentredOnTheTextLine() {
        Context context = RuntimeEnvironment.getApplication();
        Drawable dot = context.getResources().getDrawable(R.drawable.ico_alert_dot);
        dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
        Paint paint = new Paint();
        paint.setTextSize(40);
        Bitmap shot = Bitmap.createBitmap(40, 100, Bitmap.Config.ARGB_8888);

        new CenteredImageSpan(dot, 1).draw(new Canvas(shot), "Chat *", 5, 6, 0, 0, 60, 100, paint);

        int column = dot.getIntrinsicWidth() / 2, top = -1, bottom = -1;
        for (int row = 0; row < shot.getHeight(); row++) {
            if (shot.getPixel(column, row) != 0) {
                if (top < 0) top = row;
                bottom = row;
            }
        }
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        assertEquals(60 + (fm.ascent + fm.descent) / 2f, (top + bottom + 1) / 2f, 1f);
    }
}
