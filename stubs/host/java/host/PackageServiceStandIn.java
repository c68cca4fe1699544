/*
 * Host stand-in: the platform's package service binder ("package", IPackageManager), which
 * Robolectric does not serve. It answers isPackageAvailable from real state: for the owner (user
 * 0) whether the package is installed on the device, for any other user whether it was installed
 * for that user (installedForUser, kept by the package manager stand-in).
 */
package host;

import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PackageServiceStandIn extends IPackageManager.Default {
    /** Packages installed for each user other than the owner. */
    public final Map<Integer, Set<String>> installedForUser = new HashMap<>();

    @Override
    public boolean isPackageAvailable(String packageName, int userId) {
        if (userId != 0) {
            Set<String> installed = installedForUser.get(userId);
            return installed != null && installed.contains(packageName);
        }
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
