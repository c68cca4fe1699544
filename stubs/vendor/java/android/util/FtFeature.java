/*
 * Stand-in for the vendor ROM's android.util.FtFeature (a framework class, not in this build): a
 * feature is supported when the system property "ftfeature.<feature>" is "1" or "true", and its
 * attribute is the property "ftfeature.<feature>.<attribute>".
 */
package android.util;

import android.os.SystemProperties;

public final class FtFeature {
    private FtFeature() {
    }

    public static boolean isFeatureSupport(String feature) {
        String value = SystemProperties.get("ftfeature." + feature, "0");
        return "1".equals(value) || "true".equals(value);
    }

    public static String getFeatureAttribute(String feature, String attribute, String defaultValue) {
        return SystemProperties.get("ftfeature." + feature + "." + attribute, defaultValue);
    }
}
