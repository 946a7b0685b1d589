package com.albelix.gsActivity.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albelix.gsActivity.adapter.SingleDaySlotPickerAdapter;
import com.albelix.gsActivity.entity.GSSlot;
import com.albelix.myfitapplib.R;

/**
 * The slots of one day: a column per bookable item with its name on top and its slots below,
 * each mSlotHeight high and coloured by its state; a tap on a slot is reported by column and row.
 */
public class GSSingleDaySlotPickerView extends ScrollView {

    public interface DidSelectSlotListener {
        void didSelectSlot(int dayIndex, int slotIndex);
    }

    public int mSlotHeight;
    private final LinearLayout columns;
    private SingleDaySlotPickerAdapter adapter;
    private DidSelectSlotListener listener;

    public GSSingleDaySlotPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlotHeight = getResources().getDimensionPixelSize(R.dimen.gs_slot_height);
        columns = new LinearLayout(context);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        addView(columns, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setSlotPickerAdapter(SingleDaySlotPickerAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDidSelectSlotListener(DidSelectSlotListener listener) {
        this.listener = listener;
    }

    /** Redraws the slots from the adapter. */
    public void notifyDatasetChanged() {
        columns.removeAllViews();
        for (int c = 0; adapter != null && c < adapter.getColumnCount(); c++) {
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(getContext());
            title.setText(adapter.getColumnTitle(c));
            title.setGravity(Gravity.CENTER);
            column.addView(title);
            for (int r = 0; r < adapter.getSlotCount(c); r++) {
                final int dayIndex = c;
                final int slotIndex = r;
                GSSlot slot = adapter.getSlotInfo(c, r);
                TextView cell = new TextView(getContext());
                cell.setText(adapter.getSlotLabel(c, r));
                cell.setGravity(Gravity.CENTER);
                cell.setBackgroundResource(background(slot.getSlotStatus()));
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.didSelectSlot(dayIndex, slotIndex);
                        }
                    }
                });
                column.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSlotHeight));
            }
            columns.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private static int background(GSSlot.GsActivitySlotStatus status) {
        if (status == GSSlot.GsActivitySlotStatus.GS_ACTIVITY_SLOT_AVAILABLE) {
            return R.color.slot_picker_slot_bg_available;
        }
        if (status == GSSlot.GsActivitySlotStatus.GS_ACTIVITY_SLOT_BOOKED_BY_ME) {
            return R.color.slot_picker_slot_bg_booked_by_me;
        }
        return R.color.slot_picker_slot_bg_unavailable;
    }
}
