/*
 * Walks a user through accepting delivered equipment: two stamped photos, two confirmations and a
 * signature become a signed receipt PDF that is then uploaded. The offer arrives as JSON in the
 * Delivery extra and is validated before any state is created. Per-delivery SharedPreferences keep
 * photo paths and capture times across restarts, and an existing outbox PDF marks a receipt that
 * was built but not yet sent. Photo processing and upload run on worker threads and report back
 * through runOnUiThread, while the busy flag, changed only on the UI thread in setBusy, blocks
 * overlapping actions.
 */
package com.garvotor.inventario.gun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EquipmentDeliveryActivity extends Activity {
    private static final int BLUE = 0xff00448b;
    /**
     * This request code ties a camera result in onActivityResult back to launchCamera.
     */
    private static final int CAMERA = 621;
    private final Button[] photoButtons = new Button[2];
    private final ImageView[] previews = new ImageView[2];
    private JSONObject offer;
    /**
     * cameraFile names the image the camera is writing. It and slot are saved in
     * onSaveInstanceState, so a result delivered to a recreated activity still finds its file and
     * target slot.
     */
    private String id, cameraFile;
    private int slot;
    private SharedPreferences draft;
    private TextView status;
    private ProgressBar progress;
    private SignatureView signature;
    private CheckBox received, audit;
    private Button submit;
    private boolean busy;
    /**
     * While this file exists, the screen is in retry-only mode. It is deleted only after an upload
     * succeeds.
     */
    private File prepared;
    /**
     * Cancels a pending location request. It is run and cleared in onPause.
     */
    private Runnable stopLocation;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            // A missing extra, a malformed id or Inventory UUID, or an empty Access or serial ends
            // the activity. Passing id through UUID means the preferences name and PDF path are
            // built from a checked, canonical value.
            offer = new JSONObject(getIntent().getStringExtra("Delivery"));
            id = UUID.fromString(offer.getString("id")).toString();
            UUID.fromString(offer.getString("Inventory"));
            if (offer.getString("Access").isEmpty()
                    || offer.getString("serial").isEmpty()) throw new IllegalArgumentException();
        } catch (Exception ignored) { finish(); return; }
        draft = getSharedPreferences("entrega-" + id, MODE_PRIVATE);
        prepared = new File(getFilesDir(), "outbox/entrega-" + id + ".pdf");
        if (state != null) {
            cameraFile = state.getString("cameraFile");
            slot = state.getInt("slot");
        }
        render();
    }

    private void render() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xfff3f6fb);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(22), dp(24), dp(22), dp(28));
        scroll.addView(page);
        setContentView(scroll);
        label(page, "Equipo nuevo", 26);
        label(page, offer.optString("model") + "\nSerie " + offer.optString("serial"), 17);
        status = label(page, "", 15);
        progress = new ProgressBar(this);
        page.addView(progress, new LinearLayout.LayoutParams(-1, dp(40)));
        progress.setVisibility(View.GONE);

        // Once the PDF exists, the form is not built: only a retry button appears, and it resends
        // the file without a new signature. received, audit, signature and the photo buttons stay
        // null in this mode, which is why setBusy checks each one.
        if (prepared.isFile()) {
            status.setText("La responsiva firmada está lista para enviarse.");
            submit = button(page, "Reintentar envío", BLUE, () -> upload(null));
            return;
        }

        received = check(page, "Confirmo que recibí el equipo y que su número de serie coincide.");
        // Slot 0 is the equipment photo and slot 1 the serial photo. refreshPhoto needs both the
        // button and the preview for its slot to exist already.
        for (int index = 0; index < 2; index++) {
            final int item = index;
            photoButtons[index] = button(page, "", 0xff49647e, () -> launchCamera(item));
            previews[index] = new ImageView(this);
            previews[index].setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(previews[index], new LinearLayout.LayoutParams(-1, dp(124)));
            refreshPhoto(index);
        }
        audit = check(page, "Confirmo que la información es correcta y acepto que "
                + "Logística Retail y Auditoría revisen esta responsiva.");
        label(page, "Firma del GUN", 17);
        signature = new SignatureView(this);
        page.addView(signature, new LinearLayout.LayoutParams(-1, dp(136)));
        button(page, "Limpiar firma", 0xff49647e, () -> { if (!busy) signature.clear(); });
        submit = button(page, "Enviar responsiva", BLUE, this::submit);
    }

    private TextView label(LinearLayout page, String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xff172b42);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(7), 0, dp(7));
        page.addView(view);
        return view;
    }

    private CheckBox check(LinearLayout page, String text) {
        CheckBox checkbox = new CheckBox(this);
        checkbox.setText(text);
        checkbox.setTextColor(0xff172b42);
        checkbox.setPadding(0, dp(8), 0, dp(8));
        page.addView(checkbox);
        return checkbox;
    }

    private Button button(LinearLayout page, String text, int color, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        AppButtons.style(button, 0xffffffff, color);
        page.addView(button, AppButtons.centered(button));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The disabled state is listed first because ColorStateList takes the first matching state
     * set, and the empty set matches every state.
     */
    private void style(Button button, int color) {
        int[][] states = { new int[]{-android.R.attr.state_enabled}, new int[]{} };
        button.setBackgroundTintList(new ColorStateList(states,
                new int[]{ 0xffe3e9f1, color }));
    }

    private void refreshPhoto(int index) {
        File file = savedPhoto(index);
        String label = index == 0 ? "Foto del equipo" : "Foto de la serie";
        photoButtons[index].setText(file == null ? label : label + " · Correcta");
        style(photoButtons[index], file == null ? 0xff49647e : 0xff26724f);
        previews[index].setVisibility(file == null ? View.GONE : View.VISIBLE);
        if (file == null) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes a quarter of the width and height, so a 4000x3000 photo
        // becomes 1000x750, which is enough for the 124 dp preview.
        options.inSampleSize = 4;
        previews[index].setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
    }

    private File savedPhoto(int index) {
        String relative = draft.getString("photo" + index, "");
        // Only values of the form photos/<hex digits and dashes>.jpg are accepted, so a stored
        // path cannot leave the photos folder. A missing or empty file also counts as no photo.
        if (!relative.matches("photos/[a-fA-F0-9-]+\\.jpg")) return null;
        File file = new File(getFilesDir(), relative);
        return file.isFile() && file.length() > 0 ? file : null;
    }

    private void launchCamera(int index) {
        // No new captures are allowed during work or once the receipt PDF has been prepared.
        if (busy || prepared.isFile()) return;
        File directory = new File(getCacheDir(), "camera");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            showError("No se pudo abrir la cámara.");
            return;
        }
        slot = index;
        // The camera writes to this random name. onActivityResult later looks for the same name
        // under getCacheDir()/camera.
        cameraFile = UUID.randomUUID() + ".jpg";
        try {
            startActivityForResult(camera(cameraFile), CAMERA);
        } catch (Exception ignored) {
            cameraFile = null;
            showError("No se pudo abrir la cámara.");
        }
    }

    /** The camera request that writes getCacheDir()/camera/<file> through ShareProvider. */
    static Intent camera(String file) {
        Uri output = Uri.parse("content://com.garvotor.inventario.gun.files/camera/" + file);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The ClipData together with the grant flags gives the camera app read and write access to
        // the output URI.
        camera.setClipData(ClipData.newRawUri("Foto", output));
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return camera;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes and results that arrive with no pending capture file are ignored.
        if (request != CAMERA || cameraFile == null) return;
        File source = new File(getCacheDir(), "camera/" + cameraFile);
        // cameraFile is cleared before processing so that a repeated result cannot process the
        // same file twice.
        cameraFile = null;
        if (result != RESULT_OK || !source.isFile() || source.length() == 0) {
            source.delete();
            return;
        }
        // The capture time and target slot are read now on the UI thread, so a later camera launch
        // that changes slot cannot redirect this photo.
        String captured = timestamp();
        int targetSlot = slot;
        setBusy(true, "Preparando fotografía…");
        // When PhotoLocation reports a location, a worker thread stamps the raw capture into a new
        // file under photos and records it in the draft.
        stopLocation = PhotoLocation.obtain(this, location -> new Thread(() -> {
            try {
                String relative = "photos/" + UUID.randomUUID() + ".jpg";
                File output = new File(getFilesDir(), relative);
                File directory = output.getParentFile();
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                CaptureImage.stamp(source, output, offer.optString("branch"),
                        offer.optString("serial"), captured, location,
                        offer.optString("model"));
                // The old file for this slot is found before the commit and deleted only after the
                // new path is committed. If commit returns false, the previous photo stays in
                // place and the new output is removed.
                File previous = savedPhoto(targetSlot);
                if (!draft.edit()
                        .putString("photo" + targetSlot, relative)
                        .putString("time" + targetSlot, captured)
                        .commit()) {
                    output.delete();
                    throw new IOException();
                }
                if (previous != null) previous.delete();
                runOnUiThread(() -> {
                    // The activity may have been destroyed while the worker ran, so no views are
                    // touched in that case.
                    if (isDestroyed()) return;
                    refreshPhoto(targetSlot);
                    setBusy(false, "");
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    setBusy(false, "");
                    showError("No se pudo guardar la fotografía.");
                });
            } finally {
                // The raw camera file is deleted on every path, whether stamping succeeded or
                // failed.
                source.delete();
            }
        }).start());
    }

    @Override protected void onPause() {
        if (stopLocation != null) {
            stopLocation.run();
            stopLocation = null;
        }
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("cameraFile", cameraFile);
        state.putInt("slot", slot);
        super.onSaveInstanceState(state);
    }

    private void submit() {
        if (busy) return;
        if (prepared.isFile()) {
            upload(null);
            return;
        }
        // Submission needs both checkboxes, a signature, and a valid stored file in both photo
        // slots.
        if (!received.isChecked() || !audit.isChecked() || !signature.hasSignature()
                || savedPhoto(0) == null || savedPhoto(1) == null) {
            showError("Confirma la recepción, toma ambas fotografías, acepta la declaración y firma.");
            return;
        }
        upload(signature.bitmap());
    }

    /**
     * A non-null signature means the receipt is built first and then sent. Null means the existing
     * prepared file is resent as it is.
     */
    private void upload(Bitmap signatureImage) {
        if (busy) return;
        setBusy(true, "Enviando responsiva…");
        new Thread(() -> {
            try {
                if (signatureImage != null) {
                    JSONObject envelope = new JSONObject()
                            .put("Id", id)
                            .put("Branch", offer.getString("branch"))
                            .put("Gun", offer.getString("Gun"))
                            .put("GunEmployeeNumber", offer.getString("Employee"))
                            .put("DeliveryReceipt", true)
                            .put("SignedAtDevice", timestamp());
                    JSONArray photos = new JSONArray();
                    JSONObject photoMetadata = new JSONObject();
                    // Capture times are keyed by each photo's relative path, and EvidenceLayout
                    // reads them back by that same path.
                    for (int index = 0; index < 2; index++) {
                        String relative = draft.getString("photo" + index, "");
                        photos.put(relative);
                        photoMetadata.put(relative, draft.getString("time" + index, ""));
                    }
                    JSONObject item = new JSONObject()
                            .put("Type", "Equipo logístico")
                            .put("Model", offer.getString("model"))
                            .put("Serial", offer.getString("serial"))
                            .put("Condition", "Confirmado")
                            .put("Photos", photos)
                            .put("PhotoCaptureTimes", photoMetadata);
                    ReportWriter.createDeliveryReceipt(this, envelope, item, signatureImage);
                }
                // The upload always sends the file at prepared, whether it was built just now or
                // on an earlier attempt.
                RevisionService.uploadDeliveryReceipt(
                        offer.getString("Inventory"), offer.getString("Access"),
                        id, prepared);
                // Photos, draft values and the PDF are removed only after the upload returns
                // without an exception, so a failure keeps everything needed for a retry.
                for (int index = 0; index < 2; index++) {
                    File photo = savedPhoto(index);
                    if (photo != null) photo.delete();
                }
                draft.edit().clear().apply();
                prepared.delete();
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    setResult(RESULT_OK);
                    new AlertDialog.Builder(EquipmentDeliveryActivity.this)
                            .setTitle("Responsiva enviada")
                            .setMessage("La recepción y la firma quedaron registradas.")
                            .setPositiveButton("Listo", (dialog, button) -> finish())
                            .setOnCancelListener(dialog -> finish())
                            .show();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // If the PDF was built but sending failed, the screen is rebuilt in retry-only
                    // mode. Otherwise the form keeps its entries. setBusy runs after render so
                    // that the new status view shows the message.
                    if (prepared.isFile()) render();
                    setBusy(false, "La responsiva sigue pendiente. Intenta enviarla de nuevo.");
                });
            } finally {
                // The signature bitmap is recycled on every path, because it is not used again
                // after this attempt.
                if (signatureImage != null) signatureImage.recycle();
            }
        }).start();
    }

    private void setBusy(boolean working, String message) {
        busy = working;
        status.setText(message);
        progress.setVisibility(working ? View.VISIBLE : View.GONE);
        // Each control is null-checked because retry-only mode never creates most of them.
        if (submit != null) submit.setEnabled(!working);
        for (Button button : photoButtons) if (button != null) button.setEnabled(!working);
        if (signature != null) signature.setEnabled(!working);
        if (received != null) received.setEnabled(!working);
        if (audit != null) audit.setEnabled(!working);
    }

    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle("Revisa los datos")
                .setMessage(message).setPositiveButton("Aceptar", null).show();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    static String timestamp() {
        // Produces ISO 8601 local time with milliseconds and a UTC offset. Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
    }
}
