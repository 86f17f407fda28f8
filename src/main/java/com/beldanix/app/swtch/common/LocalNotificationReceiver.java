/*
 * Schedules local notifications and shows them when their alarm fires. Init creates a
 * high-importance channel on API 26 and later. sendNotification puts title, message and key into a
 * broadcast intent and sets a wake-up alarm at the given epoch time. onReceive then posts a
 * notification that opens IntroActivity, but only while SharedPrefUtil still marks that key as
 * reserved. The key is both the PendingIntent request code and the notification ID, so a later
 * call with the same key replaces the earlier alarm and notification.
 */
package com.beldanix.app.swtch.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LocalNotificationReceiver extends BroadcastReceiver {

    /**
     * Used by Init to create the channel and by onReceive to post into it; both must use the same
     * ID.
     */
    public static final String CHANNEL_ID = "channel_id_pigeon";
    private static final String TAG = LocalNotificationReceiver.class.getCanonicalName();

    /**
     * Should run before any alarm fires; on API 26 and later, creating a channel whose ID already
     * exists does not create a second one.
     */
    public static void Init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String appName = context.getString(R.string.app_name);
            final NotificationManager nmgr = context.getSystemService(NotificationManager.class);
            if (nmgr != null) {
                final NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
                nmgr.createNotificationChannel(channel);
            } else {
                Log.i(TAG, "cannot get notification manager");
            }
        }
    }

    /**
     * ut is epoch milliseconds; AlarmManager fires an alarm set in the past right away.
     */
    public static void sendNotification(Activity activity, final String title, final String message,
                                        final long ut, final int key) {
        final Date date = new Date();
        date.setTime(ut);
        // The formatted date appears only in the log line.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.i(TAG, "sendNotification" + " ut=" + ut + "(" + format.format(date) + ")" +
                ", key=" + key);

        final Context context = activity.getApplicationContext();
        final Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("PRIMARY_KEY", key);

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ut);

        // With FLAG_UPDATE_CURRENT and the key as request code, scheduling key 5 twice keeps one
        // alarm carrying the newer title and message, while keys 5 and 6 get separate alarms.
        final PendingIntent sender = PendingIntent.getBroadcast(context, key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set() is inexact on API 19 and later, so delivery can come somewhat after ut.
        am.set(AlarmManager.RTC_WAKEUP, ut, sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String title = intent.getStringExtra("TITLE");
        final String message = intent.getStringExtra("MESSAGE");
        // A missing key reads as 0.
        final Integer key = intent.getIntExtra("PRIMARY_KEY", 0);

        Log.i(TAG, "onReceive" + " key=" + key);

        final Intent notiIntent = new Intent(context, IntroActivity.class);
        // Every notification uses request code 0 here, so each one shares a single PendingIntent
        // to IntroActivity.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notiIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);


        // The notification shows if either reservation flag is set, so cancelling a key means
        // clearing both.
        if (!SharedPrefUtil.isNotificationReserved(context, key) &&
                !SharedPrefUtil.isTopNotificationReserved(context, key)) {
            // cancelled
            Log.i(TAG, "notification not reserved key=" + key);
            return;
        }

        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_app_icon);
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setTicker("Pigeon")
                .setSmallIcon(R.drawable.notification_app_icon)
                .setColor(Color.WHITE)
                .setContentTitle(title)
                .setLargeIcon(bitmap)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        // A null message leaves the notification with a title only.
        if (message != null) {
            builder.setContentText(message);
        }

        // send the notification
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        // Reusing the key as the ID replaces any notification already shown for it.
        NotificationManagerCompat.from(context).notify(key, builder.build());
    }
}
