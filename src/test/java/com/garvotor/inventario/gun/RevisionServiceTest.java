package com.garvotor.inventario.gun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RevisionService's own calls against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RevisionServiceTest {
    @Test
    public void theServiceKeepsRegistrationsReviewsOffersAndReceipts() throws Exception {
        File state = Fixtures.standIn();
        String token = RevisionService.token();
        String inventory = UUID.randomUUID().toString();
        String delivery = UUID.randomUUID().toString();
        // The envelope carries only the hash of the token, while every later call sends the token
        // itself; the last check relies on another token not matching this hash.
        JSONObject envelope = new JSONObject().put("InventoryId", inventory).put("AccessHash", RevisionService.hash(token));
        Fixtures.review(envelope, null, null);
        RevisionService.registerDevice(inventory, token, "device-7");
        assertEquals("device-7", new JSONObject(new String(Files.readAllBytes(
                new File(state, inventory + "/registration.json").toPath()), StandardCharsets.UTF_8)).getString("registration"));
        assertNull(RevisionService.read(inventory, 1, token));
        Fixtures.review(envelope, "revisions/1.json", "{\"status\":\"correction\",\"correction\":\"branch\"}");
        assertEquals("branch", RevisionService.read(inventory, 1, token).getString("correction"));
        assertNull(RevisionService.read(inventory, 2, token));

        Fixtures.review(envelope, "deliveries/" + delivery + ".json",
                "{\"id\":\"" + delivery + "\",\"serial\":\"S1\",\"model\":\"Zebra TC21\"}");
        JSONArray inbox = RevisionService.deliveryInbox(inventory, token);
        assertEquals(1, inbox.length());
        assertEquals("S1", inbox.getJSONObject(0).getString("serial"));
        File receipt = File.createTempFile("receipt", ".pdf");
        Files.write(receipt.toPath(), "%PDF-1.4 receipt".getBytes(StandardCharsets.UTF_8));
        RevisionService.uploadDeliveryReceipt(inventory, token, delivery, receipt);
        assertArrayEquals(Files.readAllBytes(receipt.toPath()),
                Files.readAllBytes(new File(state, inventory + "/receipts/" + delivery + ".pdf").toPath()));
        assertEquals(0, RevisionService.deliveryInbox(inventory, token).length());
        try {
            RevisionService.uploadDeliveryReceipt(inventory, token, UUID.randomUUID().toString(), receipt);
            fail("an unknown offer takes no receipt");
        } catch (java.io.IOException expected) { }
        try {
            RevisionService.read(inventory, 1, RevisionService.token());
            fail("a wrong token is refused");
        } catch (java.io.IOException refused) {
            assertTrue(refused.getMessage().contains("401"));
        }
    }
}
