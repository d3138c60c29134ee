/*
 * Tests equipment delivery offers and push notices against the local revision server. Before each
 * test, a package in the "sent" state is saved locally with a fresh access token, and the server
 * is seeded with that token's hash and one delivery offer under the inventory. One test pulls to
 * refresh on home, opens the offer in EquipmentDeliveryActivity, completes and signs the receipt,
 * and waits for the server to store the PDF. The other feeds a delivery message to
 * InventoryMessagingService and follows the tapped notification back into home.
 */
package com.garvotor.inventario.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Equipment deliveries and push notices (jobs 7 and 8) against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own delivery id.
     */
    private final String delivery = UUID.randomUUID().toString();
    /**
     * First the server's state folder, then re-pointed to this package's inventory folder on the
     * server.
     */
    private File inventory;
    private ActivityController<MainActivity> home;

    /** A sent package as home stores it, and an offer for it that the reviewer wrote. */
    @Before
    public void offer() throws Exception {
        inventory = Fixtures.standIn();
        String token = RevisionService.token();
        String id = UUID.randomUUID().toString();
        // The envelope keeps only the hash of the token; the raw token is saved beside it as
        // Access, so home can prove access when it refreshes.
        JSONObject envelope = new JSONObject().put("Id", id).put("InventoryId", UUID.randomUUID().toString())
                .put("Revision", 1).put("Branch", "Centro Norte").put("Gun", "Ana López")
                .put("GunEmployeeNumber", "4512").put("AccessHash", RevisionService.hash(token));
        new LocalInventories(RuntimeEnvironment.getApplication().getFilesDir()).save(id, new JSONObject()
                .put("Envelope", envelope).put("Access", token).put("State", "sent").toString());
        // The offer JSON is written as the reviewer would write it, under deliveries/ named by its
        // id.
        Fixtures.review(envelope, "deliveries/" + delivery + ".json",
                "{\"id\":\"" + delivery + "\",\"serial\":\"S-77\",\"model\":\"Zebra TC21\"}");
        inventory = new File(inventory, envelope.getString("InventoryId"));
        home = Robolectric.buildActivity(MainActivity.class, Fixtures.home()).setup();
    }

    @Test
    public void anOfferIsReceivedAndItsSignedReceiptStored() throws Exception {
        MainActivity activity = home.get();
        Fixtures.pull(activity);
        // The refresh runs in the background, so the test waits for the offer row built from model
        // and serial.
        Fixtures.waitFor(() -> Fixtures.shows(activity, "Zebra TC21 · Serie S-77"));
        Fixtures.click(activity, "Zebra TC21 · Serie S-77");
        ShadowActivity.IntentForResult opened = Fixtures.started(activity, EquipmentDeliveryActivity.class);
        JSONObject offer = new JSONObject(opened.intent.getStringExtra("Delivery"));
        assertEquals("Ana López", offer.getString("Gun"));
        assertEquals("4512", offer.getString("Employee"));
        // The offer passed to the delivery screen carries the holder, the employee number and the
        // inventory folder name taken from the saved envelope.
        assertEquals(inventory.getName(), offer.getString("Inventory"));

        Activity receipt = Robolectric.buildActivity(EquipmentDeliveryActivity.class, opened.intent).setup().get();
        Fixtures.tick(receipt, "Confirmo que recibí el equipo");
        Fixtures.tick(receipt, "Confirmo que la información es correcta");
        Fixtures.photograph(receipt, "Foto del equipo", Color.BLUE);
        Fixtures.photograph(receipt, "Foto de la serie", Color.RED);
        Fixtures.sign(receipt);
        Fixtures.click(receipt, "Enviar responsiva");
        // The server keeps signed receipts under receipts/ in the inventory folder, named by
        // delivery id.
        File stored = new File(inventory, "receipts/" + delivery + ".pdf");
        Fixtures.waitFor(stored::isFile);
        // ISO-8859-1 maps each byte to one character, so the binary file can be checked for its
        // PDF prefix.
        assertTrue(new String(java.nio.file.Files.readAllBytes(stored.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // Returning RESULT_OK to home must remove the handled offer from the list.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        Fixtures.waitFor(() -> !Fixtures.shows(activity, "Serie S-77"));
    }

    @Test
    public void aDeliveryNoticeOpensThatDelivery() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Posting notifications needs this runtime permission on recent API levels, so it is
        // granted before the message arrives.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bundle data = new Bundle();
        data.putString("status", "delivery");
        data.putString("deliveryId", delivery);
        Robolectric.setupService(InventoryMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // The notice is posted with the delivery id as its tag and 0 as its id.
        Notification notice = shadowOf(manager).getNotification(delivery, 0);
        assertEquals("Nuevo equipo logístico solicitado", notice.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();

        // The tapped intent reaches the already running home, which must open the delivery with
        // the same id.
        home.newIntent(tap);
        assertEquals(delivery, new JSONObject(Fixtures.started(home.get(), EquipmentDeliveryActivity.class)
                .intent.getStringExtra("Delivery")).getString("id"));

        // A package-replaced broadcast is delivered directly to the receiver; at least two
        // notifications must then be present.
        new UpdateInstalledReceiver().onReceive(application, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertFalse(shadowOf(manager).getAllNotifications().size() < 2);
    }
}
