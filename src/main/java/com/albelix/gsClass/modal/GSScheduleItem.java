package com.albelix.gsClass.modal;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;

import com.albelix.gsActivity.entity.ActivitySite;
import com.albelix.gsActivity.entity.ActivityType;
import com.albelix.gsActivity.entity.BookableItem;
import com.albelix.gsActivity.entity.GSSlot;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSSessionStatusType;
import com.albelix.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A GS class session or a GS activity as the booking system describes it, with the logged-in
 * member's booking of it and what the member may do (book, pay, cancel). The detail screen keeps
 * the member's choices for paying here too (loyalty points, cashless credit, party add-ons).
 * Times are epoch seconds, shown in the site's time zone.
 */
@Parcel
public class GSScheduleItem {

    /**
     * Values of categoryType as the API sends them.
     */
    public static final int CATEGORY_CLASS = 1;
    public static final int CATEGORY_ACTIVITY = 2;

    /** One line of the price breakdown; price is negative for what points and credit take off. */
    public static class PriceInfoItem {
        public String title;
        public float price;
        public boolean showDivider;
        public float fontSize = 14f;

        PriceInfoItem(String title, float price) {
            this.title = title;
            this.price = price;
        }
    }

    String id;
    public String title;
    String description;
    public String imageURL;
    public String resourceName;
    String activityId;
    String reservationId;
    ActivitySite site;
    ActivityType type;
    Long duration;
    Float price;
    String currency;
    String priceDescription;
    GSSessionStatusType bookingStatus = GSSessionStatusType.UNKNOWN;
    String statusDesc;
    int waitListPos;
    int bookingRef;
    public boolean showBook;
    public boolean showPay;
    public boolean showCancel;
    /**
     * Null reads as included, the same as true (see isIncludedMe).
     */
    public Boolean isIncludedMe = true;
    public int slotsAvailable;
    public int slotsTotal;
    /**
     * -1 means no waiting list; getAvailabilityInfo then shows only that the session is full.
     */
    public int waitListCount = -1;
    public int categoryType = CATEGORY_CLASS;
    GSSlot slot;
    GSPayOption payOption;
    boolean enableLoyalty;
    int selectedLoyalty;
    float selectedCashLess;
    float loyaltyWorth;
    boolean enableCashlessInInterface;
    boolean enableLoyaltyInInterface;
    ArrayList<AddOnOption> addonOptions = new ArrayList<>();
    ArrayList<BookableItem> bookableItems = new ArrayList<>();
    boolean allowMultiDayView;
    /** The document this item was read from (favourites keep it). */
    String source;

    public GSScheduleItem() {
    }

