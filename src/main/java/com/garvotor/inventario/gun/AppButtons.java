/*
 * Gives buttons a shared look: a rounded white surface recolored by a state-list tint, a press
 * ripple, and sizes and padding converted from dp to pixels. It also builds layout parameters that
 * center a button horizontally. The callers shown call style first and then pass the same button
 * to centered when adding it to a panel.
 */
package com.garvotor.inventario.gun;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

final class AppButtons {
    private AppButtons() {}

    static void style(Button button, int textColor, int stroke) {
        button.setAllCaps(false);
        button.setTextSize(14);
        int enabled = android.R.attr.state_enabled;
        // The first entry matches disabled buttons through the negated state_enabled, and the
        // empty second entry matches any state. Order matters: the first match wins, so the
        // catch-all has to come last.
        int[][] states = {new int[] { -enabled }, new int[0]};
        button.setTextColor(new ColorStateList(states, new int[] { 0xFF52657B, textColor }));
        button.setGravity(Gravity.CENTER);
        // TextView's min height and View's minimum height are separate limits, so both are set. At
        // density 3, 48 dp is 144 px.
        button.setMinHeight(dp(button, 48));
        button.setMinimumHeight(dp(button, 48));
        button.setMinWidth(dp(button, 136));
        button.setMinimumWidth(dp(button, 136));
        // Removing the state list animator drops the default elevation change on press.
        button.setStateListAnimator(null);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xFFFFFFFF);
        surface.setCornerRadius(dp(button, 28));
        // The 4 dp top and bottom inset makes the visible pill shorter than the 48 dp touch area.
        InsetDrawable shape = new InsetDrawable(surface, 0, dp(button, 4), 0, dp(button, 4));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x24073F91), shape, null));
        button.setPadding(dp(button, 16), dp(button, 8), dp(button, 16), dp(button, 8));
        // The tint recolors the white surface. It uses the same states array: a fixed color when
        // disabled and the stroke argument otherwise.
        button.setBackgroundTintList(new ColorStateList(states,
                new int[] { 0xFFE3E9F1, stroke }));
    }

    static LinearLayout.LayoutParams centered(Button button) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.gravity = Gravity.CENTER_HORIZONTAL;
        parameters.setMargins(0, dp(button, 2), 0, dp(button, 2));
        return parameters;
    }

    /**
     * Rounds to the nearest pixel, so 136 dp at density 2.625 gives 357 px.
     */
    private static int dp(Button button, int value) {
        return Math.round(value * button.getResources().getDisplayMetrics().density);
    }
}
