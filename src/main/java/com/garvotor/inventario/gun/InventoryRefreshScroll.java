/*
 * Adds pull-to-refresh to a scroll view: a downward drag starting at the top of the content grows
 * a spacer in a host layout, and releasing past a threshold runs a callback while a spinner and
 * status text stay visible. Until attachIndicator sets the callback, touches pass straight
 * through; endQuery clears the refresh flags and collapses the spacer.
 */
package com.garvotor.inventario.gun;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class InventoryRefreshScroll extends ScrollView {
    private final FrameLayout gap;
    private final ProgressBar spinner;
    private final TextView status;
    /**
     * Release height that triggers a refresh, and the height the spacer holds while refreshing.
     */
    private final int threshold = dp(64);
    private final int maxPull = dp(88);
    private final int slop;
    private Runnable onRefresh;
    private boolean querying;
    /**
     * Set by a refresh-triggering release and kept until endQuery; it blocks new pulls meanwhile.
     */
    private boolean visiblyRefreshing;
    private boolean eligible;
    private boolean dragging;
    private float downX;
    private float downY;

    InventoryRefreshScroll(Context context, int color) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        gap = new FrameLayout(context);
        spinner = new ProgressBar(context);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(color));
        spinner.setContentDescription("Actualizando inventarios");
        FrameLayout.LayoutParams icon = new FrameLayout.LayoutParams(
                dp(26), dp(26), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        icon.topMargin = dp(8);
        gap.addView(spinner, icon);
        status = new TextView(context);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(color);
        status.setText("Actualizando…");
        gap.addView(status, new FrameLayout.LayoutParams(-1, dp(26), Gravity.BOTTOM));
    }

    void attachIndicator(LinearLayout host, Runnable refresh) {
        onRefresh = refresh;
        host.addView(gap, new LinearLayout.LayoutParams(-1, 0));
        setPull(0);
    }

    /**
     * Returns false when a query is already running, so callers can skip a second one; the
     * indicator is left untouched.
     */
    boolean beginQuery() {
        if (querying) return false;
        querying = true;
        return true;
    }

    boolean isVisiblyRefreshing() {
        return visiblyRefreshing;
    }

    void endQuery() {
        querying = false;
        visiblyRefreshing = false;
        setPull(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (onRefresh == null) return super.dispatchTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // canScrollVertically(-1) is false only at the top, so only touches that start
                // there can become a pull.
                eligible = !visiblyRefreshing && !canScrollVertically(-1);
                dragging = false;
                downX = event.getX();
                downY = event.getY();
                // Returning true when eligible keeps later events of this gesture coming here even
                // if no child took the down event.
                return super.dispatchTouchEvent(event) || eligible;
            case MotionEvent.ACTION_MOVE:
                if (!eligible) return super.dispatchTouchEvent(event);
                float movement = event.getY() - downY;
                float horizontal = Math.abs(event.getX() - downX);
                // Before dragging starts, an upward move past slop, or a sideways move larger than
                // both slop and the downward distance, gives the gesture back to normal scrolling.
                if (!dragging && (movement < -slop || horizontal > Math.max(slop, movement))) {
                    eligible = false;
                    return super.dispatchTouchEvent(event);
                }
                if (!dragging && movement > slop) {
                    dragging = true;
                    // Children already saw the down event, so a synthetic cancel stops their
                    // handling before this view takes over.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // Pull follows 62% of the travel past slop, capped at maxPull; e.g. slop 16px
                    // and a 200px drag give round(184 × 0.62) = 114px.
                    int pull = Math.min(maxPull, Math.max(0, Math.round((movement - slop) * 0.62f)));
                    setPull(pull);
                    return true;
                }
                return super.dispatchTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                // A cancelled gesture never refreshes, even past the threshold.
                boolean shouldRefresh = wasDragging
                        && event.getActionMasked() == MotionEvent.ACTION_UP
                        && gap.getLayoutParams().height >= threshold;
                dragging = false;
                eligible = false;
                if (!wasDragging) return super.dispatchTouchEvent(event);
                if (shouldRefresh) {
                    // Set before setPull so the status text shows at the threshold height.
                    visiblyRefreshing = true;
                    setPull(threshold);
                    onRefresh.run();
                } else {
                    setPull(0);
                }
                return true;
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    private void setPull(int height) {
        ViewGroup.LayoutParams params = gap.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            gap.setLayoutParams(params);
        }
        // The spinner shows from 28dp; the status text only while refreshing at threshold height
        // or more.
        boolean visible = height >= dp(28);
        spinner.setVisibility(visible ? VISIBLE : INVISIBLE);
        status.setVisibility(height < threshold || !visiblyRefreshing ? INVISIBLE : VISIBLE);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
