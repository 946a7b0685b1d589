/*
 * Models one bookable session or facility-use slot from the Legend API and turns its raw fields
 * into the texts, colours and flags that screens show. The JSON constructors fill the fields in
 * one pass. They derive the item type from "@type", the action flags from the potentialAction
 * strings, and showCheckout from the reservation status and the order id. The booking status goes
 * through LegendItemStatus.fromString. The display methods read these fields and resolve strings
 * and colours through App.instance() resources, and the date methods format in the site's time
 * zone by way of getTimeZone. The no-argument constructor and the public fields let the parcel
 * wrapper rebuild an item without JSON.
 */
package com.albelix.legend.modal;

import android.text.TextUtils;

import com.albelix.legend.LegendActivityScheduleDetails.BookableItemType;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.utils.DateUtils;
import com.albelix.utils.Utils;

import java.text.DateFormat;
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

/**
 * A bookable Legend item: a class session (CLASS) or a facility use and its slot (ACTIVITY), as the
 * Legend API describes it (schema.org / OpenActive keys). An object whose "@type" is "Slot" or
 * "FacilityUse" is an ACTIVITY; for a slot, the item's id is that of its facility use and the
 * slot itself is kept in slot. A member's token adds their reservation to a session:
 * reservationIdentifier, reservationStatus, potentialAction (the actions the member may take)
 * and activeOrderIdentifier.
 */
@Parcel
public class LegendScheduleItem {

    /**
     * For an item whose JSON carries a facilityUse object, this is the facility use's identifier,
     * not the slot's. getFavouriteId returns it for activities.
     */
    public String id;
    public String title;
    public String description;
    public String imageURL;
    public Date startTime;
    public Date endTime;
    public Integer duration;
    public LegendActivity activity;
    public LegendActivityType type;
    public LegendFacility facility;
    public Site site;
    /**
     * Starts empty rather than null, so the parcel writer's size() call and the loop in
     * getSearchIndex work for items built by the no-argument constructor.
     */
    public ArrayList<LegendLeader> leaders = new ArrayList<>();
    public Double price;
    public String currency;
    public String priceDescription;
    public int maximumAttendeeCapacity;
    public int remainingAttendeeCapacity;
    public int maximumWaitingListCapacity;
    public int waitingListCount;
    public int waitListPos;
    /**
     * Starts as UNKNOWN, which the status switches below send to their default branch. The JSON
     * constructor overwrites it through fromString, even when reservationStatus is absent.
     */
    public LegendItemStatus bookingStatus = LegendItemStatus.UNKNOWN;
    public String reservationId;
    public String cancelMessage;
    public String activeOrderIdentifier;
    public boolean showBook;
    public boolean showAddToWaitingList;
    public boolean showRemoveFromWaitList;
    public boolean showCancel;
    public boolean showCheckout;
    public boolean showPay;
    public boolean didUpdateActivity;
    /**
     * Stays CLASS unless a JSON constructor is given another type; getFavouriteId returns null for
     * CLASS.
     */
    public BookableItemType bookableItemType = BookableItemType.CLASS;
    public ActivitySlot slot;
    public ArrayList<LegendFacility> availableFacilities = new ArrayList<>();
    public LegendFacility selectedFacility;

    public LegendScheduleItem() {
    }

    public LegendScheduleItem(JSONObject json) throws JSONException {
        // Chooses the type from "@type" before delegating: "Slot" or "FacilityUse" gives ACTIVITY,
        // and any other value, or no "@type" at all, gives CLASS.
        this(json, isActivity(json) ? BookableItemType.ACTIVITY : BookableItemType.CLASS);
    }

