/*
 * Posts and removes the app's notifications on a single channel. On Android O and later the
 * constructor registers that channel, so a helper must be built before either show method runs
 * there; both show methods build against the same channel id. The lock notification is ongoing,
 * opens LockActivity when tapped, and is posted under a fixed id that cancelLockNotification also
 * uses. The message notification shows the given text, opens this package's store page when tapped
 * and then dismisses itself.
 */
package com.galbevex.screenlock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {
    private Context context;
    /**
     * Shared by showLockNotification and cancelLockNotification so cancelling removes exactly the
     * notification posted; the message notification uses 100, so neither replaces the other.
     */
    private final int notificationId = 123;
    public NotificationHelper(Context context) {
        this.context = context;
        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a second one, so building several helpers is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    context.getString(R.string.default_notification_channel_id), context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void showLockNotification() {

        String channelId = context.getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId);
        mBuilder.setSmallIcon(R.drawable.smallicon);

        Intent lockIntent = new Intent(context, LockActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, lockIntent, 0);
        mBuilder.setContentIntent(contentIntent);
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        mBuilder.setLargeIcon(bm);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(context.getString(R.string.app_name));
        // An ongoing notification cannot be swiped away, so only cancelLockNotification removes
        // it.
        mBuilder.setOngoing(true);

        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.notify(notificationId, mBuilder.build());
    }

    public void showMessageNotification(String message) {
        String channelId = context.getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId);
        mBuilder.setSmallIcon(R.drawable.smallicon);

        // Deep link to this package's listing in the store app, built from the runtime package
        // name.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, goToMarket, 0);
        mBuilder.setContentIntent(contentIntent);
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        mBuilder.setLargeIcon(bm);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(message);
        // Auto-cancel removes this notification as soon as the user taps it.
        mBuilder.setAutoCancel(true);

        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.notify(100, mBuilder.build());
    }

    public void cancelLockNotification() {
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(notificationId);
    }
}
