package com.garvotor.inventario.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.Button;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update channel (job 9) served by the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Set anew before each test and emptied after it, so one test's announcement does not carry
     * into the next.
     */
    private File updates;

    @Before
    public void channel() throws Exception {
        updates = new File(Fixtures.standIn(), "updates");
    }

    @After
    public void clear() {
        for (File file : updates.listFiles()) file.delete();
    }

    private void announce(int version) throws Exception {
        // The digest is 64 hex characters, the length of a SHA-256 hex string.
        Fixtures.write(new File(updates, "latest.json"), "{\"versionCode\":" + version
                + ",\"sha256\":\"" + "ab".repeat(32) + "\",\"bytes\":12}");
        Fixtures.write(new File(updates, "v" + version + ".apk"), "not the apk");
    }

    private static boolean showing(String text) {
        // Only the latest dialog is examined, so an older dialog that is still open underneath is
        // not found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && !Fixtures.views(dialog.getWindow().getDecorView(), android.widget.TextView.class,
                        view -> view.getText().toString().equals(text)).isEmpty();
    }

    @Test
    public void homeAsksForANewerVersionOnly() throws Exception {
        announce(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Fixtures.home()).setup().get();
        // The check started on resume may still run; the button says so until it ends.
        Fixtures.waitFor(() -> {
            String toast = ShadowToast.getTextOfLatestToast();
            // Each poll that does not see the in-progress toast clicks again, until a check ends
            // in the up-to-date toast.
            if (!"Buscando actualización…".equals(toast)) Fixtures.click(activity, "Buscar actualización");
            return "Tienes la versión más reciente.".equals(toast);
        });
        assertFalse(showing("Actualización requerida"));
        announce(2);
        // A new activity is built so that its resume checks again, now against version 2.
        Robolectric.buildActivity(MainActivity.class, Fixtures.home()).setup();
        Fixtures.waitFor(() -> showing("Actualización requerida"));
    }

    @Test
    public void aDownloadThatDoesNotMatchItsDigestIsRefused() throws Exception {
        announce(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Fixtures.home()).setup().get();
        Fixtures.waitFor(() -> showing("Actualización requerida"));
        Fixtures.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class,
                view -> view.getText().toString().equals("Descargar e instalar")).get(0).performClick();
        Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings;
        // Skips any other intents started for a result until it reaches the unknown-sources
        // settings request.
        do settings = shadowOf(activity).getNextStartedActivityForResult();
        while (!Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(settings.intent.getAction()));
        // Granting the permission before sending RESULT_OK makes the result look as if the user
        // allowed installs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Fixtures.waitFor(() -> showing("No se completó la descarga"));
        assertFalse(new File(activity.getCacheDir(), "updates/2.apk").exists());
        assertEquals(AppUpdates.INSTALL_PERMISSION, settings.requestCode);
    }
}
