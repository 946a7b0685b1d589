/*
 * Fills grid-style layout-animation data (row, column and their counts) for each child, so a
 * GridLayoutAnimationController can stagger items across the grid. With no adapter, or with a
 * layout manager other than GridLayoutManager, the default per-index parameters from ViewGroup are
 * used.
 */
package com.albelix.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

/**
 * A RecyclerView whose layout animation runs by rows and columns when it lays its items out in a
 * grid (GridLayoutManager), as a GridView's would.
 */
public class GridRecyclerView extends RecyclerView {

    public GridRecyclerView(Context context) {
        super(context);
    }

    public GridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        if (getAdapter() != null && getLayoutManager() instanceof GridLayoutManager) {
            // Reuses the parameters object already on the child's layout params and creates one
            // only when none is there yet.
            GridLayoutAnimationController.AnimationParameters animationParams =
                    (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;
            if (animationParams == null) {
                animationParams = new GridLayoutAnimationController.AnimationParameters();
                params.layoutAnimationParameters = animationParams;
            }
            // The GridLayoutManager's span count is used as the column count, and it must be
            // non-zero for the divisions below.
            int columns = ((GridLayoutManager) getLayoutManager()).getSpanCount();
            animationParams.count = count;
            animationParams.index = index;
            animationParams.columnsCount = columns;
            // Rows round up: 10 items in 3 columns give (10 + 2) / 3 = 4 rows.
            animationParams.rowsCount = (count + columns - 1) / columns;
            // Items fill row by row, so index 7 with 3 columns lands at row 2, column 1.
            animationParams.column = index % columns;
            animationParams.row = index / columns;
        } else {
            super.attachLayoutAnimationParameters(child, params, index, count);
        }
    }
}
