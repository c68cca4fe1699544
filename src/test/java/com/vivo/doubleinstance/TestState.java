package com.vivo.doubleinstance;

import android.content.pm.UserInfo;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

final class TestState {
    /** Robolectric keeps static state between tests: ConfigHelper's singleton holds an old context. */
    static void resetConfigHelper() throws Exception {
        Field instance = ConfigHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Waits for ConfigHelper's running config load. */
    static void awaitConfigLoad() throws Exception {
        Field task = ConfigHelper.class.getDeclaredField("mConfigLoadTask");
        task.setAccessible(true);
        ((Future<?>) task.get(ConfigHelper.getInstance(null))).get(10, TimeUnit.SECONDS);
    }

    /** Adds a clone profile of the owner, as the device has it before the app starts; returns its id. */
    static int createCloneUser(boolean initialized) {
        UserInfo clone = RuntimeEnvironment.getApplication().getSystemService(UserManager.class)
                .createProfileForUser("DOBULE_APP", UserManager.USER_TYPE_PROFILE_CLONE, 0, 0);
        if (initialized) {
            clone.flags |= UserInfo.FLAG_INITIALIZED;
        }
        return clone.id;
    }

    /** The clone user's id: the one clone profile among the users. */
    static int cloneUserId() {
        return RuntimeEnvironment.getApplication().getSystemService(UserManager.class).getUsers().stream()
                .filter(UserInfo::isCloneProfile).findFirst().orElseThrow().id;
    }

    /** Runs the main looper until the background work the app started has made the condition true. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
