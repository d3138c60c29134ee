/*
 * Renders inventory delivery reports ("responsivas") as PDF files and bundles them into a zip
 * package in the app's outbox folder. ReportWriter is the drawing surface that ResponsivaLayout
 * and EvidenceLayout drive: they call start, then the drawing methods, then end for each page.
 * Photo bitmaps decoded for a page are held until the whole document is written. create renders
 * one PDF with photos per asset, plus a summary PDF without photos. packageInventory then zips the
 * envelope JSON, the summary, the signature, each asset PDF and its photos, and a SHA-256 list.
 * createCorrection builds a new package from a previous zip, rendering only assets that zip lacks.
 */
package com.garvotor.inventario.gun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance renders one PDF: writePdf creates it, passes it to the layouts, writes the
 * document and releases its bitmaps in a finally block.
 */
public final class ReportWriter implements EvidenceLayout.Surface {
    private final PdfDocument document = new PdfDocument();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Every scaled photo drawn into the document is kept here and recycled only after writePdf has
     * closed the document.
     */
    private final List<Bitmap> evidenceImages = new ArrayList<>();
    private final Bitmap logo;
    private final Bitmap signature;
    /**
     * Page and canvas hold the page currently open between start and end; end sets page to null,
     * which tells writePdf's cleanup whether a page is still unfinished.
     */
    private PdfDocument.Page page;
    private Canvas canvas;
    /**
     * Incremented before each page is created, so the first page is 1; it also supplies the footer
     * number.
     */
    private int pageCount;

    /**
     * Loads the logo asset once per report and fails with an IOException when it cannot be
     * decoded; the signature bitmap is only referenced and is never recycled here.
     */
    private ReportWriter(Context context, Bitmap signature) throws Exception {
        this.signature = signature;
        try (InputStream input = context.getAssets().open("logo.png")) {
            Bitmap sourceLogo = BitmapFactory.decodeStream(input);
            if (sourceLogo == null) throw new IOException("No se pudo leer el logotipo.");
            // Crop the logo band out of the asset and scale it to the header size.
            Bitmap cropped = Bitmap.createBitmap(sourceLogo, 45, 300, 1795, 215);
            logo = Bitmap.createScaledBitmap(cropped, 690, 83, true);
            // createBitmap and createScaledBitmap can return their input unchanged, so an
            // intermediate is recycled only when it is a separate object from the bitmap that is
            // kept.
            if (cropped != sourceLogo && cropped != logo) cropped.recycle();
            if (sourceLogo != logo) sourceLogo.recycle();
        }
    }

    /**
     * The Paint is shared by every drawing call, so each call resets size, typeface, color and
     * fill style instead of relying on a previous call's settings.
     */
    private void style(float size, boolean bold, int color) {
        ink.setTextSize(size);
        ink.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        ink.setColor(color);
        ink.setStyle(Paint.Style.FILL);
    }

    /**
     * Measures with the same typeface and size that text() uses, so widths computed by the layouts
     * match the drawn text; the color has no effect on the width.
     */
    @Override public float measure(String text, float size, boolean bold) {
        style(size, bold, 0xff172b42);
        return ink.measureText(text);
    }

    @Override public void start() {
        // 612 x 792 points is a US Letter page at 72 points per inch.
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(612, 792, ++pageCount).create();
        page = document.startPage(info);
        canvas = page.getCanvas();
        canvas.drawColor(Color.WHITE);
    }

    /**
     * The footer shows the running page number at a fixed position near the bottom right; the
     * pages argument is not used for it.
     */
    @Override public void end(int pages) {
        text("Página " + pageCount, 520, 775, 8, false, 0xff52657b);
        document.finishPage(page);
        page = null;
    }

    /**
     * As with Canvas.drawText, y is the text baseline, not the top edge.
     */
    @Override public void text(String value, float x, float y, float size, boolean bold, int color) {
        style(size, bold, color);
        canvas.drawText(value, x, y, ink);
    }

    @Override public void line(float startX, float top, float endX, float bottom, int color) {
        style(10, false, color);
        ink.setStrokeWidth(0.65f);
        canvas.drawLine(startX, top, endX, bottom, ink);
    }