    public LegendScheduleItem(JSONObject json, BookableItemType itemType) throws JSONException {
        bookableItemType = itemType;
        // A slot nests its facility use. When that object is present, id and title come from it
        // and the top-level identifier is ignored. Otherwise the top-level identifier is required,
        // and getString throws JSONException if it is missing.
        JSONObject facilityUse = json.optJSONObject("facilityUse");
        if (facilityUse != null) {
            id = facilityUse.getString("identifier");
            title = facilityUse.optString("name", null);
        } else {
            id = json.getString("identifier");
            title = json.optString("name", null);
        }
        description = json.optString("description", null);
        imageURL = json.optString("image", null);
        startTime = DateUtils.getDateExtractFromISO8601String(json.optString("startDate", null));
        endTime = DateUtils.getDateExtractFromISO8601String(json.optString("endDate", null));
        // Checks has() and then calls getInt, so a duration that is present but not numeric throws
        // JSONException instead of becoming null. price below follows the same rule.
        duration = json.has("duration") ? json.getInt("duration") : null;
        // optJSONObject returns null for absent keys and for values that are not objects, so each
        // nested object stays null in those cases and is parsed only when it is a real object.
        if (json.optJSONObject("activity") != null) {
            activity = new LegendActivity(json.getJSONObject("activity"));
        }
        if (json.optJSONObject("activityType") != null) {
            type = new LegendActivityType(json.getJSONObject("activityType"));
        }
        if (json.optJSONObject("facility") != null) {
            facility = new LegendFacility(json.getJSONObject("facility"));
        }
        if (json.optJSONObject("location") != null) {
            site = new Site(json.getJSONObject("location"));
        }
        JSONArray leaderList = json.optJSONArray("leaders");
        // The null check sits in the loop condition, so a missing leaders array leaves the list
        // empty.
        for (int i = 0; leaderList != null && i < leaderList.length(); i++) {
            leaders.add(new LegendLeader(leaderList.getJSONObject(i)));
        }
        price = json.has("price") ? json.getDouble("price") : null;
        // Defaults to GBP. getPriceToDisplay passes this code to Currency.getInstance, which
        // throws IllegalArgumentException for a code it does not know.
        currency = json.optString("priceCurrency", "GBP");
        priceDescription = json.optString("priceDescription", null);
        maximumAttendeeCapacity = json.optInt("maximumAttendeeCapacity", 0);
        remainingAttendeeCapacity = json.optInt("remainingAttendeeCapacity", 0);
        maximumWaitingListCapacity = json.optInt("maximumWaitingListCapacity", 0);
        waitingListCount = json.optInt("waitingListCount", 0);
        waitListPos = json.optInt("waitingListPosition", 0);
        reservationId = json.optString("reservationIdentifier", null);
        // Must run before the checkout flag below, which reads the status set here.
        setBookingStatusFromString(json.optString("reservationStatus", null));
        activeOrderIdentifier = json.optString("activeOrderIdentifier", null);
        JSONArray actions = json.optJSONArray("potentialAction");
        // The flags are OR-ed, so each stays true once any entry matches, and the order of the
        // actions does not matter. Action strings not listed here are ignored.
        for (int i = 0; actions != null && i < actions.length(); i++) {
            String action = actions.getString(i);
            showBook |= action.equals("ShowBook");
            showAddToWaitingList |= action.equals("ShowAddToWaitingList");
            showRemoveFromWaitList |= action.equals("ShowRemoveFromWaitingList");
            showCancel |= action.equals("ShowCancelBooking");
        }
        // Checkout is offered only for a reserved item with an open order: RESERVED with an
        // activeOrderIdentifier gives true, RESERVED without one gives false, and BOOKED gives
        // false either way.
        showCheckout = bookingStatus == LegendItemStatus.RESERVED && activeOrderIdentifier != null;
        JSONArray facilities = json.optJSONArray("availableFacilities");
        for (int i = 0; facilities != null && i < facilities.length(); i++) {
            availableFacilities.add(new LegendFacility(facilities.getJSONObject(i)));
        }
        // The slot is built from the same top-level object, not from a nested one.
        if ("Slot".equals(json.optString("@type"))) {
            slot = new ActivitySlot(json);
        }
    }

