/*
 * Drives the inventory capture flow through MainActivity as a user would, using the shared
 * Fixtures helpers against the local revision server that Fixtures.standIn starts. Each test
 * builds a fresh MainActivity on the app's files directory. The tests then check either the zip
 * that signing writes under outbox/ or the refusal dialogs that each stage rule raises. The error
 * helper reads the newest AlertDialog and then clears Robolectric's dialog record, so each check
 * sees only the dialog raised since the previous check. The last test also rebuilds the activity
 * to show that a draft and its photos survive a restart and are removed together.
 */
package com.garvotor.inventario.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The server is started once per JVM and its address is published through system
        // properties, so it must be running before MainActivity is built.
        Fixtures.standIn();
        activity = Robolectric.buildActivity(MainActivity.class, Fixtures.home()).setup().get();
    }

    /**
     * Returns the latest dialog's message, or null if no dialog was shown.
     */
    private static String error() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = dialog == null ? null : String.valueOf(((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getMessage());
        // Clearing the record means a later call cannot return this same message again after a
        // step that raised no dialog.
        ShadowDialog.reset();
        return message;
    }

    @Test
    public void anInventoryWithAssetsInTwoStagesBecomesASignedZip() throws Exception {
        // Three stages: one model in the first, one in the second and none in the third, so two
        // assets in total.
        JSONObject envelope = Fixtures.inventory(activity,
                new String[]{"Zebra TC21"}, new String[]{"Torrey EQB-100"}, new String[0]);
        // Signing writes the package to outbox/ under the envelope's Id with a .zip suffix.
        File zip = new File(activity.getFilesDir(), "outbox/" + envelope.getString("Id") + ".zip");
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) names.add(entry.getName());
        }
        JSONObject envio = Fixtures.envio(zip);
        assertEquals(2, envio.getJSONArray("Assets").length());
        // The expected counts follow the stage arrays: the second stage registered one model and
        // the third registered none.
        assertEquals(1, envio.getJSONObject("CategoryCounts").getInt("Báscula"));
        assertEquals(0, envio.getJSONObject("CategoryCounts").getInt("Escáner"));
        assertEquals(9, envio.getInt("PackageVersion"));
        // The package carries only the hash of the access token; the token itself stays in the
        // local store, and its hash must equal AccessHash.
        assertFalse(envio.has("Access"));
        assertEquals(RevisionService.hash(new JSONObject(new LocalInventories(activity.getFilesDir())
                .load(envelope.getString("Id"))).getString("Access")), envio.getString("AccessHash"));
        assertTrue(names.containsAll(List.of("envio.json", "responsiva.pdf", "firma.png", "verificacion.json")));
        // Each asset needs its own PDF under responsivas/ named by its Id, plus two photos whose
        // paths are entry names inside the zip.
        for (int i = 0; i < 2; i++) {
            JSONObject asset = envio.getJSONArray("Assets").getJSONObject(i);
            assertTrue(names.contains("responsivas/" + asset.getString("Id") + ".pdf"));
            assertEquals(2, asset.getJSONArray("Photos").length());
            assertTrue(names.contains(asset.getJSONArray("Photos").getString(1)));
        }
        // Assets keep stage order, so the second-stage model is at index 1.
        assertEquals("Torrey EQB-100", envio.getJSONArray("Assets").getJSONObject(1).getString("Model"));
        // The draft is gone and the intermediate PDFs are freed once they are inside the zip.
        assertTrue(Fixtures.shows(activity, "Nuevo inventario"));
        assertFalse(new File(activity.getFilesDir(), "outbox/" + envelope.getString("Id") + ".pdf").exists());
    }

    @Test
    public void anInventoryWithNoEquipmentIsPackagedAsADeclaration() throws Exception {
        JSONObject envelope = Fixtures.inventory(activity, new String[0], new String[0], new String[0]);
        try (ZipFile file = new ZipFile(new File(activity.getFilesDir(), "outbox/" + envelope.getString("Id") + ".zip"))) {
            ZipEntry policy = file.getEntry("responsiva.pdf");
            assertNotNull(policy);
            // Only the first 8 bytes are read, which is enough to check the PDF magic prefix.
            assertTrue(new String(file.getInputStream(policy).readNBytes(8)).startsWith("%PDF"));
            assertNotNull(file.getEntry("firma.png"));
        }
    }

    @Test
    public void stageRulesRefuseWithTheirMessages() throws Exception {
        // Pressing Continuar with an empty branch field is refused first.
        Fixtures.click(activity, "Nuevo inventario");
        Fixtures.click(activity, "Continuar");
        assertTrue(error().startsWith("Escribe la sucursal"));
        Fixtures.type(activity, "Sucursal", "Centro");
        Fixtures.type(activity, "Nombre completo del GUN", "Ana López");
        Fixtures.type(activity, "Número de colaborador", "4512");
        Fixtures.click(activity, "Continuar");
        // 251 is one past the accepted 0 to 250 range.
        Fixtures.type(activity, "Total", "251");
        Fixtures.click(activity, "Confirmar total y registrar");
        assertTrue(error().startsWith("La cantidad debe ser de 0 a 250"));
        // The button label changes to include the count once the total is 1, so the next click
        // targets that label.
        Fixtures.type(activity, "Total", "1");
        Fixtures.click(activity, "Confirmar total y registrar 1 handheld");
        // A valid total alone is refused until the declaration box is ticked.
        assertEquals("Confirme la cantidad y la declaración para Auditoría.", error());
        Fixtures.tick(activity, "Confirmo que el total");
        Fixtures.click(activity, "Confirmar total y registrar 1 handheld");
        Fixtures.tick(activity, "Symbol MC3190");
        Fixtures.type(activity, "Número de serie", "SN-9");
        Fixtures.tick(activity, "No");
        Fixtures.photograph(activity, "Foto del equipo", Color.GRAY);
        Fixtures.click(activity, "Guardar equipo");
        // The series photo has not been taken yet, so saving the equipment is refused.
        assertTrue(error().startsWith("Indica el modelo, la serie"));
        Fixtures.photograph(activity, "Foto de la serie", Color.DKGRAY);
        Fixtures.click(activity, "Guardar equipo");
        // One registered handheld: the total cannot drop below it.
        Fixtures.type(activity, "Total", "0");
        Fixtures.click(activity, "Confirmar que no hay handhelds");
        assertTrue(error().startsWith("Ya se registraron 1 equipos"));
        Fixtures.type(activity, "Total", "2");
        Fixtures.tick(activity, "Confirmo que el total");
        // Leaving and re-entering the stage saves the draft before the activity is rebuilt.
        activity.onBackPressed();
        Fixtures.click(activity, "Continuar");
        Fixtures.type(activity, "Total", "2");
        // The draft, with its registered handheld, comes back after a restart.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, Fixtures.home()).setup();
        Fixtures.click(again.get(), "Continuar inventario");
        assertTrue(Fixtures.shows(again.get(), "Symbol MC3190 · Serie SN-9"));
        Fixtures.type(again.get(), "Total", "1");
        Fixtures.tick(again.get(), "Confirmo que el total");
        // A total of 1 matches the one registered handheld, so the stage is accepted and the
        // second of three stages opens.
        Fixtures.click(again.get(), "Confirmar total y revisar la etapa");
        assertTrue(Fixtures.shows(again.get(), "Etapa 2 de 3"));
        // Removing the handheld frees its photos.
        again.get().onBackPressed();
        // The photo path is read from the saved draft so the test can check that the file exists
        // before the asset is removed.
        JSONObject asset = new JSONObject(new LocalInventories(activity.getFilesDir()).loadCurrent())
                .getJSONObject("Envelope").getJSONArray("Assets").getJSONObject(0);
        File photo = new File(activity.getFilesDir(), asset.getJSONArray("Photos").getString(0));
        assertTrue(photo.isFile());
        Fixtures.click(again.get(), "Retirar");
        assertFalse(photo.exists());
        assertFalse(Fixtures.shows(again.get(), "Serie SN-9"));
    }
}
