/*
 * Models one scheduled item read from a JSON object, and turns it into the text, colours and
 * drawables used by list and detail screens. readIO fills the fields from JSON, with most optional
 * parts failing separately and printing their stack trace. It then derives the price text, the
 * action flags and the search index; reservation availability, when present, replaces the plain
 * attendee counts. The display helpers switch on bookingStatus, the user's booking, or on
 * eventStatus, the item itself, and load strings and colours through App.instance(). The time and
 * date helpers format startTime in the site's time zone, so most of them need both site and
 * startTime. The class carries the Parceler annotation, and its companion copies every field,
 * private ones included.
 */
package com.albelix.mfClass.model;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.albelix.locationFinder.Location;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.JSONReadable;
import com.albelix.utils.DateUtils;

import de.appsonair.android.utils.DateTimeUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

@Parcel
public class MFScheduleItem implements JSONReadable{
    /**
     * A key string for storing a parcelled item; nothing inside this class reads it.
     */
    public static final String PARCEL_KEY = "MFScheduleItem_PARCEL_KEY";

    /**
     * Not set by readIO; it is assigned through setCellTheme or restored from a parcel.
     */
    public MFCellTheme cellTheme;

    public String title;

    public String description;
    public String imageURL;

    public MFScheduleItemLeader leader;

    public boolean showBook;
    public boolean showCancel;
    public boolean waitingListEnabled;
    /**
     * Stays -1 until JSON or reservation availability supplies a count. getAvailabilityBgDrawable
     * treats any non-zero value, -1 included, as space left.
     */
    public int  remainingAttendeeCount = -1;
    
    private MFScheduleItemType type;
    private String summary;
    private String resourceName;
    public String  shortDescription;
    public Location site;
    public Location subSite;
    public MFLevels levels;


    /**
     * bookingId and bookingRef are not set by readIO; only the setters or a parcel fill them.
     */
    private String bookingId;
    private int bookingRef;
    /**
     * -1 means no position is known; getWaitingListPositionStatus shows a number only when the
     * value is above 0.
     */
    public int waitListPos = -1;


    public int maximumAttendeeCapacity;
    public int attendeeCount;

    private String activityId;
    private Date startTime;
    private String timeSlotId;

    /**
     * These defaults give the status switches a defined case when the JSON has no status data,
     * because NONE and UNKNOWN are handled below.
     */
    public MFEventStatusType eventStatus = MFEventStatusType.NONE;
    public MFSessionStatusType bookingStatus = MFSessionStatusType.UNKNOWN;

    private String statusText; // this is the status of the userStatus, not the event status

    /**
     * Not set by readIO; only setEndTime or a parcel fill it.
     */
    private Date endTime;

    public boolean  reqPay;
    public boolean  showPay;

    public String bookedResourceName;
    private String statusDesc;
    public String statusName;
    private String reservationId;

    /**
     * Boxed so it can hold null. readIO normally sets it to the first offer's price, or to 0 when
     * there is none.
     */
    public Double price;
    private String priceToDisplay;

    public Integer duration;
    private Currency currency;

    private String priceRange;
    private String priceDescription;

    /**
     * A boxed Boolean, and the parcel format keeps a null value intact.
     */
    public Boolean isShowFavourite = false;
    /**
     * Stays -1 until readIO resets it to 0; reservation availability may then replace it.
     */
    public int waitListCount = -1 ;
    /**
     * readIO appends to these lists, and both start empty rather than null.
     */
    ArrayList<MFScheduleItemOffer> offers = new ArrayList<>();
    ArrayList<MFScheduleItemCategory> categories = new ArrayList<>();


    public String id;
    public String searchIndex;

    /**
     * getDateForSection caches its computed key here, and a value that is already present takes
     * precedence over the date.
     */
    public String sectionKey; // use this field to separate out the events into sections




    /**
     * Parceler's read uses this no-argument constructor to create an empty instance before it sets
     * the fields.
     */
    public MFScheduleItem(){}

    public boolean allowsBooking() {
        return showBook;
    }

    public boolean allowsCancelling() {
        return showCancel;
    }



    /**
     * Builds the item from JSON; it throws when the id key is missing.
     */
    public MFScheduleItem(JSONObject aDict) throws IOException, JSONException {
        this.readIO(aDict);
    }


