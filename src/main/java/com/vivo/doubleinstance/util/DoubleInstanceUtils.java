/*
 * Static helpers that read device features and system properties, create per-user picture folders
 * on shared storage, and check a theme flag in secure settings. The two property flags are read
 * once when the class loads; the feature and settings checks query the system on each call.
 */
package com.vivo.doubleinstance.util;

import android.content.Context;
import android.os.Environment;
import android.os.FtBuild;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.FtFeature;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DoubleInstanceUtils {
    /**
     * Only the exact value "yes" sets the flag; any other value leaves it false.
     */
    public static final boolean isUnifiedConfigSecure = "yes".equals(SystemProperties.get(
            "persist.vivo.unifiedconfig.sec"));
    public static final boolean overseas = "yes".equals(SystemProperties.get(
            "ro.vivo.product.overseas", "no"));

    public static boolean isDoubleInstanceEnabled() {
        // Only the attribute value "1" counts; an absent attribute falls back to "0".
        return "1".equals(FtFeature.getFeatureAttribute("vivo.software.doubleinstance",
                "is_doubleinstance_enable", "0"));
    }

    public static boolean isOverseas() {
        return overseas;
    }

    public static boolean isStoragePathFeatureSupported() {
        boolean result = FtFeature.isFeatureSupport("vivo.software.doubleinstancestoragepath");
        DoubleInstanceLog.debugTagged("DoubleInstanceUtils", "isStoragePathFeatureSupport = " + result);
        return result;
    }

    public static void ensureAppCloneDcimDir(int userId) {
        // Unlike ensureDcimDir, this skips the storage-path feature check. An existing folder is
        // left alone, and a failed mkdirs is ignored.
        File appCloneDcimDir = new Environment.UserEnvironment(userId)
                .getExternalStoragePublicDirectory("AppClone/DCIM");
        if (!appCloneDcimDir.exists()) {
            appCloneDcimDir.mkdirs();
        }
    }

    public static void ensureDcimDir(int userId) {
        if (isStoragePathFeatureSupported()) {
            Environment.UserEnvironment env = new Environment.UserEnvironment(userId);
            File file = env.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            // The null check guards the returned directory; the mkdirs result is only logged.
            if (file != null && !file.exists()) {
                boolean result = file.mkdirs();
                DoubleInstanceLog.debugTagged("DoubleInstanceUtils", "mkdirs dcimDir  = " + file + " result = " + result);
            }
        }
    }

    public static float getRomVersion() {
        return FtBuild.getRomVersion();
    }

    public static boolean isMaterialYouOverlayEnabled(Context context) {
        try {
            String appsJson = Settings.Secure.getString(context.getContentResolver(), "theme_customization_overlay_packages");
            // An unset setting is parsed as an empty object, and optString returns an empty string
            // for a missing key, so the method returns false.
            JSONObject jsonObject = appsJson == null ? new JSONObject() : new JSONObject(appsJson);
            String flag = jsonObject.optString("material_you_overlay_enable");
            if ("1".equals(flag)) {
                return true;
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and treated as disabled.
            DoubleInstanceLog.error("DoubleInstanceUtils", "Failed to parse THEME_CUSTOMIZATION_OVERLAY_PACKAGES.");
        }
        return false;
    }
}
