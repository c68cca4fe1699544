/*
 * Reflection helpers. One reads a field declared on a class, including private ones, from a given
 * object. The other reads a hidden system property and caches the looked-up method in a static
 * field after the first success.
 */
package com.galsanex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
    private static Method systemPropertiesGetMethod;

    public static Object getPrivateFieldValue(Class<?> cls, String fieldName, Object obj) {
        try {
            // Only fields declared on cls itself are found, not inherited ones.
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            TaggedLog.error("ReflectionUtils", "error", e);
            // A lookup or access failure is logged and reported as null, the same result as a
            // field that holds null.
            return null;
        }
    }

    public static String getSystemProperty(String key, String defaultValue) {
        try {
            if (systemPropertiesGetMethod == null) {
                Class<?> systemPropertiesClazz = Class
                        .forName("android.os.SystemProperties");
                systemPropertiesGetMethod = systemPropertiesClazz
                        .getMethod("get", String.class, String.class);
            }
            return (String) systemPropertiesGetMethod.invoke(null, key, defaultValue);
        } catch (Exception e) {
            // Fall back to the default value
        }
        return defaultValue;
    }
}
