/*
 * Responds to this app's own package being replaced by posting a notification that opens
 * MainActivity. It exits silently when the action differs, when no notification manager is
 * available, or when notifications are disabled. On Android O and later it creates the channel
 * first, because the builder there must name one.
 */
package com.garvotor.inventario.gun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

public final class UpdateInstalledReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "actualizaciones_inventario";
    private static final int NOTIFICATION_ID = 49;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not create a duplicate, so repeating
            // this on every update is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Actualizaciones de Inventario GARVOTOR", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent launch = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's non-activity context.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with this request code instead
        // of keeping a stale one.
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Builders before O take no channel id.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_garvotor_notification).setContentTitle("Inventario GARVOTOR se actualizó")
                .setContentIntent(open).setAutoCancel(true)
                .addAction(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_garvotor_notification), "Abrir app", open).build());
        // Reusing the same tag and id replaces an earlier update notice instead of stacking a new
        // one.
        manager.notify(CHANNEL, NOTIFICATION_ID, builder.build());
    }
}
