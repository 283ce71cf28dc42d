/*
 * Shows a short text banner that slides in at the top of the activity's content view and slides
 * out after DURATION_MS. Both entry points end in the View overload. It finds the content
 * container, replaces any earlier banner by its tag, adds the inflated view_top_notice layout,
 * then schedules the enter and exit animations. Call it on the main thread, since it adds views
 * directly.
 */
package com.galvaren.app.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvaren.app.R;

public final class InAppNotifier {
    private InAppNotifier() {
    }

    private static final long DURATION_MS = 2200L;

    public static void show(Activity activity, String message) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        show(root, message);
    }

    public static void show(View anchor, String message) {
        ViewGroup root = null;
        // The root view's content container is preferred. The anchor itself is used only when that
        // is missing and the anchor is a ViewGroup.
        View content = anchor.getRootView().findViewById(android.R.id.content);
        if (content instanceof ViewGroup) root = (ViewGroup) content;
        else if (anchor instanceof ViewGroup) root = (ViewGroup) anchor;
        if (root == null) return;

        // Only one banner is shown at a time: a new message removes the previous one at once. The
        // earlier banner's scheduled hide still runs, but only against its own, already removed
        // view.
        View old = root.findViewWithTag("top_notice_banner");
        if (old != null) root.removeView(old);

        View banner = LayoutInflater.from(anchor.getContext()).inflate(R.layout.view_top_notice, root, false);
        banner.setTag("top_notice_banner");

        TextView text = banner.findViewById(R.id.tv_notice_text);
        text.setText(message);

        // FrameLayout params with TOP gravity place the banner over the top edge of the content.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        root.addView(banner, lp);

        banner.setAlpha(0f);
        // Positioning waits for a post so the banner has been measured. It starts its own height
        // plus 24 dp above the top and settles 10 dp below it within 240 ms.
        banner.post(() -> {
            banner.setTranslationY(-banner.getHeight() - dp(banner, 24));
            banner.animate()
                    .translationY(dp(banner, 10))
                    .alpha(1f)
                    .setDuration(240)
                    .start();
        });

        ViewGroup finalRoot = root;
        // After 2200 ms the banner slides back up and fades out over 220 ms, then is removed. A
        // failed removal is ignored.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            banner.animate()
                    .translationY(-banner.getHeight() - dp(banner, 24))
                    .alpha(0f)
                    .setDuration(220)
                    .withEndAction(() -> {
                        try {
                            finalRoot.removeView(banner);
                        } catch (Throwable ignored) {
                        }
                    })
                    .start();
        }, DURATION_MS);
    }

    private static float dp(View v, int dp) {
        return dp * v.getResources().getDisplayMetrics().density;
    }
}
