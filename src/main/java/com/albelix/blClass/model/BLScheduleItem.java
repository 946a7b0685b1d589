package com.albelix.blClass.model;

import com.albelix.blClass.api.BLBookingRequest;
import com.albelix.utils.DateUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * One class session of the BL API ("Sessions" of /classes and /mybookings): the activity, the
 * club it is held at, its time slot and price, the places taken and the waiting list, and the
 * signed-in user's booking of it.
 */
@Parcel
public class BLScheduleItem {

    /** The club (site) a session is held at. */
    public static class Site {
        String id;
        String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /** When a session starts, how long it lasts and what it costs. */
    public static class Slot {
        Date startTime;
        int durationMinutes;
        double price;

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            // Multiplied as a long; e.g. 45 minutes adds 2,700,000 ms to the start.
            return new Date(startTime.getTime() + durationMinutes * 60000L);
        }

        public double getPrice() {
            return price;
        }
    }

    String timeSlotId;
    String activityId;
    String title;
    String description;
    String instructor;
    Site site = new Site();
    Slot slot = new Slot();
    int slotsTotal;
    int slotsBooked;
    int waitListCount;
    int waitListPos;
    boolean waitingListEnabled;
    /**
     * A new item starts out not booked, with an empty booking id.
     */
    BLBookingRequest.BLBookingSuccessStatus bookingStatus = BLBookingRequest.BLBookingSuccessStatus.None;
    String myBookingId = "";

    public BLScheduleItem() {
    }

    /**
     * Reads one session. A session without TimeslotID, ActivityName or a readable StartTimeUTC
     * cannot be shown or booked and throws IOException, so the lists skip it.
     */
    public BLScheduleItem(JSONObject json) throws IOException {
        // A missing key gives null and fails the check below.
        timeSlotId = json.optString("TimeslotID", null);
        title = json.optString("ActivityName", null);
        slot.startTime = DateUtils.getDateExtractFromISO8601String(json.optString("StartTimeUTC", null));
        if (timeSlotId == null || title == null || slot.startTime == null) {
            throw new IOException("Session without TimeslotID, ActivityName or StartTimeUTC: " + json);
        }
        activityId = json.optString("ActivityID", null);
        description = json.optString("Description", "");
        instructor = json.optString("Instructor", "");
        site.id = json.optString("ClubID", null);
        site.name = json.optString("ClubName", "");
        slot.durationMinutes = json.optInt("DurationMinutes", 0);
        slot.price = json.optDouble("Price", 0);
        slotsTotal = json.optInt("Capacity", 0);
        slotsBooked = json.optInt("NumberOfBookings", 0);
        waitListCount = json.optInt("NumberOnWaitingList", 0);
        waitListPos = json.optInt("WaitingListPosition", 0);
        waitingListEnabled = json.optBoolean("WaitingListEnabled", false);
        bookingStatus = BLBookingRequest.BLBookingSuccessStatus.fromString(json.optString("UserBookingStatus", null));
        // A JSON null would come back from optString as the text "null", which isBooked would take
        // for a booking id. isNull turns it into "".
        myBookingId = json.isNull("UserBookingId") ? "" : json.optString("UserBookingId", "");
    }

    public String getTimeSlotId() {
        return timeSlotId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getInstructor() {
        return instructor;
    }

    public Site getSite() {
        return site;
    }

    public Slot getSlot() {
        return slot;
    }

    public int getSlotsTotal() {
        return slotsTotal;
    }

    public int getSlotsBooked() {
        return slotsBooked;
    }

    /** Free places; never below 0. */
    public int getSlotsAvailable() {
        // E.g. 20 places with 22 booked gives 0, not -2.
        return Math.max(slotsTotal - slotsBooked, 0);
    }

    /** How many are on the waiting list. */
    public int getWaitListCount() {
        return waitListCount;
    }

    /** The user's place on the waiting list (1 = next); 0 when not on it. */
    public int getWaitListPos() {
        return waitListPos;
    }

    public boolean isWaitingListEnabled() {
        return waitingListEnabled;
    }

    public BLBookingRequest.BLBookingSuccessStatus getBookingStatus() {
        return bookingStatus;
    }

    /** The user's booking id; "" when the user has not booked. */
    public String getMyBookingId() {
        return myBookingId;
    }

    /** Booked or on the waiting list. */
    public boolean isBooked() {
        // Both must hold. A status without an id, or an id with None, counts as not booked.
        return bookingStatus != BLBookingRequest.BLBookingSuccessStatus.None && myBookingId.length() > 0;
    }

    /** After a booking: the status and id the server gave, and the place or waiting list count. */
    public void didBook(BLBookingRequest.BLBookingSuccessStatus status, String bookingId) {
        bookingStatus = status;
        myBookingId = bookingId == null ? "" : bookingId;
        // Joining the waiting list puts the user last: 3 waiting become 4, and the position is 4.
        if (status == BLBookingRequest.BLBookingSuccessStatus.BookedOnWaitingList) {
            waitListCount += 1;
            waitListPos = waitListCount;
        } else {
            slotsBooked += 1;
        }
    }

    /** After a cancellation: not booked, and the place or the waiting list spot given up. */
    public void didCancel() {
        // The status is read before it is cleared below, to know whether a place or a waiting spot
        // is given back. The counts never go below 0.
        if (bookingStatus == BLBookingRequest.BLBookingSuccessStatus.BookedOnWaitingList) {
            waitListCount = Math.max(waitListCount - 1, 0);
        } else {
            slotsBooked = Math.max(slotsBooked - 1, 0);
        }
        bookingStatus = BLBookingRequest.BLBookingSuccessStatus.None;
        myBookingId = "";
        waitListPos = 0;
    }

    public boolean isPast() {
        // Compares the start, not the end, so a session already running counts as past.
        return slot.startTime.before(new Date());
    }

    /** What the list's search matches: activity, instructor, club and description. */
    public String getSearchIndex() {
        return title + " " + instructor + " " + site.name + " " + description;
    }

    /** The day of the session as yyyyMMdd, which groups the list's rows under one header. */
    public long getListSectionId() {
        // Locale.US keeps the digits ASCII for parseLong. The day is taken in the default time
        // zone, and the numbers rise with the date, so the days sort in order.
        return Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.US).format(slot.startTime));
    }

    /** The header of the session's day, e.g. "Monday, 3 June". */
    public String getSectionTitle() {
        return new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(slot.startTime);
    }

    /** Start and end time, e.g. "07:00 - 08:00". */
    public String getTimeText() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return format.format(slot.startTime) + " - " + format.format(slot.getEndTime());
    }
}
