/*
 * arm records the expected version code under "relaunch" in the "rr-updater" preferences. When the
 * package-replaced broadcast arrives, onReceive uses up that record and posts a notification only
 * if the installed version code equals it. The notification opens the launch activity. Its fixed
 * ID lets clearNotification remove it.
 */
package com.rensania.updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * After Android replaced the app with the armed update, offers a notification that opens the game
 * again, since the installer closed it.
 */
public final class UpdateRelaunch extends BroadcastReceiver {
    private static final String CHANNEL = "rr-updates";
    private static final int NOTIFICATION = 1;

    static void arm(Context context, long code) {
        // commit writes synchronously, so the record is stored before the call returns.
        context.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).edit().putLong("relaunch", code).commit();
    }

    static void disarm(Context context) {
        context.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).edit().remove("relaunch").commit();
    }

    static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // -1 means not armed.
        long armed = context.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).getLong("relaunch", -1);
        // Disarmed before the check, so one broadcast uses up the record whatever the outcome.
        disarm(context);
        try {
            // Any failure to look up the installed package ends quietly with no notification.
            if (armed < 0 || RampUpdater.code(context.getPackageManager().getPackageInfo(context.getPackageName(), 0)) != armed) return;
        } catch (Exception unknown) { return; }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels are required from Android O; creating an existing channel again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Mises à jour", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else builder = new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Mise à jour installée")
                .setContentText("Appuie pour revenir au jeu.")
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent, the notification still appears but does nothing when tapped.
        if (launch != null)
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(NOTIFICATION, builder.build());
    }
}
