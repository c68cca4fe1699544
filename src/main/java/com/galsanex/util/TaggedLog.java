/*
 * Wraps android.util.Log, putting "V-" in front of every tag.
 */
package com.galsanex.util;

import android.util.Log;

public class TaggedLog {
    public static void debug(String tag, String message) {
        Log.d("V-" + tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e("V-" + tag, message, e);
    }
}