    /**
     * Draws a filled rounded rectangle with 6-point corner radii in the given color.
     */
    @Override public void box(float x, float top, float width, float height, int color) {
        style(10, false, color);
        canvas.drawRoundRect(new RectF(x, top, x + width, top + height), 6, 6, ink);
    }

    @Override public void logo(float x, float top, float width, float height) {
        // A null source rectangle stretches the whole bitmap into the target rectangle, so the
        // caller's width and height decide the aspect ratio.
        canvas.drawBitmap(logo, null, new RectF(x, top, x + width, top + height), null);
    }

    @Override public void signature(float x, float top, float width, float height) {
        canvas.drawBitmap(signature, null, new RectF(x, top, x + width, top + height), null);
    }

    /**
     * Decodes twice: first only the dimensions, then a subsampled bitmap scaled to about 180 dpi
     * at its printed size, which keeps memory and PDF size bounded.
     */
    @Override public void photo(String path, float x, float top, float width, float height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("No se pudo incorporar una fotografía al PDF.");
        }
        // fit returns {left, top, width, height} in points; the bitmap is drawn into exactly that
        // rectangle below.
        float[] drawBounds = EvidenceLayout.fit(bounds.outWidth, bounds.outHeight, x, top, width, height);
        // Target pixel size for about 180 dpi at the printed size (72 points per inch).
        int target = Math.max(1, Math.round(Math.max(drawBounds[2], drawBounds[3]) * 180f / 72f));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving still reaches the target (integer
        // division). A 4000 x 3000 photo with target 600: 2000 >= 600 gives 2, 1000 >= 600 gives
        // 4, and 500 < 600 stops, so it is decoded at about 1000 x 750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) throw new IllegalArgumentException("La fotografía no está disponible.");
        // Only shrinks, never enlarges; continuing the example, 600 / 1000 = 0.6 gives a 600 x 450
        // bitmap.
        float scale = Math.min(1, target / (float) Math.max(source.getWidth(), source.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(
                source,
                Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)),
                true
        );
        if (scaled != source) source.recycle();
        evidenceImages.add(scaled);
        canvas.drawBitmap(scaled, null, new RectF(drawBounds[0], drawBounds[1], drawBounds[0]
                + drawBounds[2], drawBounds[1] + drawBounds[3]), null);
    }

