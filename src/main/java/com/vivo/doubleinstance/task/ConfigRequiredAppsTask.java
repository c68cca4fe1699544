/*
 * Runs installRequiredApps on a new thread named TAG. For a new profile it reads a package list
 * from one of two arrays, chosen by DoubleInstanceUtils.isOverseas. It skips packages the calling
 * user does not have, installs each remaining one into mUserId and logs each failure. The
 * listener's onSuccess then runs on that worker thread in every case, including failed installs
 * and an existing profile.
 */
package com.vivo.doubleinstance.task;

import android.content.Context;
import android.content.pm.PackageManager;

import com.vivo.doubleinstance.R;
import com.vivo.doubleinstance.util.DoubleInstanceLog;
import com.vivo.doubleinstance.util.DoubleInstanceUtils;

/**
 * Installs, for a new clone user, the system packages it needs, on a thread of its own, then
 * tells the listener.
 */
public class ConfigRequiredAppsTask {
    private static final String TAG = "ConfigRequiredAppsTask";
    private final Context mContext;
    private final boolean mNewProfile;
    private final int mUserId;
    private final ConfigRequiredAppsListener mListener;

    public interface ConfigRequiredAppsListener {
        void onSuccess();
    }

    public ConfigRequiredAppsTask(Context context, boolean newProfile, int userId,
            ConfigRequiredAppsListener listener) {
        mContext = context;
        mNewProfile = newProfile;
        mUserId = userId;
        mListener = listener;
    }

    public void start() {
        new Thread(this::installRequiredApps, TAG).start();
    }

    private void installRequiredApps() {
        if (mNewProfile) {
            PackageManager pm = mContext.getPackageManager();
            String[] packages = mContext.getResources().getStringArray(DoubleInstanceUtils.isOverseas()
                    ? R.array.repair_upgrade_double_component_ex : R.array.repair_upgrade_double_component);
            for (String packageName : packages) {
                try {
                    // Throws for packages not installed here; those are skipped without a log.
                    pm.getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                // Stays 0 when the install call throws, so that package still reaches the result
                // check below.
                int result = 0;
                try {
                    result = pm.installExistingPackageAsUser(packageName, mUserId);
                } catch (PackageManager.NameNotFoundException e) {
                    DoubleInstanceLog.warnThrowable(TAG, "install " + packageName, e);
                }
                if (result != PackageManager.INSTALL_SUCCEEDED) {
                    DoubleInstanceLog.warnTagged(TAG, "install " + packageName + " for user " + mUserId
                            + " failed: " + result);
                }
            }
        }
        // Runs on the worker thread, so a listener that touches views has to post to the main
        // thread.
        mListener.onSuccess();
    }
}
