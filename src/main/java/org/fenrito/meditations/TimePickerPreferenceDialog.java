/*
 * Edits a TimePickerPreference through a TimePicker dialog. The picker is created as the dialog's
 * view and loaded from the preference's stored minutes when bound. On confirmation, the chosen
 * hour and minute are combined again, persisted, and shown as the preference summary.
 */
package org.fenrito.meditations;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

public class TimePickerPreferenceDialog extends PreferenceDialogFragmentCompat {

    public TimePicker timePicker;
    public Context context;

    @Override
    protected View onCreateDialogView(Context context) {
        timePicker = new TimePicker(context);
        this.context = context;
        return timePicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        int minutesFromMidnight = ((TimePickerPreference) getPreference()).minutesFromMidnight();
        // Splits the stored minutes into picker fields; for example, 540 gives hour 9 and minute
        // 0.
        timePicker.setCurrentHour(minutesFromMidnight / 60);
        timePicker.setCurrentMinute(minutesFromMidnight % 60);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Dismissing without confirming leaves the stored time and summary unchanged.
        if (positiveResult) {
            // The picker hour runs from 0 to 23, so choosing 13:30 stores 60 * 13 + 30 = 810.
            int minutesFromMidnight = 60 * timePicker.getCurrentHour() + timePicker.getCurrentMinute();
            TimePickerPreference preference = ((TimePickerPreference) getPreference());
            preference.setMinutesFromMidnight(context, minutesFromMidnight);
            preference.setSummary(TimePickerPreference.minutesToSummary(minutesFromMidnight));
        }
    }

    public static TimePickerPreferenceDialog newInstance(String key) {
        final TimePickerPreferenceDialog dialog = new TimePickerPreferenceDialog();
        final Bundle bundle = new Bundle(1);
        // The base dialog fragment uses this "key" argument to find the preference that
        // getPreference returns.
        bundle.putString("key", key);
        dialog.setArguments(bundle);
        return dialog;
    }
}
