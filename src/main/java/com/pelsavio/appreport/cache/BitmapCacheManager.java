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

/**
 * Process-wide cache of per-day drawing buffers for the 7, 14 and 30-day charts: two bitmap lists
 * and two canvas lists per period, plus a nine-patch image. Each bitmap is one day slot, sized as
 * screen width divided by the day count (truncated) by chart_height. On a 1080 px wide screen the
 * slots are 154, 77 and 36 px wide, so 7 × 154 = 1078 px leaves 2 px unused.
 */
public class BitmapCacheManager {
    private static BitmapCacheManager instance = null;
    private Context context = AppContextProvider.get(AppContextHolder.appContext);
    private ArrayList<Canvas> badWeekCanvas;
    private ArrayList<Canvas> goodWeekCanvas;
    private ArrayList<Canvas> badTwoWeekCanvas;
    private ArrayList<Canvas> goodTwoWeekCanvas;
    private ArrayList<Canvas> badMonthCanvas;
    private ArrayList<Canvas> goodMonthCanvas;

    private ArrayList<Bitmap> badWeekBitmap;
    private ArrayList<Bitmap> badTwoWeekBitmap;
    private ArrayList<Bitmap> badMonthBitmap;
    private ArrayList<Bitmap> goodWeekBitmap;
    private ArrayList<Bitmap> goodTwoWeekBitmap;
    private ArrayList<Bitmap> goodMonthBitmap;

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

