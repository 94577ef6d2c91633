/*
 * Holds a process-wide set of off-screen bitmaps, each drawn through its own Canvas, for bar chart
 * rendering. There is a buffer set and a mask set for each of three periods, with 7, 14 and 30
 * columns that split the screen width evenly, plus a nine-patch decoded from a drawable.
 * initBuffers builds everything once. Every getter is synchronized and calls initBuffers if its
 * own field is null, so callers can fetch lists in any order. recycleAll frees all bitmaps and
 * nulls every field, which lets the next initBuffers rebuild from scratch; ReportMainActivity
 * calls initBuffers in onCreate and recycleAll in onDestroy.
 */
package com.pelsavio.appreport.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.util.Log;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;

public class BitmapCacheManager {
    /**
     * Created lazily in getInstance with double-checked locking on the class object.
     */
    private static BitmapCacheManager instance = null;
    private Context context = AppContextProvider.get(AppContextHolder.appContext);
    /**
     * Each list holds one entry per day column, and the canvas at index i draws into the bitmap at
     * the same index of the matching bitmap list.
     */
    private ArrayList<Canvas> weekBufferCanvases;
    private ArrayList<Canvas> weekMaskCanvases;
    private ArrayList<Canvas> twoWeekBufferCanvases;
    private ArrayList<Canvas> twoWeekMaskCanvases;
    private ArrayList<Canvas> monthBufferCanvases;
    private ArrayList<Canvas> monthMaskCanvases;

    private ArrayList<Bitmap> weekBufferBitmaps;
    private ArrayList<Bitmap> twoWeekBufferBitmaps;
    private ArrayList<Bitmap> monthBufferBitmaps;
    private ArrayList<Bitmap> weekMaskBitmaps;
    private ArrayList<Bitmap> twoWeekMaskBitmaps;
    private ArrayList<Bitmap> monthMaskBitmaps;

    private Bitmap ninePatchBitmap;
    private NinePatch ninePatch;

    private BitmapCacheManager() {
    }