    /** A session or activity document of the GS API (see read). */
    public GSScheduleItem(JSONObject json) throws IOException {
        // A null document is an IOException, as is any JSONException from read, so callers handle
        // one exception type.
        if (json == null) {
            throw new IOException("No session");
        }
        try {
            read(json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * A booking of the booking list: "bookingRef", "categoryType" (1 class, 2 activity) and the
     * booked session or activity as "activity".
     */
    public void readFromBookingResponse(JSONObject booking) throws JSONException {
        // read takes the activity's keys, then the booking's bookingRef and categoryType override
        // them. bookingRef is required, since getInt throws when it is missing; categoryType keeps
        // the activity's value when absent.
        read(booking.getJSONObject("activity"));
        bookingRef = booking.getInt("bookingRef");
        categoryType = booking.optInt("categoryType", categoryType);
    }

    /**
     * Keys: id, title, description, imageURL, resourceName, reservationId, activityId, type and
     * site (objects), startTime, endTime, duration (seconds), price, currency, priceDescription,
     * slotsTotal, slotsAvailable, waitListCount (-1: no waiting list), the member's bookingStatus
     * (GSSessionStatusType), statusDesc, waitListPos, bookingRef, showBook, showPay, showCancel,
     * payOption, addonOptions, and for activities categoryType 2, bookableItems and
     * allowMultiDayView. A session with a startTime gets its slot.
     */
    private void read(JSONObject json) throws JSONException {
        source = json.toString();
        // Only id is required here; getString throws when it is missing.
        id = json.getString("id");
        title = json.optString("title", null);
        description = json.optString("description", null);
        imageURL = json.optString("imageURL", null);
        resourceName = json.optString("resourceName", null);
        reservationId = json.optString("reservationId", null);
        activityId = json.optString("activityId", null);
        categoryType = json.optInt("categoryType", CATEGORY_CLASS);
        if (json.optJSONObject("site") != null) {
            site = new ActivitySite(json.getJSONObject("site"));
        }
        if (json.optJSONObject("type") != null) {
            type = new ActivityType(json.getJSONObject("type"));
        }
        // Seconds in the document, milliseconds here: 3600 becomes 3,600,000.
        duration = json.has("duration") ? json.getLong("duration") * 1000 : null;
        // An explicit null price stays null (no price), unlike 0, which shows as free.
        price = json.has("price") && !json.isNull("price") ? (float) json.getDouble("price") : null;
        currency = json.optString("currency", null);
        priceDescription = json.optString("priceDescription", null);
        slotsTotal = json.optInt("slotsTotal");
        slotsAvailable = json.optInt("slotsAvailable");
        // -1 when the key is missing, meaning no waiting list.
        waitListCount = json.optInt("waitListCount", -1);
        bookingStatus = GSSessionStatusType.fromString(json.optString("bookingStatus", null));
        statusDesc = json.optString("statusDesc", null);
        waitListPos = json.optInt("waitListPos");
        bookingRef = json.optInt("bookingRef");
        showBook = json.optBoolean("showBook");
        showPay = json.optBoolean("showPay");
        showCancel = json.optBoolean("showCancel");
        if (json.optJSONObject("payOption") != null) {
            payOption = new GSPayOption(json.getJSONObject("payOption"));
        }
        JSONArray addons = json.optJSONArray("addonOptions");
        // A missing array leaves the list empty; an entry that is not an object throws
        // JSONException.
        for (int i = 0; addons != null && i < addons.length(); i++) {
            addonOptions.add(new AddOnOption(addons.getJSONObject(i)));
        }
        JSONArray items = json.optJSONArray("bookableItems");
        for (int i = 0; items != null && i < items.length(); i++) {
            bookableItems.add(new BookableItem(items.getJSONObject(i)));
        }
        allowMultiDayView = json.optBoolean("allowMultiDayView");
        // Start and end are epoch seconds. Without startTime there is no slot, and getTimeForList,
        // getMeridiem, getListSectionId and getSectionTitle need one.
        if (json.has("startTime")) {
            // The slot gets the same price and currency; setPriceFromString keeps its price in
            // step later.
            slot = new GSSlot(json.getLong("startTime"), json.has("endTime") ? json.getLong("endTime") : null,
                    price, currency);
        }
    }

    /** The document this item was read from. */
    public String getSource() {
        return source;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceName() {
        return resourceName;
    }

    /** The activity of an activity item (its id when it names none); null for a class. */
    public String getActivityId() {
        if (activityId == null && categoryType == CATEGORY_ACTIVITY) {
            return id;
        }
        return activityId;
    }

    /** The id of the class series the session belongs to (favourites are kept by it). */
    public String getReservationId() {
        return reservationId;
    }

    /** The member's booking reference as text; null when the member has no booking. */
    public String getMyBookingId() {
        // A bookingRef of 0, which a missing key also gives, means no booking.
        return bookingRef > 0 ? Integer.toString(bookingRef) : null;
    }

    public int getBookingRef() {
        return bookingRef;
    }

    public void setBookingRef(int bookingRef) {
        this.bookingRef = bookingRef;
    }

    public ActivitySite getSite() {
        return site;
    }

    public ActivityType getType() {
        return type;
    }

    /** The activity list hands every activity of a site the same site object (see ActivityList). */
    public void setSite(ActivitySite site) {
        this.site = site;
    }

    public void setType(ActivityType type) {
        this.type = type;
    }

    /** Milliseconds, as the calendar entry adds it to the start. */
    public Long getDuration() {
        return duration;
    }

    /** "60 min"; null when the duration is not known. */
    public String getDurationToDisplay() {
        if (duration == null) {
            return null;
        }
        // 3,600,000 ms / 60000 gives 60. Integer division drops a partial minute, so 90 seconds
        // shows as 1.
        return App.instance().getString(R.string.gs_duration_minutes, (int) (duration / 60000));
    }

    public String getCurrency() {
        return currency;
    }

    /** The price as shown ("Free" for none to pay); null when the item has no price. */
    public String getPriceStr() {
        if (price == null) {
            return null;
        }
        // Exactly 0 shows as free, while null (no price) returns null.
        if (price == 0f) {
            return App.instance().getString(R.string.gs_price_free);
        }
        return Utils.formatPrice(currency, price);
    }

    /** The price as logged. */
    public String getCurrencyToDisplay() {
        return getPriceStr();
    }

    public String getPriceDescription() {
        return priceDescription;
    }

    /** Sets the price (of the item and of its slot) from the number text of a price answer. */
    public void setPriceFromString(String value) {
        try {
            // Unparseable or null text leaves both prices as they were.
            price = Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
            return;
        }
        // The slot keeps its own price, which resetPrice and the breakdown use, so both are set.
        if (slot != null) {
            slot.setPrice(price);
        }
    }

    public GSSessionStatusType getBookingStatus() {
        return bookingStatus;
    }

    /** The name of the member's booking state; null when the member has no booking. */
    public String getBookingStatusDisplayName() {
        switch (bookingStatus) {
            case BOOKED_PAID:
                return App.instance().getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_PAID);
            case BOOKED_UNPAID:
                return App.instance().getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_UNPAID);
            case BOOKED_WAITLIST:
                // Position 0 is named without a number; any other position is appended, as in "...
                // 3".
                if (waitListPos == 0) {
                    return App.instance().getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_ON_WAITING_LIST);
                }
                return App.instance().getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_WAITING_LIST) + " " + waitListPos;
            default:
                return null;
        }
    }

