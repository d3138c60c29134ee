/*
 * Lays out one photo-annex page per evidence path on a Surface: a header, model and serial lines,
 * a caption, the photo scaled into the remaining space, and its capture time. Coordinates are page
 * units with a left margin of 42 and a right edge at RIGHT. fit is a standalone helper that scales
 * an image into a box while keeping its aspect ratio and centring it.
 */
package com.garvotor.inventario.gun;

import java.util.List;
import java.util.Map;

/** Páginas del anexo fotográfico de una responsiva. */
public final class EvidenceLayout {
    public interface Surface extends ResponsivaLayout.Surface { void photo(String path, float x, float y, float w, float h); }
    private static final float RIGHT = 570;
    private static final float BODY = 10;

    private final Surface out;
    public EvidenceLayout(Surface out) { this.out = out; }

    /**
     * Wraps text to the width RIGHT - 42 by shortening the line one character at a time until it
     * fits, then backing up to the last space if the line was cut. Each line moves y down by 14,
     * and the method returns the next free y. A single character that is too wide still prints,
     * because end stops at 1.
     */
    private float lines(String text, float y) {
        String rest = text;
        while (!rest.isEmpty()) {
            int end = rest.length();
            while (end > 1 && out.measure(rest.substring(0, end), BODY, true)
                    > RIGHT - 42) end--;
            if (end < rest.length()) {
                int space = rest.lastIndexOf(' ', end - 1);
                if (space > 0) end = space;
            }
            out.text(rest.substring(0, end), 42, y, BODY, true, 0xff172b42);
            y += 14;
            rest = rest.substring(end).trim();
        }
        return y;
    }

    public static float[] fit(int pixelWidth, int pixelHeight,
            float x, float y, float width, float height) {
        if (pixelWidth <= 0 || pixelHeight <= 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Fotografía no válida.");
        }
        // For example, a 4000x3000 image in a 528x400 box uses scale min(0.132, 0.1333) = 0.132.
        // It draws 528x396, shifted 2 units down to centre it vertically.
        float scale = Math.min(width / pixelWidth, height / pixelHeight);
        float drawWidth = pixelWidth * scale;
        float drawHeight = pixelHeight * scale;
        return new float[]{
                x + (width - drawWidth) / 2f,
                y + (height - drawHeight) / 2f,
                drawWidth,
                drawHeight
        };
    }

    public void draw(Map<String, String> fields, List<String> evidence,
            Map<String, String> captureTimes) {
        for (int index = 0; index < evidence.size(); index++) {
            String relative = evidence.get(index);
            out.start();
            out.logo(42, 29, 166, 20);
            // The title is centred on x = 306 by subtracting half of its measured width.
            out.text("Anexo fotográfico",
                    306 - out.measure("Anexo fotográfico", 19, true) / 2f,
                    72, 19, true, 0xff073f91);
            out.line(42, 86, RIGHT, 86, 0xff073f91);
            float y = 106;
            y = lines("Modelo: " + fields.get("Model"), y);
            y = lines("Serie: " + fields.get("Serial"), y) + 10;
            // Index 0 is the equipment photo, index 1 the serial photo, and every later index is
            // labelled as a damage photo.
            out.text(index == 0 ? "Fotografía del equipo"
                    : index == 1 ? "Fotografía de la serie" : "Fotografía del daño",
                    42, y, 11, true, 0xff073f91);
            y += 16;
            float photoBottom = 710;
            // The photo box fills from the current y down to 710, so longer model or serial lines
            // leave less room for the image.
            out.photo(relative, 42, y, 528, photoBottom - y);
            out.text("Fecha y hora de la fotografía: "
                            + PhotoStamp.dateLabel(captureTimes.get(relative)),
                    42, 730, 9, false, 0xff52657b);
            out.line(42, 744, RIGHT, 744, 0xffd7e0ea);
            out.text("Fotografía anexa a la responsiva del activo identificado en este documento.",
                    42, 760, 8, false, 0xff52657b);
            out.end(0);
        }
    }
}
