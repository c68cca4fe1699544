/*
 * Host stand-in: the platform's package service binder ("package", IPackageManager), which
 * Robolectric does not serve. It answers isPackageAvailable from real state: for the owner (user
 * 0) whether the package is installed on the device, for any other user whether it was installed
 * for that user (installedForUser, kept by the package manager stand-in). It also holds the
 * cross-profile intent filters set on the device, by source and target user, and the components'
 * enabled states, by user.
 */
package host;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.os.ServiceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackageServiceStandIn extends IPackageManager.Default {
    /** Packages installed for each user other than the owner. */
    public final Map<Integer, Set<String>> installedForUser = new HashMap<>();
    /** Cross-profile intent filters, by the users they lead out of and into: List.of(source, target). */
    public final Map<List<Integer>, List<IntentFilter>> crossProfileFilters = new HashMap<>();
    /** Enabled states set for components, by user. */
    public final Map<Integer, Map<ComponentName, Integer>> componentStates = new HashMap<>();

    /** The stand-in registered as the "package" service. */
    public static PackageServiceStandIn get() {
        return (PackageServiceStandIn) IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    }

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

    @Override
    public int getComponentEnabledSetting(ComponentName component, int userId) {
        return componentStates.getOrDefault(userId, Map.of())
                .getOrDefault(component, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    @Override
    public void setComponentEnabledSetting(ComponentName component, int newState, int flags, int userId,
            String callingPackage) {
        componentStates.computeIfAbsent(userId, id -> new HashMap<>()).put(component, newState);
    }
}
