/*
 * Captures a hand-drawn signature as strokes of points stored as fractions of the view's width and
 * height, so the same strokes can be redrawn on screen at any size or rendered into a fixed
 * 900x300 bitmap. Touch events build the strokes, and each event triggers a redraw and runs the
 * change callback so callers can re-check hasSignature.
 */
package com.garvotor.inventario.gun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public final class SignatureView extends View {
    /**
     * Each inner list is one stroke from finger down to finger up, with coordinates in the 0..1
     * range relative to the view size.
     */
    private final ArrayList<ArrayList<PointF>> strokes = new ArrayList<>();
    private ArrayList<PointF> currentStroke;
    private Runnable onSignatureChanged = () -> {};

    public SignatureView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setContentDescription("Espacio para la firma del GUN");
    }

    public boolean hasSignature() {
        int points = 0;
        for (ArrayList<PointF> stroke : strokes) points += stroke.size();
        // Counts points across all strokes, so a few taps do not count as a signature: three
        // strokes of three points each give 9 and pass, while 8 points in total do not.
        return points > 8;
    }

    public void setOnSignatureChanged(Runnable callback) {
        onSignatureChanged = callback;
    }

    public void clear() {
        strokes.clear();
        currentStroke = null;
        invalidate();
        onSignatureChanged.run();
    }

    @Override protected void onDraw(Canvas canvas) { drawSignature(canvas, getWidth(), getHeight()); }

    private void drawSignature(Canvas canvas, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(25, 40, 55));
        // The width scales with the drawing target: the 900 px bitmap gets 3.6, and any target
        // under 500 px wide stays at the 2 px minimum.
        paint.setStrokeWidth(Math.max(2f, width / 250f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (ArrayList<PointF> stroke : strokes) {
            Path path = new Path();
            for (int index = 0; index < stroke.size(); index++) {
                // Stored fractions are scaled back to pixels, so a point at (0.5, 0.5) lands at
                // (450, 150) in the 900x300 bitmap.
                PointF point = stroke.get(index); float x = point.x * width; float y = point.y * height;
                if (index == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        // Stops the parent view from taking over the gesture mid-stroke; it is released again on
        // up or cancel.
        getParent().requestDisallowInterceptTouchEvent(true);
        // A down event opens a new stroke, and the next condition also records the down position
        // as that stroke's first point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) { currentStroke = new ArrayList<>(); strokes.add(currentStroke); }
        if (currentStroke != null && (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)) {
            // Math.max(1, ...) avoids dividing by zero while the view still has zero size.
            currentStroke.add(new PointF(event.getX() / Math.max(1, getWidth()), event.getY() / Math.max(1, getHeight())));
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            currentStroke = null;
            getParent().requestDisallowInterceptTouchEvent(false);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            }
        }
        // Runs on every handled event, including up and cancel, so listeners see each change as it
        // happens.
        invalidate(); onSignatureChanged.run(); return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    public Bitmap bitmap() {
        // The size is fixed at 3:1, so a signature drawn on a view with a different aspect ratio
        // is stretched to fit.
        Bitmap bitmap = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.WHITE); drawSignature(canvas, 900, 300); return bitmap;
    }
}
