/*
 * Binds one RecyclerView row per ActivitySlot of a facility use. Each row formats the times in the
 * item's time zone, shows the places left or the "full" text, and shows a UK-style currency price
 * unless the price is hidden. A tap calls back into the hosting LegendSlotPickerActivity with the
 * shared schedule item and the tapped slot.
 */
package com.albelix.legend.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.legend.LegendSlotPickerActivity;
import com.albelix.legend.modal.ActivitySlot;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * The slots of one day of a facility use: start and end time (in the site's time zone), places
 * left and price (hidden when zero and the module hides zero prices). A tap hands the slot to the
 * slot picker.
 */
public class ActivitySlotListAdapter extends RecyclerView.Adapter<ActivitySlotListAdapter.ViewHolder> {

    private final Context context;
    private final LegendScheduleItem scheduleItem;
    private final LegendModule module;
    /**
     * Starts empty, so getItemCount is 0 until setData. setData stores a copy of the slots it is
     * given.
     */
    private ArrayList<ActivitySlot> slots = new ArrayList<>();

    public ActivitySlotListAdapter(Context context, LegendScheduleItem scheduleItem, LegendModule module) {
        this.context = context;
        this.scheduleItem = scheduleItem;
        this.module = module;
    }

    public void setData(ArrayList<ActivitySlot> slots) {
        this.slots = new ArrayList<>(slots);
    }

    @Override
    public int getItemCount() {
        return slots.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.legend_slot_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ActivitySlot slot = slots.get(position);
        // A new formatter is built per bind and set to the item's time zone, so times read as at
        // the site rather than on the device.
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        time.setTimeZone(scheduleItem.getTimeZone());
        holder.time.setText(slot.endTime != null
                ? time.format(slot.startTime) + " - " + time.format(slot.endTime) : time.format(slot.startTime));
        // Any capacity of zero or below shows the "full" string rather than a count.
        holder.places.setText(slot.remainingAttendeeCapacity > 0
                ? context.getString(R.string.legend_slot_places_left, slot.remainingAttendeeCapacity)
                : context.getString(R.string.legend_availability_full));
        // A null price is always hidden. A zero price is hidden only when a module is present and
        // asks for it; with a null module, 0 is shown.
        boolean hidePrice = slot.price == null || (slot.price == 0 && module != null && module.getHidePriceIfZero());
        if (hidePrice) {
            holder.price.setVisibility(View.GONE);
        } else {
            // The UK locale fixes the layout of the number, while the currency comes from the item
            // and falls back to GBP. For example, 12.5 with no currency shows "£12.50".
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.UK);
            format.setCurrency(Currency.getInstance(scheduleItem.currency != null ? scheduleItem.currency : "GBP"));
            holder.price.setText(format.format(slot.price));
            holder.price.setVisibility(View.VISIBLE);
        }
        // The cast requires this adapter to be hosted by LegendSlotPickerActivity; any other
        // context throws ClassCastException on tap.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LegendSlotPickerActivity) context).didSelectSlot(scheduleItem, slot);
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView time;
        final TextView places;
        final TextView price;

        ViewHolder(View view) {
            super(view);
            time = (TextView) view.findViewById(R.id.legend_slot_time);
            places = (TextView) view.findViewById(R.id.legend_slot_places);
            price = (TextView) view.findViewById(R.id.legend_slot_price);
        }
    }
}
