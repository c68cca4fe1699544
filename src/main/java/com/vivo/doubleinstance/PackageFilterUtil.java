package com.vivo.doubleinstance;

import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.vivo.doubleinstance.util.DoubleInstanceLog;

import java.util.List;

/**
 * Cross-profile intent filters between the owner and the clone user.
 */
public class PackageFilterUtil {
    /**
     * One filter of the config's CrossProfileIntentFilters section, with its flags.
     */
    public static class FilterEntry {
        public IntentFilter filter;
        public int flags;
    }

    public static void applyFilters(PackageManager pm, int sourceUserId, int targetUserId,
            List<FilterEntry> entries) {
        for (FilterEntry entry : entries) {
            pm.addCrossProfileIntentFilter(entry.filter, sourceUserId, targetUserId, entry.flags);
        }
        DoubleInstanceLog.debugTagged("PackageFilterUtil", "applyFilters " + sourceUserId + "->"
                + targetUserId + " count:" + entries.size());
    }

    /**
     * Drops the filters that this app set from the new clone user, so a reused user id starts
     * clean.
     */
    public static void filterPackages(PackageManager pm, int ownerUserId, int cloneUserId) {
        DoubleInstanceLog.debugTagged("PackageFilterUtil", "filterPackages owner:" + ownerUserId
                + " clone:" + cloneUserId);
        pm.clearCrossProfileIntentFilters(cloneUserId);
    }
}
