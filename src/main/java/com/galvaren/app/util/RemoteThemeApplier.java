package com.galvaren.app.util;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galvaren.app.R;
import com.galvaren.app.data.AppConfigManager;

/**
 * Applies the server-configured dark theme colours to an already inflated screen.
 */
public final class RemoteThemeApplier {
    private RemoteThemeApplier() {}

    /**
     * The app always runs in the dark theme, so the dark colours are read. The window gets the
     * background colour, a R.id.toolbar view (if any) the surface colour, and the system bars
     * follow through UiThemeUtils. Best effort: any failure is swallowed.
     */
    public static void apply(Activity activity) {
        if (activity == null) return;
        try {
            AppConfigManager cfg = AppConfigManager.get(activity);
            int background = cfg.backgroundColor(true,
                    ContextCompat.getColor(activity, R.color.md_theme_background));
            int surface = cfg.surfaceColor(true,
                    ContextCompat.getColor(activity, R.color.md_theme_surface));

            activity.getWindow().getDecorView().setBackgroundColor(background);
            View toolbar = activity.findViewById(R.id.toolbar);
            if (toolbar != null) toolbar.setBackgroundColor(surface);
        } catch (Throwable ignored) {
        }
        UiThemeUtils.applySystemBars(activity);
    }
}
