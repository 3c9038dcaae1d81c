/*
 * Keeps a daily reminder going. On Android 13 and later, checkForNotifications first needs the
 * runtime permission; once it is granted, it creates the channel and sets a repeating alarm from
 * the saved minutes-from-midnight preference. When that alarm fires, Receiver posts a notification
 * on the same channel id that opens MainActivity. schedule can be called again at any time,
 * because its matching PendingIntent replaces the earlier alarm rather than adding a second one.
 */
package org.fenrito.meditations;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.Calendar;

/**
 * The daily notification: a repeating alarm at the time chosen in Settings fires Receiver, which
 * posts the notification.
 */
public class Notifications {
    /**
     * Receiver posts under this id, so it must stay equal to the id that createChannel registers.
     */
    static final String ChannelId = "daily-message";
    // Key of the TimePickerPreference in res/xml/preferences.xml.
    static final String TimeKey = "notification_time";

    /**
     * Where the notification permission is needed and not granted, it is asked for with request
     * code 22, and MainActivity.onRequestPermissionsResult goes on from there.
     */
    public static void checkForNotifications(State state) {
        // Below Android 13 posting notifications needs no runtime grant, so the check is skipped
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(state.activity, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(state.activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 22);
            // Returning here leaves both the channel and the alarm unset until the permission
            // result arrives.
            return;
        }
        createChannel(state.activity, state);
        schedule(state.activity);
    }

    public static void createChannel(Context context, State state) {
        // The flag lives on State, so repeat calls with the same State do nothing. A new State
        // creates the channel again, which the system accepts for an existing id.
        if (state.notificationChannelCreated) return;
        NotificationChannel channel = new NotificationChannel(ChannelId, AppData.Title,
                NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        state.notificationChannelCreated = true;
    }

    /**
     * Sets the daily alarm for the chosen time, next at its coming occurrence. The same
     * PendingIntent replaces any alarm set before.
     */
    public static void schedule(Context context) {
        // The preference holds minutes from midnight. For example, 1005 gives hour 1005 / 60 = 16
        // and minute 1005 % 60 = 45, that is 4:45 PM.
        int minutes = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(TimeKey, TimePickerPreference.DEFAULT_MINUTES_FROM_MIDNIGHT);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, minutes / 60);
        next.set(Calendar.MINUTE, minutes % 60);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time equal to or before now moves to tomorrow, so the first trigger is never in the
        // past. For example, at 10:00 with a 9:00 setting, next becomes 9:00 on the following day.
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Request code 0 and an Intent for the same Receiver class make this match any earlier
        // PendingIntent, and FLAG_UPDATE_CURRENT reuses it. Setting it again therefore replaces
        // the old alarm.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, Receiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // RTC_WAKEUP fires at wall-clock time and wakes the device. Repeating alarms may be
        // delivered inexactly on newer Android versions.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarm);
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A tap on the notification launches MainActivity, and setAutoCancel then removes the
            // notification.
            PendingIntent open = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelId)
                    .setSmallIcon(R.drawable.ic_baseline_star_24)
                    .setContentTitle(AppData.Title)
                    .setContentText("Your message for today is waiting.")
                    .setContentIntent(open)
                    .setAutoCancel(true);
            // The fixed id 1 makes a new day's notification replace the previous one if it is
            // still showing.
            NotificationManagerCompat.from(context).notify(1, builder.build());
        }
    }
}
