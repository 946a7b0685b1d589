package com.albelix.legend.modal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One day of the slot picker: index is the day's offset from today; the slots are kept by page
 * number ("1", "2"...) in the order the pages arrived.
 */
public class LegendActivityDateSection {

    public int index;
    private final Map<String, ArrayList<ActivitySlot>> pages = new LinkedHashMap<>();
    /**
     * -1 until setTotalRecords is called, so didLoadAllPages stays false before the first answer.
     */
    private int totalRecords = -1;

    public LegendActivityDateSection(int index) {
        this.index = index;
    }

    public Map<String, ArrayList<ActivitySlot>> getPages() {
        return pages;
    }

    public void setTotalRecords(int totalRecords) {
        this.totalRecords = totalRecords;
    }

    /** Whether the slots of all pages are in: as many as the server counted (once it has). */
    public boolean didLoadAllPages() {
        if (totalRecords < 0) {
            return false;
        }
        int loaded = 0;
        for (ArrayList<ActivitySlot> page : pages.values()) {
            loaded += page.size();
        }
        // E.g. a total of 25 with page "1" holding 20 and page "2" holding 5 gives 25 loaded, so
        // all pages are in. Once set, a total of 0 counts as done.
        return loaded >= totalRecords;
    }

    /** The highest page number loaded; 0 before the first. */
    public int lastLoadedIndex() {
        int last = 0;
        for (String page : pages.keySet()) {
            // Keys must be decimal page numbers; any other key throws NumberFormatException.
            last = Math.max(last, Integer.parseInt(page));
        }
        return last;
    }
}