    @Override
    public final void readIO(JSONObject aDict) throws IOException, JSONException {
        this.id = aDict.getString("id");

        // Each optional value has its own try block, so a missing key leaves that field at its
        // default and parsing continues.
        try{
            this.duration = aDict.getInt("durationMinutes");
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // If the start key is missing, a JSONException leaves readIO, because only
            // NullPointerException is caught here. A start value that fails to parse is caught
            // inside, and startTime stays null.
            aDict.getString("start");
            try {
                this.setStartTime(DateUtils.getDateExtractFromISO8601String(aDict.getString("start")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NullPointerException npe){}

        try{
            this.maximumAttendeeCapacity = aDict.getInt("maximumAttendeeCapacity");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            this.remainingAttendeeCount = aDict.getInt("remainingAttendeeCount");
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            this.attendeeCount = aDict.getInt("attendeeCount");
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reset to 0 so an item without reservation data reports an empty waiting list rather than
        // -1.
        this.waitListCount = 0;

        // org.json getJSONObject throws rather than returning null, so the location null check
        // never fires. A missing location throws out of readIO.
        JSONObject locObj = aDict.getJSONObject("location");
        if (locObj != null) {
            this.site = new Location(locObj);
        }

        // optJSONObject returns null for a missing key, so an item without subLocation simply
        // leaves subSite null.
        JSONObject subLocObj = aDict.optJSONObject("subLocation");
        if (subLocObj != null) {
            this.subSite = new Location(subLocObj);
        }

        try{
            // If name, id, imageUrl or description is missing, every field after it in this block
            // stays unset, and isShowFavourite keeps its default of false.
            JSONObject typeDetailObj = aDict.getJSONObject("typeDetail");
            if (typeDetailObj != null) {
                this.title = typeDetailObj.getString("name");
                this.activityId = typeDetailObj.getString("id");
                this.imageURL = typeDetailObj.getString("imageUrl");
                this.description = typeDetailObj.getString("description");
                try{
                    this.isShowFavourite = typeDetailObj.getBoolean("isShowFavourite");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }



        try{
            JSONObject leaderObj = aDict.getJSONObject("leader");
            if (leaderObj != null) {
                this.leader = new MFScheduleItemLeader(leaderObj);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            JSONObject levelObj = aDict.getJSONObject("level");
            if (levelObj != null) {
                this.levels = new MFLevels(levelObj);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            JSONObject reservation = aDict.getJSONObject("reservation");
            if (reservation != null) {
                this.reservation = new MFReservation(reservation);
                // Reservation availability replaces the top-level counts read above. For example,
                // an availability of 3 free places out of 10 sets remainingAttendeeCount to 3 and
                // maximumAttendeeCapacity to 10.
                this.remainingAttendeeCount = this.reservation.availability.getAvailable();
                this.maximumAttendeeCapacity = this.reservation.availability.getCapacity();
                this.attendeeCount = this.reservation.availability.getAttendees();
                this.waitListCount = this.reservation.availability.getWaitlist();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        try{
            // Event status
            JSONObject status = aDict.getJSONObject("status");
            // A missing status object or field stops this block at that point; bookingStatus keeps
            // UNKNOWN when the failure happens before userStatus is read.
            this.eventStatus = MFEventStatusType.getFromString(status.getString("id"));
            this.statusName = status.getString("name");

            // Booking status
            this.bookingStatus = MFSessionStatusType.getFromString(aDict.getString("userStatus"));
            if (status.getString("msg") != null) {
                this.statusDesc = status.getString("msg");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            this.statusText = aDict.getString("userStatusMsg");
            // Falls back to userStatusMsg only when status.msg did not set statusDesc, so
            // statusText and statusDesc can end up holding the same text.
            if (this.statusDesc == null) {
                this.statusDesc = aDict.getString("userStatusMsg");
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        try {
            JSONArray offers =  aDict.optJSONArray("offers");
            if(offers != null){
                for (int i =0; i< offers.length();i++){
                    MFScheduleItemOffer offer =  new MFScheduleItemOffer(offers.getJSONObject(i));
                    this.offers.add(offer);
                }
            }

            // The first offer alone decides the price. With no offers, or a first offer with a
            // null price, the price becomes 0. For example, a first offer priced 12.5 sets price
            // to 12.5.
            if(this.offers.size() > 0 && this.offers.get(0).getPrice() != null){
                this.price  = this.offers.get(0).getPrice();
                // Currency.getInstance throws on an unknown code. That exception leaves the
                // rest of this block, including the EUR default, unexecuted.
                if (this.offers.get(0).getCurrency() != null) {
                    currency = Currency.getInstance(this.offers.get(0).getCurrency());
                }
            }else {
                this.price  = 0D;
            }

            // Currency is assigned again here, so the EUR fallback applies whenever the first
            // offer has no currency, even when that offer has a price.
            if(this.offers.size() > 0 && this.offers.get(0).getCurrency() != null){
                currency = Currency.getInstance(this.offers.get(0).getCurrency());

            }else {
                currency = Currency.getInstance("EUR");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            JSONObject type = aDict.getJSONObject("type");
            if(type != null){
                this.type = new MFScheduleItemType(type);
                // Categories are read from inside the type object; a missing categories array ends
                // this block, but type has already been set.
                JSONArray categories = type.getJSONArray("categories");
                if(categories != null){
                    for (int i =0; i< categories.length();i++){
                        MFScheduleItemCategory category =  new MFScheduleItemCategory(categories.getJSONObject(i));
                        this.categories.add(category);
                    }
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Builds the cached price text as the currency symbol followed by two decimals, so a price
        // of 9.5 becomes the symbol then 9.50. This line sits outside any try, so it relies on the
        // offers block having set both currency and price.
        DecimalFormat df = new DecimalFormat("0.00");
        df.setMaximumFractionDigits(2);
        priceToDisplay = currency.getSymbol()+ df.format(getPrice());

        try{
            JSONArray allowedActions = aDict.getJSONArray("allowedActions");
            for (int i = 0; i < allowedActions.length(); i++) {
                // fromString maps an unrecognised action string to NONE, which is ignored. An
                // element that is not a String fails the cast, and the outer catch ends the loop.
                MFAllowedActionType allowedAction = MFAllowedActionType.fromString((String) allowedActions.get(i));
                switch (allowedAction) {
                    case PAY:
                        this.showPay = true;
                        break;
                    case BOOK:
                        this.showBook = true;
                        break;
                    case CANCEL:
                        this.showCancel = true;
                        break;
                    case UNKNOWN:
                        break;
                    case NONE:
                        break;
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs last so that it sees the title, leader, site and start time parsed above.
        updateSearchIndex();
    }

    /**
     * Joins the title, list time, leader name, site name, sub-site name and section date into one
     * string for text search. The first separator is ", " and each later one is " ,". For example,
     * title Yoga at 18:00 in site Hall gives "Yoga, 18:00 ,Hall" plus the section date.
     * getDateForSection also fills sectionKey as a side effect.
     */
    public void updateSearchIndex(){
         searchIndex = "";
        if (this.title != null){
            searchIndex = searchIndex+this.title;
        }

        if(getTimeForList(App.instance()) != null){
            searchIndex =  searchIndex + ", "+ getTimeForList(App.instance());
        }
        if (this.getLeader() != null && this.getLeader().getName() != null){
            searchIndex =  searchIndex + " ," + this.getLeader().getName();
        }
        if (this.getSite() != null && this.getSite().getName() != null){
            searchIndex =  searchIndex + " ," + this.getSite().getName();
        }
        if (this.getSubSite() != null && this.getSubSite().getName() != null){
            searchIndex =  searchIndex + " ," + this.getSubSite().getName();
        }
        if (this.getDateForSection() != null){
            searchIndex =  searchIndex + " ," + this.getDateForSection();
        }

    }

    /**
     * A short list label for the booking status; statuses without a case here, such as UNBOOKED or
     * UNKNOWN, return null.
     */
    public String getBookingStatusDisplayShortName(){
        String displayName = null;
        switch (bookingStatus) {
            case BOOKED:
                displayName = App.instance().getResources().getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_PAID);
                break;

            case CANCELLED:
                displayName = App.instance().getResources().getString(R.string.mf_status_display_cancelled);
                break;

            case BOOKED_WAITLIST:
                displayName = App.instance().getResources().getString(R.string.bl_status_listdisplayname_booked_on_waiting_list);
                break;

            case OVERLAP:
                displayName = App.instance().getResources().getString(R.string.bl_status_listdisplayname_overlap);
                break;
            case CHANGED:
                displayName = App.instance().getResources().getString(R.string.mf_booking_item_changed);
                break;

            default:
                break;
        }
        return displayName;
    }

    /**
     * Returns the statusName taken from JSON, but only for CANCELLED or CHANGED items; any other
     * status gives null.
     */
    public String getEventStatusDisplayShortName(){
        String displayName = null;
        switch (eventStatus) {
            case CANCELLED:
                displayName = this.statusName;
                break;
            case CHANGED:
                displayName = this.statusName;
                break;
            default:
                break;
        }
        return displayName;
    }

    /**
     * The full label for the detail view. Every case assigns a string, and CHANGED uses a fixed
     * English word instead of a string resource.
     */
    public String getBookingStatusDisplayName(){
        String displayName = "";
        switch (bookingStatus) {
            case BOOKED:
                displayName = App.instance().getResources().getString(R.string.GS_STATUS_DISPLAYNAME_BOOKED_PAID);
                break;
            case CANCELLED:
                displayName = App.instance().getResources().getString(R.string.mf_status_display_cancelled);
                break;
            case UNBOOKED:
                displayName = App.instance().getResources().getString(R.string.GS_STATUS_DISPLAYNAME_UNBOOKED);
                break;
            case BOOKED_WAITLIST:
                displayName = App.instance().getResources().getString(R.string.GS_STATUS_DISPLAYNAME_BOOKED_WAITING_LIST);
                break;
            case OVERLAP:
                displayName = App.instance().getResources().getString(R.string.bl_status_listdisplayname_overlap);
                break;
            case UNKNOWN:
                displayName = App.instance().getResources().getString(R.string.GS_STATUS_DISPLAYNAME_UNKNOWN);
                break;
            case CHANGED:
                displayName = "Changed";
                break;
            default:
                displayName = App.instance().getResources().getString(R.string.GS_STATUS_DISPLAYNAME_UNBOOKED);
                break;
        }
        return displayName;
    }
    /**
     * Unlike the short form, an event status other than CANCELLED, CHANGED or NONE falls back to
     * the unbooked label.
     */
    public String getEventStatusDisplayName(){
        String displayName = null;
        switch (eventStatus) {
            // for list, we just need this if we are changed/cancelled
            case CANCELLED:
                displayName = this.statusName;
                break;
            case CHANGED:
                displayName = this.statusName;
                break;
            case NONE:
                displayName = null;
                break;
            default:
                 displayName = App.instance().getResources().getString(R.string.GS_STATUS_DISPLAYNAME_UNBOOKED);
                break;
        }
        return displayName;
    }

    /**
     * Maps the booking status to a list background drawable; any status not listed gets the
     * transparent drawable.
     */
    public int getBookingStatusBgResource() {
        int retResourceId = R.drawable.bl_list_transparent;
        switch (bookingStatus) {
            case BOOKED:
                retResourceId = R.drawable.gs_list_slots_green_bg;
                break;
            case CANCELLED:
                retResourceId = R.drawable.mf_list_cancelled_bg;
                break;
            case BOOKED_WAITLIST:
                retResourceId =  R.drawable.gs_list_slots_blue_bg;
                break;
            case OVERLAP:
                retResourceId =  R.drawable.bl_list_slots_orange_bg;
                break;
            case CHANGED:
                retResourceId =  R.drawable.mf_schedule_changed_slots_bg;
                break;
            default:
                retResourceId = R.drawable.bl_list_transparent;
                break;
        }
        return retResourceId;
    }

    /**
     * Only CANCELLED and CHANGED items get a background drawable; every other status stays
     * transparent.
     */
    public int getEventStatusBgResource() {
        int retResourceId = R.drawable.bl_list_transparent;
        switch (eventStatus) {
            // for list, we just need this if we are changed/cancelled
            case CANCELLED:
                retResourceId = R.drawable.mf_list_cancelled_bg;
                break;
            case CHANGED:
                retResourceId = R.drawable.mf_schedule_changed_slots_bg;
                break;
            default:
                break;
        }
        return retResourceId;
    }

    /**
     * Colour ints are resolved through ContextCompat against the application instance. In this
     * list variant OVERLAP and UNBOOKED share the not-booked colour, while the detail variant
     * below gives OVERLAP a colour of its own.
     */
    public int getBookingStatusBgColor() {
        int retcolor;
        switch (bookingStatus) {
            case BOOKED:
                retcolor = ContextCompat.getColor(App.instance(),R.color.booking_status_bg_booked_paid);
                break;
            case BOOKED_WAITLIST:
                retcolor = ContextCompat.getColor(App.instance(),R.color.booking_status_bg_waiting_list);
                break;
            case OVERLAP:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
            case UNBOOKED:
                retcolor = ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
            case UNKNOWN:
                retcolor = ContextCompat.getColor(App.instance(),android.R.color.transparent);
                break;
            case AVAILABLE:
                retcolor = ContextCompat.getColor(App.instance(),android.R.color.transparent);
                break;
            case CANCELLED:
                retcolor = ContextCompat.getColor(App.instance(),R.color.mf_list_item_cancelled);
                break;
            case CHANGED:
                retcolor = ContextCompat.getColor(App.instance(),R.color.mf_list_item_changed);
                break;
            case NONE:
                retcolor = ContextCompat.getColor(App.instance(),R.color.booking_status_bg_paid_non_usage);
                break;
            default:
                retcolor = ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
        }
        return retcolor;
    }


    /**
     * The event-status counterpart of the list colour: NONE gets the paid-non-usage colour, and
     * any status other than CANCELLED, CHANGED or NONE gets the not-booked colour.
     */
    public int getEventStatusBgColor() {
        int retcolor;
        switch (eventStatus) {
            case CANCELLED:
                retcolor = ContextCompat.getColor(App.instance(),R.color.mf_list_item_cancelled);
                break;
            case CHANGED:
                retcolor = ContextCompat.getColor(App.instance(),R.color.mf_list_item_changed);
                break;
            case NONE:
                retcolor = ContextCompat.getColor(App.instance(),R.color.booking_status_bg_paid_non_usage);
                break;
            default:
                retcolor = ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
        }
        return retcolor;
    }


    /**
     * Colours for the detail view; this variant differs from the list colours for OVERLAP,
     * CANCELLED, UNKNOWN, AVAILABLE and NONE.
     */
    public int getBookingStatusBgDetailColor() {
        int retcolor;
        switch (bookingStatus) {
            case BOOKED:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.booking_status_bg_booked_paid);
                break;
            case BOOKED_WAITLIST:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.booking_status_bg_waiting_list);
                break;
            case OVERLAP:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.booking_status_bg_overlap);
                break;
            case UNBOOKED:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
            case UNKNOWN:
                retcolor = ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
            case AVAILABLE:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
            case CANCELLED:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.event_schedule_cancelled_event);
                break;
            case CHANGED:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.mf_list_item_changed);
                break;
            case NONE:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
            default:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
        }
        return retcolor;
    }


    public int getEventStatusBgDetailColor() {
        int retcolor;
        switch (eventStatus) {
            case CANCELLED:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.event_schedule_cancelled_event);
                break;
            case CHANGED:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.mf_list_item_changed);
                break;
            case NONE:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
            default:
                retcolor =  ContextCompat.getColor(App.instance(),R.color.booking_status_bg_not_booked);
                break;
        }
        return retcolor;
    }

    /**
     * For example, a waitListPos of 3 gives the waiting-list label followed by " 3", while 0 or -1
     * gives the generic on-waiting-list label.
     */
    public String getWaitingListPositionStatus() {
        String retStr = null;
        int waitingListPos = this.waitListPos;
        if (waitingListPos > 0) {
            retStr = App.instance().getResources().getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_WAITING_LIST)+" "+waitingListPos;
        }
        else {
            retStr = App.instance().getResources().getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_ON_WAITING_LIST);
        }

        return retStr;
    }

    /**
     * Picks one badge text, checking in this order. A user on the waiting list while places are
     * free sees available / capacity, such as "2 / 10". Otherwise, when the waiting list is
     * enabled and either the list is non-empty or the item is full with an empty list, the text is
     * the wait label plus the count. A BOOKED user gets null, and any other case shows the
     * available count plus "spaces". This requires reservation and its availability to be
     * non-null.
     */
    public String getWaitingListCountString() {
        String retStr = null;

        if (this.bookingStatus == MFSessionStatusType.BOOKED_WAITLIST && this.reservation.availability.getAvailable() > 0) {// if the user is waiting, but there are slots, we show how many slots there are
            retStr = this.reservation.availability.getAvailable()+" / "+this.reservation.availability.getCapacity();
        }
        else if (((this.reservation.availability.getWaitlist() == 0 && reservation.availability.getAvailable() == 0) ||  this.reservation.availability.getWaitlist() > 0) && waitingListEnabled) {
            String waitListDisplayText = App.instance().getResources().getString(R.string.GS_LIST_AVAILBADGE_WAIT);
            retStr = waitListDisplayText+" "+this.reservation.availability.getWaitlist();
        }
        else if(this.bookingStatus == MFSessionStatusType.BOOKED) {// for booked, we dont show any status

        }else {
            retStr = this.reservation.availability.getAvailable()+" spaces";
        }
        return retStr;
    }

    /**
     * Grey when a user on the waiting list has places free, or when nobody is waiting and
     * remainingAttendeeCount is not 0; green otherwise. For example, a waitListCount of 0 with 0
     * remaining gives green, and a waitListCount of 2 gives green unless the first case applies.
     */
    public int getAvailabilityBgDrawable() {

        int bgResId = 0;
        if(bookingStatus == MFSessionStatusType.BOOKED_WAITLIST && remainingAttendeeCount > 0){
            bgResId = R.drawable.gs_list_slots_grey_bg;
        }
        else if (waitListCount <= 0 && remainingAttendeeCount != 0) {
            bgResId = R.drawable.gs_list_slots_grey_bg;
        }else {
            bgResId = R.drawable.gs_list_slots_green_bg;
        }

        return bgResId;
    }

    /**
     * Requires site to be set.
     */
    public TimeZone getTimeZone() {
        return getSite().getTimeZone();
    }

    public MFSessionStatusType getBookingStatus() {
        return bookingStatus;
    }

    public ArrayList<MFScheduleItemCategory> getCategories() {
        return categories;
    }




    public void setBookingStatus(MFSessionStatusType bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public MFReservation reservation;


    public String getMyBookingId(){
        return bookingId;
    }

    public int getBookingRef(){
        return bookingRef;
    }
    public void setBookingRef(int newRef){
        bookingRef = newRef;
    }

    /**
     * Builds a numeric section id from the start date in yyMdd form in the site's time zone.
     * Because the month has no padding, months 1 to 9 give a five-digit id and later months give
     * six digits. The result is 0 when site is null or when formatting or parsing fails.
     */
    public long getListSectionId() {
        long ret = 0;
        if (site != null) {
            try{
                SimpleDateFormat sdf = new SimpleDateFormat("yyMdd", Locale.getDefault());
                sdf.setTimeZone(site.getTimeZone());
                String sectionTitle = sdf.format(this.getStartTime());
                ret = Long.valueOf(sectionTitle);
            }catch (Exception e){

            }

        }


        return ret;
    }

    /**
     * Joins the weekday name, from a SimpleDateFormat that has no time zone set, with the date in
     * the site's time zone. It returns an empty string when site is null or any exception occurs.
     */
    public String getSectionTitle() {
        String ret = "";
        if (site != null) {
            try{

                SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
                String output = DateTimeUtil.getTimeZoneAdjustedDateString(DateFormat.getDateInstance(),site.getTimeZone(),getStartTime());
                String day = sdf.format(getStartTime());
                ret = sdf.format(this.getStartTime())+", "+output;
            }catch (Exception e){

            }

        }

        return ret;
    }

    public void setWaitListPos(int pos){
        waitListPos = pos;
    }

    /**
     * When the device does not use the 24-hour format, the hh:mm pattern carries no AM/PM marker;
     * getMeridiem supplies that marker separately.
     */
    public String getTimeForBookingsList(Context context){
        String timeFormat;
        if(android.text.format.DateFormat.is24HourFormat(context)){
            timeFormat = "HH:mm";
        }else{
            timeFormat = "hh:mm";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        sdf.setTimeZone(getSite().getTimeZone());
        String time = sdf.format(getStartTime());
        return time;
    }

    /**
     * Chooses the same pattern as getTimeForBookingsList, but formats through DateTimeUtil with
     * the site's time zone; it requires site.
     */
    public String getTimeForList(Context context){
        String timeFormat;
        if(android.text.format.DateFormat.is24HourFormat(context)){
            timeFormat = "HH:mm";
        }else{
            timeFormat = "hh:mm";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        String time = DateTimeUtil.getTimeZoneAdjustedDateString(sdf,site.getTimeZone(),getStartTime());
        return time;
    }

    public String getMeridiem(){
        SimpleDateFormat sdf = new SimpleDateFormat("a", Locale.getDefault());
        sdf.setTimeZone(site.getTimeZone());
        String meridiem = sdf.format(getStartTime());
        return meridiem;
    }

    /**
     * Any exception, including one caused by a null site, results in null.
     */
    public String getDateAndTimeToDisplay() {
        try {
            String retDateStr = DateTimeUtil.getTimeZoneAdjustedDateString(
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT), site.getTimeZone(), this.getStartTime());
            return retDateStr;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only a NullPointerException, such as one from a null site or startTime, is turned into null.
     */
    public String getDay() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
            sdf.setTimeZone(site.getTimeZone());
            String day = sdf.format(getStartTime());
            return day;
        }
        catch(NullPointerException ex) {
            return null;
        }
    }

    /**
     * A missing reservation or availability gives null. A BOOKED user is excluded from the free
     * count: 5 available is
     * shown as 4. An available value of -1 suppresses all text, and the method then returns null.
     */
    public String getAvailabilityInfo() {
        // Starts at the server's free-place count and is adjusted below according to the user's
        // own booking status.
        int slotsLeft = 0;
        List<String> availabilityText = new ArrayList<String>();
        if (reservation != null && reservation.availability != null) {
            slotsLeft = reservation.availability.getAvailable();
            if (bookingStatus == MFSessionStatusType.BOOKED) {
                slotsLeft = reservation.availability.getAvailable()-1;
            }
            // we dont take away a slot for a cancelled booking
            else if (bookingStatus == MFSessionStatusType.CANCELLED) {
                slotsLeft = reservation.availability.getAvailable();
            }
            // The capacity line is added only when available is not -1. The waiting-list line
            // additionally needs a waitlist value other than -1 and the waiting list enabled, and
            // the two lines are joined with a newline.
            if (reservation.availability.getAvailable() != -1) {
                availabilityText.add(String.format(App.instance().getString(R.string.GS_DETAILVIEW_AVAILABLE_TEXT), slotsLeft, reservation.availability.getCapacity()));
                if (reservation.availability.getWaitlist() != -1 && isWaitingListEnabled()) {
                    availabilityText.add(String.format(App.instance().getString(R.string.GS_DETAILVIEW_WAITLIST_TEXT), reservation.availability.getWaitlist()));
                }
            }
        }
        if (availabilityText.size() > 0) {
            return TextUtils.join("\n", availabilityText);
        }
        return null;
    }
    /**
     * Formats with the default locale's currency layout and the parsed currency field, or the UK
     * currency code when none was parsed. It returns null when the price is null.
     */
    public String getPriceToDisplay() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency != null ? currency : Currency.getInstance(Currency.getInstance(Locale.UK).getCurrencyCode()));
        String price = null;
        if (getPrice() != null) {
            price = format.format( getPrice() );
        }
        return price;
    }

    /**
     * Returns the cached sectionKey when one is present. Otherwise it builds "weekday - dd-MM-yy"
     * in the site's time zone and caches it, so later changes to startTime do not change the key.
     * A null startTime gives null even when a key is cached.
     */
    public String getDateForSection() {
        if (startTime == null) {
            return null;
        }
        if (this.sectionKey != null) {
            return this.sectionKey;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
        sdf.setTimeZone(site.getTimeZone());
        String day = sdf.format(startTime);


        this.sectionKey = String.format("%1$s - %2$s", getDay(), day);

        return this.sectionKey;
    }

    /**
     * attendeeCount here may already have been replaced by reservation availability in readIO.
     */
    public int getSlotsBooked(){return this.attendeeCount;}
    public int getWaitListCount(){return this.waitListCount;}
    public boolean isWaitingListEnabled() {return this.waitingListEnabled;}
    public int getMaximumAttendeeCapacity(){return this.maximumAttendeeCapacity;}
    public MFCellTheme getCellTheme() {
        return cellTheme;
    }
    public void setCellTheme(MFCellTheme cellTheme) {
        this.cellTheme = cellTheme;
    }

    public Double getPrice() {
        return price;
    }
    /**
     * Returns the text that readIO cached, whereas getPriceToDisplay formats the price again each
     * time it is called.
     */
    public String getPriceDisplay() {
        return priceToDisplay;
    }
    public void setPriceDisplay(String priceToDisplay) {
        this.priceToDisplay = priceToDisplay;
    }

    public Integer getDuration() {
        return duration;
    }
    /**
     * Turns a number of minutes into text. Null or 0 gives null, and 45 gives the minutes form. 90
     * gives the hours-and-minutes form with 1 and 30, while 120 and 61 both give the hours-only
     * form, because a remainder is shown only when it is above 1.
     */
    public String getDurationToDisplay() {
        int courseDuration = 0;
        if (duration != null) {
            courseDuration = duration;
        }
        if (courseDuration == 0 ) {
            return null;
        }

        if (courseDuration >= 60) {
            int hours = courseDuration / 60;
            int mins = courseDuration % 60;
            if (mins > 1) {
                return String.format(App.instance().getString(R.string.course_duration_hr_min), hours, mins);
            }
            return String.format(App.instance().getString(R.string.course_duration_hr), hours);
        }

        return String.format(App.instance().getString(R.string.course_duration_min), courseDuration);
    }
    public void setDuration(Integer duration) {
        this.duration = duration;
    }
    public String getPriceDescription() {
        return priceDescription;
    }
    public void setPriceDescription(String priceDescription) {
        this.priceDescription = priceDescription;
    }

    public String getReservationId() {
        return reservationId;
    }
    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getBookingId() {
        return bookingId;
    }
    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getTimeSlotId() {
        return timeSlotId;
    }
    public void setTimeSlotId(String timeSlotId) {
        this.timeSlotId = timeSlotId;
    }

    public Date getStartTime() {
        return startTime;
    }
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Location getSite() {
        return site;
    }

    public Location getSubSite() {
        return subSite;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setShowFavourite(Boolean showFavourite) {
        isShowFavourite = showFavourite;
    }

    public Boolean getShowFavourite() {
        return isShowFavourite;
    }

    public MFReservation getReservation() {
        return reservation;
    }

    public void setReservation(MFReservation reservation) {
        this.reservation = reservation;
    }

    public String getSearchIndex() {
        return searchIndex;
    }

    public void setLeader(MFScheduleItemLeader leader) {
        this.leader = leader;
    }

    public boolean isShowCancel() {
        return showCancel;
    }
    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }
    public boolean isShowBook() {
        return showBook;
    }
    public void setShowBook(boolean showBook) {
        this.showBook = showBook;
    }
    public boolean isShowPay() {
        return showPay;
    }
    public void setShowPay(boolean showPay) {
        this.showPay = showPay;
    }


    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getTitle() {
        return this.title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getImageURL() {
        return imageURL;
    }
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }
    public String getResourceName() {
        return resourceName;
    }
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }
    public String getStatusText() {
        return statusText;
    }
    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
    public String getStatusDesc() {
        return statusDesc;
    }
    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }
    public MFScheduleItemType getType() {
        return type;
    }
    public void setType(MFScheduleItemType type) {
        this.type = type;
    }
    public MFScheduleItemLeader getLeader() {
        return this.leader;
    }

    public MFEventStatusType getEventStatus() {
        return eventStatus;
    }
    public void setEventStatus(MFEventStatusType eventStatus) {
        this.eventStatus = eventStatus;
    }

    public int getWaitListPos() {
        return waitListPos;
    }


    /**
     * Action names as they appear in the allowedActions array of the JSON.
     */
    public enum MFAllowedActionType {

        UNKNOWN("UNKNOWN"),
        PAY("PAY"),
        BOOK("BOOK"),
        CANCEL("CANCEL"),
        NONE("NONE");


        private final String value;

        private MFAllowedActionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Compares exactly and case-sensitively with each constant's value, falling back to NONE;
         * UNKNOWN is returned only for the literal string "UNKNOWN".
         */
        public static MFAllowedActionType fromString(String text) {
            for (MFAllowedActionType b : MFAllowedActionType.values()) {
                if (b.getValue().equals(text)) {
                    return b;
                }
            }
            return MFAllowedActionType.NONE;
        }
    }
}
