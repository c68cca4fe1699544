/*
 * Host stand-in: ActivityManagerNative.getDefault(), whose startUserInBackground Robolectric
 * answers with false. As the device does, it starts an existing user (false for an unknown one, or
 * when maxRunningUsers users already run, the owner included), and when a user starts for the
 * first time it marks it initialized and sends it Intent.ACTION_USER_INITIALIZE.
 */
package host;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.UserHandle;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;

@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowCloneActivityManagerNative {
    /** The device's limit on running users (config_multiuserMaxRunningUsers). */
    public static int maxRunningUsers = Integer.MAX_VALUE;
    /** Users started besides the owner. */
    public static final Set<Integer> startedUsers = new HashSet<>();

    /** A device that has just booted: only the owner runs. */
    public static void reset() {
        maxRunningUsers = Integer.MAX_VALUE;
        startedUsers.clear();
    }

    @Implementation
    protected static IActivityManager getDefault() {
        return new IActivityManager.Default() {
            @Override
            public boolean startUserInBackground(int userId) {
                Context app = RuntimeEnvironment.getApplication();
                UserInfo user = app.getSystemService(UserManager.class).getUserInfo(userId);
                synchronized (startedUsers) {
                    if (user == null || (!startedUsers.contains(userId)
                            && startedUsers.size() + 1 >= maxRunningUsers)) {
                        return false;
                    }
                    startedUsers.add(userId);
                }
                if (!user.isInitialized()) {
                    user.flags |= UserInfo.FLAG_INITIALIZED;
                    app.sendBroadcastAsUser(new Intent(Intent.ACTION_USER_INITIALIZE), UserHandle.of(userId));
                }
                return true;
            }
        };
    }
}
