/*
 * Plays a haptic effect through a method looked up by reflection on the vibrator's runtime class.
 * It only runs when a system property marks support and the user has not turned haptic feedback
 * off.
 */
package com.galsanex.util;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

import java.lang.reflect.Method;

public class VibratorHelper {
    private static boolean hapticsSupported;
    private Context context;
    private Vibrator vibrator;

    public VibratorHelper(Context context) {
        this.context = context;
        vibrator = (Vibrator) context.getSystemService("vibrator");
        // The flag is static, so each new helper rewrites it for all instances.
        hapticsSupported = "1".equals(ReflectionUtils.getSystemProperty("persist.vivo.support.lra", "0"));
    }

    public void triggerVibratorPro() {
        if (!hapticsSupported) {
            return;
        }
        if (vibrator != null) {
            // A missing setting reads as -1 and still allows the effect; only an explicit 0 stops
            // it.
            if (Settings.System.getInt(context.getContentResolver(), "haptic_feedback_enabled", -1) == 0) {
                return;
            }
            Class<?> clazz = vibrator.getClass();
            try {
                Method method = clazz
                        .getDeclaredMethod("vibratorPro", int.class, long.class, int.class);
                if (method != null) {
                    method.invoke(vibrator, 112, -1L, -1);
                }
            } catch (Exception ignore) {
                return;
            }
        }
    }
}
