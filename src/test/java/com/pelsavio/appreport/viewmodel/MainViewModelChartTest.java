package com.pelsavio.appreport.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.github.mikephil.charting.components.i;
import com.github.mikephil.charting.data.BarDataSet;
import com.pelsavio.appreport.cache.BitmapCacheManager;
import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.appreport.custom.mpandroidchart.CustomBarChart;
import com.pelsavio.appreport.custom.mpandroidchart.PeriodBarData;
import com.pelsavio.appreport.model.ChartDimens;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewModelChartTest {

    @Test
    public void weekBarsAreDrawnWhereTheirCountsAre() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppContextProvider.set(AppContextHolder.context, app);
        com.pelsavio.appreport.ReportTestSupport.refreshReport();
        ChartDimens[] week = ReportDataManager.getInstance().getDailyStats(3);
        week[6].setOtherCount(4);
        week[6].setScanCount(2);

        MainViewModel viewModel = new MainViewModel();
        viewModel.setPeriodDays(7);
        PeriodBarData data = new PeriodBarData(new BarDataSet(viewModel.loadBarEntries(false), "Report"));
        data.setPeriodCount(viewModel.getPeriodDays());
        data.setDataState(viewModel.getSelectedPosition());
        BitmapCacheManager.getInstance().initBuffers();
        CustomBarChart chart = new CustomBarChart(app);
        int h = app.getResources().getDimensionPixelSize(com.pelsavio.tmmspersonal.apac.R.dimen.chart_height);
        chart.setData(data);
        chart.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 720, h);
        Bitmap shot = Bitmap.createBitmap(720, h, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(shot));

        assertEquals(6f, chart.getBarData().a(0).e(6).b(), 0f);
        float[] points = {6f, 1f, 5f, 1f};
        chart.a(i.a_2.LEFT).a(points);
        int background = shot.getPixel((int) points[2], (int) points[3]);
        assertNotEquals(background, shot.getPixel((int) points[0], (int) points[1]));
    }
}
