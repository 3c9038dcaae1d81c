/*
 * Tests the daily notification. With the permission granted, launch sets one repeating alarm at
 * the next 9:00, and rescheduling picks today or tomorrow by the current time. Without the
 * permission, launch asks for it with code 22 and sets no alarm until the result grants it. Firing
 * the alarm posts one notification titled Inspirations whose tap opens MainActivity.
 * assertDailyAlarmAt reads the alarm manager's shadow to check each alarm.
 */
package org.fenrito.meditations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

public class NotificationsTest extends AppHarness {
    /**
     * One day in milliseconds, the window in which the next trigger must fall.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    final Application app = RuntimeEnvironment.getApplication();

    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    // The one daily alarm is set at hour:minute, the next time that comes.
    void assertDailyAlarmAt(int hour, int minute) {
        // Exactly one alarm shows that a reschedule replaced the earlier alarm rather than adding
        // a second.
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        long now = System.currentTimeMillis();
        // Strictly after now and at most a day ahead means the next occurrence, neither a past
        // time nor one a day late.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + DAY);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, next.get(Calendar.MINUTE));
    }

    @Test
    public void startSetsTheDailyAlarmForTheNextNineAm() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        assertDailyAlarmAt(9, 0);
    }

    @Test
    public void theAlarmIsForTomorrowOnceTheTimeHasPassedToday() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch().get();
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // At 14:30, minutes is 870. (870 + 1439) % 1440 = 869 is 14:29, already passed, so it goes
        // to tomorrow. (870 + 2) % 1440 = 872 is 14:32, still today, and stays ahead even if the
        // minute turns before schedule runs. Near midnight the modulo wraps: at 00:00 the first
        // value is 1439, 23:59.
        for (int chosen : new int[]{(minutes + 1439) % 1440, (minutes + 2) % 1440}) {
            prefs().edit().putInt("notification_time", chosen).commit();
            Notifications.schedule(activity);
            // Each pass also checks that the alarm count is still one after scheduling again.
            assertDailyAlarmAt(chosen / 60, chosen % 60);
        }
    }

    @Test
    public void withoutThePermissionItIsAskedForAndOnceGrantedTheAlarmIsSet() {
        MainActivity activity = launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(22, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Without the grant, launch must not set any alarm.
        assertEquals(0, alarms().size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Calling the result handler directly stands for the user's answer. It must then create
        // the channel and set the alarm.
        activity.onRequestPermissionsResult(22, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        assertDailyAlarmAt(9, 0);
    }

    @Test
    public void theAlarmPostsANotificationThatOpensTheApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        // Sending the alarm's PendingIntent broadcasts to Receiver as the alarm itself would.
        alarms().get(0).operation.send();
        idle();

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Inspirations", shadowOf(posted.get(0)).getContentTitle());
        // The content intent must target MainActivity, so a tap on the notification opens the app.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
