/*
 * Small color helpers: a color list that switches on the checked state, and a copy of a color with
 * a clamped alpha.
 */
package com.galvaren.app.util;

import android.content.res.ColorStateList;
import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The checked state is listed first because a ColorStateList uses the first state set that
     * matches, and the negated attribute matches every unchecked state.
     */
    public static ColorStateList singleColorStateList(int selected, int unselected) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}
        };
        int[] colors = new int[]{selected, unselected};
        return new ColorStateList(states, colors);
    }

    public static int withAlpha(int color, int alpha0to255) {
        // Alpha is clamped to 0..255, so 300 becomes 255 and -5 becomes 0, while red, green and
        // blue are kept.
        return Color.argb(Math.max(0, Math.min(255, alpha0to255)), Color.red(color), Color.green(color), Color.blue(color));
    }
}
