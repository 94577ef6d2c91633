/*
 * Draws the app report's bar chart for one period, colours its bars by data state, and paints
 * either an average band with its number or a centred no-data message. setData is the entry point.
 * It reads the state and bar count from a PeriodBarData and works out whether the data is empty
 * and what its average is. When there is nothing to show outside loading, it swaps in a
 * placeholder set. It then rebuilds the renderer, marker and axis for the bar count and restyles
 * the set before handing it to the base chart. onDraw reads the fields that setData leaves behind
 * (isEmpty, showAverage, averageText).
 */
package com.pelsavio.appreport.custom.mpandroidchart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.i;
import com.github.mikephil.charting.d.b.e;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.appreport.cache.BitmapCacheManager;
import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomBarChart extends BarChart {

    /**
     * Thirty heights, the same triplet repeated ten times, which give the placeholder bars;
     * buildPlaceholderData indexes one per bar, so the bar count must stay at 30 or below.
     */
    public static final int[] PLACEHOLDER_VALUES = {38, 51, 94, 38, 51, 94, 38, 51, 94, 38, 51, 94, 38, 51, 94,
            38, 51, 94, 38, 51, 94, 38, 51, 94, 38, 51, 94, 38, 51, 94};
    private Context context;
    private RoundedHighlightBarRenderer renderer;
    /**
     * Bar count of the current period: 14 until setData replaces it with the data's period count,
     * and exactly 30 selects the dot marker in setupRenderer.
     */
    private int entryCount;
    /**
     * Colour selector read by applyDataSetStyle and updateEmptyState; it starts at 8 and setData
     * overwrites it from the data, or forces 8 when it builds the placeholder.
     */
    private int dataState;
    /**
     * Truncated integer average shown in the average band; onDraw skips the band when it is "0".
     */
    private String averageText = "100";
    private TextPaint averagePaint = new TextPaint();
    private TextPaint noDataPaint = new TextPaint();
    private String noDataText = "";
    /**
     * Field initializers run before the constructor body assigns context, so resolveColor loads
     * the context itself here; dataState k from 1 to 7 picks entry k-1 of this array.
     */
    private int[] barColors = new int[]{
            resolveColor(R.color.color_report_other),
            resolveColor(R.color.color_report_wifi),
            resolveColor(R.color.color_report_shopping),
            resolveColor(R.color.color_report_social),
            resolveColor(R.color.color_report_email),
            resolveColor(R.color.color_report_browsing),
            resolveColor(R.color.color_report_apps),
    };

    /**
     * Set by updateEmptyState; starts true, so nothing but the base chart is drawn before the
     * first setData.
     */
    private boolean isEmpty = true;
    /**
     * True only when the last setData ran while ReportDataManager was not loading; it gates both
     * the average band and the no-data text.
     */
    private boolean showAverage = false;
    private PeriodBarData placeholderData;
    private boolean rendererReady = false;
    private boolean dataSetApplied = false;

    public CustomBarChart(Context context) {
        this(context, null);
    }

    public CustomBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CustomBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Resources come from the application context held by AppContextHolder, not from the
        // context passed to the constructor.
        this.context = AppContextProvider.getContext(AppContextHolder.appContext);
        setHardwareAccelerationEnabled(false);
        noDataPaint.setTextSize(this.context.getResources().getDimensionPixelOffset(R.dimen.common_text_14sp));
        noDataPaint.setColor(this.context.getResources().getColor(R.color.color_555555));
        averagePaint.setTextSize(this.context.getResources().getDimensionPixelOffset(R.dimen.common_text_8sp));
        averagePaint.setColor(this.context.getResources().getColor(R.color.color_555555));
        noDataText = this.context.getResources().getText(R.string.report_no_data).toString();
        // Blanked so the base chart shows no message of its own; onDraw paints noDataText itself
        // through drawNoDataText.
        setNoDataText("");
        initChart();
    }

    private void initChart() {
        setTouchEnabled(false);
        getXAxis().a(false);
        getXAxis().a(XAxis.XAxisPosition.BOTTOM);
        getAxisLeft().a(false);
        getAxisLeft().b(false);
        getAxisLeft().c(false);
        getAxisRight().a(false);
        getAxisRight().b(false);
        getAxisRight().c(false);
        getAxisLeft().a(0f);
        getLegend().d(false);
        getDescription().d(false);
        // The same left value is passed as both left and right, and the bottom padding as both top
        // and bottom; onSizeChanged repeats this after each resize.
        int left = getResources().getDimensionPixelOffset(R.dimen.chart_margin) + getResources().getDimensionPixelOffset(R.dimen.chart_padding);
        int bottom = getResources().getDimensionPixelOffset(R.dimen.chart_bottom_padding);
        b(left, bottom, left, bottom);
        setBackgroundColor(getResources().getColor(R.color.color_fafafa));
        entryCount = 14;
        setupRenderer();
        // 8 marks the placeholder state drawn in the empty colour
        dataState = 8;
        // If the chart has no data yet, applyDataSetStyle only sets its flag and returns.
        applyDataSetStyle(getBarData());
    }

    /**
     * Rebuilds everything that depends on entryCount, so it must run after entryCount holds the
     * new count. The renderer is created once and later only switched to the new draw mode, which
     * keeps the same instance the markers point at.
     */
    private void setupRenderer() {
        rendererReady = true;
        if (renderer == null) {
            renderer = new RoundedHighlightBarRenderer(this, getAnimator(), getViewPortHandler(), entryCount);
        } else {
            renderer.setDrawMode(entryCount);
        }
        setRenderer(renderer);
        CustomMarkerView marker;
        // A 30-bar period gets the risk-dot layout sized from the renderer's highlight width;
        // every other count gets the numeric alert label.
        if (entryCount == 30) {
            marker = new CustomMarkerView(renderer, getContext(), R.layout.report_risk_dot, true);
        } else {
            marker = new CustomMarkerView(renderer, getContext(), R.layout.view_custom_marker, false);
        }
        setMarker(marker);
        getXAxis().a(new DateAxisFormatter(entryCount));

        getXAxis().a(entryCount);

        setXAxisRenderer(new ChartAxisRenderer(getViewPortHandler(), getXAxis(), a(i.a_2.LEFT), true));

    }

    /**
     * Builds one single-value stacked entry per bar from PLACEHOLDER_VALUES, tagged with the
     * current period count and dataState (8 when called from setData), for example 38, 51, 94, 38,
     * and so on for 14 bars.
     */
    private void buildPlaceholderData() {
        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < entryCount; i++) {
            entries.add(new BarEntry(i, new float[]{PLACEHOLDER_VALUES[i]}));
        }
        BarDataSet dataSet = new BarDataSet(entries, "");
        placeholderData = new PeriodBarData(dataSet);
        placeholderData.setPeriodCount(entryCount);
        placeholderData.setDataState(dataState);
    }

    /**
     * Lazily fetches the application context so it also works during field initialization, when
     * context is still null.
     */
    private int resolveColor(int resId) {
        if (context == null) {
            context = AppContextProvider.getContext(AppContextHolder.appContext);
        }
        return context.getResources().getColor(resId);
    }

    /**
     * Styles the first data set of the given data. More than 14 bars take 0.6 and up to 14 take
     * 0.56. A set that is not a BarDataSet keeps its colours.
     */
    private void applyDataSetStyle(BarData data) {
        dataSetApplied = true;
        if (data == null) {
            return;
        }
        data.a(false);
        if (entryCount > 14) {
            data.a(0.6f);
        } else {
            data.a(0.56f);
        }

        data.b(false);
        e iDataSet = data.a(0);
        if (!(iDataSet instanceof BarDataSet)) {
            return;
        }
        BarDataSet dataSet = (BarDataSet) iDataSet;
        // 0: all category colours, 8: empty colour, otherwise the colour of that single category
        if (dataState == 0) {
            dataSet.a(barColors);
        } else {
            int barColor = resolveColor(R.color.color_report_empty);
            // For example, dataState 2 gives barColors[1], the wifi colour, while any state other
            // than 0 and 8 outside 1 to 7 falls outside the array.
            if (dataState != 8) {
                barColor = barColors[dataState - 1];
            }
            dataSet.c(barColor);
        }
        dataSet.a(0f);
    }

    /**
     * Marks the data empty when it is null, in placeholder state 8, or not a BarDataSet; otherwise
     * it scans the first entryCount entries.
     */
    private void updateEmptyState(PeriodBarData data) {
        if (data == null || dataState == 8) {
            isEmpty = true;
            return;
        }
        e iDataSet = data.a(0);
        if (!(iDataSet instanceof BarDataSet)) {
            isEmpty = true;
            return;
        }
        BarDataSet dataSet = (BarDataSet) iDataSet;
        // Returns false on the first entry whose running sum of stacked values becomes non-zero.
        // Each all-zero entry leaves isEmpty true, so zero bars give true only if nothing else
        // changed it.
        for (int i = 0; i < entryCount; i++) {
            float[] values = dataSet.e(i).a();
            float sum = 0;
            for (float value : values) {
                sum += value;
                if (sum != 0) {
                    isEmpty = false;
                    return;
                }
            }
            isEmpty = true;
        }
    }

    /**
     * Averages the summed stacked values over entryCount bars. For example, bars 38, 51 and 94
     * with entryCount 3 sum to 183, giving 61 and the text "61".
     */
    private void updateAverage(PeriodBarData data) {
        if (data == null) {
            return;
        }
        e iDataSet = data.a(0);
        if (!(iDataSet instanceof BarDataSet)) {
            isEmpty = true;
            return;
        }
        BarDataSet dataSet = (BarDataSet) iDataSet;
        float sum = 0;
        for (int i = 0; i < entryCount; i++) {
            float[] values = dataSet.e(i).a();
            for (float value : values) {
                sum += value;
            }
        }
        float avg = sum / entryCount;
        averageText = "" + (int) avg;
    }

    /**
     * Applies the four offsets to the base chart and then runs the three follow-up calls in this
     * order; initChart and onSizeChanged both come through here.
     */
    @Override
    public void b(float left, float top, float right, float bottom) {
        super.b(left, top, right, bottom);
        Q.a(left, top, right, bottom);
        g();
        f();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showAverage) {
            if (isEmpty) {
                super.onDraw(canvas);
                drawNoDataText(canvas);
                return;
            } else if (averageText != null && !averageText.equals("0")) {
                drawAverage(canvas);
            }
        }
        super.onDraw(canvas);
    }

    private void drawAverage(Canvas canvas) {
        Bitmap mBitmap = BitmapCacheManager.getInstance().getNinePatchBitmap();
        NinePatch mNinepatch = BitmapCacheManager.getInstance().getNinePatch();
        if (mBitmap == null || mNinepatch == null) {
            return;
        }
        final int chartMargin = context.getResources().getDimensionPixelOffset(R.dimen.chart_margin);
        final int chartPadding = context.getResources().getDimensionPixelOffset(R.dimen.chart_padding);
        // The band's top sits at 40% of the view height, and the band is as tall as the cached
        // nine-patch bitmap; it stretches from the chart margin to the screen's right edge.
        int top = (int) (getHeight() * 0.4);
        int right = ViewUtil.getScreenWidth(context);
        int bottom = top + mBitmap.getHeight();
        Rect mRect = new Rect(chartMargin, top, right, bottom);
        mNinepatch.draw(canvas, mRect);

        if (averageText == null || averageText.isEmpty()) {
            return;
        }
        Rect textBounds = new Rect();
        int averageNumWidth = context.getResources().getDimensionPixelOffset(R.dimen.average_num_width);
        averagePaint.getTextBounds(averageText, 0, averageText.length(), textBounds);
        // The number is centred in a slot average_num_width wide at the screen's right edge; for
        // example, screen 1080, slot 60 and text width 20 give 1080 - 60 + 20 = 1040.
        int textX = ViewUtil.getScreenWidth(context) - averageNumWidth + (averageNumWidth - textBounds.width()) / 2;
        // The baseline centres the text in a chart_padding-high strip starting at the band top;
        // for example, top 200, padding 30 and text height 10 give 200 + 10 + 10 = 220.
        int textY = top + (chartPadding - textBounds.height()) / 2 + textBounds.height();
        canvas.drawText(averageText, textX, textY, averagePaint);
    }

    private void drawNoDataText(Canvas canvas) {
        Rect textBounds = new Rect();
        noDataPaint.getTextBounds(noDataText, 0, noDataText.length(), textBounds);
        // Centres the text horizontally, and places its baseline half the text height above the
        // view's vertical centre.
        int textX = getWidth() / 2 - textBounds.width() / 2;
        int textY = getHeight() / 2 - textBounds.height() / 2;
        canvas.drawText(noDataText, textX, textY, noDataPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Reapplies the same offsets as initChart after the base chart handles the new size.
        super.onSizeChanged(w, h, oldw, oldh);
        int left = getResources().getDimensionPixelOffset(R.dimen.chart_margin) + getResources().getDimensionPixelOffset(R.dimen.chart_padding);
        int bottom = getResources().getDimensionPixelOffset(R.dimen.chart_bottom_padding);
        b(left, bottom, left, bottom);

    }

    @Override
    public void setData(BarData data) {
        // Only PeriodBarData is accepted, because the state and period count come from it; any
        // other data is ignored and the chart keeps what it had.
        if (!(data instanceof PeriodBarData)) {
            return;
        }
        PeriodBarData chartData = (PeriodBarData) data;
        dataState = chartData.getDataState();
        entryCount = chartData.getPeriodCount();
        // While the report is still loading, empty data is shown as given, without the
        // placeholder, band or no-data text.
        showAverage = !ReportDataManager.getInstance().isLoading();

        // The emptiness check runs before the average, so an empty data set keeps the previous
        // averageText.
        updateEmptyState(chartData);
        if (!isEmpty) {
            updateAverage(chartData);
        } else if (showAverage) {
            dataState = 8;
            buildPlaceholderData();
            chartData = placeholderData;
        }
        // The renderer must be rebuilt before styling, because both depend on the entryCount and
        // dataState just read.
        setupRenderer();
        applyDataSetStyle(chartData);
        super.setData(chartData);
    }
}
