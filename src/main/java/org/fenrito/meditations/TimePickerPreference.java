/*
 * Persists a time of day as one int of minutes since midnight and shows it as a 12-hour summary.
 * The value defaults to 540 (9:00 AM) until one is chosen, and the companion dialog reads and
 * writes it through the two package-private accessors.
 */
package org.fenrito.meditations;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class TimePickerPreference extends DialogPreference {

    public static final int DEFAULT_MINUTES_FROM_MIDNIGHT = 9*60;

    /**
     * Converts to a 12-hour clock: 780 gives hour 13, which becomes 1 with PM, so "1:00 PM"; 0
     * gives hour 0, shown as 12, so "12:00 AM"; 720 gives "12:00 PM".
     */
    public static String minutesToSummary(int minutes) {
        int hour = minutes / 60;
        int minute = minutes % 60;
        String ampm = "AM";
        if (hour > 11) {
            hour -= 12;
            ampm = "PM";
        }
        if (hour == 0)
            hour = 12;
        return String.format("%d:%02d %s", hour, minute, ampm);
    }


    public TimePickerPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    int minutesFromMidnight() {
        return super.getPersistedInt(DEFAULT_MINUTES_FROM_MIDNIGHT);  // Default time is used until a notification time has been chosen.
    }

    void setMinutesFromMidnight(Context context, int minutesFromMidnight) {
        super.persistInt(minutesFromMidnight);
        super.notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_MINUTES_FROM_MIDNIGHT);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setSummary(minutesToSummary(minutesFromMidnight()));
    }

}
