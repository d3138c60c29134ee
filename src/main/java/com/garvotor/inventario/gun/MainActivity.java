/*
 * The launcher screen. Home lists the prepared packages, the draft and the equipment waiting to be
 * received; pulling it down asks the revision service for reviews and delivery offers. The capture
 * flow (branch and GUN, then the three stages, then the signature) keeps its draft in
 * LocalInventories after every change, so it comes back after a restart. Packages are stored as
 * {"Envelope", "Access", "State"}: the access token never goes into the envelope, which carries its
 * hash. Work that touches files or the network runs on worker threads and reports back through
 * runOnUiThread.
 */
package com.garvotor.inventario.gun;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the whole app from one activity whose views are all built in code. showHome fills homeList
 * inside the refresher. Each capture step instead calls screen, which swaps in a fresh ScrollView
 * and page column, and label, button, field and check append to that column. The draft's Step and
 * Stage choose the screen in showDraft, and step and onBackPressed move between screens, with step
 * saving before it rebuilds. refresh, photo and prepare run their slow work on threads and apply
 * the results on the UI thread. While photo or prepare runs, busy holds back the camera, back
 * navigation and a second prepare. A package's State moves from ready to sent through send and
 * sent, then to approved or correction through applyReview.
 */
public final class MainActivity extends Activity {
    private static final int BLUE = 0xff073f91;
    private static final int GREY = 0xff49647e;
    /**
     * Request codes for startActivityForResult. onActivityResult tells them apart from AppUpdates'
     * own install codes.
     */
    private static final int CAMERA = 622;
    private static final int SEND = 623;
    private static final int DELIVERY = 624;
    /** Stage, model and CatalogPhoto code: the models whose brand ReportWriter recognises. */
    private static final String[][] CATALOG = {
            {"0", "Zebra TC21", "ZEBRA_TC21"}, {"0", "Symbol MC3190", "SYMBOL_MC3190"},
            {"1", "Torrey EQB-100", "TORREY_EQB_100"}, {"1", "Torrey EQB-50/100", "TORREY_EQB_50_100"},
            {"2", "DS2208", "DS2208"}, {"2", "Symbol LS2208", "SYMBOL_LS2208"}};
    /** Correction kinds in stage order; index 3 and 4 have no stage. */
    private static final String[] CORRECTIONS = {"handheldCount", "scaleCount", "scannerCount",
            "branch", "signature"};
    /**
     * Holds the draft (loadCurrent, saveCurrent, removeCurrent), the packages keyed by id, and the
     * attachment files under the files directory. It is created before anything else in onCreate
     * because every later step reads it.
     */
    private LocalInventories store;
    private AppUpdates updates;
    /**
     * Pull-to-refresh container that wraps homeList. beginQuery and endQuery bracket a single
     * refresh.
     */
    private InventoryRefreshScroll refresher;
    /**
     * The same column is cleared and refilled on every home render. page points at it while home
     * is shown.
     */
    private LinearLayout homeList;
    /**
     * The column that the view helpers append to. screen replaces it with a new column, and
     * showHome points it back at homeList.
     */
    private LinearLayout page;
    /**
     * Second label of the current screen, written by setBusy. It is recreated whenever a screen is
     * rebuilt.
     */
    private TextView status;
    /**
     * The draft: {"Envelope", "Access", "Step", "Stage", "Confirmed", "Pending" (the asset being
     * registered), and for a correction "Correction" and "Previous"}. Null when there is none.
     */
    private JSONObject draft;
    /** Offers from the last refresh, each already in the form EquipmentDeliveryActivity reads. */
    private final List<JSONObject> offers = new ArrayList<>();
    /**
     * Name of the file the camera writes into cacheDir/camera, or null when no capture is
     * outstanding. It is kept in the saved state so a camera result can still find the file after
     * the activity is recreated.
     */
    private String cameraFile;
    /**
     * Index in Pending's Photos that the next capture fills: 0 is the equipment, 1 is the serial,
     * and 2 or more are damage photos.
     */
    private int slot;
    /**
     * Either "delivery:" plus an offer id or "review:" plus an InventoryId, taken from a notice.
     * openTarget consumes it once, after the next refresh ends.
     */
    private String target;
    /**
     * True while the home list is on screen. AppUpdates reads it through the supplier passed in
     * onCreate.
     */
    private boolean home;
    /**
     * True between onResume and onPause, so showHome checks for updates only while the activity is
     * visible.
     */
    private boolean resumed;
    private boolean busy;
    /**
     * Cancels the location lookup started by photo. onPause runs it and then clears it.
     */
    private Runnable stopLocation;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            store = new LocalInventories(getFilesDir());
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        // A missing or unparsable draft leaves draft null, so home offers a new inventory instead
        // of continuing one.
        try {
            draft = new JSONObject(store.loadCurrent());
        } catch (Exception missing) {
            draft = null;
        }
        // Restores the pending camera file and slot so a camera result that arrives after
        // recreation lands in the right place.
        if (state != null) {
            cameraFile = state.getString("cameraFile");
            slot = state.getInt("slot");
        }
        updates = new AppUpdates(this, () -> home);
        refresher = new InventoryRefreshScroll(this, BLUE);
        refresher.setFillViewport(true);
        refresher.setBackgroundColor(0xfff3f6fb);
        LinearLayout column = column();
        refresher.addView(column);
        // Pulling down the column calls refresh.
        refresher.attachIndicator(column, this::refresh);
        homeList = column();
        column.addView(homeList);
        // The notification permission is only requested on Android 13 (TIRAMISU) and later; older
        // versions ask for location alone.
        String[] wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // As soon as one permission is missing, the whole list is requested in a single call.
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(wanted, 1);
                break;
            }
        }
        showHome();
        // A recreated activity skips the launch intent, so a notice that was already handled is
        // not opened a second time.
        if (state == null) open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest notice rather than the one that launched the
        // activity.
        setIntent(intent);
        open(intent);
    }

    /** A notice names a delivery or a reviewed inventory: refresh, then open it. */
    private void open(Intent intent) {
        String delivery = intent.getStringExtra("NewEquipmentDeliveryId");
        String reviewed = intent.getStringExtra("ReviewedInventoryId");
        // Intents without either extra, such as a plain launch, change nothing.
        if (delivery == null && reviewed == null) return;
        // If both extras are present, the delivery wins.
        target = delivery != null ? "delivery:" + delivery : "review:" + reviewed;
        // Returns to home so that refresh re-renders the list and openTarget can act over it. A
        // draft stays saved in the store.
        if (!home) showHome();
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Checks for updates only when the home list is showing.
        if (home) updates.check();
    }

    @Override protected void onPause() {
        resumed = false;
        if (stopLocation != null) {
            // A location lookup still running when the activity leaves the foreground is cancelled
            // here.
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

    // ---- Views ----

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** Starts a capture screen in a plain ScrollView, so drawing a signature never pulls. */
    private void screen(String title) {
        // Clearing home stops refresh results from redrawing home over a capture screen, and it
        // tells AppUpdates that home is not shown.
        home = false;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xfff3f6fb);
        page = column();
        page.setPadding(dp(22), dp(24), dp(22), dp(28));
        scroll.addView(page);
        // Replacing the content detaches the refresher, which is why showHome re-adds it when it
        // has no parent.
        setContentView(scroll);
        label(title, 24);
        // Starts empty and is written by setBusy.
        status = label("", 15);
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xff172b42);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(7), 0, dp(7));
        page.addView(view);
        return view;
    }

    private Button button(String text, int color, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        AppButtons.style(button, 0xffffffff, color);
        page.addView(button, AppButtons.centered(button));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private EditText field(String hint, String value, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        field.setInputType(type);
        page.addView(field);
        return field;
    }

    private CheckBox check(String text, boolean checked) {
        CheckBox checkbox = new CheckBox(this);
        checkbox.setText(text);
        checkbox.setTextColor(0xff172b42);
        checkbox.setChecked(checked);
        page.addView(checkbox);
        return checkbox;
    }

    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle("Revisa los datos")
                .setMessage(message).setPositiveButton("Aceptar", null).show();
    }

    private void setBusy(boolean working, String message) {
        busy = working;
        if (status != null) status.setText(message);
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounding to the nearest. Example: at
        // density 2.75, dp(22) is round(60.5), which is 61.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ---- Home ----

    private void showHome() {
        // Remembers whether home was already displayed, so the automatic update check runs only
        // when home is entered, not on every re-render.
        boolean shown = home;
        home = true;
        page = homeList;
        // Home is always rebuilt from scratch, from the store and offers.
        page.removeAllViews();
        page.setPadding(dp(22), dp(24), dp(22), dp(28));
        if (refresher.getParent() == null) setContentView(refresher);
        label("Inventario GARVOTOR", 26);
        status = label("Desliza hacia abajo para consultar revisiones y entregas.", 14);
        // One entry button for both cases: startDraft creates a draft or resumes the existing one,
        // and the label reflects whether the draft is a correction.
        button(draft == null ? "Nuevo inventario" : draft.has("Correction")
                ? "Continuar corrección" : "Continuar inventario", BLUE, this::startDraft);
        label("Inventarios", 19);
        // Each stored package gets a line with its branch, revision and state. Only ready packages
        // can be sent and only correction packages can be corrected.
        for (String id : store.ids()) {
            try {
                JSONObject entry = new JSONObject(store.load(id));
                JSONObject envelope = entry.getJSONObject("Envelope");
                String state = entry.optString("State");
                label(envelope.optString("Branch") + " · Revisión " + envelope.optInt("Revision")
                        + "\n" + stateLabel(entry), 16);
                if (state.equals("ready")) button("Enviar", BLUE, () -> send(id));
                if (state.equals("correction")) button("Corregir", BLUE, () -> startCorrection(id));
            } catch (Exception unreadable) {
                // A package whose JSON cannot be parsed is listed as unreadable, and the rest of
                // the list still renders.
                label("Inventario ilegible", 16);
            }
        }
        if (!offers.isEmpty()) label("Equipo nuevo por recibir", 19);
        for (JSONObject offer : offers) {
            button(offer.optString("model") + " · Serie " + offer.optString("serial"), GREY,
                    () -> receive(offer));
        }
        button("Buscar actualización", GREY, updates::checkManually);
        // Runs only on the transition into home, and only while the activity is resumed.
        if (!shown && resumed) updates.check();
    }

    private static String stateLabel(JSONObject entry) {
        // Any state other than the four listed shows an empty second line.
        switch (entry.optString("State")) {
            case "ready": return "Listo para enviar";
            case "sent": return "En revisión";
            case "approved": return "Aprobado";
            case "correction": return "Corrección solicitada: " + correctionLabel(entry.optString("Correction"));
            default: return "";
        }
    }

    private static String correctionLabel(String kind) {
        switch (kind) {
            case "branch": return "sucursal";
            case "signature": return "firma";
            case "handheldCount": return "cantidad de handhelds";
            case "scaleCount": return "cantidad de básculas";
            case "scannerCount": return "cantidad de escáneres";
            // Unknown correction kinds are shown as their raw text.
            default: return kind;
        }
    }

    /**
     * Asks the service for the review of every sent package and for the deliveries of every sent
     * or approved one. A failed call leaves that package as it was.
     */
    private void refresh() {
        // beginQuery returning false means this refresh does not run; the early return leaves
        // state untouched.
        if (!refresher.beginQuery()) return;
        // Packages are read on the UI thread before the worker starts, so the worker only touches
        // its own parsed copies.
        List<JSONObject> entries = new ArrayList<>();
        for (String id : store.ids()) {
            try {
                entries.add(new JSONObject(store.load(id)));
            } catch (Exception ignored) { }
        }
        new Thread(() -> {
            List<JSONObject> reviews = new ArrayList<>();
            List<JSONObject> found = new ArrayList<>();
            boolean failed = false;
            for (JSONObject entry : entries) {
                try {
                    JSONObject envelope = entry.getJSONObject("Envelope");
                    String inventory = envelope.getString("InventoryId");
                    String access = entry.getString("Access");
                    String state = entry.getString("State");
                    // Reviews are fetched only for sent packages. Delivery inboxes are fetched for
                    // both sent and approved packages.
                    if (state.equals("sent")) {
                        JSONObject review = RevisionService.read(inventory, envelope.getInt("Revision"), access);
                        // The local package Id is added so applyReview can find the stored entry
                        // that the review belongs to.
                        if (review != null) reviews.add(review.put("Id", envelope.getString("Id")));
                    }
                    if (state.equals("sent") || state.equals("approved")) {
                        JSONArray inbox = RevisionService.deliveryInbox(inventory, access);
                        for (int i = 0; i < inbox.length(); i++) {
                            // Each inbox item is extended with the inventory, access token,
                            // branch, GUN and employee number of its package, giving it the form
                            // EquipmentDeliveryActivity reads.
                            found.add(inbox.getJSONObject(i)
                                    .put("Inventory", inventory).put("Access", access)
                                    .put("branch", envelope.getString("Branch"))
                                    .put("Gun", envelope.getString("Gun"))
                                    .put("Employee", envelope.getString("GunEmployeeNumber")));
                        }
                    }
                } catch (Exception error) {
                    // An error ends the work for that package only, and the loop continues with
                    // the next one. Reviews or offers already collected for that package are kept.
                    failed = true;
                }
            }
            // An effectively final copy of the flag, so the UI lambda can capture it.
            boolean failure = failed;
            runOnUiThread(() -> {
                // Results that arrive after the activity is destroyed are dropped.
                if (isDestroyed()) return;
                for (JSONObject review : reviews) applyReview(review);
                // Offers are replaced, not merged, so the list holds exactly what this refresh
                // found.
                offers.clear();
                offers.addAll(found);
                // Read before endQuery, so the failure toast only appears for a refresh the user
                // visibly pulled.
                boolean pulled = refresher.isVisiblyRefreshing();
                refresher.endQuery();
                if (home) showHome();
                if (failure && pulled) {
                    Toast.makeText(this, "No se pudo actualizar. Revisa la conexión.", Toast.LENGTH_LONG).show();
                }
                // Runs after offers and reviews are applied, so a notice's target can be found
                // among them.
                openTarget();
            });
        }).start();
    }

    private void applyReview(JSONObject review) {
        try {
            String id = review.getString("Id");
            JSONObject entry = new JSONObject(store.load(id));
            // Statuses other than approved or correction leave the stored package unchanged.
            String status = review.optString("status");
            if (status.equals("approved")) {
                entry.put("State", "approved");
                store.save(id, entry.toString());
                // The approved package is no longer needed on the phone.
                Set<String> kept = references(id);
                store.removeAttachment("outbox/" + id + ".zip", kept);
                for (String photo : photos(entry.getJSONObject("Envelope").optJSONArray("Assets"))) {
                    store.removeAttachment(photo, kept);
                }
            } else if (status.equals("correction")) {
                // Stores the requested kind, which stateLabel shows and startCorrection turns into
                // a draft.
                entry.put("State", "correction").put("Correction", review.getString("correction"));
                store.save(id, entry.toString());
            }
        } catch (Exception error) {
            // A failure for one review is shown as a toast and does not stop the other reviews
            // from being applied.
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void openTarget() {
        String opened = target;
        // Cleared before use, so each notice opens at most once.
        target = null;
        if (opened == null) return;
        // The id is the text after the first colon.
        String id = opened.substring(opened.indexOf(':') + 1);
        if (opened.startsWith("delivery:")) {
            // Opens the offer with a matching id. If this refresh found no such offer, nothing
            // opens.
            for (JSONObject offer : offers) if (id.equals(offer.optString("id"))) receive(offer);
            return;
        }
        for (String packageId : store.ids()) {
            try {
                JSONObject entry = new JSONObject(store.load(packageId));
                JSONObject envelope = entry.getJSONObject("Envelope");
                // Review targets are matched by InventoryId, which every revision of an inventory
                // shares.
                if (!id.equals(envelope.getString("InventoryId"))) continue;
                // A requested correction opens directly. Any other state is shown in a dialog.
                if (entry.optString("State").equals("correction")) {
                    startCorrection(packageId);
                } else {
                    new AlertDialog.Builder(this).setTitle("Revisión del inventario")
                            .setMessage(envelope.optString("Branch") + " · Revisión "
                                    + envelope.optInt("Revision") + "\n" + stateLabel(entry))
                            .setPositiveButton("Aceptar", null).show();
                }
            } catch (Exception ignored) { }
        }
    }

    private void receive(JSONObject offer) {
        // A successful delivery comes back as DELIVERY and triggers a refresh.
        startActivityForResult(new Intent(this, EquipmentDeliveryActivity.class)
                .putExtra("Delivery", offer.toString()), DELIVERY);
    }

    private void send(String id) {
        try {
            JSONObject envelope = new JSONObject(store.load(id)).getJSONObject("Envelope");
            // UploadActivity returns the PackageId with RESULT_OK, and onActivityResult passes it
            // to sent.
            startActivityForResult(new Intent(this, UploadActivity.class)
                    .putExtra("PackageId", id).putExtra("Branch", envelope.getString("Branch")), SEND);
        } catch (Exception error) {
            showError(error.getMessage());
        }
    }

    private void sent(String id) {
        try {
            // The package becomes sent, so the next refresh asks for its review.
            JSONObject entry = new JSONObject(store.load(id)).put("State", "sent");
            store.save(id, entry.toString());
            // Device registration happens only when a notification registration is stored under
            // "registration" in these preferences.
            String registration = getSharedPreferences("revision_notifications", MODE_PRIVATE)
                    .getString("registration", null);
            if (registration != null) {
                String inventory = entry.getJSONObject("Envelope").getString("InventoryId");
                String access = entry.getString("Access");
                new Thread(() -> {
                    try {
                        // The network call runs off the UI thread. A failure only shows a toast
                        // and leaves the package sent.
                        RevisionService.registerDevice(inventory, access, registration);
                    } catch (Exception error) {
                        runOnUiThread(() -> Toast.makeText(this, "No se pudo registrar el teléfono para avisos.",
                                Toast.LENGTH_LONG).show());
                    }
                }).start();
            }
        } catch (Exception error) {
            showError(error.getMessage());
        }
        // Home is re-rendered whether or not marking the package failed.
        showHome();
    }

    /** Paths that the draft and every package except the one named still use. */
    private Set<String> references(String except) {
        Set<String> kept = new HashSet<>();
        for (String id : store.ids()) {
            if (id.equals(except)) continue;
            // The zip path is kept for every other package, whether or not the file exists.
            kept.add("outbox/" + id + ".zip");
            try {
                kept.addAll(photos(new JSONObject(store.load(id)).getJSONObject("Envelope").optJSONArray("Assets")));
            } catch (Exception ignored) { }
        }
        if (draft != null) {
            kept.addAll(photos(envelope().optJSONArray("Assets")));
            // When there is no Pending, the array holds a null entry, and photos skips it.
            kept.addAll(photos(new JSONArray().put(draft.optJSONObject("Pending"))));
        }
        return kept;
    }

    private static List<String> photos(JSONArray assets) {
        List<String> paths = new ArrayList<>();
        // Null arrays, non-object entries and entries without Photos are all skipped.
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            JSONArray names = asset == null ? null : asset.optJSONArray("Photos");
            for (int j = 0; names != null && j < names.length(); j++) {
                // Empty names are unfilled photo slots and are left out. Example: ["",
                // "photos/a.jpg"] gives just "photos/a.jpg".
                if (!names.optString(j).isEmpty()) paths.add(names.optString(j));
            }
        }
        return paths;
    }

    // ---- Draft ----

    private void startDraft() {
        // An existing draft is resumed as it is.
        if (draft == null) {
            try {
                String token = RevisionService.token();
                JSONObject counts = new JSONObject();
                // -1 marks each category as not yet declared. showStage shows it as an empty
                // field.
                for (String type : StagePlan.TYPES) counts.put(type, -1);
                JSONObject envelope = new JSONObject()
                        .put("Id", UUID.randomUUID().toString())
                        .put("InventoryId", UUID.randomUUID().toString())
                        .put("Revision", 1)
                        .put("PackageVersion", 9)
                        .put("Branch", "").put("Gun", "").put("GunEmployeeNumber", "")
                        .put("AccessHash", RevisionService.hash(token))
                        .put("CategoryCounts", counts)
                        .put("Assets", new JSONArray());
                draft = new JSONObject().put("Envelope", envelope).put("Access", token)
                        .put("Step", "identity").put("Stage", 0)
                        .put("Confirmed", new JSONArray().put(false).put(false).put(false));
                save();
            } catch (Exception error) {
                // If any step fails, no half-built draft is kept.
                draft = null;
                showError(error.getMessage());
                return;
            }
        }
        showDraft();
    }

    /** A correction copies the envelope with a new Id and the next revision. */
    private void startCorrection(String id) {
        // Only one draft may exist at a time, so a correction waits until the current draft is
        // finished.
        if (draft != null) {
            showError("Termina primero el inventario en curso.");
            return;
        }
        try {
            JSONObject entry = new JSONObject(store.load(id));
            String kind = entry.getString("Correction");
            // The kind's position in CORRECTIONS decides where the draft opens.
            int index = Arrays.asList(CORRECTIONS).indexOf(kind);
            if (index < 0) throw new IOException("Corrección no reconocida.");
            JSONObject envelope = entry.getJSONObject("Envelope");
            // The envelope comes from the freshly parsed entry, so changing it does not alter the
            // stored package until prepare saves the new one.
            envelope.put("Id", UUID.randomUUID().toString()).put("Revision", envelope.getInt("Revision") + 1);
            draft = new JSONObject().put("Envelope", envelope).put("Access", entry.getString("Access"))
                    .put("Correction", kind).put("Previous", id)
                    .put("Step", index < 3 ? "stage" : index == 3 ? "identity" : "sign")
                    .put("Stage", Math.min(index, 2))
                    .put("Confirmed", new JSONArray().put(index != 0).put(index != 1).put(index != 2));
            save();
        } catch (Exception error) {
            draft = null;
            showError(error.getMessage());
            return;
        }
        showDraft();
    }

    /**
     * A write failure is reported, and the draft stays in memory as it is.
     */
    private void save() {
        try {
            store.saveCurrent(draft.toString());
        } catch (IOException error) {
            showError(error.getMessage());
        }
    }

    private JSONObject envelope() {
        // Returns the live envelope object, so edits made through it change the draft directly.
        return draft.optJSONObject("Envelope");
    }

    private void showDraft() {
        switch (draft.optString("Step")) {
            case "stage": showStage(); break;
            case "asset": showAsset(); break;
            case "sign": showSign(); break;
            // Any unknown or missing Step falls back to the identity form.
            default: showIdentity();
        }
    }

    /**
     * Saves the new position before rendering, so a restart resumes on the same screen.
     */
    private void step(String step, int stage) {
        try {
            draft.put("Step", step).put("Stage", stage);
        } catch (Exception ignored) { }
        save();
        showDraft();
    }

    @Override public void onBackPressed() {
        if (home) {
            super.onBackPressed();
            return;
        }
        // Back is ignored while a photo or package is being prepared.
        if (busy) return;
        int stage = draft.optInt("Stage");
        String step = draft.optString("Step");
        // A correction covers a single screen, so back returns home, except from the asset form,
        // which goes back to its stage. For a new inventory, back steps from asset to stage, from
        // sign to stage 2, from each stage to the one before, from stage 0 to identity, and from
        // identity to home. The draft stays saved in every case.
        if (draft.has("Correction") && !step.equals("asset")) showHome();
        else if (step.equals("asset")) step("stage", stage);
        else if (step.equals("sign")) step("stage", 2);
        else if (step.equals("stage") && stage > 0) step("stage", stage - 1);
        else if (step.equals("stage")) step("identity", 0);
        else showHome();
    }

    private void showIdentity() {
        boolean correction = draft.has("Correction");
        screen(correction ? "Corregir sucursal" : "Datos del inventario");
        JSONObject envelope = envelope();
        EditText branch = field("Sucursal", envelope.optString("Branch"), InputType.TYPE_CLASS_TEXT);
        EditText gun = field("Nombre completo del GUN", envelope.optString("Gun"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText employee = field("Número de colaborador", envelope.optString("GunEmployeeNumber"),
                InputType.TYPE_CLASS_NUMBER);
        // A branch correction changes the branch alone.
        gun.setEnabled(!correction);
        employee.setEnabled(!correction);
        button(correction ? "Preparar corrección" : "Continuar", BLUE, () -> {
            String[] values = {branch.getText().toString().trim(), gun.getText().toString().trim(),
                    employee.getText().toString().trim()};
            // All three fields are required even in a correction, where GUN and employee number
            // come prefilled from the envelope.
            if (values[0].isEmpty() || values[1].isEmpty() || values[2].isEmpty()) {
                showError("Escribe la sucursal, el nombre completo del GUN y el número de colaborador.");
                return;
            }
            try {
                envelope.put("Branch", values[0]).put("Gun", values[1]).put("GunEmployeeNumber", values[2]);
            } catch (Exception ignored) { }
            // A branch correction needs no other screen and goes straight to building the package,
            // without a signature.
            if (correction) {
                save();
                prepare(null);
            } else {
                step("stage", 0);
            }
        });
    }

    private int registered(int stage, boolean other) {
        JSONArray assets = envelope().optJSONArray("Assets");
        int count = 0;
        for (int i = 0; i < assets.length(); i++) {
            // Counts assets whose type maps to this stage when other is false, and assets of the
            // other stages when other is true. Example: with other true, stage 1 counts every
            // asset that is not of stage 1's type.
            if ((StagePlan.stageFor(assets.optJSONObject(i).optString("Type")) == stage) != other) count++;
        }
        return count;
    }

    private void showStage() {
        int stage = draft.optInt("Stage");
        // The type for the stage comes from StagePlan, both to read the declared count and to list
        // this stage's assets.
        String type = StagePlan.TYPES[StagePlan.typeIndex(stage)];
        screen("Etapa " + (stage + 1) + " de 3 · " + StageCopy.singular(stage));
        label(StageCopy.question(stage), 18);
        label(StageCopy.instruction(stage), 14);
        JSONObject counts = envelope().optJSONObject("CategoryCounts");
        // A missing or -1 count leaves the field empty.
        int declared = counts.optInt(type, -1);
        EditText total = field("Total", declared < 0 ? "" : String.valueOf(declared), InputType.TYPE_CLASS_NUMBER);
        CheckBox confirmed = check("Confirmo que el total es correcto y acepto que Auditoría lo revise.",
                draft.optJSONArray("Confirmed").optBoolean(stage));
        // Counted once when the screen is built. Removing an asset rebuilds the screen, which
        // recounts.
        int count = registered(stage, false);
        Button action = button(StageCopy.action(stage, declared, count), BLUE, () -> {
            // Empty or non-numeric input becomes -1 and is left for validateCount to reject.
            int requested = number(total);
            try {
                // validateCount checks the total against this stage's and the other stages'
                // registered assets. Its exception message is shown as the error.
                StagePlan.validateCount(requested, count, registered(stage, true));
                // The total and checkbox are saved before branching, so they survive even when a
                // later check throws.
                counts.put(type, requested);
                draft.getJSONArray("Confirmed").put(stage, confirmed.isChecked());
                save();
                // Fewer registered assets than declared opens a new asset form. Without the
                // confirmation box, requireComplete is consulted first, and if it throws, the
                // message is shown and the form does not open.
                if (count < requested) {
                    if (!confirmed.isChecked()) StagePlan.requireComplete(requested, count, false);
                    // The new Pending asset gets two empty photo slots, for equipment and serial,
                    // and an empty map of capture times.
                    draft.put("Pending", new JSONObject().put("Photos", new JSONArray().put("").put(""))
                            .put("PhotoCaptureTimes", new JSONObject()));
                    step("asset", stage);
                    return;
                }
                // When enough assets are registered, requireComplete decides from the checkbox
                // whether the stage may be closed.
                StagePlan.requireComplete(requested, count, confirmed.isChecked());
            } catch (Exception error) {
                showError(error.getMessage());
                return;
            }
            // A correction prepares its package after its single stage. A new inventory moves to
            // the next stage, or to the signature after stage 2.
            if (draft.has("Correction")) prepare(null);
            else if (stage < 2) step("stage", stage + 1);
            else step("sign", 2);
        });
        total.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) {
                // The button text follows the typed total, while the registered count stays the
                // one taken when the screen was built.
                action.setText(StageCopy.action(stage, number(total), count));
            }
        });
        JSONArray assets = envelope().optJSONArray("Assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            // Only assets of this stage's type are listed, each with a button to remove it.
            if (!type.equals(asset.optString("Type"))) continue;
            label(asset.optString("Model") + " · Serie " + asset.optString("Serial"), 15);
            button("Retirar", GREY, () -> removeAsset(asset));
        }
    }

    private static int number(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException empty) {
            return -1;
        }
    }

    private void removeAsset(JSONObject asset) {
        JSONArray assets = envelope().optJSONArray("Assets");
        // Assets are matched by object identity, so only the exact object shown on screen is
        // removed.
        for (int i = 0; i < assets.length(); i++) if (assets.optJSONObject(i) == asset) assets.remove(i);
        // The removal is saved before its photos are deleted, so the stored draft never lists a
        // file that is already gone.
        save();
        free(photos(new JSONArray().put(asset)));
        showStage();
    }

    /** Frees photos that the draft no longer holds, unless a package still uses them. */
    private void free(List<String> paths) {
        try {
            // Everything the draft and any stored package still lists is kept.
            Set<String> kept = references(null);
            for (String path : paths) store.removeAttachment(path, kept);
        } catch (IOException error) {
            showError(error.getMessage());
        }
    }

    // ---- Asset ----

    private void showAsset() {
        int stage = draft.optInt("Stage");
        JSONObject pending = draft.optJSONObject("Pending");
        screen("Registrar " + StageCopy.singular(stage));
        label("Modelo", 17);
        RadioGroup models = new RadioGroup(this);
        page.addView(models);
        String chosen = pending.optString("Model");
        boolean listed = false;
        for (String[] item : CATALOG) {
            // Only the catalog models of the current stage are offered.
            if (Integer.parseInt(item[0]) != stage) continue;
            RadioButton option = new RadioButton(this);
            option.setText(item[1]);
            // The tag carries the model name that keep reads back for a catalog choice.
            option.setTag(item[1]);
            models.addView(option);
            models.addView(new CatalogPhoto(this, "catalog/" + item[2] + ".png", item[2], true, 1f));
            // A saved catalog model is selected again. Otherwise listed stays false and the text
            // field receives the value.
            if (item[1].equals(chosen)) {
                models.check(option.getId());
                listed = true;
            }
        }
        RadioButton other = new RadioButton(this);
        other.setText("Otro modelo");
        models.addView(other);
        // The free-text field is filled only with a model that is not in the catalog.
        EditText typed = field("Modelo (si no está en la lista)", listed ? "" : chosen, InputType.TYPE_CLASS_TEXT);
        if (!listed && !chosen.isEmpty()) models.check(other.getId());
        // Typing a model selects "Otro modelo", so keep reads the text field.
        typed.setOnFocusChangeListener((view, focused) -> { if (focused) models.check(other.getId()); });
        EditText serial = field("Número de serie", pending.optString("Serial"), InputType.TYPE_CLASS_TEXT);
        label("¿Funciona?", 17);
        RadioGroup works = new RadioGroup(this);
        works.setOrientation(LinearLayout.HORIZONTAL);
        page.addView(works);
        for (String answer : new String[]{"Sí", "No"}) {
            RadioButton option = new RadioButton(this);
            option.setText(answer);
            works.addView(option);
            // The saved condition is matched by its text, "Sí" or "No".
            if (answer.equals(pending.optString("Condition"))) works.check(option.getId());
        }
        EditText notes = field("Observaciones", pending.optString("Notes"), InputType.TYPE_CLASS_TEXT);
        // Copies the form into Pending and saves it. It runs before each camera launch, so the
        // typed values come back when the form is rebuilt after the photo.
        Runnable keep = () -> {
            // With nothing checked the id is -1, findViewById returns null, and the field is
            // stored as empty.
            View model = models.findViewById(models.getCheckedRadioButtonId());
            View answer = works.findViewById(works.getCheckedRadioButtonId());
            try {
                pending.put("Model", model == null ? "" : model == other
                                ? typed.getText().toString().trim() : (String) model.getTag())
                        .put("Serial", serial.getText().toString().trim())
                        .put("Condition", answer == null ? "" : ((RadioButton) answer).getText().toString())
                        .put("Notes", notes.getText().toString().trim());
            } catch (Exception ignored) { }
            save();
        };
        JSONArray photos = pending.optJSONArray("Photos");
        String[] names = {"Foto del equipo", "Foto de la serie"};
        for (int index = 0; index < 2; index++) {
            int item = index;
            // A filled slot shows "Correcta" on a green button.
            button(photos.optString(index).isEmpty() ? names[index] : names[index] + " · Correcta",
                    photos.optString(index).isEmpty() ? GREY : 0xff26724f, () -> {
                        keep.run();
                        launchCamera(item);
                    });
        }
        if (photos.length() > 2) label("Fotos de daño: " + (photos.length() - 2), 14);
        button("Agregar foto de daño", GREY, () -> {
            keep.run();
            // The damage photo goes at the current end of the array. Example: with two slots
            // filled, the length is 2, so slot 2 is appended.
            launchCamera(photos.length());
        });
        button("Guardar equipo", BLUE, () -> {
            keep.run();
            // Model, serial, condition and both required photos must be present before the asset
            // is stored.
            if (pending.optString("Model").isEmpty() || pending.optString("Serial").isEmpty()
                    || pending.optString("Condition").isEmpty()
                    || photos.optString(0).isEmpty() || photos.optString(1).isEmpty()) {
                showError("Indica el modelo, la serie y si funciona, y toma las fotos del equipo y de la serie.");
                return;
            }
            try {
                // A copy of Pending, with a new Id and the stage's type, is added to Assets, so
                // later edits to the form object cannot reach it.
                envelope().getJSONArray("Assets").put(new JSONObject(pending.toString())
                        .put("Id", UUID.randomUUID().toString()).put("Type", StagePlan.TYPES[stage]));
                draft.remove("Pending");
            } catch (Exception ignored) { }
            // step saves the draft without Pending and returns to the stage.
            step("stage", stage);
        });
        button("Cancelar", GREY, () -> {
            // Cancelling drops the form and deletes its photos unless something else still lists
            // them.
            draft.remove("Pending");
            save();
            free(photos(new JSONArray().put(pending)));
            step("stage", stage);
        });
    }

    private void launchCamera(int index) {
        // No new capture while a previous photo is still being stamped.
        if (busy) return;
        File directory = new File(getCacheDir(), "camera");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            showError("No se pudo abrir la cámara.");
            return;
        }
        // Slot and file name are recorded before launch, because photo relies on them when the
        // result arrives.
        slot = index;
        cameraFile = UUID.randomUUID() + ".jpg";
        try {
            startActivityForResult(EquipmentDeliveryActivity.camera(cameraFile), CAMERA);
        } catch (Exception ignored) {
            // If the camera cannot start, cameraFile is cleared, so no result is later treated as
            // a capture.
            cameraFile = null;
            showError("No se pudo abrir la cámara.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == AppUpdates.INSTALL_PERMISSION) updates.resumeAfterPermission();
        else if (request == AppUpdates.INSTALL_CONFIRM) updates.resumeAfterInstaller();
        else if (request == SEND && result == RESULT_OK && data != null) sent(data.getStringExtra("PackageId"));
        else if (request == DELIVERY && result == RESULT_OK) refresh();
        else if (request == CAMERA && cameraFile != null) photo(result);
    }

    /** Stamps the camera's photo as EquipmentDeliveryActivity does and puts it in its slot. */
    private void photo(int result) {
        File source = new File(getCacheDir(), "camera/" + cameraFile);
        // Cleared at once, so a repeated result for the same capture is ignored.
        cameraFile = null;
        JSONObject pending = draft == null ? null : draft.optJSONObject("Pending");
        // A cancelled capture, a missing form or an empty file just deletes the temporary file.
        if (result != RESULT_OK || pending == null || !source.isFile() || source.length() == 0) {
            source.delete();
            return;
        }
        // The capture time is taken now, before the location lookup, which may take a while.
        String captured = EquipmentDeliveryActivity.timestamp();
        // Copied because slot can change before the worker finishes.
        int targetSlot = slot;
        String branch = envelope().optString("Branch");
        // Marks the activity busy, blocking the camera, back and prepare until the photo is
        // stored.
        setBusy(true, "Preparando fotografía…");
        // The location callback starts a thread that stamps the photo. The returned canceller is
        // kept so onPause can stop the lookup.
        stopLocation = PhotoLocation.obtain(this, location -> new Thread(() -> {
            String relative = "photos/" + UUID.randomUUID() + ".jpg";
            try {
                // The stamped copy is written under the files directory at a new relative path,
                // with branch, serial, model, time and location.
                CaptureImage.stamp(source, new File(getFilesDir(), relative), branch,
                        pending.optString("Serial"), captured, location, pending.optString("Model"));
                runOnUiThread(() -> {
                    try {
                        // Writes into the Pending object captured when the result arrived.
                        JSONArray photos = pending.getJSONArray("Photos");
                        String previous = photos.optString(targetSlot);
                        photos.put(targetSlot, relative);
                        // The capture time is keyed by the new path, and the replaced photo's
                        // entry is removed.
                        pending.getJSONObject("PhotoCaptureTimes").put(relative, captured).remove(previous);
                        save();
                        // The replaced photo is deleted only after the draft is saved, and only if
                        // nothing else still lists it.
                        if (!previous.isEmpty()) free(Collections.singletonList(previous));
                    } catch (Exception ignored) { }
                    setBusy(false, "");
                    // Redraws the form only if the user is still on the asset step.
                    if (!isDestroyed() && "asset".equals(draft.optString("Step"))) showAsset();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setBusy(false, "");
                    showError("No se pudo guardar la fotografía.");
                });
            } finally {
                // The temporary camera file is deleted whether or not stamping succeeded.
                source.delete();
            }
        }).start());
    }

    // ---- Signature and package ----

    private void showSign() {
        screen(draft.has("Correction") ? "Nueva firma del GUN" : "Firma del GUN");
        JSONObject counts = envelope().optJSONObject("CategoryCounts");
        // Shows the declared totals read under the category keys Handheld, Báscula and Escáner.
        label("Handhelds: " + counts.optInt("Handheld") + "    Básculas: " + counts.optInt("Báscula")
                + "    Escáneres: " + counts.optInt("Escáner"), 15);
        label("Firma en el recuadro para cerrar el inventario.", 15);
        SignatureView signature = new SignatureView(this);
        // Full width (-1) and 180 dp high.
        page.addView(signature, new LinearLayout.LayoutParams(-1, dp(180)));
        button("Limpiar firma", GREY, () -> { if (!busy) signature.clear(); });
        Button sign = button("Firmar y preparar envío", BLUE, () -> {
            if (!busy && signature.hasSignature()) prepare(signature.bitmap());
        });
        // Signing stays disabled until something is drawn, and the listener keeps the button in
        // step with the pad.
        sign.setEnabled(false);
        signature.setOnSignatureChanged(() -> sign.setEnabled(signature.hasSignature()));
    }

    /**
     * Builds the package on a worker thread: a new inventory with ReportWriter.create, a
     * correction with ReportWriter.createCorrection from the previous zip. A failure keeps the
     * draft.
     */
    private void prepare(Bitmap signature) {
        if (busy) return;
        setBusy(true, "Preparando el paquete…");
        // A null kind means a new inventory, and a non-null kind means a correction of the
        // Previous package.
        String kind = draft.optString("Correction", null);
        String previous = draft.optString("Previous", null);
        String access = draft.optString("Access");
        // The envelope is serialised on the UI thread, so the worker builds from its own copy and
        // a failure leaves the draft untouched.
        String text = envelope().toString();
        new Thread(() -> {
            try {
                JSONObject envelope = new JSONObject(text);
                envelope.put("SubmittedAt", EquipmentDeliveryActivity.timestamp());
                if (kind == null) {
                    // A new inventory is signed at the submit time. A correction keeps whatever
                    // SignedAtDevice its copied envelope holds.
                    envelope.put("SignedAtDevice", envelope.getString("SubmittedAt"));
                    ReportWriter.create(this, envelope, signature);
                } else {
                    ReportWriter.createCorrection(this, envelope,
                            new File(getFilesDir(), "outbox/" + previous + ".zip"), kind, signature);
                }
                String id = envelope.getString("Id");
                // The package is stored as ready with the same access token as the draft.
                store.save(id, new JSONObject().put("Envelope", envelope).put("Access", access)
                        .put("State", "ready").toString());
                // The previous revision is removed, so only the new one is listed.
                if (previous != null) store.remove(previous);
                store.removeCurrent();
                runOnUiThread(() -> {
                    // draft is cleared before free runs, so references no longer protects the
                    // draft's own paths.
                    draft = null;
                    // The PDFs are inside the zip now; the previous zip is replaced by the new one.
                    List<String> done = new ArrayList<>();
                    done.add("outbox/" + id + ".pdf");
                    JSONArray assets = envelope.optJSONArray("Assets");
                    // The PDFs to delete are the package's own PDF plus one per asset Id.
                    for (int i = 0; i < assets.length(); i++) done.add("outbox/" + assets.optJSONObject(i).optString("Id") + ".pdf");
                    if (previous != null) done.add("outbox/" + previous + ".zip");
                    // Temporary PDFs and the previous zip are deleted unless another package still
                    // lists them.
                    free(done);
                    setBusy(false, "");
                    showHome();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setBusy(false, "");
                    showError(error.getMessage() == null ? "No se pudo preparar el paquete." : error.getMessage());
                });
            } finally {
                // The signature bitmap is recycled whether or not the package was built.
                if (signature != null) signature.recycle();
            }
        }).start();
    }
}