    public synchronized void initBuffers() {
        // Returns at once if any buffer exists, so each new activity reuses the cache. It is
        // rebuilt only after recycleAll has set every field to null.
        if (badWeekCanvas != null || goodWeekCanvas != null
                || badWeekBitmap != null || goodWeekBitmap != null
                || badTwoWeekCanvas != null || goodTwoWeekCanvas != null
                || goodTwoWeekBitmap != null || badTwoWeekBitmap != null
                || badMonthCanvas != null || goodMonthCanvas != null
                || goodMonthBitmap != null || badMonthBitmap != null
                || ninePatchBitmap != null || ninePatch != null)
            return;
        // ARGB_8888 takes 4 bytes per pixel, so each list covers about the full chart area. With a
        // 1080 px width and a 600 px chart height, a week list is 7 × 154 × 600 × 4 ≈ 2.6 MB, and
        // the six lists together take about 15.5 MB.
        float w = ViewUtil.getScreenWidth(context);
        float h = context.getResources().getDimensionPixelOffset(R.dimen.chart_height);
        ninePatchBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_average_num);
        // The chunk read from the decoded resource carries the stretch regions. The bitmap must
        // stay unrecycled as long as ninePatch is drawn.
        ninePatch = new NinePatch(ninePatchBitmap, ninePatchBitmap.getNinePatchChunk(), null);
        badWeekCanvas = new ArrayList<>();
        goodWeekCanvas = new ArrayList<>();
        badWeekBitmap = new ArrayList<>();
        goodWeekBitmap = new ArrayList<>();
        badTwoWeekCanvas = new ArrayList<>();
        goodTwoWeekCanvas = new ArrayList<>();
        goodTwoWeekBitmap = new ArrayList<>();
        badTwoWeekBitmap = new ArrayList<>();
        badMonthCanvas = new ArrayList<>();
        goodMonthCanvas = new ArrayList<>();
        goodMonthBitmap = new ArrayList<>();
        badMonthBitmap = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 7f), (int) h,
                    Bitmap.Config.ARGB_8888);
            goodWeekBitmap.add(bitmap);
        }
        for (int i = 0; i < 7; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 7f),
                    (int) h,
                    Bitmap.Config.ARGB_8888);
            badWeekBitmap.add(bitmap);
        }

        for (int i = 0; i < 7; i++) {
            // Each canvas draws into the bitmap at the same index, so the lists stay
            // index-aligned.
            Canvas canvas = new Canvas(badWeekBitmap.get(i));
            badWeekCanvas.add(canvas);
        }
        for (int i = 0; i < 7; i++) {
            Canvas canvas = new Canvas(goodWeekBitmap.get(i));
            goodWeekCanvas.add(canvas);
        }

        for (int i = 0; i < 14; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 14f),
                    (int) h,
                    Bitmap.Config.ARGB_8888);
            badTwoWeekBitmap.add(bitmap);
        }
        for (int i = 0; i < 14; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 14f),
                    (int) h,
                    Bitmap.Config.ARGB_8888);
            goodTwoWeekBitmap.add(bitmap);
        }
        for (int i = 0; i < 14; i++) {
            Canvas canvas = new Canvas(badTwoWeekBitmap.get(i));
            badTwoWeekCanvas.add(canvas);
        }

        for (int i = 0; i < 14; i++) {
            Canvas canvas = new Canvas(goodTwoWeekBitmap.get(i));
            goodTwoWeekCanvas.add(canvas);
        }
        for (int i = 0; i < 30; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 30f), (int) h,
                    Bitmap.Config.ARGB_8888);
            badMonthBitmap.add(bitmap);
        }
        for (int i = 0; i < 30; i++) {
            Bitmap bitmap = Bitmap.createBitmap((int) (w / 30f),
                    (int) h,
                    Bitmap.Config.ARGB_8888);
            goodMonthBitmap.add(bitmap);
        }
        for (int i = 0; i < 30; i++) {
            Canvas canvas = new Canvas(badMonthBitmap.get(i));
            badMonthCanvas.add(canvas);
        }
        for (int i = 0; i < 30; i++) {
            Canvas canvas = new Canvas(goodMonthBitmap.get(i));
            goodMonthCanvas.add(canvas);
        }
    }

    /**
     * Getters rebuild the buffers when called after recycleAll. Being synchronized with
     * initBuffers and recycleAll, they never see a half-built set. A caller still holding a
     * returned list sees it emptied, and its bitmaps recycled, after recycleAll.
     */
    public synchronized ArrayList<Canvas> getWeekBufferCanvases() {
        if (badWeekCanvas == null)
            initBuffers();
        return badWeekCanvas;
    }

    public synchronized ArrayList<Canvas> getTwoWeekBufferCanvases() {
        if (badTwoWeekCanvas == null)
            initBuffers();
        return badTwoWeekCanvas;
    }

    public synchronized ArrayList<Canvas> getMonthBufferCanvases() {
        if (badMonthCanvas == null)
            initBuffers();
        return badMonthCanvas;
    }

    public synchronized ArrayList<Canvas> getWeekMaskCanvases() {
        if (goodWeekCanvas == null)
            initBuffers();
        return goodWeekCanvas;
    }

    public synchronized ArrayList<Canvas> getTwoWeekMaskCanvases() {
        if (goodTwoWeekCanvas == null)
            initBuffers();
        return goodTwoWeekCanvas;
    }

    public synchronized ArrayList<Canvas> getMonthMaskCanvases() {
        if (goodMonthCanvas == null)
            initBuffers();
        return goodMonthCanvas;
    }

    public synchronized ArrayList<Bitmap> getWeekBufferBitmaps() {
        if (badWeekBitmap == null)
            initBuffers();
        return badWeekBitmap;
    }

    public synchronized ArrayList<Bitmap> getTwoWeekMaskBitmaps() {
        if (goodTwoWeekBitmap == null)
            initBuffers();
        return goodTwoWeekBitmap;
    }

    public synchronized ArrayList<Bitmap> getMonthMaskBitmaps() {
        if (goodMonthBitmap == null)
            initBuffers();
        return goodMonthBitmap;
    }

    public synchronized ArrayList<Bitmap> getWeekMaskBitmaps() {
        if (goodWeekBitmap == null)
            initBuffers();
        return goodWeekBitmap;
    }

    public synchronized ArrayList<Bitmap> getTwoWeekBufferBitmaps() {
        if (badTwoWeekBitmap == null)
            initBuffers();
        return badTwoWeekBitmap;
    }

    public synchronized ArrayList<Bitmap> getMonthBufferBitmaps() {
        if (badMonthBitmap == null)
            initBuffers();
        return badMonthBitmap;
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
     * Recycles every bitmap and sets all fields to null so the initBuffers guard lets the next
     * call rebuild. Null lists and already recycled bitmaps are skipped, so repeated calls do
     * nothing more. An exception ends the teardown where it occurred and is only logged.
     */
    public synchronized void recycleAll() {
        try {
            // ninePatch is dropped before its bitmap is recycled.
            ninePatch = null;
            if(ninePatchBitmap != null && !ninePatchBitmap.isRecycled()){
                ninePatchBitmap.recycle();
            }
            ninePatchBitmap = null;
            if(goodWeekBitmap != null) {
                for (Bitmap b : goodWeekBitmap) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                goodWeekBitmap.clear();
            }

            if(badWeekBitmap != null) {
                for (Bitmap b : badWeekBitmap) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                badWeekBitmap.clear();
            }

            if(badTwoWeekBitmap != null) {
                for (Bitmap b : badTwoWeekBitmap) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                badTwoWeekBitmap.clear();
            }

            if(goodTwoWeekBitmap != null) {
                for (Bitmap b : goodTwoWeekBitmap) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                goodTwoWeekBitmap.clear();
            }

            if(badMonthBitmap != null) {
                for (Bitmap b : badMonthBitmap) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                badMonthBitmap.clear();
            }

            if(goodMonthBitmap != null) {
                for (Bitmap b : goodMonthBitmap) {
                    if (b != null && !b.isRecycled())
                        b.recycle();
                }
                goodMonthBitmap.clear();
            }

            // Canvases need no recycling, so clearing the lists releases them.
            if(goodWeekCanvas != null) {
                goodWeekCanvas.clear();
            }

            if(goodTwoWeekCanvas != null) {
                goodTwoWeekCanvas.clear();
            }

            if(goodMonthCanvas != null) {
                goodMonthCanvas.clear();
            }

            if(badWeekCanvas != null) {
                badWeekCanvas.clear();
            }

            if(badTwoWeekCanvas != null) {
                badTwoWeekCanvas.clear();
            }

            if(badMonthCanvas != null) {
                badMonthCanvas.clear();
            }

            badWeekCanvas = null;
            goodWeekCanvas = null;
            goodWeekBitmap = null;
            badWeekBitmap = null;
            badTwoWeekCanvas = null;
            goodTwoWeekCanvas = null;
            goodTwoWeekBitmap = null;
            badTwoWeekBitmap = null;
            badMonthCanvas = null;
            goodMonthCanvas = null;
            goodMonthBitmap = null;
            badMonthBitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BitmapCacheManager", "destroy cache failed");
        }
    }
}
