/*
 * Renders CheckInPass rows as one of four cells chosen per row: a detailed card for a still-valid
 * pass, a compact cell for a past one, a button row and a history section header. The owning
 * screen replaces the whole list through setData, which also supplies the member shown on the
 * detailed card. It receives button taps through LoadMoreClickListener. getItemViewType picks the
 * kind from the pass's fields, and onCreateViewHolder and onBindViewHolder switch on the same
 * numbers.
 */
package com.albelix.checkin;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.news.News;
import com.albelix.news.NewsDetailActivity;
import com.albelix.news.NewsListViewActivity;

import java.util.ArrayList;
import java.util.Date;

import org.parceler.Parcels;

public class PassesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Sentinel check-in id that marks the header row inserted by the list screen; getItemViewType
     * maps it to view type 4.
     */
    public static final int CHECK_IN_HISTORY_SECTION_ID  = -5865225;

    public int type = 0;
    private LoadMoreClickListener onLoadMoreClickListener;
    private ArrayList<CheckInPass> rows = new ArrayList<>();
    private InterFitUser interFitUser;
    /**
     * Keeps the given list by reference rather than copying it.
     */
    public PassesListAdapter(Context context , ArrayList<CheckInPass> rows ) {
        this.context = context;
        this.rows = rows;
    }
    /**
     * Returns null instead of throwing when the position is outside the list or the list is null.
     */
    public CheckInPass getItem(int position){
        CheckInPass pass = null;
        try{
            pass = this.rows.get(position);
        }catch (Exception e){

        }

        return pass;
    }
    /**
     * Replaces the list reference and the member, then redraws every row; the caller's list is
     * used directly.
     */
    public void setData(ArrayList<CheckInPass> rows,InterFitUser user ){

        this.rows = rows;
        this.interFitUser = user;
        notifyDataSetChanged();


    }

    /**
     * Type rules, in order: the sentinel id gives 4 (header), a pass with neither validity nor
     * code gives 2 (button), validity after now gives 0 (active card), and anything else gives 1
     * (past pass). Example: a pass valid until an hour ago returns 1.
     */
    public int getItemViewType(int position) {
        CheckInPass pass = getItem(position);
        if(pass.getCheckInId() == CHECK_IN_HISTORY_SECTION_ID) {
            return 4;
        }
        // Both fields null is how the empty pass appended by the list screen is recognised.
        if(pass.getValidity() == null && pass.getEntryPassCode() == null) {
            return 2;
        }
        if (pass.getValidity().compareTo(new Date()) == 1) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 0, 1 or 2 gets the section header layout, which is how type 4 is
        // built.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.check_in_active_pass_cell, parent, false);
            ViewHolderNew viewHolder = new ViewHolderNew(v);
            return viewHolder;
        }
        if(viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.material_flat_button, parent, false);
            ViewHolderButton viewHolder = new ViewHolderButton(v);
            return viewHolder;
        } else if (viewType == 1){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.check_in_old_pass, parent, false);
            ViewHolderOld viewHolder = new ViewHolderOld(v);
            return viewHolder;
        }
        else {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.check_in_old_pass_section, parent, false);
            SectionHolderButton viewHolder = new SectionHolderButton(v);
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The section header has nothing to bind, so no branch handles type 4.
        int viewType = getItemViewType(position);
        CheckInPass row = getItem(position);

        if(viewType == 0) {
            ViewHolderNew viewHolderNew = (ViewHolderNew) viewHolder;
            viewHolderNew.bindRow(row);
        }
        else if(viewType == 2) {
            ViewHolderButton viewHolderButton = (ViewHolderButton) viewHolder;
            viewHolderButton.bindRow(row);
        }
        else if (viewType == 1){
            ViewHolderOld viewHolderOld = (ViewHolderOld) viewHolder;
            viewHolderOld.bindRow(row);

        }
    }

    /**
     * Removes the row from the shared list and animates just that row.
     */
    public void remove(int position) {
        rows.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        try{
            return rows.size();
        }catch(NullPointerException e){

            return 0;
        }

    }

    public LoadMoreClickListener getOnLoadMoreClickListener() {
        return onLoadMoreClickListener;
    }

    public void setOnLoadMoreClickListener(LoadMoreClickListener onLoadMoreClickListener) {
        this.onLoadMoreClickListener = onLoadMoreClickListener;
    }

    /**
     * Holder for the history header; its layout shows no per-row data.
     */
    class SectionHolderButton  extends RecyclerView.ViewHolder {
        SectionHolderButton(View itemView) {
            super(itemView);
        }

        public void bindRow(CheckInPass checkInPass) {

        }
    }

    /**
     * Detailed card for a still-valid pass: code, issue and validity times, site address and, when
     * member info is known, the member's name, birth date and id.
     */
    class ViewHolderNew extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView publishDateView;
        TextView passView;
        ViewGroup fromTimeView, toTimeView,partnerView,memberView,birthDayView,memberIdView;
        private CheckInPass row;

        ViewHolderNew(View itemView) {
            super(itemView);
            passView = (TextView)itemView.findViewById(R.id.pass_number);
            fromTimeView = (ViewGroup)itemView.findViewById(R.id.from_time);
            toTimeView = (ViewGroup)itemView.findViewById(R.id.to_time);
            partnerView = (ViewGroup)itemView.findViewById(R.id.partner);
            memberView = (ViewGroup)itemView.findViewById(R.id.member_name);
            birthDayView = (ViewGroup)itemView.findViewById(R.id.birth_day);
            memberIdView = (ViewGroup)itemView.findViewById(R.id.member_id);
        }

        public void bindRow(CheckInPass row) {
            this.row = this.row;
            passView.setText(row.getEntryPassCode());
            // The issue and validity rows are filled only when the pass has those times.
            if(row.getTimeIssued()!=null){
                updateView(row.getIssuedDateToDisplay(),row.getIssuedTimeToDisplay(),fromTimeView);

            }
            if(row.getValidity()!=null){
                updateView(row.getValidUntilDateToDisplay(),row.getIssuedValidUntilTimeToDisplay(),toTimeView);
            }
            // This line requires the pass to have a location.
            updateView(partnerView.getContext().getString(R.string.INTERFIT_PARTNER), row.getLocation().getFullAddressForRecentCheckInCode(), partnerView);
            // Without member info, the three member rows are hidden.
            if(interFitUser!=null){
                updateView(partnerView.getContext().getString(R.string.MEMBER),interFitUser.getFullName(),memberView);
                updateView(partnerView.getContext().getString(R.string.DATE_OF_BIRTH),interFitUser.getBirthDayToDisplay(),birthDayView);
                updateView(partnerView.getContext().getString(R.string.MEMBER_ID),Integer.toString(interFitUser.getMemberId()),memberIdView);
            }else{
                memberView.setVisibility(View.GONE);
                birthDayView.setVisibility(View.GONE);
                memberIdView.setVisibility(View.GONE);
            }

        }

        @Override
        public void onClick(View view) {
            Intent i = new Intent(view.getContext(), NewsDetailActivity.class);
            i.putExtra("Module_PARCEL_KEY",
                    Parcels.wrap(Module.class, ((NewsListViewActivity)context).getModule()));
            i.putExtra("News_PARCEL_KEY",
                    Parcels.wrap(News.class, this.row));
            view.getContext().startActivity(i);


        }

        /**
         * Each detail row is a ViewGroup holding label_view and title_view; the label is
         * upper-cased, so a label such as Member shows as MEMBER.
         */
        public void updateView(String title, String subtitle, ViewGroup parentView) {
            TextView labelView = (TextView) parentView.findViewById(R.id.label_view);
            TextView titleView = (TextView)parentView.findViewById(R.id.title_view);
            labelView.setText(title.toUpperCase());
            titleView.setText(subtitle);
        }
    }

    /**
     * Button row whose taps go to the adapter's LoadMoreClickListener when one is set.
     */
    class ViewHolderButton extends RecyclerView.ViewHolder implements View.OnClickListener {

        Button buttonView;

        ViewHolderButton(View itemView) {
            super(itemView);
            buttonView = (Button)itemView.findViewById(R.id.material_button);
            buttonView.setOnClickListener(this);
        }

        public void bindRow(CheckInPass row) {
            buttonView.setText(R.string.previous_passes);
        }

        @Override
        public void onClick(View view) {
            if(onLoadMoreClickListener != null) {
                onLoadMoreClickListener.onClick(view);
            }
        }
    }

    /**
     * Compact cell for a past pass showing issue day and time, site name and address, and the pass
     * code; it needs the pass to have a location.
     */
    class ViewHolderOld extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView dayView, timeView, titleView, locationView, passView;
        ViewHolderOld(View itemView) {
            super(itemView);
            dayView = (TextView)itemView.findViewById(R.id.day_view);
            timeView = (TextView)itemView.findViewById(R.id.time_view);
            titleView = (TextView)itemView.findViewById(R.id.title_view);
            locationView = (TextView)itemView.findViewById(R.id.location_view);
            passView= (TextView)itemView.findViewById(R.id.pass_view);
        }

        public void bindRow(CheckInPass row) {
            dayView.setText(row.getIssuedDateShortToDisplay());
            timeView.setText(row.getIssuedTimeToDisplay());
            titleView.setText(row.getLocation().getName());
            locationView.setText(row.getLocation().getFullAddressForCheckInCode());
            passView.setText(row.getEntryPassCode());
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Uses the position as the item id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Implemented by the list screen to react when the button row is tapped.
     */
    public interface LoadMoreClickListener {

        void onClick(View view);
    }
}
