/*
 * onReceive picks a channel-based or plain Notification.Builder by API level, fills it from the
 * alarm intent's extras, and attaches a PendingIntent that opens the named activity. It then posts
 * the notification under the extra id, so a later alarm with the same id replaces the earlier
 * notification.
 */
package com.cyreno.sfl.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms SFLProgressionManager schedules and posts the notification their extras
 * describe: small icon ("SmallIconKey"), title ("ContentTitlesKey"), text ("ContentTextKey") and
 * id ("NotificationIDKey"). Tapping it opens the activity class in "MainActivityClassKey".
 */
public class SFLNotificationBroadcastReceiver extends BroadcastReceiver
{
    private static final String CHANNEL_ID = "SFLProgression";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = intent.getStringExtra("ContentTitlesKey");

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26)
        {
            // Creating a channel whose id already exists makes no second channel, so this can run
            // on every alarm; the channel's visible name is taken from this notification's title.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }

        Intent activityIntent = new Intent(context, (Class<?>) intent.getSerializableExtra("MainActivityClassKey"));
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);

        // Request code 0 and an identical activity intent make every notification share one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes each time.
        builder.setSmallIcon(intent.getIntExtra("SmallIconKey", 0))
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("ContentTextKey"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, activityIntent, flags));

        // A missing id gives 0, so alarms without one keep replacing a single notification.
        notificationManager.notify(intent.getIntExtra("NotificationIDKey", 0), builder.build());
    }
}
