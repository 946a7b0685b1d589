/*
 * Lists the member's cards for selection and payment entry, keeping selection, security code and
 * removal on the PaymentCard objects of the list the screen hands in. onBindViewHolder sets up
 * each row and its tap handlers. A tap on a real card clears isSelected on every other card and
 * redraws. The holder's text watcher writes typed codes back into the card at its current
 * position. Adding and removing are passed to legendPaymentInterface, which is expected to change
 * the list and tell the adapter.
 */
package com.albelix.legend.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.albelix.legend.modal.PaymentCard;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.R;

import java.util.ArrayList;

/**
 * The member's stored cards on the payment screen: a tap selects a card (one at a time), the
 * selected card takes its security code, a card can be removed; the row of the card with id "-1"
 * adds a new card instead. Actions go to legendPaymentInterface.
 */
public class LegendPaymentCardListAdapter extends RecyclerView.Adapter<LegendPaymentCardListAdapter.ViewHolder> {

    /**
     * Callbacks to the screen; the adapter never adds or removes cards itself.
     */
    public interface LegendPaymentInterface {
        void didClickOnAddNewCard();

        /**
         * row is the adapter position at the time of the tap.
         */
        void didClickOnRemoveCard(int row);
    }

    /**
     * May stay null; every callback checks it first, so taps then do nothing beyond local
     * selection.
     */
    public LegendPaymentInterface legendPaymentInterface;
    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 before setData.
     */
    private ArrayList<PaymentCard> cards = new ArrayList<>();

    public LegendPaymentCardListAdapter(LegendModule module, Context context) {
        this.context = context;
    }

    /** Shows this list itself (the screen removes rows from it and tells of them). */
    public void setData(ArrayList<PaymentCard> cards) {
        // Since the list itself is kept, codes typed into a row end up in the caller's own
        // PaymentCard objects.
        this.cards = cards;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.legend_payment_card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final PaymentCard card = cards.get(position);
        // The "-1" row gets the add-new label and loses its radio, remove button and code field.
        boolean addNew = "-1".equals(card.getId());
        holder.name.setText(addNew ? context.getString(R.string.legend_add_new_card) : card.name);
        holder.selected.setVisibility(addNew ? View.GONE : View.VISIBLE);
        holder.selected.setChecked(card.isSelected);
        holder.remove.setVisibility(addNew ? View.GONE : View.VISIBLE);
        // The code field shows only on the selected real card.
        holder.cvv.setVisibility(!addNew && card.isSelected ? View.VISIBLE : View.GONE);
        // This setText also fires the holder's watcher, which writes the text into the card at the
        // holder's adapter position if that position is in range.
        holder.cvv.setText(card.getCvvCode());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is checked again at tap time from the card captured for this bind.
                if ("-1".equals(card.getId())) {
                    if (legendPaymentInterface != null) {
                        legendPaymentInterface.didClickOnAddNewCard();
                    }
                    return;
                }
                // Compared by reference, so exactly the tapped card ends up selected; for three
                // cards with the second tapped, the flags become false, true, false.
                for (PaymentCard other : cards) {
                    other.isSelected = other == card;
                }
                // A full refresh, so every row's radio and code field visibility follows the new
                // selection.
                notifyDataSetChanged();
            }
        });
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (legendPaymentInterface != null) {
                    // getAdapterPosition rather than the bound position, so the index stays right
                    // after earlier rows were removed; it is -1 when the row is no longer in the
                    // adapter.
                    legendPaymentInterface.didClickOnRemoveCard(holder.getAdapterPosition());
                }
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final RadioButton selected;
        final EditText cvv;
        final View remove;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.legend_card_name);
            selected = (RadioButton) view.findViewById(R.id.legend_card_selected);
            cvv = (EditText) view.findViewById(R.id.legend_card_cvv);
            remove = view.findViewById(R.id.legend_card_remove);
            // Not clickable, so a tap on the radio does not consume the touch, and the row's
            // listener handles selection.
            selected.setClickable(false);
            cvv.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Guards against -1 and against a position beyond a list that has since
                    // shrunk.
                    int position = getAdapterPosition();
                    if (position >= 0 && position < cards.size()) {
                        cards.get(position).setCvvCode(s.toString());
                    }
                }
            });
        }
    }
}