    /**
     * Flattens envelope and asset fields into one map for the layouts; optString turns absent keys
     * into empty strings, so the layouts never get null for these keys.
     */
    private static Map<String, String> data(JSONObject envelope, JSONObject asset) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String key : new String[]{"Gun", "GunEmployeeNumber", "Branch", "SignedAtDevice", "DeliveryReceipt"}) values.put(key, envelope.optString(key));
        for (String key : new String[]{"Type", "Model", "Serial", "Condition", "Notes", "UnsignedDocument"}) values.put(key, asset.optString(key));
        String model = asset.optString("Model");
        // Brand fallback from the model prefix, for example "DS2208" gives "Zebra"; an empty
        // model, as for the empty-inventory page, gives "No identificada".
        String brand = model.startsWith("Torrey") ? "Torrey" : model.startsWith("Symbol") ? "Symbol"
                : model.startsWith("Zebra") || model.startsWith("DS22") ? "Zebra" : "No identificada";
        // An explicit "Brand" on the asset wins; the derived value is used only when the key is
        // absent.
        values.put("Brand", asset.optString("Brand", brand));
        return values;
    }

    /**
     * Renders the given assets into outbox/name: an empty array produces a single empty-inventory
     * layout, otherwise each asset gets its layout followed, when includeEvidence is set, by its
     * photo pages.
     */
    private static File writePdf(Context context, JSONObject envelope, JSONArray assets, Bitmap signature,
                                 String name, boolean includeEvidence) throws Exception {
        File folder = new File(context.getFilesDir(), "outbox");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta de envío.");
        }
        File output = new File(folder, name);
        File partial = new File(output.getPath() + ".partial");
        ReportWriter report = new ReportWriter(context, signature);
        try {
            ResponsivaLayout layout = new ResponsivaLayout(report);
            // data reads only optString on the empty asset, so all asset fields come out empty and
            // the brand falls back to "No identificada".
            if (assets.length() == 0) layout.emptyInventory(data(envelope, new JSONObject()));
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                Map<String, String> values = data(envelope, asset);
                layout.asset(values);
                if (includeEvidence) {
                    List<String> photos = new ArrayList<>();
                    Map<String, String> times = new HashMap<>();
                    JSONArray names = asset.getJSONArray("Photos");
                    for (int index = 0; index < names.length(); index++) {
                        String value = names.getString(index);
                        // Only references of the form photos/<hex or dashes>.jpg are accepted, so
                        // the path built below always stays inside the app's photos folder.
                        if (!value.matches("photos/[a-fA-F0-9-]+\\.jpg")) {
                            throw new IOException("Referencia de fotografía no válida.");
                        }
                        String path = new File(context.getFilesDir(), value).getPath();
                        photos.add(path);
                        // Capture times are looked up by the relative reference but keyed by the
                        // absolute path the layout receives; a missing time throws a JSONException
                        // and aborts the PDF.
                        times.put(path, asset.getJSONObject("PhotoCaptureTimes").getString(value));
                    }
                    new EvidenceLayout(report).draw(values, photos, times);
                }
            }
            try (FileOutputStream stream = new FileOutputStream(partial)) {
                report.document.writeTo(stream);
                // Syncs the file to storage before the rename below, so the final name only ever
                // points at a fully written PDF.
                stream.getFD().sync();
            }
        } finally {
            // Runs on success and on failure: a page left open by an exception is finished before
            // close, and photo bitmaps and the logo are freed only after the document no longer
            // needs them.
            if (report.page != null) report.document.finishPage(report.page);
            report.document.close();
            for (Bitmap image : report.evidenceImages) image.recycle();
            if (report.logo != null) report.logo.recycle();
        }
        // 50331648 bytes is 48 x 1024 x 1024, the 48 MB named in the message; the check runs on
        // the complete file before it replaces any earlier copy.
        if (partial.length() > 50331648L) {
            throw new IOException("La responsiva con sus fotografías supera el tamaño permitido (48 MB).");
        }
        // An existing output is deleted first because renameTo does not reliably overwrite an
        // existing file on every platform.
        if (output.exists() && !output.delete()) throw new IOException("No se pudo actualizar la copia del PDF.");
        if (!partial.renameTo(output)) throw new IOException("No se pudo guardar la responsiva.");
        return output;
    }

    /**
     * Copies the stream into a new zip entry while hashing the same bytes, then records the
     * lowercase hex SHA-256 under the entry name; the caller closes the input.
     */
    private static void add(ZipOutputStream zip, String name, InputStream input, JSONObject checks) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        zip.putNextEntry(new ZipEntry(name));
        byte[] buffer = new byte[16_384];
        for (int read; (read = input.read(buffer)) != -1;) {
            zip.write(buffer, 0, read);
            digest.update(buffer, 0, read);
        }
        zip.closeEntry();
        checks.put(name, hex(digest.digest()));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // The & 0xff keeps negative bytes from sign-extending, so each byte becomes exactly two
        // digits and a SHA-256 yields 64 characters.
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }

    static File createDeliveryReceipt(Context context, JSONObject envelope, JSONObject asset,
                                      Bitmap signature) throws Exception {
        // Parsing as a UUID rejects any Id that is not a UUID with an IllegalArgumentException and
        // reprints it in canonical lowercase, so the file name cannot contain path separators.
        String deliveryId = UUID.fromString(envelope.getString("Id")).toString();
        return writePdf(context, envelope, new JSONArray().put(asset), signature,
                "entrega-" + deliveryId + ".pdf", true);
    }

    public static File create(Context context, JSONObject envelope, Bitmap signature) throws Exception {
        // The envelope is changed in place, here and with each asset's Responsibility, before
        // packageInventory serializes it, so these values appear in envio.json.
        envelope.put("DocumentsIncludePhotos", true);
        JSONArray assets = envelope.getJSONArray("Assets");
        if (assets.length() > 250) throw new IOException("El envío no puede superar 250 equipos.");
        // For package version 9 and later, each of the first three StagePlan types is counted and
        // checked against CategoryCounts, and the three totals must add up to the full list, so an
        // asset of any other type fails.
        if (envelope.optInt("PackageVersion", 0) >= 9) {
            JSONObject counts = envelope.getJSONObject("CategoryCounts");
            int selected = 0;
            for (int t = 0; t < 3; t++) {
                String type = StagePlan.TYPES[t];
                int actual = 0;
                for (int i = 0; i < assets.length(); i++) {
                    if (assets.getJSONObject(i).getString("Type").equals(type)) actual++;
                }
                StagePlan.requireComplete(counts.getInt(type), actual, true);
                selected += actual;
            }
            if (selected != assets.length()) throw new IOException("Hay equipos fuera de las tres categorías.");
        } else if (assets.length() == 0) {
            throw new IOException("Faltan equipos.");
        }
        if (envelope.optString("GunEmployeeNumber").isEmpty()) {
            throw new IOException("Falta el número de colaborador del GUN.");
        }
        List<File> pdfs = new ArrayList<>();
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            String assetId = asset.getString("Id");
            String pdfName = assetId + ".pdf";
            asset.put("Responsibility", "responsivas/" + pdfName);
            // Per-asset PDFs include photos; the summary below is rendered without them.
            pdfs.add(writePdf(context, envelope, new JSONArray().put(asset), signature,
                    pdfName, true));
        }
        File summary = writePdf(context, envelope, assets, signature,
                envelope.getString("Id") + ".pdf", false);
        return packageInventory(context, envelope, signature, pdfs, summary, null);
    }

    /**
     * Builds the next revision of a signed package from the previous zip, copying its summary,
     * signature and any asset PDFs it already contains.
     */
    static File createCorrection(Context context, JSONObject envelope, File zipFile,
                                 String correction, Bitmap signature) throws Exception {
        try (ZipFile source = new ZipFile(zipFile)) {
            JSONObject previous;
            try (InputStream input = correctionEntry(source, "envio.json");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Caps the previous envelope at 1048576 bytes (1 MiB) before parsing it.
                    if (output.size() + read > 1048576) {
                        throw new IOException("El envío anterior no es válido.");
                    }
                    output.write(buffer, 0, read);
                }
                previous = new JSONObject(output.toString("UTF-8"));
            }
            // The correction must target the same inventory with the next revision number
            // (previous 3 requires 4), and may change the branch only when the correction kind is
            // "branch".
            boolean sameLine = envelope.getString("InventoryId")
                    .equals(previous.getString("InventoryId"))
                    && envelope.getInt("Revision") == previous.getInt("Revision") + 1
                    && ("branch".equals(correction)
                    || envelope.getString("Branch").equals(previous.getString("Branch")));
            if (!sameLine) throw new IOException("La corrección no corresponde al envío firmado.");
            envelope.put("CorrectionOf", previous.getString("Id"));
            // A signature correction with a new signature re-renders the whole package through
            // create, dated with this submission's SubmittedAt.
            if (signature != null && "signature".equals(correction)) {
                envelope.put("SignedAtDevice", envelope.getString("SubmittedAt"));
                return create(context, envelope, signature);
            }
            // Every other correction keeps the original signing time and the original signed
            // documents.
            envelope.put("SignedAtDevice", previous.getString("SignedAtDevice"));
            JSONArray assets = envelope.getJSONArray("Assets");
            // Entries left null are copied from the previous package.
            List<File> pdfs = new ArrayList<>(Collections.<File>nCopies(assets.length(), null));
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                // Canonical UUID text makes the reference match entry names exactly and keeps
                // separators out of the path.
                String assetId = UUID.fromString(asset.getString("Id")).toString();
                String reference = "responsivas/" + assetId + ".pdf";
                asset.put("Responsibility", reference);
                // Assets whose PDF exists in the previous zip keep a null slot and are copied
                // unchanged.
                if (source.getEntry(reference) != null) continue;
                // New assets are allowed only for the three count corrections; they are rendered
                // without a signature and flagged UnsignedDocument.
                if (!Arrays.asList("handheldCount", "scaleCount", "scannerCount")
                        .contains(correction)) {
                    throw new IOException("La corrección no permite agregar equipos.");
                }
                asset.put("UnsignedDocument", true);
                pdfs.set(i, writePdf(context, envelope, new JSONArray().put(asset),
                        null, assetId + ".pdf", true));
            }
            // No summary or signature is passed because both are copied from the previous zip,
            // which stays open until packaging finishes.
            return packageInventory(context, envelope, null, pdfs, null, source);
        }
    }

    /**
     * Fails with an IOException when the entry is absent; the caller owns and closes the returned
     * stream.
     */
    private static InputStream correctionEntry(ZipFile source, String name) throws IOException {
        ZipEntry entry = source.getEntry(name);
        if (entry == null) throw new IOException("Falta el documento original firmado.");
        return source.getInputStream(entry);
    }

    /**
     * Writes the package in a fixed order: envio.json, responsiva.pdf, firma.png, each asset PDF
     * followed by its photos, and last verificacion.json. pdfs runs parallel to the Assets array,
     * and a null slot means copy that PDF from reusable.
     */
    private static File packageInventory(Context context, JSONObject envelope, Bitmap signature,
                                         List<File> pdfs, File summary, ZipFile reusable) throws Exception {
        JSONArray assets = envelope.getJSONArray("Assets");
        File file = new File(context.getFilesDir(), "outbox/" + envelope.getString("Id") + ".zip");
        File partial = new File(file.getPath() + ".partial");
        JSONObject checks = new JSONObject();
        // Serialized once, after every Responsibility reference has been set, so the JSON lists
        // the same paths used as entry names.
        String envelopeText = envelope.toString(2);
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(partial)))) {
            add(zip, "envio.json", new ByteArrayInputStream(envelopeText.getBytes("UTF-8")), checks);
            try (InputStream input = reusable == null ? new FileInputStream(summary)
                    : correctionEntry(reusable, "responsiva.pdf")) {
                add(zip, "responsiva.pdf", input, checks);
            }
            if (reusable == null) {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                signature.compress(Bitmap.CompressFormat.PNG, 100, image);
                add(zip, "firma.png", new ByteArrayInputStream(image.toByteArray()), checks);
            } else {
                try (InputStream input = correctionEntry(reusable, "firma.png")) {
                    add(zip, "firma.png", input, checks);
                }
            }
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                String pdfReference = asset.getString("Responsibility");
                File pdf = pdfs.get(i);
                try (InputStream input = pdf == null ? correctionEntry(reusable, pdfReference)
                        : new FileInputStream(pdf)) {
                    add(zip, pdfReference, input, checks);
                }
                JSONArray names = asset.getJSONArray("Photos");
                for (int photo = 0; photo < names.length(); photo++) {
                    String name = names.getString(photo);
                    if (!name.matches("photos/[a-fA-F0-9-]+\\.jpg")) {
                        throw new IOException("Referencia de fotografía no válida.");
                    }
                    // Photos always come from local storage, even for corrections, so the files
                    // must still exist on the device.
                    try (FileInputStream input = new FileInputStream(new File(context.getFilesDir(), name))) {
                        add(zip, name, input, checks);
                    }
                }
            }
            // Written directly rather than through add, so it holds the hashes of every other
            // entry but not its own.
            zip.putNextEntry(new ZipEntry("verificacion.json"));
            zip.write(checks.toString(2).getBytes("UTF-8"));
            zip.closeEntry();
        }
        // Measured after the zip stream is closed so the length is final; 209715200 bytes is 200 x
        // 1024 x 1024, the 200 MB named in the message.
        if (partial.length() > 209715200L) {
            throw new IOException("El paquete supera el tamaño permitido (200 MB). Sus datos permanecen guardados.");
        }
        if (file.exists() && !file.delete()) throw new IOException("No se pudo actualizar el paquete del envío.");
        if (!partial.renameTo(file)) throw new IOException("No se pudo terminar de guardar el envío.");
        return file;
    }
}
