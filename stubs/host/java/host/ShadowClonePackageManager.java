/*
 * Host stand-in: the package manager calls that Robolectric answers with nothing
 * (installExistingPackageAsUser, deletePackageAsUser, cross-profile intent filters), done on the
 * package service stand-in's state as the device does: an owner's package installed for another
 * user that exists, removed from it, and filters kept and cleared.
 */
package host;

import android.app.ApplicationPackageManager;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowClonePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    protected int installExistingPackageAsUser(String packageName, int userId)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        if (RuntimeEnvironment.getApplication().getSystemService(UserManager.class).getUserInfo(userId) == null) {
            return PackageManager.INSTALL_FAILED_USER_RESTRICTED;
        }
        PackageServiceStandIn.get().installedForUser.computeIfAbsent(userId, id -> new HashSet<>())
                .add(packageName);
        return PackageManager.INSTALL_SUCCEEDED;
    }

    @Implementation
    protected void deletePackageAsUser(String packageName, IPackageDeleteObserver observer, int flags,
            int userId) {
        Set<String> installed = PackageServiceStandIn.get().installedForUser.get(userId);
        boolean removed = installed != null && installed.remove(packageName);
        try {
            observer.packageDeleted(packageName, removed
                    ? PackageManager.DELETE_SUCCEEDED : PackageManager.DELETE_FAILED_INTERNAL_ERROR);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The flags argument is ignored and only the filter is kept; on a device the filter is stored
     * together with its flags.
     */
    @Implementation
    protected void addCrossProfileIntentFilter(IntentFilter filter, int sourceUserId, int targetUserId,
            int flags) {
        PackageServiceStandIn.get().crossProfileFilters
                .computeIfAbsent(List.of(sourceUserId, targetUserId), users -> new ArrayList<>()).add(filter);
    }

    @Implementation
    protected void clearCrossProfileIntentFilters(int sourceUserId) {
        PackageServiceStandIn.get().crossProfileFilters.keySet().removeIf(users -> users.get(0) == sourceUserId);
    }
}
