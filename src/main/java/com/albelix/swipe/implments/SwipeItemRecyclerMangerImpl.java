/*
 * Binds each RecyclerView row to the swipe bookkeeping inherited from SwipeItemMangerImpl. The
 * row's SwipeLayout is found by the layout id for that position. The first bind of a layout
 * attaches a swipe listener and a layout listener, stores both in a ValueBox tag and records the
 * layout as shown. Later binds of the same recycled layout only move those objects to the new
 * position.
 */
package com.albelix.swipe.implments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.albelix.swipe.SwipeLayout;

public class SwipeItemRecyclerMangerImpl extends SwipeItemMangerImpl {
    protected RecyclerView.Adapter mAdapter;


    public SwipeItemRecyclerMangerImpl(RecyclerView.Adapter adapter) {
        super(adapter);
        mAdapter = adapter;
    }


    @Override
    public void bindView(View view, int position) {
        // The id is looked up per position, so rows of different view types can use different
        // SwipeLayout ids.
        int resId = getSwipeLayoutId(position);

        // This listener is built on every bind, but it is only used when the layout has no tag
        // yet.
        SwipeItemMangerImpl.OnLayoutListener onLayoutListener = new SwipeItemMangerImpl.OnLayoutListener(position);

        SwipeLayout swl = (SwipeLayout) view.findViewById(resId);

        if (swl == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }

        // The tag is keyed by resId, so a missing tag marks a layout that has never been bound.
        // Listeners are added only at this point, which keeps a recycled view from getting a
        // second set.
        if (swl.getTag(resId) == null) {
            SwipeItemMangerImpl.SwipeMemory swipeMemory = new SwipeItemMangerImpl.SwipeMemory(position);
            swl.addSwipeListener(swipeMemory);
            swl.addOnLayoutListener(onLayoutListener);
            swl.setTag(resId, new SwipeItemMangerImpl.ValueBox(position, swipeMemory, onLayoutListener));
            mShownLayouts.add(swl);
        } else {
            // For a recycled view, the existing listeners are retargeted to the new position.
            // Adding new ones here would stack callbacks for stale positions.
            SwipeItemMangerImpl.ValueBox valueBox = (SwipeItemMangerImpl.ValueBox) swl.getTag(resId);
            valueBox.swipeMemory.setPosition(position);
            valueBox.onLayoutListener.setPosition(position);
            valueBox.position = position;
        }
    }

    @Override
    public void initialize(View target, int position){

    }

    @Override
    public void updateConvertView(View target, int position){

    }

}
