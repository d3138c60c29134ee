/*
 * Receives push messages from Firebase Cloud Messaging and turns recognized status updates into
 * notifications that reopen MainActivity with the related id. Refreshed tokens are stored in
 * private preferences under "registration". A message is dropped silently when notifications are
 * not permitted, the id is malformed, or the status is not one of correction, approved or
 * delivery.
 */
package com.garvotor.inventario.gun;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Displays inventory review status changes as notifications. */
public final class InventoryMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL = "revision_inventarios";

    @Override
    public void onNewToken(String registrationToken) {
        // apply writes asynchronously, so the new token may reach disk slightly after this method
        // returns.
        getSharedPreferences("revision_notifications", MODE_PRIVATE)
                .edit().putString("registration", registrationToken).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // On API 33 and later, posting notifications needs the runtime permission. Without it,
        // nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String status = message.getData().get("status");
        boolean delivery = "delivery".equals(status);
        // Delivery messages carry their id in deliveryId, and all other statuses use inventoryId.
        String identifier = message.getData().get(delivery ? "deliveryId" : "inventoryId");
        // The value must be exactly 36 hex digits or dashes, the length of a textual UUID. Dash
        // positions are not checked.
        if (identifier == null || !identifier.matches("[0-9a-fA-F-]{36}")) return;
        String title;
        String body;
        if ("correction".equals(status)) {
            title = "Corrección solicitada por Logística Retail";
            body = "Revisa tu app.";
        } else if ("approved".equals(status)) {
            title = "Inventario aprobado";
            body = "Logística Retail aprobó tu inventario.";
        } else if (delivery) {
            title = "Nuevo equipo logístico solicitado";
            body = "Confirma la recepción y firma la responsiva.";
        } else {
            return;
        }
        NotificationManager manager =
                getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Notification channels exist only from API 26, and creating a channel that already exists
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Revisiones de inventario",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity forward instead of
        // stacking a new one.
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(delivery ? "NewEquipmentDeliveryId" : "ReviewedInventoryId",
                identifier);
        // Using the id's hash as the request code keeps a separate PendingIntent per id.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id arrives again.
        PendingIntent pending = PendingIntent.getActivity(
                this, identifier.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_garvotor_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build();
        // The identifier is the tag with id 0, so a newer message for the same inventory or
        // delivery replaces its earlier notification.
        manager.notify(identifier, 0, notification);
    }
}
