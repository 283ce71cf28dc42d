package com.galvaren.app.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.galvaren.app.R;
import com.galvaren.app.data.AppConfigManager;

/**
 * Colours the system bars from the remote config, falling back to the theme colours.
 */
public final class UiThemeUtils {
    private UiThemeUtils() {}

    /**
     * Status bar gets the surface colour and the navigation bar the background colour, both for
     * the current night mode. Best effort: any failure leaves the bars as they are.
     */
    // The bar colour setters are deprecated from API 35, where edge-to-edge ignores them.
    @SuppressWarnings("deprecation")
    public static void applySystemBars(Activity activity) {
        if (activity == null) return;
        try {
            AppConfigManager cfg = AppConfigManager.get(activity);
            int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean dark = nightMode == Configuration.UI_MODE_NIGHT_YES;
            Window window = activity.getWindow();
            window.setStatusBarColor(cfg.surfaceColor(dark,
                    ContextCompat.getColor(activity, R.color.md_theme_surface)));
            window.setNavigationBarColor(cfg.backgroundColor(dark,
                    ContextCompat.getColor(activity, R.color.md_theme_background)));
        } catch (Throwable ignored) {
        }
    }
}
