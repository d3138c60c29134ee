/*
 * Checks a remote channel for a newer build and shows a non-cancelable dialog that requires the
 * update. It then downloads the package with progress, checks its size, SHA-256 digest, package
 * name, version and signatures, and hands it to the system installer. Network work runs on
 * background threads, and dialogs and flag changes are posted back to the UI thread. The flags
 * checking and downloading, the pending afterPermission and afterInstaller callbacks, and
 * currentDialog together keep a new check from starting while a flow is active. The flow only
 * continues after settings or the installer if resumeAfterPermission or resumeAfterInstaller is
 * called for the INSTALL_PERMISSION or INSTALL_CONFIRM results.
 */
package com.garvotor.inventario.gun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Callback used by transfer. It receives the running byte total after each write, not the size
     * of the last chunk.
     */
    private interface Progress {
        void update(int bytes);
    }

    /**
     * Request code passed to startActivityForResult when the unknown-sources settings screen is
     * opened.
     */
    static final int INSTALL_PERMISSION = 303;

    /**
     * Request code passed to startActivityForResult when the package installer is launched.
     */
    static final int INSTALL_CONFIRM = 304;

    /**
     * Resource names such as latest.json are appended directly, so the base has to end with a
     * slash. A system property can replace it.
     */
    private static final String CHANNEL =
            System.getProperty("garvotor.updateChannel", "https://updates.example/updates/");

    /**
     * Upper bound for the size announced in the metadata. The download itself is then capped at
     * the announced size, not at this value.
     */
    private static final int MAX_BYTES = 25 * 1024 * 1024;

    private static final int BLUE = 0xFF073F91;

    private final Activity activity;

    /**
     * Polled before a check starts and again before its dialog shows. Update prompts appear only
     * while it returns true.
     */
    private final BooleanSupplier isHomeVisible;

    /**
     * Set when a check starts. It is cleared through runOnUiThread when the worker thread ends,
     * whatever the outcome.
     */
    private boolean checking;

    /**
     * Set when a download starts and cleared on the UI thread when it fails or finishes. While
     * set, it blocks new checks and repeat downloads.
     */
    private boolean downloading;

    /**
     * One-shot continuation run by resumeAfterPermission when settings returns. While it is
     * non-null, checks are refused.
     */
    private Runnable afterPermission;

    /**
     * One-shot continuation run by resumeAfterInstaller when the installer returns. While it is
     * non-null, checks are refused.
     */
    private Runnable afterInstaller;

    /**
     * The dialog last shown through present. Its dismiss listener clears it only if no newer
     * dialog has replaced it.
     */
    private AlertDialog currentDialog;

    /**
     * Before Android O, installing from unknown sources is not a per-app permission, so the
     * package manager is not asked.
     */
    static boolean canInstallUpdates(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * The package: URI opens the settings screen for this app directly.
     */
    static Intent installationSettings(Activity activity) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
    }

    AppUpdates(Activity activity, BooleanSupplier isHomeVisible) {
        this.activity = activity;
        this.isHomeVisible = isHomeVisible;
    }

    /**
     * The field is cleared before the callback runs. That makes it run at most once, and a
     * callback that stores a new continuation keeps it.
     */
    void resumeAfterPermission() {
        Runnable action = afterPermission;
        afterPermission = null;
        if (action != null) {
            action.run();
        }
    }

    /**
     * Cleared before running for the same reason as in resumeAfterPermission.
     */
    void resumeAfterInstaller() {
        Runnable action = afterInstaller;
        afterInstaller = null;
        if (action != null) {
            action.run();
        }
    }

    void check() {
        check(false);
    }

    void checkManually() {
        check(true);
    }

    /**
     * A silent check only reports a newer version. A manual check also shows a toast when busy,
     * when up to date, or when the check fails.
     */
    private void check(boolean interactive) {
        if (!isHomeVisible.getAsBoolean()) {
            return;
        }
        // Busy means a check or download is running, the user is in settings or the installer, or
        // a flow dialog is showing. In that case nothing new starts.
        if (checking || downloading
                || afterPermission != null || afterInstaller != null
                || currentDialog != null && currentDialog.isShowing()) {
            if (interactive) {
                Toast.makeText(activity,
                        "Ya hay una actualización en curso.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        checking = true;
        if (interactive) {
            Toast.makeText(activity, "Buscando actualización…", Toast.LENGTH_SHORT).show();
        }
        // Network reads and JSON parsing stay off the UI thread, and results come back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject latest;
                try (InputStream metadata = open("latest.json")) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Metadata longer than 8 KiB makes transfer throw, which ends in the catch
                    // below as a failed check.
                    transfer(metadata, output, 8 * 1024, null);
                    latest = new JSONObject(output.toString("UTF-8"));
                }
                // getInt and getString throw on missing or mistyped keys, so incomplete metadata
                // counts as a failed check.
                int version = latest.getInt("versionCode");
                // If the announced version is equal or lower, there is nothing to do: versionCode
                // 12 with 12 installed only toasts on a manual check. The finally block still
                // clears checking.
                if (version <= installedVersion()) {
                    if (interactive) {
                        showCheckMessage("Tienes la versión más reciente.");
                    }
                    return;
                }
                String digest = latest.getString("sha256");
                int size = latest.getInt("bytes");
                // The digest must be exactly 64 lowercase hex characters, the form the download's
                // computed digest takes. The size must be between 1 byte and MAX_BYTES.
                if (!digest.matches("[0-9a-f]{64}") || size < 1 || size > MAX_BYTES) {
                    throw new IOException();
                }
                activity.runOnUiThread(() -> {
                    // Checked again because the user may have left the home screen while the
                    // request ran.
                    if (!isHomeVisible.getAsBoolean()) {
                        return;
                    }
                    showRequiredUpdate(version, digest, size);
                });
            } catch (Exception error) {
                if (interactive) {
                    showCheckMessage("No se pudo buscar la actualización. Intenta de nuevo.");
                }
            } finally {
                // This is posted after the dialog runnable above, so checking is cleared only once
                // the dialog is already showing. The open dialog then keeps blocking checks.
                activity.runOnUiThread(() -> checking = false);
            }
        }).start();
    }

    /**
     * Can be called from any thread. The toast is skipped when the activity is finishing or
     * destroyed.
     */
    private void showCheckMessage(String text) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private TextView centered(String value, int sizeSp, int color) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    /**
     * Builds a vertical white rounded card with a bold title. Callers add their rows and buttons
     * below the title.
     */
    private LinearLayout updatePanel(String title) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(24), dp(24), dp(18));
        panel.setBackground(surface(Color.WHITE, 22));
        TextView heading = centered(title, 23, BLUE);
        heading.setTypeface(null, Typeface.BOLD);
        panel.addView(heading, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return panel;
    }

    /**
     * Full-width, wrap-height parameters with a top margin in dp, built fresh for each panel row.
     */
    private LinearLayout.LayoutParams spaced(int top) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(top);
        return layout;
    }

    /**
     * Primary buttons get white text on the blue tint, and secondary ones get blue text on a light
     * tint, through style's textColor and stroke arguments.
     */
    private void updateButton(LinearLayout panel, String label, boolean primary,
            Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        AppButtons.style(button, primary ? Color.WHITE : BLUE,
                primary ? BLUE : 0xFFEDF3FC);
        button.setOnClickListener(view -> action.run());
        panel.addView(button, AppButtons.centered(button));
    }

    /**
     * After showing, the window background is made transparent so only the panel's rounded card
     * shows. Dialogs built with setTitle go through present directly and keep the default frame.
     */
    private void display(AlertDialog dialog) {
        present(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
        }
    }

    /**
     * Every dialog in the flow goes through here so currentDialog tracks it. The identity check
     * stops a late dismiss of an old dialog from clearing a newer one.
     */
    private void present(AlertDialog dialog) {
        currentDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (currentDialog == dialog) {
                currentDialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Nothing is shown once the activity is finishing or destroyed, because a dialog cannot be
     * attached to it then.
     */
    private void showRequiredUpdate(int version, String digest, int size) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        LinearLayout panel = updatePanel("Actualización requerida");
        // The size is shown in MiB with one decimal, so 5,242,880 bytes reads 5.0 MB.
        TextView versionLabel = centered(String.format(Locale.US,
                "Versión %d · %.1f MB", version, size / 1_048_576d), 16, BLUE);
        versionLabel.setTypeface(null, Typeface.BOLD);
        versionLabel.setPadding(dp(12), dp(9), dp(12), dp(9));
        versionLabel.setBackground(surface(0xFFEAF1FB, 12));
        panel.addView(versionLabel, spaced(14));
        TextView message = centered("Actualiza Inventario GARVOTOR para continuar.", 16, 0xFF334866);
        LinearLayout.LayoutParams messageLayout = spaced(12);
        messageLayout.bottomMargin = dp(10);
        panel.addView(message, messageLayout);
        // The dialog can't be cancelled, and its only buttons download or finish the activity.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(panel)
                .setCancelable(false)
                .create();
        // The buttons are added after the dialog is created so their handlers can dismiss it. The
        // panel is already the dialog's view, so they appear inside it.
        updateButton(panel, "Descargar e instalar", true, () -> {
            dialog.dismiss();
            download(version, digest, size);
        });
        updateButton(panel, "Salir", false, () -> {
            dialog.dismiss();
            activity.finish();
        });
        display(dialog);
    }

    /**
     * A repeat call while downloading returns at once. Without install permission, it asks the
     * user and parks a continuation. With it, it shows a progress dialog, streams the file on a
     * worker thread, checks it, and opens the installer.
     */
    private void download(int version, String digest, int size) {
        if (downloading) {
            return;
        }
        if (!canInstallUpdates(activity)) {
            present(new AlertDialog.Builder(activity)
                    .setTitle("Permitir actualizaciones")
                    .setMessage("Activa Permitir desde esta fuente. La descarga empezará al volver.")
                    .setCancelable(false)
                    .setNegativeButton("Salir", (dialog, which) -> activity.finish())
                    .setPositiveButton("Abrir ajustes", (dialog, which) -> {
                        try {
                            // Stored before settings launches. On return, permission is checked
                            // again, and the flow either downloads or goes back to the
                            // required-update dialog.
                            afterPermission = () -> {
                                if (canInstallUpdates(activity)) {
                                    download(version, digest, size);
                                } else {
                                    showRequiredUpdate(version, digest, size);
                                }
                            };
                            activity.startActivityForResult(installationSettings(activity),
                                    INSTALL_PERMISSION);
                        } catch (Exception error) {
                            // The continuation is dropped if settings can't open, so checks aren't
                            // blocked afterwards.
                            afterPermission = null;
                            feedback("No se pudieron abrir los ajustes de instalación.");
                            showRequiredUpdate(version, digest, size);
                        }
                    })
                    .create());
            return;
        }
        // Set before the dialog and thread exist, so a second call returns at the top.
        downloading = true;
        LinearLayout panel = updatePanel("Actualizando Inventario GARVOTOR");
        TextView status = centered("Descargando · 0%", 16, 0xFF334866);
        panel.addView(status, spaced(16));
        ProgressBar progressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(BLUE));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFDCE7F5));
        LinearLayout.LayoutParams progressLayout = spaced(8);
        progressLayout.bottomMargin = dp(8);
        panel.addView(progressBar, progressLayout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(panel)
                .setCancelable(false)
                .create();
        display(dialog);
        new Thread(() -> {
            // Files go to the cache's updates directory and are named by version, for example
            // 57.apk. The content URI below is built from the same updates path and file name.
            File directory = new File(activity.getCacheDir(), "updates");
            File apk = new File(directory, version + ".apk");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException();
                }
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                int total;
                // Bytes are hashed as they are written, so the digest is complete once this block
                // closes the stream.
                try (InputStream input = open("v" + version + ".apk");
                        OutputStream output = new DigestOutputStream(
                                new FileOutputStream(apk), sha256)) {
                    // A one-element array lets the lambda keep the last reported percent. Starting
                    // at -1 makes 0% post once.
                    final int[] lastPercent = {-1};
                    // The maximum is the announced size, so a longer body throws before more than
                    // that many bytes reach the file.
                    total = transfer(input, output, size, bytes -> {
                        // Long math avoids int overflow, since 25,000,000 × 100 exceeds the int
                        // range. With a size of 5,000,000, reaching 2,500,000 bytes gives 50.
                        int percent = (int) ((long) bytes * 100 / size);
                        // Bytes only grow, so percent never drops. Posting only changes means at
                        // most 101 UI updates, however many chunks arrive.
                        if (lastPercent[0] == percent) {
                            return;
                        }
                        lastPercent[0] = percent;
                        activity.runOnUiThread(() -> {
                            progressBar.setProgress(percent);
                            // At 100% every byte has arrived, and the text switches to verifying
                            // while the digest and package checks run.
                            status.setText(percent == 100
                                    ? "Verificando la descarga…"
                                    : "Descargando · " + percent + "%");
                        });
                    });
                }
                // Builds lowercase two-digit hex for each byte, the format the metadata digest
                // must match. The & 0xff turns each signed byte into 0–255.
                StringBuilder actualDigest = new StringBuilder(64);
                for (byte value : sha256.digest()) {
                    actualDigest.append(String.format(Locale.US, "%02x", value & 0xff));
                }
                PackageManager packageManager = activity.getPackageManager();
                // Reads the downloaded archive's package name, version and signatures without
                // installing it.
                PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getPath(),
                        PackageManager.GET_SIGNATURES);
                PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                // Accept only a complete archive of this package, at the announced version,
                // signed like the installed app.
                if (total != size
                        || !actualDigest.toString().equals(digest)
                        || archive == null
                        || !activity.getPackageName().equals(archive.packageName)
                        || archive.versionCode != version
                        || archive.signatures == null
                        || !Arrays.equals(archive.signatures, installed.signatures)) {
                    throw new IOException();
                }
            } catch (Exception error) {
                // On any failure, including a rejected archive, the file is deleted before a retry
                // is offered.
                apk.delete();
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed() || activity.isFinishing()) {
                        return;
                    }
                    // Cleared before Retry can be tapped, because download returns immediately
                    // while this flag is set.
                    downloading = false;
                    dialog.dismiss();
                    present(new AlertDialog.Builder(activity)
                            .setTitle("No se completó la descarga")
                            .setMessage("La actualización se puede volver a descargar.")
                            .setPositiveButton("Reintentar", (retry, result) ->
                                    download(version, digest, size))
                            .setCancelable(false)
                            .setNegativeButton("Salir", (exit, result) -> activity.finish())
                            .create());
                });
                return;
            }
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                downloading = false;
                dialog.dismiss();
                // The installer reads the cache file through a content URI ending in the file's
                // name. The read grant flag below gives it access.
                Uri uri = Uri.parse("content://com.garvotor.inventario.gun.files/updates/"
                        + apk.getName());
                Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setData(uri)
                        .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // Stored before launching. On return, the installed versionCode is read again,
                    // and the required-update dialog reappears if it is still below the target,
                    // for example after the installer is cancelled.
                    afterInstaller = () -> {
                        try {
                            if (installedVersion() < version) {
                                showRequiredUpdate(version, digest, size);
                            }
                        } catch (Exception ignored) {
                            showRequiredUpdate(version, digest, size);
                        }
                    };
                    activity.startActivityForResult(installer, INSTALL_CONFIRM);
                } catch (Exception error) {
                    // If the installer can't start, the continuation is dropped so checks aren't
                    // blocked, and Retry runs a full new download.
                    afterInstaller = null;
                    present(new AlertDialog.Builder(activity)
                            .setTitle("No se abrió el instalador")
                            .setMessage("Puedes volver a intentar la actualización desde la app.")
                            .setPositiveButton("Reintentar", (retry, result) ->
                                    download(version, digest, size))
                            .setCancelable(false)
                            .setNegativeButton("Salir", (exit, result) -> activity.finish())
                            .create());
                }
            });
        }).start();
    }

    private void feedback(String text) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A failed lookup throws. check treats that as a failed check, and the installer continuation
     * treats it as still outdated.
     */
    private int installedVersion() throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), 0).versionCode;
    }

    /**
     * Copies through a 32 KiB buffer and returns the byte count. It throws as soon as the running
     * total passes maximum, so output never receives more than maximum bytes. For example, a
     * maximum of 8,192 with a first read of 10,000 throws before writing anything.
     */
    private static int transfer(InputStream input, OutputStream output, int maximum,
            Progress progress)
            throws IOException {
        byte[] buffer = new byte[32 * 1024];
        int total = 0;
        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            total += read;
            if (total > maximum) {
                throw new IOException();
            }
            output.write(buffer, 0, read);
            if (progress != null) {
                progress.update(total);
            }
        }
        return total;
    }

    /**
     * Opens CHANNEL plus the resource name and returns the body only for HTTP 200. Redirects are
     * not followed, so a 3xx also fails. Metadata requests skip caches so a new version is seen at
     * once. Closing the returned stream also disconnects the connection, which is why callers use
     * try-with-resources.
     */
    private static InputStream open(String resource) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                CHANNEL + resource).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(15_000);
        if (resource.equals("latest.json")) {
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException();
        }
        return new FilterInputStream(connection.getInputStream()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    connection.disconnect();
                }
            }
        };
    }
}
