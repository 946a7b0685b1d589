/*
 * Draws a one-pixel opaque grey line below each visible child of a RecyclerView. getItemOffsets
 * reserves that space under every item, and onDraw paints into the gap. Both must therefore use
 * the same HEIGHT.
 */
package com.albelix.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A one-pixel light grey line under every row of a vertical list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int HEIGHT = 1;
    private final Paint paint = new Paint();

    public DividerItemDecoration() {
        paint.setColor(0xFFDDDDDD);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, HEIGHT);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The line spans the list's width inside its horizontal padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Adds the child's bottom margin so the line sits just below it, inside the reserved
            // gap. For example, bottom 200 and margin 8 give a rect from y 208 to 209.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            canvas.drawRect(left, top, right, top + HEIGHT, paint);
        }
    }
}
