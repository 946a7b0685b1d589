/*
 * Shows the lines of the basket in a RecyclerView and reports taps through the public
 * legendCartListInterface field, which may be null. setData copies the given list into a private
 * list of OrderItem. removeItem deletes a single line with an item-removed notification instead of
 * rebinding all rows. Both listeners use the OrderItem captured when the row was bound.
 */
package com.albelix.legend.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.legend.modal.OrderItem;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.R;
import com.albelix.utils.DateUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The lines of the Legend basket: name, start and price, with a remove button; a tap on a line
 * opens what it books. Both go to legendCartListInterface.
 */
public class LegendCartListAdapter extends RecyclerView.Adapter<LegendCartListAdapter.ViewHolder> {

    /**
     * Implemented by the basket screen: didClickOnRemove for the remove button, and
     * didClickOnDetail for a tap anywhere else on the row.
     */
    public interface LegendCartListInterface {
        void didClickOnRemove(OrderItem orderItem);

        void didClickOnDetail(OrderItem orderItem);
    }

    /**
     * Read at click time, so a listener set after binding still receives taps; while it is null,
     * taps are ignored.
     */
    public LegendCartListInterface legendCartListInterface;
    private List<OrderItem> items = new ArrayList<>();

    public LegendCartListAdapter(LegendModule module, Context context) {
    }

    /** Shows these lines; null shows none. */
    public void setData(List items) {
        // The raw list is copied element by element with a cast, so any element that is not an
        // OrderItem throws ClassCastException.
        this.items = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                this.items.add((OrderItem) item);
            }
        }
        notifyDataSetChanged();
    }

    public void removeItem(OrderItem orderItem) {
        // indexOf compares with equals, and only the first matching line is removed; no match
        // leaves the list and the view unchanged.
        int position = items.indexOf(orderItem);
        if (position >= 0) {
            items.remove(position);
            // A positional notification lets RecyclerView animate just that row away; the rows
            // below it move up one position.
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.legend_cart_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final OrderItem item = items.get(position);
        holder.name.setText(item.name);
        Date start = DateUtils.getDateExtractFromISO8601String(item.startDate);
        // An unparsable or missing start date shows as blank instead of failing the bind.
        holder.date.setText(start != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(start) : "");
        // The UK currency instance formats in pounds; for example, a price of 7.5 shows as
        // "£7.50".
        holder.price.setText(NumberFormat.getCurrencyInstance(Locale.UK).format(item.price));
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (legendCartListInterface != null) {
                    legendCartListInterface.didClickOnRemove(item);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (legendCartListInterface != null) {
                    legendCartListInterface.didClickOnDetail(item);
                }
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView date;
        final TextView price;
        final View remove;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.legend_cart_item_name);
            date = (TextView) view.findViewById(R.id.legend_cart_item_date);
            price = (TextView) view.findViewById(R.id.legend_cart_item_price);
            remove = view.findViewById(R.id.legend_cart_item_remove);
        }
    }
}
