package com.albelix.swipe.implments;

import android.support.v7.widget.RecyclerView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.util.Attributes;

/**
 * Base of SwipeItemRecyclerMangerImpl: the AndroidSwipeLayout library's item manager, which keeps
 * the open items of an adapter. The library keeps its per-item listeners package-private, so the
 * ones its subclass binds are here: SwipeMemory records an item opening or closing, and
 * OnLayoutListener lays a re-bound item out open or closed as recorded.
 */
public abstract class SwipeItemMangerImpl extends com.daimajia.swipe.implments.SwipeItemMangerImpl {

    public SwipeItemMangerImpl(RecyclerView.Adapter adapter) {
        super(adapter);
    }

    /**
     * A recycled row is bound to other positions, so the position is changeable instead of a new
     * listener being made per bind.
     */
    class OnLayoutListener implements com.daimajia.swipe.SwipeLayout.OnLayout {

        private int position;

        OnLayoutListener(int position) {
            this.position = position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onLayout(com.daimajia.swipe.SwipeLayout layout) {
            if (isOpen(position)) {
                // Restores the recorded state without animation; the second false keeps listeners
                // from being told, so SwipeMemory doesn't record it again.
                layout.open(false, false);
            } else {
                layout.close(false, false);
            }
        }
    }

    class SwipeMemory extends SimpleSwipeListener {

        private int position;

        SwipeMemory(int position) {
            this.position = position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onStartOpen(com.daimajia.swipe.SwipeLayout layout) {
            // In Single mode the other items start closing as soon as this one starts opening.
            if (getMode() == Attributes.Mode.Single) {
                closeAllExcept(layout);
            }
        }

        @Override
        public void onOpen(com.daimajia.swipe.SwipeLayout layout) {
            if (getMode() == Attributes.Mode.Multiple) {
                // Multiple mode keeps a collection of open positions; Single mode keeps just one.
                mOpenPositions.add(position);
            } else {
                closeAllExcept(layout);
                mOpenPosition = position;
            }
        }

        @Override
        public void onClose(com.daimajia.swipe.SwipeLayout layout) {
            if (getMode() == Attributes.Mode.Multiple) {
                mOpenPositions.remove(position);
            } else if (mOpenPosition == position) {
                mOpenPosition = INVALID_POSITION;
            }
        }
    }

    /** What a bound SwipeLayout carries under its own id: its position and its two listeners. */
    class ValueBox {
        int position;
        SwipeMemory swipeMemory;
        OnLayoutListener onLayoutListener;

        ValueBox(int position, SwipeMemory swipeMemory, OnLayoutListener onLayoutListener) {
            this.position = position;
            this.swipeMemory = swipeMemory;
            this.onLayoutListener = onLayoutListener;
        }
    }
}
