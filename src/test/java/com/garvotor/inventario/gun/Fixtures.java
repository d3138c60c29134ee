/*
 * Helps tests drive the app's screens by their visible text and input hints, and seed the local
 * revision server's state folder. Views are found by a depth-first walk from the window's decor
 * view. Each lookup first drains the main looper, so the UI reflects any work already posted. Work
 * that finishes on other threads is awaited with waitFor, which keeps idling the looper until a
 * condition holds or 30 seconds pass. The higher helpers build on the lower ones: inventory runs
 * stage once per stage, and stage runs photograph, which answers the app's camera request with a
 * real JPEG.
 */
package com.garvotor.inventario.gun;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/** Drives the app's screens the way a user does, and the stand-in of stubs/ the way a reviewer does. */
final class Fixtures {
    private Fixtures() { }

    /** One stand-in per test JVM; the app finds it through the system properties it reads. */
    static synchronized File standIn() throws Exception {
        String folder = System.getProperty("garvotor.standInState");
        if (folder != null) return new File(folder);
        File state = Files.createTempDirectory("stand-in").toFile();
        // Port 0 lets the system choose a free port, which is then read back for the URLs.
        int port = stubs.RevisionStandIn.start(0, state).getAddress().getPort();
        System.setProperty("garvotor.revisionService", "http://127.0.0.1:" + port);
        System.setProperty("garvotor.updateChannel", "http://127.0.0.1:" + port + "/updates/");
        System.setProperty("garvotor.standInState", state.getPath());
        return state;
    }

    /** What a reviewer writes: the package's access hash, then optionally a file under it. */
    static void review(JSONObject envelope, String file, String content) throws Exception {
        File inventory = new File(standIn(), envelope.getString("InventoryId"));
        write(new File(inventory, "access-hash"), envelope.getString("AccessHash"));
        if (file != null) write(new File(inventory, file), content);
    }

