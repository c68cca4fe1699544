/*
 * Host stand-in: UserManager.createProfileForUser, which Robolectric answers with null. As the
 * device does, it creates a profile of the given type under the parent with a fresh user id, which
 * getUserInfo, getProfiles and removeUser then see. Removing a user drops what was installed for
 * it and its components' states, as a reused id starts clean.
 */
package host;

import android.content.pm.UserInfo;
import android.os.UserManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUserManager;

@Implements(value = UserManager.class, isInAndroidSdk = false)
public class ShadowCloneUserManager extends ShadowUserManager {
    /** The first id the device gives a secondary user or profile. */
    private static final int MIN_USER_ID = 10;

    @Implementation
    protected UserInfo createProfileForUser(String name, String userType, int flags, int parentUserId) {
        synchronized (ShadowCloneUserManager.class) {
            int id = MIN_USER_ID;
            for (UserInfo user : getUsers()) {
                id = Math.max(id, user.id + 1);
            }
            UserInfo profile = new UserInfo(id, name, null, flags | UserInfo.FLAG_PROFILE, userType);
            profile.profileGroupId = parentUserId;
            addProfile(parentUserId, id, profile);
            return profile;
        }
    }

    @Implementation
    @Override
    protected boolean removeUser(int userId) {
        if (!super.removeUser(userId)) {
            return false;
        }
        PackageServiceStandIn packageService = PackageServiceStandIn.get();
        packageService.installedForUser.remove(userId);
        packageService.componentStates.remove(userId);
        return true;
    }
}
