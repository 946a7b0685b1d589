package com.albelix.gsActivity.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelix.gsActivity.adapter.GSDayPickerAdapter;
import com.albelix.myfitapplib.R;

/**
 * The slot picker's strip of days: one tappable label per day of its adapter; the tapped day is
 * marked and reported by its offset from today.
 */
public class DayPickerView extends HorizontalScrollView {

    public interface DidSelectDayListener {
        void onClick(int dayOffset);
    }

    private final LinearLayout row;
    private GSDayPickerAdapter adapter;
    private DidSelectDayListener listener;
    private int lastSelectIndex = 0;

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setAdapter(GSDayPickerAdapter adapter) {
        this.adapter = adapter;
        notifyDatasetChanged();
    }

    public void setDidSelectDayListener(DidSelectDayListener listener) {
        this.listener = listener;
    }

    public int getLastSelectIndex() {
        return lastSelectIndex;
    }

    /** Redraws the days from the adapter. */
    public void notifyDatasetChanged() {
        row.removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.gs_day_padding);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int offset = i;
            TextView day = new TextView(getContext());
            day.setText(adapter.getLabel(i));
            day.setGravity(Gravity.CENTER);
            day.setPadding(padding, padding, padding, padding);
            day.setSelected(i == lastSelectIndex);
            day.setBackgroundResource(R.drawable.gs_day_bg);
            day.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastSelectIndex = offset;
                    for (int c = 0; c < row.getChildCount(); c++) {
                        row.getChildAt(c).setSelected(c == offset);
                    }
                    if (listener != null) {
                        listener.onClick(offset);
                    }
                }
            });
            row.addView(day);
        }
    }
}