    private static boolean isActivity(JSONObject json) {
        // optString does not return null here, so a missing "@type" fails both comparisons and
        // gives CLASS.
        String type = json.optString("@type");
        return type.equals("Slot") || type.equals("FacilityUse");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public Site getSite() {
        return site;
    }

    public LegendActivityType getType() {
        return type;
    }

    public LegendActivity getActivity() {
        return activity;
    }

    public LegendFacility getFacility() {
        return facility;
    }

    public List<LegendLeader> getLeaders() {
        return leaders;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /** In minutes; null when unknown. */
    public Integer getDuration() {
        return duration;
    }

    /** E.g. 90 gives "1 hr 30 min", 60 "1 hr", 45 "45 min"; null when unknown. */
    public String getDurationToDisplay() {
        // A duration of zero or less is treated like a missing one.
        if (duration == null || duration <= 0) {
            return null;
        }
        // Integer division splits the minutes: 125 gives hours 2 and minutes 5, which the
        // hours-and-minutes string shows.
        int hours = duration / 60;
        int minutes = duration % 60;
        if (hours == 0) {
            return App.instance().getString(R.string.course_duration_min, minutes);
        }
        if (minutes == 0) {
            return App.instance().getString(R.string.course_duration_hr, hours);
        }
        return App.instance().getString(R.string.course_duration_hr_min, hours, minutes);
    }

    /** 0 when the item has no price. */
    public double getPrice() {
        return price == null ? 0 : price;
    }

    /** The price in its currency, e.g. "£6.50"; null when the item has no price. */
    public String getPriceToDisplay() {
        if (price == null) {
            return null;
        }
        // The UK locale fixes the layout and the separators, while setCurrency supplies the item's
        // own currency symbol. A price of 6.5 in "EUR" is therefore shown with the euro sign in UK
        // layout.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.UK);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(price);
    }

    public String getPriceDescription() {
        return priceDescription;
    }

    public int getMaximumAttendeeCapacity() {
        return maximumAttendeeCapacity;
    }

    public int getRemainingAttendeeCapacity() {
        return remainingAttendeeCapacity;
    }

    public LegendItemStatus getBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatusFromString(String status) {
        bookingStatus = LegendItemStatus.fromString(status);
    }

    /** The name of the member's booking state; null when they have none. */
    public String getBookingStatusDisplayName() {
        switch (bookingStatus) {
            case BOOKED:
                return App.instance().getString(R.string.legend_status_booked);
            case RESERVED:
                return App.instance().getString(R.string.legend_status_reserved);
            case ON_WAITING:
                return App.instance().getString(R.string.legend_status_on_waiting_list);
            case CANCELLED:
                return App.instance().getString(R.string.legend_status_cancelled);
            default:
                return null;
        }
    }

    /** The colour of the status label: one per booking state. */
    public int getBookingStatusBgDetailColor() {
        // Unlike the display name, every state has a colour: states not listed here, UNKNOWN
        // included, get legend_status_none.
        switch (bookingStatus) {
            case BOOKED:
                return Utils.getColorFromResource(R.color.legend_status_booked);
            case RESERVED:
                return Utils.getColorFromResource(R.color.legend_status_reserved);
            case ON_WAITING:
                return Utils.getColorFromResource(R.color.legend_status_on_waiting_list);
            case CANCELLED:
                return Utils.getColorFromResource(R.color.legend_status_cancelled);
            default:
                return Utils.getColorFromResource(R.color.legend_status_none);
        }
    }

    /** What the booking state means for the member; null when there is nothing to add. */
    public String getStatusDesc() {
        // A waiting-list position of 0, which is the default when the API sends none, gives no
        // description even while the status is ON_WAITING.
        if (bookingStatus == LegendItemStatus.ON_WAITING && waitListPos > 0) {
            return App.instance().getString(R.string.legend_status_waiting_list_position, waitListPos);
        }
        if (bookingStatus == LegendItemStatus.RESERVED) {
            return App.instance().getString(R.string.legend_status_reserved_description);
        }
        return null;
    }

    public boolean isShowBook() {
        return showBook;
    }

    public BookableItemType getBookableItemType() {
        return bookableItemType;
    }

    public ActivitySlot getSlot() {
        return slot;
    }

    public void setSlot(ActivitySlot slot) {
        this.slot = slot;
    }

    public List<LegendFacility> getAvailableFacilities() {
        return availableFacilities;
    }

    public LegendFacility getSelectedFacility() {
        return selectedFacility;
    }

    public void setSelectedFacility(LegendFacility selectedFacility) {
        this.selectedFacility = selectedFacility;
    }

    /** The key of an activity's favourite: its facility use; null for a class. */
    public String getFavouriteId() {
        return bookableItemType == BookableItemType.ACTIVITY ? id : null;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public String getReservationId() {
        return reservationId;
    }

    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    /** The texts a search matches: title, activity, type, site, facility and instructors. */
    public String getSearchIndex() {
        // Each part may be null. The nulls are removed below so that the join never writes the
        // text "null".
        List<String> parts = new ArrayList<>();
        parts.add(title);
        parts.add(activity != null ? activity.getName() : null);
        parts.add(type != null ? type.getName() : null);
        parts.add(site != null ? site.getName() : null);
        parts.add(facility != null ? facility.getName() : null);
        for (LegendLeader leader : leaders) {
            parts.add(leader.getName());
        }
        // List.remove(Object) removes only the first match and returns whether it found one, so
        // the loop repeats until every null is gone. For example, [Yoga, null, Pool, null] joins
        // to "Yoga Pool".
        while (parts.remove(null)) {
            // drop what is unknown
        }
        return TextUtils.join(" ", parts);
    }

    /** The date and the start and end times, in the site's time zone (HTML); "" when unknown. */
    public String getDateAndTimeToDisplay() {
        if (startTime == null) {
            return "";
        }
        // Both formats use the device locale but the site's zone, so the session shows the site's
        // wall-clock time even on a device set to another zone.
        DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        date.setTimeZone(getTimeZone());
        time.setTimeZone(getTimeZone());
        // Gives the bold date followed by "start - end". Without an end time, only the start time
        // follows the date.
        String text = "<b>" + date.format(startTime) + "</b> " + time.format(startTime);
        if (endTime != null) {
            text += " - " + time.format(endTime);
        }
        return text;
    }

    /** The weekday of the start, in the site's time zone; "" when unknown. */
    public String getDay() {
        if (startTime == null) {
            return "";
        }
        // The pattern EEEE gives the full weekday name in the device's language.
        SimpleDateFormat day = new SimpleDateFormat("EEEE", Locale.getDefault());
        day.setTimeZone(getTimeZone());
        return day.format(startTime);
    }

    /**
     * The places left (HTML), with the waiting list when showWaitListDetail is set and the item
     * has one; null when the item has no capacity.
     */
    public String getAvailabilityInfo(Boolean showWaitListDetail) {
        // A missing or zero maximum capacity gives null, whatever the remaining count is.
        if (maximumAttendeeCapacity <= 0) {
            return null;
        }
        // For example, remaining 3 of 20 uses the places-left string with 3 and 20, while
        // remaining 0 or less gives the full text.
        String text = remainingAttendeeCapacity > 0
                ? App.instance().getString(R.string.legend_availability_places_left, remainingAttendeeCapacity, maximumAttendeeCapacity)
                : App.instance().getString(R.string.legend_availability_full);
        // Boolean.TRUE.equals treats a null argument as false, and the waiting-list line is added
        // only when the item's waiting-list capacity is above zero.
        if (Boolean.TRUE.equals(showWaitListDetail) && maximumWaitingListCapacity > 0) {
            text += "<br/>" + App.instance().getString(R.string.legend_availability_waiting_list, waitingListCount);
        }
        return text;
    }

    /** The site's time zone; the device's when the site names none. */
    public TimeZone getTimeZone() {
        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown site
        // zone gives GMT, not the device's zone.
        return site != null && site.getTimeZone() != null ? TimeZone.getTimeZone(site.getTimeZone()) : TimeZone.getDefault();
    }
}
