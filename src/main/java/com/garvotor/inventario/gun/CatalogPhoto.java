/*
 * Shows the top part of an asset image across the full view width and can overlay a circle with a
 * caption box that marks a point on it. The constructor decodes the image once from the app
 * assets. onMeasure derives the height from that image's aspect ratio scaled by crop, and onDraw
 * stretches the same cropped band into the measured bounds, so both must use identical crop
 * arithmetic.
 */
package com.garvotor.inventario.gun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.io.InputStream;

/** Imagen de catálogo recortada al modelo, con indicador opcional. */
public final class CatalogPhoto extends View {
    private final Bitmap bitmap;
    private final boolean marker;
    private final String code;
    /**
     * Fraction of the image height that is kept, counted from the top edge; a value of 1 keeps the
     * whole image.
     */
    private final float crop;

    public CatalogPhoto(Context context, String file, String code, boolean marker, float crop) {
        super(context);
        this.code = code;
        this.marker = marker;
        this.crop = crop;
        Bitmap loaded = null;
        // Any failure to open or decode the asset leaves bitmap null. The view then measures 180
        // px high and draws nothing.
        try (InputStream stream = context.getAssets().open(file)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution, because onDraw crops and scales from
            // the original pixels.
            options.inSampleSize = 1;
            loaded = BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception ignored) {
        }
        bitmap = loaded;
        setContentDescription(marker ? "Aquí encuentras el modelo: etiqueta del indicador" : "Imagen de referencia de " + code);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a 1000x800 image with crop 0.5 in a 400 px wide slot gives 400 * (800 *
        // 0.5) / 1000 = 160 px of height.
        int height = bitmap == null ? 180 : (int) (width * (bitmap.getHeight() * crop) / bitmap.getWidth());
        // The height is clamped to at least 1, so a very small crop or a very wide image never
        // measures zero.
        setMeasuredDimension(width, Math.max(1, height));
    }

    @Override protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        int sourceHeight = (int) (bitmap.getHeight() * crop);
        Rect source = new Rect(0, 0, bitmap.getWidth(), sourceHeight);
        RectF destination = new RectF(0, 0, getWidth(), getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, source, destination, paint);
        if (!marker) return;
        // These are the circle's centre as fractions of the view size. Two specific codes replace
        // the default point.
        float ratioX = .068f;
        float ratioY = .564f;
        if (code.equals("TORREY_EQB_100")) {
            ratioX = .219f;
            ratioY = .071f;
        } else if (code.equals("TORREY_EQB_50_100")) {
            ratioX = .375f;
            ratioY = .082f;
        }
        float x = getWidth() * ratioX;
        float y = getHeight() * ratioY;
        paint.setColor(0xffe5002d);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        // The radius grows with the view width but never drops below 14 px.
        canvas.drawCircle(x, y, Math.max(14, getWidth() * .035f), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        // The label sits at fixed fractions of the view. The leader line ends 14 px above the text
        // baseline, and the box spans from 22 px above to 8 px below it.
        float labelX = getWidth() * .12f;
        float labelY = getHeight() * .91f;
        canvas.drawLine(x, y, labelX, labelY - 14, paint);
        paint.setColor(0xff073f91);
        canvas.drawRect(labelX - 4, labelY - 22, getWidth() * .95f, labelY + 8, paint);
        paint.setColor(0xffffffff);
        canvas.drawText("Aquí encuentras el modelo", labelX + 4, labelY, paint);
    }
}
