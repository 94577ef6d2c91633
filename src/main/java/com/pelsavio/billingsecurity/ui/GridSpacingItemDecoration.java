/*
 * Spreads the width left over by a grid's items as left and right insets. The total width and item
 * width are fixed at construction. It acts only under a GridLayoutManager and only when the items
 * leave free width, so item offsets stay untouched otherwise.
 */
package com.pelsavio.billingsecurity.ui;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int availableWidth;
    private int itemWidth;

    public GridSpacingItemDecoration(int width,int itemWidth) {
        availableWidth = width;
        this.itemWidth = itemWidth;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect,
                               @NonNull View view,
                               @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (!(lm instanceof GridLayoutManager)) {
            return;
        }

        int spanCount = ((GridLayoutManager) lm).getSpanCount();
        int spacing = (availableWidth - (spanCount * itemWidth)) / (spanCount*2);//空余宽度由item左右margin均分

        // spacing_standard adds back half of what the integer division dropped. Example: width
        // 1000, item 300, 3 spans gives spacing 100/6 = 16 and standard (1000-96-900)/2+16 = 18.
        int spacing_standard = (availableWidth-(spacing*spanCount*2)-(itemWidth*spanCount))/2+spacing;

        if(availableWidth>(spanCount * itemWidth)){
            // The column is the adapter position modulo the span count. Column 1 returns early
            // with both insets set; the other columns fall through to right = spacing.
            if (parent.getChildAdapterPosition(view) % spanCount == 0) {
                 outRect.left = spacing_standard;//每一行第一个左边距为指定距离
            }else if (parent.getChildAdapterPosition(view) % spanCount == 1) {
                outRect.left = spacing;//每一行第二个左边距为spacing
                outRect.right = spacing_standard;//每一行第二个右边距为指定距离
                return;
            } else {
                outRect.left = spacing;
            }
            outRect.right = spacing;
        }
    }


}
