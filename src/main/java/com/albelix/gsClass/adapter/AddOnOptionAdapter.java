/*
 * Binds a list of AddOnOption rows to a RecyclerView. The row with id "-1" shows a switch for the
 * member's own place; every other row shows its unit cost and a minus/plus counter. The counters
 * change the rows' tempSelectedCount directly on the caller's objects, and each change is reported
 * through addOnInterface so the owner can recompute. The switch starts from
 * GSActivityScheduleDetails' tempIsAddedHimself when that is the listener, and is on otherwise.
 */
package com.albelix.gsClass.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.albelix.gsClass.GSActivityScheduleDetails;
import com.albelix.gsClass.modal.AddOnOption;
import com.albelix.myfitapplib.R;
import com.albelix.utils.Utils;

import java.util.ArrayList;

/**
 * The rows of the party add-on dialog: the member's own place first (id "-1", a switch), then
 * each add-on with its cost and a count the member sets with minus and plus. Changes go to the
 * rows' temporary counts and are reported to addOnInterface.
 */
public class AddOnOptionAdapter extends RecyclerView.Adapter<AddOnOptionAdapter.ViewHolder> {

    /**
     * Callbacks to the dialog's owner: didChangedSefSwitch with the switch's new state,
     * immediately followed by didUpdateOptions; counter changes call only didUpdateOptions.
     */
    public interface AddOnApplyInterface {
        void didUpdateOptions();

        void didChangedSefSwitch(boolean isChecked);
    }

    /**
     * May be null; every callback site checks it first.
     */
    public AddOnApplyInterface addOnInterface;
    private final Context context;
    private final String currency;
    /**
     * The caller's own list after setData, not a copy; the counts edited here are the caller's.
     */
    private ArrayList<AddOnOption> rows = new ArrayList<>();

    public AddOnOptionAdapter(Context context, String currency) {
        this.context = context;
        this.currency = currency;
    }

    /**
     * Keeps the given list itself and redraws every row.
     */
    public void setData(ArrayList<AddOnOption> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.gs_addon_option_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final AddOnOption row = rows.get(position);
        holder.name.setText(row.getName());
        // The cost of one add-on, not multiplied by the chosen count.
        holder.price.setText(Utils.formatPrice(currency, row.getCost()));
        boolean me = "-1".equals(row.getId());
        holder.meSwitch.setVisibility(me ? View.VISIBLE : View.GONE);
        holder.counter.setVisibility(me ? View.GONE : View.VISIBLE);
        if (me) {
            // The listener is cleared before setChecked, so restoring the state of a recycled row
            // doesn't fire a change; a fresh listener is attached afterwards.
            holder.meSwitch.setOnCheckedChangeListener(null);
            // On unless the owner is GSActivityScheduleDetails and its tempIsAddedHimself is
            // exactly FALSE; a null value counts as on.
            holder.meSwitch.setChecked(!(addOnInterface instanceof GSActivityScheduleDetails)
                    || !Boolean.FALSE.equals(((GSActivityScheduleDetails) addOnInterface).tempIsAddedHimself));
            holder.meSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (addOnInterface != null) {
                        addOnInterface.didChangedSefSwitch(isChecked);
                        addOnInterface.didUpdateOptions();
                    }
                }
            });
            // The member's row hides its counter, so its minus and plus listeners are not set
            // here.
            return;
        }
        holder.count.setText(Integer.toString(row.getTempSelectedCount()));
        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the count at zero or above; plus has no upper limit.
                if (row.getTempSelectedCount() > 0) {
                    changeCount(holder, row, -1);
                }
            }
        });
        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCount(holder, row, 1);
            }
        });
    }

    /**
     * Updates the model first, then the shown number from it, then tells the owner. For example, a
     * count of 2 and minus gives 1 on screen and one didUpdateOptions call.
     */
    private void changeCount(ViewHolder holder, AddOnOption row, int change) {
        row.setTempSelectedCount(row.getTempSelectedCount() + change);
        holder.count.setText(Integer.toString(row.getTempSelectedCount()));
        if (addOnInterface != null) {
            addOnInterface.didUpdateOptions();
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Holds both the switch and the counter views; binding shows one and hides the other.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView price;
        final SwitchCompat meSwitch;
        final View counter;
        final TextView count;
        final View minus;
        final View plus;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.addon_name);
            price = view.findViewById(R.id.addon_price);
            meSwitch = view.findViewById(R.id.addon_switch);
            counter = view.findViewById(R.id.addon_counter);
            count = view.findViewById(R.id.addon_count);
            minus = view.findViewById(R.id.addon_minus);
            plus = view.findViewById(R.id.addon_plus);
        }
    }
}
