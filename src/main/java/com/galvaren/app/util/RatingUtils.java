package com.galvaren.app.util;

import java.util.Locale;

/**
 * Formats rating strings for display.
 */
public final class RatingUtils {
    private RatingUtils() {}

    /**
     * One decimal with a dot: "8" gives "8.0", "7,45" gives "7.5". Null, blank, non-numeric and
     * values of 0 or less give "", which callers show as a dash or a hidden badge.
     */
    public static String format(String raw) {
        if (raw == null) return "";
        String s = raw.trim().replace(',', '.');
        if (s.isEmpty()) return "";
        double v;
        try {
            v = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return "";
        }
        if (Double.isNaN(v) || Double.isInfinite(v) || v <= 0) return "";
        return String.format(Locale.US, "%.1f", v);
    }
}
