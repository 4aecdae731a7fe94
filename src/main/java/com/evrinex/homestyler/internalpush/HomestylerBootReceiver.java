/*
 * Runs when the device boots. It reads the app-open count and the last-open time from preferences,
 * then schedules reminder alarms that fire InternalPushAlarmReceiver. A first-use reminder (type
 * 1) is scheduled only while the app has been opened at most once. A long-absence reminder (type
 * 2) is always scheduled, measured from the last open.
 */
package com.evrinex.homestyler.internalpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evrinex.homestyler.util.AppUtils2;

/**
 * Receives the device boot event and schedules the alarms that show the internal reminder notifications
 * (see {@link InternalPushAlarmReceiver}).
 */
public class HomestylerBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences prefs = AppUtils2.getPreferences(context.getApplicationContext());
            // A missing open count reads as 0, which still counts as a first open below.
            long numOpens = prefs.getLong("num_o", 0L);
            // When no last-open time is stored, the current time is used, so the reminders are
            // measured from boot.
            long lastOpen = prefs.getLong("last_o", System.currentTimeMillis());
            // The delays are stored in seconds and multiplied by 1000 below: 172800 s × 1000 =
            // 172,800,000 ms after lastOpen.
            long firstOpenDelay = prefs.getLong("reminder_first_open_delay", 172800L); // default, 2 days
            long longTimeDelay = prefs.getLong("reminder_long_time_delay", 2592000L);// default, 30 days

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // regist first reminder only if its first open
            if (numOpens <= 1L) {
                Intent alarmIntent = new Intent(context.getApplicationContext(), InternalPushAlarmReceiver.class);
                alarmIntent.putExtra("type", 1);
                // Request code 1 with FLAG_CANCEL_CURRENT drops any pending type-1 intent and
                // creates a new one.
                PendingIntent alarmSender = PendingIntent.getBroadcast(context.getApplicationContext(),
                        1, alarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                am.set(AlarmManager.RTC_WAKEUP, lastOpen + (firstOpenDelay * 1000L), alarmSender);
            }

            // regist long time no see reminder (overwrite the old one)
            Intent alarmIntent2 = new Intent(context.getApplicationContext(), InternalPushAlarmReceiver.class);
            alarmIntent2.putExtra("type", 2);
            // Request code 2 keeps this PendingIntent separate from the type-1 one, so both alarms
            // can be pending at once.
            PendingIntent alarmSender2 = PendingIntent.getBroadcast(context.getApplicationContext(),
                    2, alarmIntent2,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Default example: lastOpen + 2,592,000 s × 1000 fires 30 days after the last open; an
            // alarm time already in the past fires at once.
            am.set(AlarmManager.RTC_WAKEUP, lastOpen + (longTimeDelay * 1000L), alarmSender2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
