package com.albelix.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets into a number field only what keeps its value between min and max (both included),
 * or what can still reach that range as more digits are typed.
 */
public class InputFilterMinMax implements InputFilter {

    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This is the field's text as it would read after the edit.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // An empty field is let through, so every digit can be deleted.
        if (result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
            // Example with min 10, max 50: "3" passes because it can become 30 to 39, but "6" is
            // refused because 60 is already above max. Negative values below min are refused.
            if (value >= 0 && value < min && canReach(value)) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: refused
        }
        return "";
    }

    private boolean canReach(int value) {
        // These are longs so that multiplying by ten cannot overflow int. low and high are the
        // smallest and largest values that many more digits can give.
        long low = value;
        long high = value;
        while (high < min) {
            low = low * 10;
            high = high * 10 + 9;
            if (low > max) {
                return false;
            }
        }
        return low <= max;
    }
}
