/*
 * Turns a reminder alarm into a status-bar notification unless the "showNotification" preference
 * is false. The intent's "type" extra chooses the text: 1 gives the first-use reminder, and any
 * other value gives the long-absence reminder. Tapping the notification opens SplashScreenActivity
 * with that type attached.
 */
package com.evrinex.homestyler.internalpush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.SplashScreenActivity;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;

public class InternalPushAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing preference means notifications are shown.
            final boolean show = AppUtils2.getPreferences(context).getBoolean("showNotification", true);
            if (show) {
                // An intent without extras throws here, and the catch below ends the call without
                // any notification.
                int type = intent.getExtras().getInt("type");
                int titleResId, textResId;
                switch (type) {
                case 1:
                    titleResId = R.string.internal_push_first_reminder_title;
                    textResId = R.string.internal_push_first_reminder_text;
                    DebugLog.logText("push notification internal short time showed");
                    break;
                default:
                    titleResId = R.string.internal_push_long_time_no_see_reminder_title;
                    textResId = R.string.internal_push_long_time_no_see_reminder_text;
                    DebugLog.logText("push notification internal long time showed");
                    break;
                }

                Intent homeIntent = new Intent(context, SplashScreenActivity.class);
                // Lets the launched screen know which reminder the user tapped.
                homeIntent.putExtra("fromReminder", type);

                // Both reminder types share request code 0, so FLAG_UPDATE_CURRENT makes this
                // PendingIntent carry the latest type's extra.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, homeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(context.getString(titleResId))
                        .setContentText(context.getString(textResId));

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Using the type as the notification id means each reminder type replaces only its
                // own earlier notification.
                notificationManager.notify(type, notificationBuilder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
