/*
 * Sends a prepared inventory zip through a web upload page shown in a WebView, and reports
 * RESULT_OK with the PackageId once the page shows a completion message. onCreate checks the
 * package and the configuration, builds the screen, loads the configured page and starts poll.
 * Every 1400 ms poll checks the network and stall state, runs fillUploaderIdentity (attach the
 * zip, fill name fields, click the upload button) and updateTransferProgress, then looks for the
 * completion panel. The zip reaches the page through a private URL that shouldInterceptRequest
 * answers from app storage. Shared flags (selected, stalled, mainFailed, autoSubmitted, done) link
 * the WebView callbacks to the polling loop.
 */
package com.garvotor.inventario.gun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

public final class UploadActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Random per instance, so each recreate() builds a new pilot URL with a path unlike any real
     * path on the host.
     */
    private final String pilotPath = "/__garvotor_upload_" + UUID.randomUUID() + "/";
    private WebView web;
    private TextView state;
    private Button retry;
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView background thread, not the
     * main thread.
     */
    private volatile String pilotUrl;
    private String uploadName;
    private String identityJson;
    private String identityScript;
    private String packageId;
    /**
     * Start of the 60 s stall window, reset at auto-submission and each time the reported percent
     * rises.
     */
    private long lastAdvance = SystemClock.elapsedRealtime();
    /**
     * Starts at -1 so a first reading of 0 % already counts as progress.
     */
    private int lastPercent = -1;
    private ProgressBar transferProgress;
    /**
     * True once the page confirms the zip is attached (or the file chooser supplied it); gates
     * identity messages, auto-submit and canConfirm.
     */
    private boolean selected;
    /**
     * Set only by showRetry; once true it silences status updates until recreate() builds a new
     * instance.
     */
    private boolean stalled;
    private boolean done;
    /**
     * Marks a failed, blocked or untrusted main page; cleared at each page start.
     */
    private boolean mainFailed;
    private boolean successPrompt;
    private boolean autoSubmitted;

    @Override public void onCreate(Bundle savedState) {
        // Set first, so the error dialog, the back button or any other early finish reports a
        // cancel.
        super.onCreate(savedState); setResult(RESULT_CANCELED);
        try {
            packageId = getIntent().getStringExtra("PackageId");
            // The id is checked by ReceptionPolicy before it is used to build a path under outbox.
            if (!ReceptionPolicy.packageId(packageId) || !new File(getFilesDir(), "outbox/" + packageId + ".zip").isFile())
                throw new IOException("El archivo preparado no está disponible. Vuelva a preparar el inventario.");
            File file = new File(getFilesDir(), "outbox/" + packageId + ".zip");
            // 25 MB is 26,214,400 bytes; a larger zip stops here with the file left in place.
            if (file.length() > 25L * 1024L * 1024L) throw new IOException("Este inventario supera el límite de 25 MB del envío automático. El archivo sigue guardado en el teléfono.");
            pilotUrl = "https://" + ReceptionPolicy.HOST + pilotPath + file.getName();
            UploadIdentity identity = new UploadIdentity(getIntent().getStringExtra("Branch"));
            if (identity.fullName.isEmpty()) throw new IOException("Falta la sucursal del inventario.");
            // Every character other than a letter, digit, space, dot, underscore or hyphen becomes
            // "-", so "Centro/Norte" gives "Centro-Norte.zip".
            uploadName = identity.fullName.replaceAll("[^\\p{L}\\p{N} ._-]", "-") + ".zip";
            // A one-word branch has an empty familyName, which is sent as "Inventario" instead.
            identityJson = new JSONObject().put("givenName", identity.givenName)
                .put("familyName", identity.familyName.isEmpty() ? "Inventario" : identity.familyName).toString();
            // The asset must define window.garvotorFillUploadIdentity, which fillUploaderIdentity
            // calls with identityJson.
            try (InputStream input = getAssets().open("recepcion-identidad.js")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) bytes.write(buffer, 0, count);
                identityScript = bytes.toString("UTF-8");
            }
            JSONObject config;
            try (InputStream input = getAssets().open("recepcion.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[2048]; int count;
                while ((count = input.read(buffer)) != -1) bytes.write(buffer, 0, count);
                config = new JSONObject(bytes.toString("UTF-8"));
            }
            String url = config.optString("requestUrl");
            // A disabled config or a link rejected by ReceptionPolicy ends in the error dialog
            // before any UI is built.
            if (!config.optBoolean("enabled") || !ReceptionPolicy.requestLink(url)) throw new IOException(
                "Falta configurar el enlace de recepción de la carpeta Temporal. El inventario y sus responsivas permanecen guardados en este teléfono.");
            LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xffffffff);
            // Pads the root by the system bar insets so the controls are not drawn under them.
            root.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i; });
            state = new TextView(this); state.setText("Enviando inventario…"); state.setTextSize(15); state.setPadding(20, 16, 20, 16); root.addView(state);
            transferProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); transferProgress.setIndeterminate(true); root.addView(transferProgress);
            // Height 0 with weight 1 lets the WebView take all space left between the status text
            // and the buttons.
            web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
            // INVISIBLE keeps the page laid out and running its scripts while the user sees only
            // the status and progress bar.
            web.setVisibility(View.INVISIBLE);
            retry = new Button(this); retry.setText("Reintentar envío"); AppButtons.style(retry, 0xffffffff, 0xff073f91); retry.setVisibility(View.GONE);
            // recreate() builds a fresh instance, resetting every flag and generating a new pilot
            // URL.
            retry.setOnClickListener(v -> { retry.setEnabled(false); if (web != null) web.stopLoading(); recreate(); }); root.addView(retry, AppButtons.centered(retry));
            Button back = new Button(this); back.setText("Volver al inventario"); AppButtons.style(back, 0xff073f91, 0xffeaf0f8);
            back.setOnClickListener(v -> onBackPressed()); root.addView(back, AppButtons.centered(back)); setContentView(root);
            WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSupportMultipleWindows(false);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            web.setWebViewClient(new WebViewClient() {
                // Serves the prepared package when the page script fetches the pilot URL.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Only a GET subresource request whose URL equals pilotUrl exactly is answered
                    // locally; returning null lets every other request go to the network.
                    if (pilotUrl == null || !pilotUrl.equals(request.getUrl().toString()) || !"GET".equals(request.getMethod()) || request.isForMainFrame())
                        return null;
                    // The WebView opens a new stream for each request. If the file is gone, the
                    // empty 404 makes r.ok false, the attach script clears garvotorAttaching, and
                    // the next poll retries.
                    try { return new WebResourceResponse("application/zip", null, new FileInputStream(file)); }
                    catch (IOException e) { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0])); }
                }
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return blockNavigation(request.getUrl().toString());
                }
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return blockNavigation(url);
                }
                // Each new page starts unfailed; a later error or untrusted finish sets the flag
                // again.
                @Override public void onPageStarted(WebView view, String url, Bitmap icon) { mainFailed = false; }
                @Override public void onPageFinished(WebView view, String url) {
                    // Trusted pages get an immediate fill attempt instead of waiting for the next
                    // poll.
                    if (!ReceptionPolicy.trustedPage(url)) { mainFailed = true; showRetry(); }
                    else fillUploaderIdentity();
                }
                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling refuses the connection instead of proceeding past the certificate
                    // error.
                    handler.cancel(); mainFailed = true;
                    state.setText("No se pudo verificar la conexión segura. Su envío permanece guardado. Vuelva e inténtelo más tarde.");
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) { mainFailed = true; state.setText("No se pudo abrir la recepción. Compruebe su conexión y vuelva a intentarlo. Sus archivos se conservan."); }
                }
                @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                    if (request.isForMainFrame()) { mainFailed = true; showRetry(); }
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                // Returning true means the app answers the callback; passing null cancels the
                // page's chooser.
                @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                    if (mainFailed || !ReceptionPolicy.trustedPage(view.getUrl()) || params.getMode() == FileChooserParams.MODE_SAVE) {
                        callback.onReceiveValue(null); return true;
                    }
                    // Rechecked here because the zip may have been removed after onCreate.
                    if (!new File(getFilesDir(), "outbox/" + packageId + ".zip").isFile()) {
                        callback.onReceiveValue(null);
                        state.setText("El archivo ya no está disponible. Vuelva al inventario.");
                        return true;
                    }
                    selected = true;
                    // Hands the page one content URI for the package zip, the same file the pilot
                    // URL serves.
                    callback.onReceiveValue(new Uri[] { Uri.parse("content://com.garvotor.inventario.gun.files/outbox/" + packageId + ".zip") });
                    state.setText("Inventario adjunto. Se completarán los datos del GUN registrados al inicio. Pulse Cargar y espere la confirmación."); return true;
                }
            });
            web.loadUrl(url);
            // First poll after 1400 ms; poll reschedules itself from then on.
            handler.postDelayed(poll, 1400);
        } catch (Exception e) { new AlertDialog.Builder(this).setTitle("Envío pendiente").setMessage(e.getMessage()).setCancelable(false).setPositiveButton("Volver", (a,b)->finish()).show(); }
    }

    private void fillUploaderIdentity() {
        // Nothing runs on a failed, finished or non-form page, or when the identity script could
        // not be loaded.
        if (web == null || done || mainFailed || identityScript == null || !ReceptionPolicy.identityForm(web.getUrl())) return;
        // The attach script starts an asynchronous fetch and returns false at once. Only a later
        // poll sees window.garvotorAttached and gets "true", so selected turns on one or more polls
        // after the file is actually attached.
        if (!stalled && !selected && pilotUrl != null) {
            // Needs exactly one enabled file input; returns true only after an earlier fetch set
            // garvotorAttached, and garvotorAttaching stops overlapping fetches.
            String attachPackage = "(function(){if(window.garvotorAttaching||window.garvotorAttached)return !!window.garvotorAttached;"
                + "var fields=document.querySelectorAll('input[type=file]:not([disabled])');if(fields.length!==1)return false;"
                + "var input=fields[0];window.garvotorAttaching=true;fetch(" + JSONObject.quote(pilotUrl) + ")"
                + ".then(function(r){if(!r.ok)throw Error();return r.blob();}).then(function(blob){"
                + "if(!document.contains(input)||input.files.length||!blob.size)throw Error();"
                + "var files=new DataTransfer();files.items.add(new File([blob],"
                + JSONObject.quote(uploadName) + ",{type:'application/zip'}));input.files=files.files;"
                + "input.dispatchEvent(new Event('input',{bubbles:true}));input.dispatchEvent(new Event('change',{bubbles:true}));"
                + "window.garvotorAttached=true;}).catch(function(){window.garvotorAttaching=false;});return false;})()";
            web.evaluateJavascript(attachPackage, value -> {
                // Setting selected also requires that the WebView is still on the identity form
                // when the answer arrives.
                if (web != null && ReceptionPolicy.identityForm(web.getUrl()) && "true".equals(value)) selected = true;
            });
        }
        // Runs on every poll; the script's answer is expected to be JSON with a status of ready,
        // review or incomplete.
        web.evaluateJavascript(identityScript + ";window.garvotorFillUploadIdentity(" + identityJson + ");", result -> {
            // Results are ignored until the zip is known to be attached, so no message claims an
            // attachment early.
            if (web == null || done || mainFailed || !selected || !ReceptionPolicy.identityForm(web.getUrl())) return;
            try {
                String value = new JSONObject(result).optString("status");
                String message = value.equals("ready") ? "Inventario adjunto y datos del GUN completados. Pulse Cargar y espere la confirmación." :
                    value.equals("review") ? "Inventario adjunto. Revise los datos que aparecen en el formulario y pulse Cargar." :
                    value.equals("incomplete") ? "El nombre del GUN registrado al inicio no incluye todos los datos solicitados. Corríjalo en la app o complete el dato faltante aquí." : null;
                // The text is written only when it changes, so repeated polls do not reset it, and
                // never after stall or auto-submit.
                if (!stalled && !autoSubmitted && message != null && !message.equals(state.getText().toString()))
                    state.setText(message);
                // Only the "ready" status leads to the automatic click; review and incomplete
                // leave submission to the user.
                if (value.equals("ready") && !stalled && !autoSubmitted && pilotUrl != null) {
                    // Clicks only when exactly one visible, enabled button is labelled exactly
                    // "Cargar" or "Upload". window.garvotorSubmitted prevents a second click on the
                    // same page.
                    String upload = "(function(){if(window.garvotorSubmitted||!window.garvotorAttached)return false;"
                        + "var buttons=Array.from(document.querySelectorAll('button')).filter(function(b){"
                        + "return !b.disabled&&b.getAttribute('aria-disabled')!=='true'&&b.getClientRects().length&&/^(Cargar|Upload)$/.test(b.innerText.trim());});"
                        + "if(buttons.length!==1)return false;window.garvotorSubmitted=true;buttons[0].click();return true;})()";
                    // A true answer means the click happened; false (no single matching button,
                    // already submitted) retries on the next poll.
                    web.evaluateJavascript(upload, submitted -> {
                        if (web != null && !done && "true".equals(submitted)) {
                            // Starts the 60 s stall window at the moment of submission.
                            autoSubmitted = true; lastAdvance = SystemClock.elapsedRealtime();
                            state.setText("Enviando inventario… Esperando confirmación de Microsoft.");
                        }
                    });
                }
            } catch (Exception ignored) {}
        });
    }

    private void updateTransferProgress() {
        // Reads the single visible progress element; with value 512 and max 1024 it returns 50,
        // capped at 99, and -1 if none or several.
        web.evaluateJavascript("(function(){var bars=Array.from(document.querySelectorAll('progress,[role=progressbar]'))"
                + ".filter(function(b){return b.getClientRects().length;});if(bars.length!==1)return -1;var b=bars[0],"
                + "v=b.getAttribute('aria-valuenow')||b.getAttribute('value'),"
                + "m=b.getAttribute('aria-valuemax')||b.getAttribute('max')||'100';"
                + "return v!==null&&Number(m)>0?Math.min(99,Math.floor(100*Number(v)/Number(m))):-1;})()", value -> {
            if (web == null || done || isFinishing() || !ReceptionPolicy.identityForm(web.getUrl())) return;
            try {
                // -1 and any reading after a stall leave the bar unchanged.
                int bar = Integer.parseInt(value); if (bar < 0 || stalled) return;
                // Only a higher percent resets the stall timer; a bar stuck at the same value
                // still reaches 60 s.
                if (bar > lastPercent) { lastPercent = bar; lastAdvance = SystemClock.elapsedRealtime(); }
                transferProgress.setIndeterminate(false);
                transferProgress.setProgress(bar);
                state.setText("Enviando inventario… " + bar + " %");
            } catch (NumberFormatException ignored) {}
        });
    }

    private final Runnable poll = new Runnable() { public void run() {
        // The loop ends here once the upload is confirmed, the activity is finishing or the
        // WebView is destroyed.
        if (web == null || done || isFinishing()) return;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        // Triggers with no network, a failed page, or 60 s without progress after the automatic
        // submission. showRetry acts only once.
        if (active == null || !active.isConnected() || mainFailed ||
                autoSubmitted && SystemClock.elapsedRealtime() - lastAdvance >= 60000) showRetry();
        // Form filling, progress and completion checks run only while the page is trusted and not
        // failed.
        if (!mainFailed && ReceptionPolicy.trustedPage(web.getUrl())) {
            fillUploaderIdentity();
            if (autoSubmitted) updateTransferProgress();
            // Looks for the visible completion panel whose text matches one of the listed success
            // phrases, in either language.
            web.evaluateJavascript("(function(){var e=document.getElementById('odFileRequestDonePage')"
                + ";return !!(e&&e.getClientRects().length&&getComputedStyle(e).visibility!=='hidden'"
                + "&&/Carga finalizada|Upload complete|Upload successful/i.test(e.innerText));})()", value -> {
                // ReceptionPolicy.canConfirm decides from the URL, the attachment flag and the
                // panel check; successPrompt and done stop a second confirmation.
                if (!done && !successPrompt && !mainFailed && ReceptionPolicy.canConfirm(web.getUrl(), selected, "true".equals(value))) confirmReceipt();
            });
        }
        // Rescheduled even after showRetry, so a page that later shows completion can still be
        // confirmed.
        handler.postDelayed(this, 1400);
    }};

    private void showRetry() {
        // Acts once per instance; done, finishing or a missing button also skip it.
        if (stalled || done || isFinishing() || retry == null) return;
        stalled = true; transferProgress.setVisibility(View.GONE);
        state.setText("No se confirmó el envío. Tu inventario sigue guardado."); retry.setVisibility(View.VISIBLE);
    }

    private boolean blockNavigation(String destination) {
        // Returning false lets the WebView load a trusted destination; true blocks it and marks
        // the page failed.
        if (ReceptionPolicy.trustedPage(destination)) return false;
        mainFailed = true;
        state.setText("La recepción sin cuenta no está disponible en esa página. Vuelva al inventario; sus archivos se conservan.");
        return true;
    }

    private void confirmReceipt() {
        // done is set before finish so pending poll callbacks cannot report the result again.
        if (done) return; successPrompt = true; done = true;
        setResult(RESULT_OK, new Intent().putExtra("PackageId", packageId)); finish();
    }

    @Override public void onBackPressed() {
        // After confirmation there is nothing to lose, so back closes without asking.
        if (done) { finish(); return; }
        new AlertDialog.Builder(this).setTitle("¿Volver al inventario?")
            .setMessage("Si la carga está en curso, espere a que Microsoft la confirme. Sin esa confirmación, el envío seguirá pendiente en la aplicación. Sus archivos permanecen guardados.")
            .setNegativeButton("Permanecer aquí", null).setPositiveButton("Volver", (a,b)->finish()).show();
    }

    @Override protected void onDestroy() {
        // The poll is removed first; web = null makes any late JavaScript callback return at its
        // null check.
        handler.removeCallbacks(poll); if (web != null) { web.stopLoading(); web.destroy(); web = null; } super.onDestroy();
    }
}
