/*
 * Shows a branded loading screen for about three seconds, then hands off to MainActivity. onCreate
 * holds the system splash for 150ms, applies the theme and the configured app name, and starts
 * fade-in, logo-pulse and shimmer animations. It also triggers a push sync and enqueues a config
 * sync. A progress bar runs from 0 to 100 over 3000ms, with its label in three bands. When that
 * run ends, goNext copies the incoming extras into a fresh-task launch of MainActivity and
 * finishes. Animators are kept in fields so stopAnims can cancel them on handoff and on destroy.
 */
package com.galvaren.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.util.RemoteThemeApplier;
import com.galvaren.app.work.ConfigSyncWorker;

    public class SplashActivity extends AppCompatActivity {

    private ValueAnimator phase1;
    private ValueAnimator phase2;
    private ObjectAnimator shimmerAnim;
    /**
     * This flag makes goNext act at most once, even if it is reached twice.
     */
    private boolean started = false;

    private ObjectAnimator fadeInAnim;
    private ObjectAnimator logoPulseX;
    private ObjectAnimator logoPulseY;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The library requires installSplashScreen to be called before super.onCreate.
        androidx.core.splashscreen.SplashScreen splash =
                androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_custom);
        DemoNewsApp.get().applyThemeFromSettings();
        RemoteThemeApplier.apply(this);
        try {
            TextView tvApp = findViewById(R.id.tv_app_name);
            if (tvApp != null) {
                String n = com.galvaren.app.data.AppConfigManager.get(this).appName(getString(R.string.app_name));
                tvApp.setText(n);
            }
        } catch (Throwable ignored) {}

        final long startTs = System.currentTimeMillis();
        try {
            // The condition is polled while the system splash is drawn, and it releases 150ms
            // after startTs.
            splash.setKeepOnScreenCondition(() -> (System.currentTimeMillis() - startTs) < 150);
        } catch (Throwable ignored) {}

        final View root = findViewById(R.id.root);
        final LinearProgressIndicator progress = findViewById(R.id.progress);
        final TextView tvLoading = findViewById(R.id.tv_loading);
        final ImageView logo = findViewById(R.id.iv_logo);
        final View shimmer = findViewById(R.id.progress_shimmer);
        final View progressWrap = findViewById(R.id.progress_wrap);

        try {
            // Alpha is set to zero before the animator starts so that no fully opaque frame
            // appears first.
            root.setAlpha(0f);
            fadeInAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 0f, 1f);
            fadeInAnim.setDuration(420);
            fadeInAnim.setInterpolator(new DecelerateInterpolator());
            fadeInAnim.start();
        } catch (Throwable ignored) {}

        try {
            // Each 1200ms cycle scales the logo 1 → 1.06 → 1 and repeats until cancelled. X and Y
            // use identical settings, so the scaling stays uniform.
            logoPulseX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 1f, 1.06f, 1f);
            logoPulseX.setRepeatCount(ValueAnimator.INFINITE);
            logoPulseX.setDuration(1200);
            logoPulseX.setInterpolator(new DecelerateInterpolator());
            logoPulseX.start();
            logoPulseY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1f, 1.06f, 1f);
            logoPulseY.setRepeatCount(ValueAnimator.INFINITE);
            logoPulseY.setDuration(1200);
            logoPulseY.setInterpolator(new DecelerateInterpolator());
            logoPulseY.start();
        } catch (Throwable ignored) {}

        try {
            // Posting defers the call until after layout, so the measured widths are real.
            progressWrap.post(() -> startShimmer(progressWrap, shimmer));
        } catch (Throwable ignored) {}

        try { com.galvaren.app.push.PushRegistrar.syncNow(this); } catch (Throwable ignored) {}
        try {
            // One worker run is enqueued with "force" set to false on every creation of this
            // activity.
            OneTimeWorkRequest once = new OneTimeWorkRequest.Builder(ConfigSyncWorker.class)
                    .setInputData(new Data.Builder().putBoolean("force", false).build())
                    .build();
            WorkManager.getInstance(this).enqueue(once);
        } catch (Throwable ignored) {}

        progress.setProgress(0);
        setPhaseText(tvLoading, 0);

        // Progress is linear at about 30ms per percent, so the label changes band at roughly 1s
        // and 2s.
        phase1 = ValueAnimator.ofInt(0, 100);
        phase1.setDuration(3000);
        phase1.setInterpolator(new LinearInterpolator());
        phase1.addUpdateListener(a -> {
            int p = (int) a.getAnimatedValue();
            progress.setProgress(p);
            setPhaseText(tvLoading, p);
        });
        phase1.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Posted with a delay so the final 100% frame is visible before the transition. A
                // cancel from onDestroy ends the animation too; a destroyed splash opens nothing.
                new Handler(Looper.getMainLooper()).postDelayed(() -> { if (!isDestroyed()) goNext(); }, 120);
            }
        });
        phase1.start();
    }

    /**
     * There are three bands: below 33, 33 to 65, and 66 and up. For example, p = 50 gives the
     * second text followed by " 50%".
     */
    private void setPhaseText(TextView tv, int p) {
        if (tv == null) return;
        String base;
        if (p < 33) base = "Подключаемся…";
        else if (p < 66) base = "Загружаем данные…";
        else base = "Почти готово…";
        tv.setText(base + " " + p + "%");
    }

    /**
     * The shimmer travels from fully left of the wrap to one shimmer width past its right edge.
     * For example, w = 600 and sw = 140 give -140 to 740. Zero widths fall back to 1px and 140px.
     */
    private void startShimmer(View wrap, View shimmer) {
        if (wrap == null || shimmer == null) return;
        int w = wrap.getWidth();
        int sw = shimmer.getWidth();
        if (w <= 0) w = 1;
        if (sw <= 0) sw = 140;
        float from = -sw;
        float to = w + sw;
        shimmer.setTranslationX(from);
        shimmerAnim = ObjectAnimator.ofFloat(shimmer, View.TRANSLATION_X, from, to);
        shimmerAnim.setDuration(900);
        shimmerAnim.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnim.setRepeatMode(ValueAnimator.RESTART);
        shimmerAnim.setInterpolator(new DecelerateInterpolator());
        shimmerAnim.start();
    }

    /**
     * Builds a cubic curve with control points (x1, y1) and (x2, y2), and returns a decelerate
     * curve instead if construction throws.
     */
    private TimeInterpolator pathInterpolatorSafe(float x1, float y1, float x2, float y2) {
        try {
            return new android.view.animation.PathInterpolator(x1, y1, x2, y2);
        } catch (Throwable ignored) {
            return new DecelerateInterpolator();
        }
    }

    /**
     * All incoming extras are copied, so values such as the tab id and push target reach
     * MainActivity. NEW_TASK combined with CLEAR_TASK starts it in a new task that replaces every
     * activity in the old one.
     */
    private void goNext() {
        if (started) return;
        started = true;
        stopAnims();
        Intent intent = new Intent(this, MainActivity.class);
        try {
            if (getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
        } catch (Throwable ignored) {}
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Each cancel sits in its own try block so one failure does not skip the rest. The null checks
     * cover animators that were never created.
     */
    private void stopAnims() {
        try { if (phase1 != null) phase1.cancel(); } catch (Throwable ignored) {}
        try { if (phase2 != null) phase2.cancel(); } catch (Throwable ignored) {}
        try { if (shimmerAnim != null) shimmerAnim.cancel(); } catch (Throwable ignored) {}
        try { if (fadeInAnim != null) fadeInAnim.cancel(); } catch (Throwable ignored) {}
        try { if (logoPulseX != null) logoPulseX.cancel(); } catch (Throwable ignored) {}
        try { if (logoPulseY != null) logoPulseY.cancel(); } catch (Throwable ignored) {}
    }

    @Override
    protected void onDestroy() {
        // The infinite animators would otherwise keep running against this screen's views after it
        // is destroyed.
        super.onDestroy();
        stopAnims();
    }
}
