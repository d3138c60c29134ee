/*
 * Turns a photo file into a stamped JPEG. It decodes a downsampled copy, applies the EXIF
 * orientation, and scales the picture to at most 1600 px on its longer side. It then adds a dark
 * band below the picture with text lines laid out by PhotoStamp and writes the result at quality
 * 86. The caller gets an IOException with a user-facing message when the photo can't be read or
 * saved.
 */
package com.garvotor.inventario.gun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CaptureImage {
    public static void stamp(File source, File output, String branch, String serial,
                             String capturedAt, String location, String device) throws Exception {
        // The first pass reads only the dimensions. A width or height of zero or less means the
        // file could not be decoded as an image.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("No se pudo leer la foto. Intenta tomarla de nuevo.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side is at most 2200 px. A 4032 px side needs
        // 2, which gives 2016 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2200) {
            options.inSampleSize *= 2;
        }
        Bitmap raw = BitmapFactory.decodeFile(source.getPath(), options);
        if (raw == null) {
            throw new IOException("Foto no disponible.");
        }
        ExifInterface exif = new ExifInterface(source.getPath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        Matrix transform = new Matrix();
        // Maps each EXIF orientation to the rotation or mirror that shows the picture upright.
        // Normal or unknown values leave the identity matrix.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                transform.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                transform.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                transform.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                transform.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                transform.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                transform.setRotate(90);
                transform.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                transform.setRotate(-90);
                transform.postScale(-1, 1);
                break;
            default:
                break;
        }
        // createBitmap can return the same bitmap it was given, so raw is recycled only when a
        // different bitmap comes back.
        Bitmap oriented = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), transform, true);
        if (oriented != raw) {
            raw.recycle();
            raw = oriented;
        }
        // The factor is capped at 1, so small photos are never enlarged. 2016×1512 gives 1600/2016
        // ≈ 0.794, which makes 1600×1200. Math.max keeps each side at least 1 px.
        float resize = Math.min(1f, 1600f / Math.max(raw.getWidth(), raw.getHeight()));
        int width = Math.max(1, (int) (raw.getWidth() * resize));
        int height = Math.max(1, (int) (raw.getHeight() * resize));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // The layout uses the final width. The measurer sets the text size before measuring, so
        // each line is measured at its own size.
        PhotoStamp.Layout layout = PhotoStamp.layout(width, branch, serial, capturedAt,
                location, device, (text, size) -> {
                    paint.setTextSize(size);
                    return paint.measureText(text);
                });
        // The output is the scaled image plus the band height below it.
        Bitmap stamped = Bitmap.createBitmap(width, height + layout.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stamped);
        // A null source rect draws the whole bitmap, scaled into width × height.
        canvas.drawBitmap(raw, null, new Rect(0, 0, width, height), null);
        raw.recycle();

        // The same bold paint draws the stamp text that was measured for the layout.
        paint.setColor(Color.rgb(9, 31, 57));
        canvas.drawRect(0, height, width, stamped.getHeight(), paint);
        for (PhotoStamp.Line line : layout.lines) {
            // The first line is drawn in a different color from the rest. It is picked by identity
            // with lines.get(0).
            paint.setColor(line == layout.lines.get(0)
                    ? Color.rgb(255, 221, 104) : Color.WHITE);
            paint.setTextSize(line.size);
            // Baselines are relative to the top of the band, so the image height is added.
            canvas.drawText(line.text, layout.padding, height + line.baseline, paint);
        }

        output.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(output)) {
            // compress reports failure by returning false, so that is turned into an IOException
            // with a user-facing message.
            if (!stamped.compress(Bitmap.CompressFormat.JPEG, 86, stream)) {
                throw new IOException("No se pudo guardar la foto.");
            }
        }
        stamped.recycle();
    }
}
