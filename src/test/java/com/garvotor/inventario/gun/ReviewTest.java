/*
 * Tests the send, review and correction cycle, and how the upload form is filled, against the
 * local revision server. send starts the upload from home and checks the request page that
 * UploadActivity loads. It then returns RESULT_OK to home as the upload screen would. The main
 * test seeds the server with the package's access hash and review files, moving a package from
 * review through a requested correction and a second revision to approval. It then checks that
 * local files are freed. The other test feeds a pasted branch straight into UploadActivity and
 * checks the script injected into the form page.
 */
package com.garvotor.inventario.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Send, review and correction (jobs 4, 5 and 6) against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    private MainActivity activity;

    /** Starts the upload as home does, checks that UploadActivity opens the request page, confirms. */
    private void send(JSONObject envelope) throws Exception {
        Fixtures.click(activity, "Enviar");
        // Home must start UploadActivity for a result, with the package Id and branch as extras.
        ShadowActivity.IntentForResult upload = Fixtures.started(activity, UploadActivity.class);
        assertEquals(envelope.getString("Id"), upload.intent.getStringExtra("PackageId"));
        assertEquals("Centro Norte", upload.intent.getStringExtra("Branch"));
        UploadActivity page = Robolectric.buildActivity(UploadActivity.class, upload.intent).setup().get();
        WebView web = Fixtures.views(Fixtures.root(page), WebView.class, view -> true).get(0);
        // The page is built separately, and the first URL its WebView loads must pass the
        // request-link check.
        assertTrue(ReceptionPolicy.requestLink(shadowOf(web).getLastLoadedUrl()));
        shadowOf(activity).receiveResult(upload.intent, Activity.RESULT_OK,
                new Intent().putExtra("PackageId", envelope.getString("Id")));
    }

    @Test
    public void aSentPackageIsCorrectedThenApproved() throws Exception {
        File state = Fixtures.standIn();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, Fixtures.home()).setup();
        activity = home.get();
        // Registers a device token so that the send step can register this device with the server.
        Robolectric.setupService(InventoryMessagingService.class).onNewToken("device-1");
        JSONObject first = Fixtures.inventory(activity,
                new String[]{"Zebra TC21"}, new String[]{"Torrey EQB-100"}, new String[0]);
        File inventory = new File(state, first.getString("InventoryId"));
        Fixtures.review(first, null, null);
        send(first);
        assertTrue(Fixtures.shows(activity, "En revisión"));
        // The registration file appears on the server asynchronously once the package is under
        // review.
        Fixtures.waitFor(() -> new File(inventory, "registration.json").isFile());

        // A refresh that fails leaves the package as it was and, pulled by hand, says so.
        Fixtures.review(first.put("AccessHash", RevisionService.hash("other")), null, null);
        Fixtures.pull(activity);
        Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo actualizar"));
        assertTrue(Fixtures.shows(activity, "En revisión"));

        File firstZip = new File(activity.getFilesDir(), "outbox/" + first.getString("Id") + ".zip");
        // Rewriting the hash from the sent zip's envio.json restores matching access, and the
        // correction file then asks for the scale count.
        Fixtures.review(Fixtures.envio(firstZip), "revisions/1.json", "{\"status\":\"correction\",\"correction\":\"scaleCount\"}");
        Fixtures.pull(activity);
        Fixtures.waitFor(() -> Fixtures.shows(activity, "Corrección solicitada: cantidad de básculas"));
        // The review's notice opens the correction it asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bundle data = new Bundle();
        data.putString("status", "correction");
        data.putString("inventoryId", first.getString("InventoryId"));
        Robolectric.setupService(InventoryMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // The notification is tagged with the InventoryId, and tapping it must open the stage
        // named in the correction.
        home.newIntent(shadowOf(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(first.getString("InventoryId"), 0).contentIntent).getSavedIntent());
        Fixtures.waitFor(() -> Fixtures.shows(activity, "Etapa 2 de 3"));
        // The stage is redone with a total of 2 by adding one more scale model.
        Fixtures.stage(activity, "2", "Torrey EQB-50/100");
        Fixtures.waitFor(() -> Fixtures.shows(activity, "Revisión 2\nListo para enviar"));

        // The corrected package replaces the first: the old zip is deleted and the store holds one
        // entry.
        assertFalse(firstZip.exists());
        LocalInventories store = new LocalInventories(activity.getFilesDir());
        assertEquals(1, store.ids().size());
        File secondZip = new File(activity.getFilesDir(), "outbox/" + store.ids().get(0) + ".zip");
        JSONObject second = Fixtures.envio(secondZip);
        assertEquals(first.getString("Id"), second.getString("CorrectionOf"));
        assertEquals(2, second.getInt("Revision"));
        // The correction links to the first package and keeps its device signing time, while the
        // revision rises to 2.
        assertEquals(first.getString("SignedAtDevice"), second.getString("SignedAtDevice"));
        JSONArray assets = second.getJSONArray("Assets");
        // The new asset is appended after the two original ones, so it is at index 2 and is
        // flagged as lacking a signed document.
        JSONObject added = assets.getJSONObject(2);
        assertTrue(added.getBoolean("UnsignedDocument"));
        try (ZipFile zip = new ZipFile(secondZip)) {
            assertNotNull(zip.getEntry("responsivas/" + added.getString("Id") + ".pdf"));
            assertNotNull(zip.getEntry(added.getJSONArray("Photos").getString(0)));
        }

        send(second);
        Fixtures.review(second, "revisions/2.json", "{\"status\":\"approved\"}");
        Fixtures.pull(activity);
        Fixtures.waitFor(() -> Fixtures.shows(activity, "Aprobado"));
        // Approval deletes the zip and the first photo of every asset in the corrected package.
        assertFalse(secondZip.exists());
        for (int i = 0; i < assets.length(); i++) {
            assertFalse(new File(activity.getFilesDir(), assets.getJSONObject(i).getJSONArray("Photos").getString(0)).exists());
        }
    }

    /** A branch pasted with a leading no-break space still splits into the form's two names. */
    @Test
    public void aPastedBranchFillsTheUploadFormNames() throws Exception {
        String id = UUID.randomUUID().toString();
        // UploadActivity needs the outbox zip to exist; a two-byte body is enough for this test.
        Fixtures.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "outbox/" + id + ".zip"), "PK");
        UploadActivity page = Robolectric.buildActivity(UploadActivity.class, new Intent()
                .putExtra("PackageId", id).putExtra("Branch", "\u00a0Centro Norte")).setup().get();
        WebView web = Fixtures.views(Fixtures.root(page), WebView.class, view -> true).get(0);
        String form = "https://" + ReceptionPolicy.HOST + "/personal/usuario_ejemplo_example_com/_layouts/15/onedrive.aspx?p=26";
        // The form URL is built on ReceptionPolicy.HOST with a path that the page handler treats
        // as the upload form.
        web.loadUrl(form);
        // The page-finished callback is invoked by hand so that the client runs its fill script
        // for that URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, form);
        // The injected call must pass the two parts of the branch as givenName and familyName.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .endsWith("garvotorFillUploadIdentity({\"givenName\":\"Centro\",\"familyName\":\"Norte\"});"));
    }
}