    static void write(File file, String content) throws Exception {
        // Creates any missing parent folders so that nested paths such as revisions/1.json can be
        // written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Background results reach the UI through posts to the main looper, so it is drained on every
     * pass before the condition is tested. The assertion fails once 30 seconds have passed, and
     * each retry sleeps 20 ms.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Walks the tree depth-first, parent before children, so the root itself can match and results
     * come out in layout order.
     */
    static <T extends View> List<T> views(View root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && test.test(type.cast(root))) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type, test));
            }
        }
        return found;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Matches visible views whose text contains the given text anywhere.
     */
    static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return !views(root(activity), TextView.class, view -> view.isShown() && view.getText().toString().contains(text)).isEmpty();
    }

    static TextView text(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike shows, the text must be a prefix, and the first match in layout order is
        // returned; the assertion fails if no view matches.
        List<TextView> found = views(root(activity), TextView.class, view -> view.isShown() && view.getText().toString().startsWith(text));
        assertTrue("no view shows " + text, !found.isEmpty());
        return found.get(0);
    }

    static void click(Activity activity, String text) {
        // performClick returns true only if a click listener handled it, so clicking a label that
        // has no listener fails the test.
        assertTrue(text(activity, text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, String hint, String value) {
        // The hint must match exactly; if no field matches, get(0) throws.
        List<EditText> found = views(root(activity), EditText.class, view -> hint.equals(String.valueOf(view.getHint())));
        found.get(0).setText(value);
    }

    static void tick(Activity activity, String text) {
        ((CompoundButton) text(activity, text)).setChecked(true);
    }

    /** Answers the camera request with a real JPEG written where the camera was told to write. */
    static void photograph(Activity activity, String button, int color) throws Exception {
        click(activity, button);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        // Other activities started earlier are consumed and skipped until a camera request
        // appears.
        do request = shadow.getNextStartedActivityForResult();
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction()));
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        // The JPEG is written into the cache's camera folder, under the name given by the last
        // segment of the output URI the app passed to the camera.
        File file = new File(activity.getCacheDir(), "camera/" + output.getLastPathSegment());
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        // The app accepts the photo only after it checks it; the button's text then gains the " ·
        // Correcta" suffix.
        waitFor(() -> shows(activity, button + " · Correcta"));
    }

    /** The next activity of that class that the activity started for a result. */
    static ShadowActivity.IntentForResult started(Activity activity, Class<?> type) throws Exception {
        ShadowActivity.IntentForResult[] found = {null};
        waitFor(() -> {
            // Drains the started-for-result queue until a match is found; non-matching entries are
            // consumed and lost.
            for (ShadowActivity.IntentForResult next; found[0] == null
                    && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent() != null
                        && next.intent.getComponent().getClassName().equals(type.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void sign(Activity activity) {
        SignatureView pad = views(root(activity), SignatureView.class, view -> true).get(0);
        long time = SystemClock.uptimeMillis();
        // One stroke: down at (20,20), twelve moves advancing 15 px in x while y cycles through
        // 20, 40 and 60, then up at (200,40).
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 12; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + (i % 3) * 20, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 13, MotionEvent.ACTION_UP, 200, 40, 0));
    }

    /** A stage from its total: registers one asset per catalog model given, then leaves it. */
    static void stage(Activity activity, String total, String... models) throws Exception {
        // The total is set before any equipment, and the declaration is ticked up front so that
        // each confirm click is accepted.
        type(activity, "Total", total);
        tick(activity, "Confirmo que el total");
        for (String model : models) {
            // The prefix matches whichever "Confirmar total y ..." label the stage currently
            // shows.
            click(activity, "Confirmar total y");
            tick(activity, model);
            // The serial keeps only uppercase letters and digits; for example, "Zebra TC21" gives
            // "SN-ZTC21".
            type(activity, "Número de serie", "SN-" + model.replaceAll("[^A-Z0-9]", ""));
            tick(activity, "Sí");
            photograph(activity, "Foto del equipo", Color.rgb(40, 90, 160));
            photograph(activity, "Foto de la serie", Color.rgb(200, 120, 40));
            click(activity, "Guardar equipo");
        }
        // With no models this is the only click: the stage is confirmed directly with its total.
        click(activity, "Confirmar");
    }

    /** Captures, signs and packages an inventory from home; returns the package's envelope. */
    static JSONObject inventory(Activity activity, String[]... stages) throws Exception {
        click(activity, "Nuevo inventario");
        type(activity, "Sucursal", "Centro Norte");
        type(activity, "Nombre completo del GUN", "Ana López");
        type(activity, "Número de colaborador", "4512");
        click(activity, "Continuar");
        // Each stage's total is its model count, so an empty array declares zero equipment.
        for (String[] models : stages) stage(activity, String.valueOf(models.length), models);
        sign(activity);
        click(activity, "Firmar y preparar envío");
        waitFor(() -> shows(activity, "Listo para enviar"));
        LocalInventories store = new LocalInventories(activity.getFilesDir());
        // Returns the envelope of the first stored entry in the "ready" state; if none exists, the
        // assertion fails.
        for (String id : store.ids()) {
            JSONObject entry = new JSONObject(store.load(id));
            if (entry.getString("State").equals("ready")) return entry.getJSONObject("Envelope");
        }
        throw new AssertionError("no package");
    }

    static JSONObject envio(File zip) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            return new JSONObject(new String(file.getInputStream(file.getEntry("envio.json")).readAllBytes(),
                    StandardCharsets.UTF_8));
        }
    }

    /** The pull-to-refresh gesture on home, as a finger makes it. */
    static void pull(Activity activity) {
        // Uses the first InventoryRefreshScroll in the tree.
        View scroll = views(root(activity), InventoryRefreshScroll.class, view -> true).get(0);
        long time = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Drags straight down from y=10 to y=410 in 40 px steps, then lifts.
        for (int y = 40; y <= 400; y += 40) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 410, 0));
    }

    /**
     * The launcher intent opens home as a tap on the app icon would.
     */
    static Intent home() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
}
