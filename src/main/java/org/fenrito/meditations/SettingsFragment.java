package org.fenrito.meditations;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Settings, opened from the first row of the More tab. A change of the notification time reaches
 * Notifications through MainActivity's preference listener.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof TimePickerPreference) {
            DialogFragment dialog = TimePickerPreferenceDialog.newInstance(preference.getKey());
            // The dialog finds its preference through this fragment.
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), "time-picker");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
