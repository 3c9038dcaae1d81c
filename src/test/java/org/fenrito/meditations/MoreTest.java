/*
 * Tests the three More tab rows. Row 0 opens Settings, where the notification time shows a 12-hour
 * summary and its dialog saves new minutes and moves the daily alarm. Row 1 shows its page in a
 * WebView, and row 2 opens its link with ACTION_VIEW. openRow lays out the list before tapping a
 * row, and shown finds the fragment that the navigation host displays.
 */
package org.fenrito.meditations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

public class MoreTest extends AppHarness {
    static void openRow(MainActivity activity, int row) {
        selectTab(activity, R.id.navigation_more);
        list(activity, R.id.moreList).getChildAt(row).performClick();
        idle();
    }

    static Fragment shown(MainActivity activity) {
        // The navigation host is itself a fragment, and the page on screen is the primary
        // navigation fragment of its child manager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void settingsShowsTheNotificationTimeAndTheDialogChangesIt() {
        // The permission is granted first, so launch sets the alarm that the later change must
        // replace.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch().get();
        openRow(activity, 0);
        SettingsFragment settings = (SettingsFragment) shown(activity);
        Preference time = settings.findPreference("notification_time");
        assertEquals("9:00 AM", time.getSummary());

        // The preference list is laid out by hand so that its first row exists for performClick.
        settings.getListView().measure(0, 0);
        settings.getListView().layout(0, 0, 1000, 1000);
        settings.getListView().getChildAt(0).performClick();
        idle();
        // SettingsFragment shows the dialog under the tag time-picker.
        TimePickerPreferenceDialog dialog = (TimePickerPreferenceDialog)
                settings.getParentFragmentManager().findFragmentByTag("time-picker");
        // 4:45 PM is 16 * 60 + 45 = 1005 minutes, the value the positive button should save.
        dialog.timePicker.setHour(16);
        dialog.timePicker.setMinute(45);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("4:45 PM", time.getSummary());
        assertEquals(16 * 60 + 45, prefs().getInt("notification_time", 0));
        // The daily notification moves to the new time.
        Calendar next = Calendar.getInstance();
        // peekNextScheduledAlarm gives the earliest alarm. With only the daily alarm set, that is
        // the rescheduled one.
        next.setTimeInMillis(shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(16, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, next.get(Calendar.MINUTE));
    }

    @Test
    public void theSummaryReadsTheTimeOnATwelveHourClock() {
        // Hour 0 reads as 12 AM and hour 12 as 12 PM, and 23:05 reads as 11:05 PM.
        assertEquals("12:00 AM", TimePickerPreference.minutesToSummary(0));
        assertEquals("11:59 AM", TimePickerPreference.minutesToSummary(11 * 60 + 59));
        assertEquals("12:30 PM", TimePickerPreference.minutesToSummary(12 * 60 + 30));
        assertEquals("11:05 PM", TimePickerPreference.minutesToSummary(23 * 60 + 5));
    }

    @Test
    public void moreShowsItsPageInTheAppAndOpensItsLinkOutside() {
        MainActivity activity = launch().get();
        openRow(activity, 1);
        WebView page = activity.findViewById(R.id.morePage);
        assertTrue(html(page).contains("<p class=title>About Inspirations</p><p>Inspirations brings you"));

        // Navigating up returns to the More list so that row 2 can be tapped.
        activity.onSupportNavigateUp();
        idle();
        openRow(activity, 2);
        // Row 2 has a non-empty url, so it leaves the app with an ACTION_VIEW intent rather than
        // showing a page.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.recovery-foundation.example/"), view.getData());
    }
}
