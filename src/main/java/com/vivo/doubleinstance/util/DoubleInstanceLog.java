/*
 * Sends debug, info, warning and error messages through VLog under one fixed tag, putting the
 * caller's tag and a colon before each message. The only exception is debug, which logs the
 * message as it is. Every method checks a static switch that starts on and is not changed anywhere
 * in this class, so all calls log.
 */
package com.vivo.doubleinstance.util;

import vivo.util.VLog;

public class DoubleInstanceLog {
    /**
     * Private and without a setter; turning it off would silence every method at once.
     */
    private static boolean enabled = true;

    public static void debug(String message) {
        if (enabled) {
            VLog.d("DoubleInstanceDebug", message);
        }
    }

    public static void debugTagged(String tag, String message) {
        if (enabled) {
            // Produces the same tag:message text that the other methods build by string
            // concatenation.
            StringBuilder taggedMessage = new StringBuilder();
            taggedMessage.append(tag).append(":").append(message);
            VLog.d("DoubleInstanceDebug", taggedMessage.toString());
        }
    }

    public static void debugThrowable(String tag, String message, Throwable throwable) {
        if (enabled) {
            VLog.d("DoubleInstanceDebug", tag + ":" + message, throwable);
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            VLog.i("DoubleInstanceDebug", tag + ":" + message);
        }
    }

    public static void error(String tag, String message) {
        if (enabled) {
            VLog.e("DoubleInstanceDebug", tag + ":" + message);
        }
    }

    public static void warn(String tag, String message, Throwable throwable) {
        if (enabled) {
            VLog.w("DoubleInstanceDebug", tag + ":" + message, throwable);
        }
    }

    public static void warnTagged(String tag, String message) {
        if (enabled) {
            VLog.w("DoubleInstanceDebug", tag + ":" + message);
        }
    }

    public static void warnThrowable(String tag, String message, Throwable throwable) {
        if (enabled) {
            VLog.w("DoubleInstanceDebug", tag + ":" + message, throwable);
        }
    }
}