    public static BitmapCacheManager getInstance() {
        if (instance == null) {
            synchronized(BitmapCacheManager.class) {
                if (instance == null) {
                    instance = new BitmapCacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once if any field is set, so repeated calls keep the existing bitmaps; only the
     * all-null state left by recycleAll is rebuilt. Column width is the screen width divided by
     * the column count and truncated, and height is the chart_height dimension. For a 1080 px wide
     * screen that gives 154 px for 7 columns, 77 px for 14 and 36 px for 30. In all, 102 ARGB_8888
     * bitmaps are allocated, at 4 bytes per pixel.
     */
    public synchronized void initBuffers() {
        if (weekBufferCanvases != null || weekMaskCanvases != null
                || weekBufferBitmaps != null || weekMaskBitmaps != null
                || twoWeekBufferCanvases != null || twoWeekMaskCanvases != null
                || twoWeekMaskBitmaps != null || twoWeekBufferBitmaps != null
                || monthBufferCanvases != null || monthMaskCanvases != null
                || monthMaskBitmaps != null || monthBufferBitmaps != null
                || ninePatchBitmap != null || ninePatch != null)
            return;
        float w = ViewUtil.getScreenWidth(context);
        float h = context.getResources().getDimensionPixelOffset(R.dimen.chart_height);
        ninePatchBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_average_num);
        // The stretch regions come from the chunk embedded in the decoded drawable.
        ninePatch = new NinePatch(ninePatchBitmap, ninePatchBitmap.getNinePatchChunk(), null);
        weekBufferCanvases = new ArrayList<>();
        weekMaskCanvases = new ArrayList<>();
        weekBufferBitmaps = new ArrayList<>();
        weekMaskBitmaps = new ArrayList<>();
        twoWeekBufferCanvases = new ArrayList<>();
        twoWeekMaskCanvases = new ArrayList<>();
        twoWeekMaskBitmaps = new ArrayList<>();
        twoWeekBufferBitmaps = new ArrayList<>();
        monthBufferCanvases = new ArrayList<>();
        monthMaskCanvases = new ArrayList<>();
        monthMaskBitmaps = new ArrayList<>();
        monthBufferBitmaps = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 7f), (int) h,
                    Bitmap.Config.ARGB_8888);
            weekMaskBitmaps.add(bitmap);
        }
        for (int i = 0; i < 7; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 7f),
                    (int) h,
                    Bitmap.Config.ARGB_8888);
            weekBufferBitmaps.add(bitmap);
        }

        // Canvases are built after their bitmaps, so index i of each canvas list targets bitmap i.
        for (int i = 0; i < 7; i++) {
            Canvas canvas = new Canvas(weekBufferBitmaps.get(i));
            weekBufferCanvases.add(canvas);
        }
        for (int i = 0; i < 7; i++) {
            Canvas canvas = new Canvas(weekMaskBitmaps.get(i));
            weekMaskCanvases.add(canvas);
        }

        for (int i = 0; i < 14; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 14f),
                    (int) h,
                    Bitmap.Config.ARGB_8888);
            twoWeekBufferBitmaps.add(bitmap);
        }
        for (int i = 0; i < 14; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 14f),
                    (int) h,
                    Bitmap.Config.ARGB_8888);
            twoWeekMaskBitmaps.add(bitmap);
        }
        for (int i = 0; i < 14; i++) {
            Canvas canvas = new Canvas(twoWeekBufferBitmaps.get(i));
            twoWeekBufferCanvases.add(canvas);
        }

        for (int i = 0; i < 14; i++) {
            Canvas canvas = new Canvas(twoWeekMaskBitmaps.get(i));
            twoWeekMaskCanvases.add(canvas);
        }
        for (int i = 0; i < 30; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 30f), (int) h,
                    Bitmap.Config.ARGB_8888);
            monthBufferBitmaps.add(bitmap);
        }
        for (int i = 0; i < 30; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 30f),
                    (int) h,
                    Bitmap.Config.ARGB_8888);
            monthMaskBitmaps.add(bitmap);
        }
        for (int i = 0; i < 30; i++) {
            Canvas canvas = new Canvas(monthBufferBitmaps.get(i));
            monthBufferCanvases.add(canvas);
        }
        for (int i = 0; i < 30; i++) {
            Canvas canvas = new Canvas(monthMaskBitmaps.get(i));
            monthMaskCanvases.add(canvas);
        }
    }

    /**
     * Getters share the instance monitor with initBuffers and recycleAll, so a list is never
     * returned half-built; the returned list is the live field, which recycleAll later empties.
     */
    public synchronized ArrayList<Canvas> getWeekBufferCanvases() {
        if (weekBufferCanvases == null)
            initBuffers();
        return weekBufferCanvases;
    }

    public synchronized ArrayList<Canvas> getTwoWeekBufferCanvases() {
        if (twoWeekBufferCanvases == null)
            initBuffers();
        return twoWeekBufferCanvases;
    }

    public synchronized ArrayList<Canvas> getMonthBufferCanvases() {
        if (monthBufferCanvases == null)
            initBuffers();
        return monthBufferCanvases;
    }

    public synchronized ArrayList<Canvas> getWeekMaskCanvases() {
        if (weekMaskCanvases == null)
            initBuffers();
        return weekMaskCanvases;
    }

    public synchronized ArrayList<Canvas> getTwoWeekMaskCanvases() {
        if (twoWeekMaskCanvases == null)
            initBuffers();
        return twoWeekMaskCanvases;
    }

    public synchronized ArrayList<Canvas> getMonthMaskCanvases() {
        if (monthMaskCanvases == null)
            initBuffers();
        return monthMaskCanvases;
    }

    public synchronized ArrayList<Bitmap> getWeekBufferBitmaps() {
        if (weekBufferBitmaps == null)
            initBuffers();
        return weekBufferBitmaps;
    }

    public synchronized ArrayList<Bitmap> getTwoWeekMaskBitmaps() {
        if (twoWeekMaskBitmaps == null)
            initBuffers();
        return twoWeekMaskBitmaps;
    }

    public synchronized ArrayList<Bitmap> getMonthMaskBitmaps() {
        if (monthMaskBitmaps == null)
            initBuffers();
        return monthMaskBitmaps;
    }

    public synchronized ArrayList<Bitmap> getWeekMaskBitmaps() {
        if (weekMaskBitmaps == null)
            initBuffers();
        return weekMaskBitmaps;
    }

    public synchronized ArrayList<Bitmap> getTwoWeekBufferBitmaps() {
        if (twoWeekBufferBitmaps == null)
            initBuffers();
        return twoWeekBufferBitmaps;
    }

    public synchronized ArrayList<Bitmap> getMonthBufferBitmaps() {
        if (monthBufferBitmaps == null)
            initBuffers();
        return monthBufferBitmaps;
    }

    public synchronized Bitmap getNinePatchBitmap() {
        if (ninePatchBitmap == null)
            initBuffers();
        return ninePatchBitmap;
    }

    public synchronized NinePatch getNinePatch() {
        if (ninePatch == null)
            initBuffers();
        return ninePatch;
    }

    /**
     * Recycles each bitmap that is not already recycled and empties every list, so holders of
     * earlier references see empty lists, then nulls every field. ninePatch is dropped before its
     * bitmap is recycled. Any exception ends the cleanup at that point and is printed and logged.
     */
    public synchronized void recycleAll() {
        try {
            ninePatch = null;
            if(ninePatchBitmap != null && !ninePatchBitmap.isRecycled()){
                ninePatchBitmap.recycle();
            }
            ninePatchBitmap = null;
            if(weekMaskBitmaps != null) {
                for (Bitmap b : weekMaskBitmaps) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                weekMaskBitmaps.clear();
            }

            if(weekBufferBitmaps != null) {
                for (Bitmap b : weekBufferBitmaps) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                weekBufferBitmaps.clear();
            }

            if(twoWeekBufferBitmaps != null) {
                for (Bitmap b : twoWeekBufferBitmaps) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                twoWeekBufferBitmaps.clear();
            }

            if(twoWeekMaskBitmaps != null) {
                for (Bitmap b : twoWeekMaskBitmaps) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                twoWeekMaskBitmaps.clear();
            }

            if(monthBufferBitmaps != null) {
                for (Bitmap b : monthBufferBitmaps) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                monthBufferBitmaps.clear();
            }

            if(monthMaskBitmaps != null) {
                for (Bitmap b : monthMaskBitmaps) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                monthMaskBitmaps.clear();
            }

            // The canvas lists are only emptied; the bitmaps behind them were recycled above.
            if(weekMaskCanvases != null) {
                weekMaskCanvases.clear();
            }

            if(twoWeekMaskCanvases != null) {
                twoWeekMaskCanvases.clear();
            }

            if(monthMaskCanvases != null) {
                monthMaskCanvases.clear();
            }

            if(weekBufferCanvases != null) {
                weekBufferCanvases.clear();
            }

            if(twoWeekBufferCanvases != null) {
                twoWeekBufferCanvases.clear();
            }

            if(monthBufferCanvases != null) {
                monthBufferCanvases.clear();
            }

            // All fields end null, the one state in which initBuffers allocates again.
            weekBufferCanvases = null;
            weekMaskCanvases = null;
            weekMaskBitmaps = null;
            weekBufferBitmaps = null;
            twoWeekBufferCanvases = null;
            twoWeekMaskCanvases = null;
            twoWeekMaskBitmaps = null;
            twoWeekBufferBitmaps = null;
            monthBufferCanvases = null;
            monthMaskCanvases = null;
            monthMaskBitmaps = null;
            monthBufferBitmaps = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BitmapCacheManager", "destroy cache failed");
        }
    }
}
