/*
 * Gives a short tap feedback for a view. It first asks the view for keyboard-tap haptic feedback,
 * then fires an 18 ms vibration on the device vibrator, picked by API level. Every exception is
 * caught, so a click handler calling this never fails because of it, and devices without a
 * vibrator simply get nothing extra.
 */
package com.galvaren.app.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

public final class Haptics {
    private Haptics() {
    }

    public static void tap(View v) {
        if (v == null) {
            return;
        }
        try {
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        } catch (Throwable ignored) {
        }

        try {
            Context ctx = v.getContext();
            if (ctx == null) {
                return;
            }

            Vibrator vib = null;
            // From Android 12 (S) the default vibrator comes from VibratorManager. Older versions
            // read VIBRATOR_SERVICE directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vib = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }

            if (vib == null || !vib.hasVibrator()) {
                return;
            }

            // VibrationEffect exists from Android 8 (O). Earlier versions use the millisecond
            // overload for the same 18 ms pulse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vib.vibrate(18);
            }
        } catch (Throwable ignored) {
        }
    }
}