    /** The colour of the booking state's label: the list badge colours. */
    public int getBookingStatusBgDetailColor() {
        int colour;
        switch (bookingStatus) {
            case BOOKED_PAID:
                colour = R.color.gs_status_booked_paid;
                break;
            case BOOKED_UNPAID:
                colour = R.color.gs_status_booked_unpaid;
                break;
            case BOOKED_WAITLIST:
                colour = R.color.gs_status_waitlist;
                break;
            default:
                colour = android.R.color.transparent;
        }
        // Any other state gets transparent, so no badge colour shows.
        return ContextCompat.getColor(App.instance(), colour);
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public int getWaitListPos() {
        return waitListPos;
    }

    public boolean isShowBook() {
        return showBook;
    }

    public boolean isShowPay() {
        return showPay;
    }

    public GSSlot getSlot() {
        return slot;
    }

    public void setSlot(GSSlot slot) {
        this.slot = slot;
    }

    public GSPayOption getPayOption() {
        return payOption;
    }

    public void setPayOption(GSPayOption payOption) {
        this.payOption = payOption;
    }

    public void setEnableLoyalty(boolean enableLoyalty) {
        this.enableLoyalty = enableLoyalty;
    }

    public int getSelectedLoyalty() {
        return selectedLoyalty;
    }

    public void setSelectedLoyalty(int selectedLoyalty) {
        this.selectedLoyalty = selectedLoyalty;
    }

    public float getSelectedCashLess() {
        return selectedCashLess;
    }

    public void setSelectedCashLess(float selectedCashLess) {
        this.selectedCashLess = selectedCashLess;
    }

    public boolean isEnableCashlessInInterface() {
        return enableCashlessInInterface;
    }

    public void setEnableCashlessInInterface(boolean enableCashlessInInterface) {
        this.enableCashlessInInterface = enableCashlessInInterface;
    }

    public boolean isEnableLoyaltyInInterface() {
        return enableLoyaltyInInterface;
    }

    public void setEnableLoyaltyInInterface(boolean enableLoyaltyInInterface) {
        this.enableLoyaltyInInterface = enableLoyaltyInInterface;
    }

    /** What all the member's points are worth. */
    public String getTotalWorthOfPointsForDisplay() {
        // Needs a payOption. For example, 500 points at 0.02 are worth 10.00.
        return Utils.formatPrice(currency, payOption.totalPoints * payOption.pointValue);
    }

    /** The member's cashless credit. */
    public String getTotalCashLessToDisplay() {
        return Utils.formatPrice(currency, payOption.cashlessBalance);
    }

    /** What the booking costs before points and credit: the member's place (if taken) and the add-ons. */
    private float getSubtotal() {
        // Uses selectedCount, not the dialog's tempSelectedCount, and needs a slot, which both
        // callers check first. A place at 20 plus 2 add-ons at 5 gives 30.
        float subtotal = isIncludedMe() && slot.getPrice() != null ? slot.getPrice() : 0f;
        for (AddOnOption option : addonOptions) {
            subtotal += option.getCost() * option.getSelectedCount();
        }
        return subtotal;
    }

    /**
     * Works out what the chosen points and credit take off: points (at most the spendable ones)
     * at their worth, then credit, neither beyond what is left to pay. Switched off, each takes
     * nothing.
     */
    public void resetPrice() {
        // Without a priced slot, the previous selections stay as they were.
        if (slot == null || slot.getPrice() == null) {
            return;
        }
        float subtotal = getSubtotal();
        loyaltyWorth = 0;
        if (enableLoyaltyInInterface && payOption != null) {
            // Clamps the points to the spendable ones and keeps the clamped number. Their worth is
            // capped by the subtotal: 800 asked, 500 spendable at 0.02 on a subtotal of 30 gives
            // 500 points worth 10.
            selectedLoyalty = Math.min(selectedLoyalty, payOption.spendablePoints);
            loyaltyWorth = Math.min(selectedLoyalty * payOption.pointValue, subtotal);
        }
        // Reset on every call, so switching credit off removes it.
        selectedCashLess = 0;
        if (enableCashlessInInterface && payOption != null) {
            // Credit covers what the points left, up to the spendable credit and never below 0.
            // With 30 - 10 = 20 left and 15 spendable, it takes 15 and leaves 5 to pay.
            selectedCashLess = Math.max(0, Math.min(payOption.spendableCashlessValue, subtotal - loyaltyWorth));
        }
    }

    /**
     * The price breakdown: the member's place (under the member's name), each chosen add-on, the
     * points and the credit taken off, and the total. Empty without a priced slot.
     */
    public List<PriceInfoItem> getPriceInfoList(String userFullName) {
        List<PriceInfoItem> rows = new ArrayList<>();
        if (slot == null || slot.getPrice() == null) {
            return rows;
        }
        if (isIncludedMe()) {
            // The member's place is listed under the given name, or under the generic "me" text
            // when the name is null.
            rows.add(new PriceInfoItem(userFullName != null ? userFullName
                    : App.instance().getString(R.string.gs_party_booking_me), slot.getPrice()));
        }
        for (AddOnOption option : addonOptions) {
            // Add-ons with a count of 0 are left out; a line reads like "2 × Guest" at twice the
            // cost.
            if (option.getSelectedCount() > 0) {
                rows.add(new PriceInfoItem(option.getSelectedCount() + " \u00d7 " + option.getName(),
                        option.getCost() * option.getSelectedCount()));
            }
        }
        if (loyaltyWorth > 0) {
            rows.add(new PriceInfoItem(App.instance().getString(R.string.gs_price_row_loyalty, selectedLoyalty), -loyaltyWorth));
        }
        if (selectedCashLess > 0) {
            rows.add(new PriceInfoItem(App.instance().getString(R.string.gs_price_row_cashless), -selectedCashLess));
        }
        // The total is the subtotal less what resetPrice worked out; call resetPrice after any
        // change so the amounts taken off match the current choices.
        PriceInfoItem total = new PriceInfoItem(App.instance().getString(R.string.gs_price_row_total),
                getSubtotal() - loyaltyWorth - selectedCashLess);
        total.showDivider = true;
        total.fontSize = 16f;
        rows.add(total);
        return rows;
    }

    public List<AddOnOption> getAddonOptions() {
        return addonOptions;
    }

    public boolean isIncludedMe() {
        // Null counts as included, the same as true.
        return isIncludedMe == null || isIncludedMe;
    }

    public void setIncludedMe(Boolean includedMe) {
        isIncludedMe = includedMe;
    }

    public List<BookableItem> getBookableItems() {
        return bookableItems;
    }

    public boolean isAllowMultiDayView() {
        return allowMultiDayView;
    }

    private TimeZone timeZone() {
        // Falls back to the device's time zone when the site or its zone is missing.
        return site != null && site.getTimeZone() != null ? TimeZone.getTimeZone(site.getTimeZone()) : TimeZone.getDefault();
    }

    private String format(String pattern, long seconds) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone());
        // Times are epoch seconds, while Date takes milliseconds.
        return format.format(new Date(seconds * 1000));
    }

    private String timePattern() {
        // Follows the device's 12- or 24-hour setting.
        return DateFormat.is24HourFormat(App.instance()) ? "HH:mm" : "h:mm a";
    }

    /** "Mon 15 Dec 2026, 07:00 – 08:00" in the site's time zone. */
    public String getDateAndTimeToDisplay() {
        if (slot == null) {
            return null;
        }
        String text = format("EEE d MMM yyyy, ", slot.getStartTime()) + format(timePattern(), slot.getStartTime());
        if (slot.getEndTime() != null) {
            text += " \u2013 " + format(timePattern(), slot.getEndTime());
        }
        return text;
    }

    /** "Today", "Tomorrow" or the weekday of the start. */
    public String getDay() {
        if (slot == null) {
            return null;
        }
        Calendar start = Calendar.getInstance(timeZone());
        start.setTimeInMillis(slot.getStartTime() * 1000);
        Calendar day = Calendar.getInstance(timeZone());
        // Offset 0 compares the start day with today and offset 1 with tomorrow, both in the
        // site's zone and by date only. Any other day gets its weekday name.
        for (int offset = 0; offset < 2; offset++) {
            if (day.get(Calendar.YEAR) == start.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == start.get(Calendar.DAY_OF_YEAR)) {
                return App.instance().getString(offset == 0 ? R.string.gs_day_today : R.string.gs_day_tomorrow);
            }
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return format("EEEE", slot.getStartTime());
    }

    /** "3 of 12 places free", or when full the waiting list's length. */
    public String getAvailabilityInfo() {
        // Free places come first. A full session with waitListCount -1 shows no list length.
        if (slotsAvailable > 0) {
            return App.instance().getString(R.string.gs_availability_free, slotsAvailable, slotsTotal);
        }
        if (waitListCount >= 0) {
            return App.instance().getString(R.string.gs_availability_full_waitlist, waitListCount);
        }
        return App.instance().getString(R.string.gs_availability_full);
    }

    /** The start time as the list shows it ("07:00", or "7:00" beside its AM/PM on a 12-hour clock). */
    public String getTimeForList(Context context) {
        // The 12-hour form leaves out AM/PM; getMeridiem supplies it for a separate label.
        return format(DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm", slot.getStartTime());
    }

    public String getMeridiem() {
        return format("a", slot.getStartTime());
    }

    /** The day of the start (yyyyMMdd in the site's time zone): the list's sections. */
    public long getListSectionId() {
        // The yyyyMMdd digits sort as numbers in date order, so each day gets one increasing id.
        return Long.parseLong(format("yyyyMMdd", slot.getStartTime()));
    }

    public String getSectionTitle() {
        return format("EEEE, d MMMM", slot.getStartTime());
    }
}
