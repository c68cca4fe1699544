/*
 * The host's part of a run or test (what the device has before the app starts), under
 * Robolectric: the package service stand-in registered, no user but the owner started, the
 * unified-config provider app there, external storage mounted, the clone feature switched on or
 * off, and apps installed for the owner.
 */
package host;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.SystemProperties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public static final String FEATURE_PROPERTY =
            "ftfeature.vivo.software.doubleinstance.is_doubleinstance_enable";

    private Host() {
    }

    /** Registers a fresh package service and user state (they outlive a test otherwise). */
    public static PackageServiceStandIn start(boolean featureOn) {
        ShadowCloneActivityManagerNative.reset();
        PackageServiceStandIn packageService = new PackageServiceStandIn();
        ShadowServiceManager.addBinderService("package", IPackageManager.class, packageService);
        Robolectric.buildContentProvider(UnifiedConfigProvider.class).create(UnifiedConfigProvider.AUTHORITY);
        ShadowEnvironment.addExternalDir("emulated0");
        SystemProperties.set(FEATURE_PROPERTY, featureOn ? "1" : "0");
        return packageService;
    }

    /** Installs an app for the owner, with its label. */
    public static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.dataDir = "/data/user/0/" + packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
