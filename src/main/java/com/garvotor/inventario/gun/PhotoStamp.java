/*
 * Computes stamp lines with font sizes and baselines for a given image width, using a
 * caller-supplied width measure. Source strings follow a fixed order (capture date, optional
 * location, optional device, branch, serial), and each is word-wrapped to the width inside the
 * padding; the first uses the larger date size.
 */
package com.garvotor.inventario.gun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Deterministic geometry for the photograph stamp. */
public final class PhotoStamp {
    public interface Measure { float width(String text, float size); }
    public static final class Line {
        public final String text; public final float size; public final float baseline;
        Line(String text, float size, float baseline) {
            this.text = text; this.size = size; this.baseline = baseline;
        }
    }
    public static final class Layout {
        public final List<Line> lines; public final int height; public final int padding;
        Layout(List<Line> lines, int height, int padding) {
            this.lines = Collections.unmodifiableList(lines); this.height = height;
            this.padding = padding;
        }
    }

    /**
     * Requires an ISO-8601 date-time with seconds and a Z or ±hh:mm offset; returns day/month/year
     * plus time, dropping the fraction and offset.
     */
    public static String dateLabel(String value) {
        Matcher matcher = Pattern.compile(
                "^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})$")
                .matcher(value == null ? "" : value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("La fecha de captura no es válida.");
        }
        return matcher.group(3) + "/" + matcher.group(2) + "/" + matcher.group(1)
                + " " + matcher.group(4);
    }

    public static String zoneLabel(String capturedAt) {
        // Used only to validate, so the substring below always finds a ±hh:mm offset.
        dateLabel(capturedAt);
        String offset = capturedAt.endsWith("Z") ? "+00:00"
                : capturedAt.substring(capturedAt.length() - 6);
        return "Hora del dispositivo · UTC" + offset;
    }

    public static Layout layout(int width, String branch, String serial, String capturedAt,
                                Measure measure) {
        return layout(width, branch, serial, capturedAt, null, null, measure);
    }

    public static Layout layout(int width, String branch, String serial, String capturedAt,
                                String location, String device, Measure measure) {
        if (width < 80) throw new IllegalArgumentException("La imagen es demasiado estrecha.");
        // E.g. width 1200 gives padding 30, text width 1140, date size 50 and small size about
        // 33.3.
        int padding = Math.max(8, Math.round(width * 0.025f));
        float textWidth = width - padding * 2f;
        float dateSize = Math.max(14, width / 24f);
        float smallSize = Math.max(10, width / 36f);
        float y = padding;
        List<Line> lines = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        sources.add(dateLabel(capturedAt));
        // An empty location is kept but yields no lines; device is dropped when null or empty.
        if (location != null) sources.add(location);
        if (device != null && !device.isEmpty()) sources.add("Equipo: " + device);
        Collections.addAll(sources,
                "EMPRESA · Sucursal: " + branch, "Serie: " + serial);
        for (int group = 0; group < sources.size(); group++) {
            float size = group == 0 ? dateSize : smallSize;
            String text = sources.get(group);
            while (!text.isEmpty()) {
                int length = text.length();
                while (length > 1 && measure.width(text.substring(0, length), size) > textWidth) {
                    length--;
                }
                // Even one character too wide makes layout impossible, so it throws.
                if (measure.width(text.substring(0, length), size) > textWidth) {
                    throw new IllegalArgumentException(
                            "No se pudo ajustar la marca de fecha a la imagen.");
                }
                if (length < text.length()) {
                    // A cut line breaks at the last space before the cut when one exists past
                    // index 0, otherwise mid-word; the remainder is trimmed.
                    int space = text.lastIndexOf(' ', length - 1);
                    if (space > 0) length = space;
                }
                // Each line advances the baseline by 1.35× its size first, so line one sits a line
                // height below the top padding.
                y += size * 1.35f;
                lines.add(new Line(text.substring(0, length), size, y));
                text = text.substring(length).trim();
            }
        }
        // Height is the last baseline plus bottom padding, rounded up.
        return new Layout(lines, (int) Math.ceil(y + padding), padding);
    }
}
