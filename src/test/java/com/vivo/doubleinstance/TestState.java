package com.vivo.doubleinstance;

import java.lang.reflect.Field;

/** Robolectric keeps static state between tests: ConfigHelper's singleton holds an old context. */
final class TestState {
    static void resetConfigHelper() throws Exception {
        Field instance = ConfigHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
