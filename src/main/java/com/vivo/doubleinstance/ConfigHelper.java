/*
 * Loads, stores and serves the double-instance configuration: the packages that may run in the
 * double-app user, plus the activity, package, action, broadcast, settings-key and intent lists
 * that decide how the two users interact. The constructor installs built-in defaults for the
 * domestic or overseas region and starts a background load. That load tries stored preferences and
 * then the unified config content provider, and accepts a config only if its config version is
 * higher and every required list is non-empty. Reads fill the target versions and pending sets;
 * performConfigChanged promotes them to the live fields under mWhitelistLock and then
 * syncSystemService pushes the live lists to the activity manager by reflection. Accepted configs
 * are saved back to preferences and announced to registered callbacks, and the whitelist queries
 * answer from the live set, briefly waiting for a first load that is still running.
 */
package com.vivo.doubleinstance;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.UserHandle;
import android.os.UserManager;

import com.vivo.doubleinstance.aidl.IDIWhitelistQueryCallback;
import com.vivo.doubleinstance.util.DoubleInstanceLog;
import com.vivo.doubleinstance.util.DoubleInstanceUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance per process, built by getInstance. Two copies of the config coexist: the live
 * fields, read by queries and the system sync, and the target and pending fields, filled by each
 * read and copied over by performConfigChanged only after the read is accepted.
 */
public class ConfigHelper {
    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile ConfigHelper sInstance = null;
    /**
     * Both the factory and the parser are created once in the constructor, and readXmlData reuses
     * the parser for every parse by calling setInput again.
     */
    private XmlPullParserFactory mPullParserFactory;
    private XmlPullParser mPullParser;
    /**
     * Static and set only by the constructor, which getInstance runs once, so the context passed
     * to every later getInstance call is ignored. It is used for preferences, the package manager,
     * the user manager and starting the user-creation service.
     */
    private static Context sContext;
    /**
     * The section readXmlData is inside. It decides which child tags add entries and to which set.
     * NONE is the state outside any section, where child tags are ignored.
     */
    private enum ConfigType {
        NONE,
        SUPPORTED_APP,
        ACTIVITY_WITHOUT_CHOOSER,
        PACKAGE_WITHOUT_CHOOSER,
        ACTIVITY_WITH_CHOOSER,
        INSTANCE_SWITCHER,
        DATABASE_AUTH,
        SYSTEM_APP_IN_DOUBLE_USER,
        BROADCAST_TO_OWNER_USER,
        BROADCAST_TO_DOUBLE_USER,
        SETTINGS_USE_OWNER_USER,
        QUERY_MATCHED_INTENT_ACTION,
        QUERY_MATCHED_INTENT_SCHEME,
        ACTION_WITHOUT_CHOOSER,
    }

    // Config
    private long mFileVersion = -1;
    /**
     * The running config version. A config from preferences or from the provider XML is accepted
     * only if its version is strictly higher. For example, 352 passes against 351, and 351 is
     * rejected. Because mFileVersion starts at -1, any stored or provider file version of 0 or
     * more counts as a newer file.
     */
    private int mConfigVersion = 351;
    /**
     * The version of the cross-profile intent filters last handled. XML filters are parsed,
     * required and applied only when their version is higher than this value.
     */
    private int mCrossProfileVersion = 1;
    /**
     * The live enabled flag. It is sent to the activity manager by syncSystemService and saved to
     * preferences.
     */
    private boolean mDoubleInstanceEnabled = true;

    /**
     * Filled by loadConfigFromPreference, getConfigFromUniqueConfig and readXmlData, and copied to
     * the live fields by performConfigChanged. They keep whatever they were last set to, even
     * after a rejected read, so a later read that omits an attribute inherits the earlier value.
     */
    private long mTargetFileVersion = -1;
    private int mTargetConfigVersion = 0;
    private int mTargetCrossProfileVersion = 0;
    private boolean mTargetDoubleInstanceEnabled = true;

    /**
     * Live sets, replaced only by assigning new set objects and never edited in place after setup.
     * mActionWithoutChooser is filled only by the overseas defaults, and the settings and query
     * sets only by the domestic defaults. Each of these region-specific sets is read only on its
     * own region.
     */
    private Set<String> mSupportedAppPackageNames;
    private Set<String> mActivityWithoutChooser;
    private Set<String> mActionWithoutChooser;
    private Set<String> mPackageWithoutChooser;
    private Set<String> mActivityWithChooser;
    private Set<String> mInstanceSwitcher;
    private Set<String> mSystemAppInDoubleUser;
    private Set<String> mBroadcastToOwnerUser;
    private Set<String> mBroadcastToDoubleUser;
    private Set<String> mSettingsUseOwnerUser;
    private Set<String> mQueryMatchedIntentAction;
    private Set<String> mQueryMatchedIntentScheme;

    /**
     * The candidate config from the last preference load or XML parse. After a preference load, a
     * set whose key is absent is null, which makes the load fail the non-empty checks.
     */
    private Set<String> mPendingSupportedAppPackageNames;
    private Set<String> mPendingActivityWithoutChooser;
    private Set<String> mPendingActionWithoutChooser;
    private Set<String> mPendingPackageWithoutChooser;
    private Set<String> mPendingActivityWithChooser;
    private Set<String> mPendingInstanceSwitcher;
    private Set<String> mPendingSystemAppInDoubleUser;
    private Set<String> mPendingBroadcastToOwnerUser;
    private Set<String> mPendingBroadcastToDoubleUser;
    /**
     * Intent filters parsed from a CrossProfileIntentFilters section. They are never stored in
     * preferences, so a preference load leaves this list empty.
     */
    private ArrayList<PackageFilterUtil.FilterEntry> mPendingIntentFilters;
    private Set<String> mPendingSettingsUseOwnerUser;
    private Set<String> mPendingQueryMatchedIntentAction;
    private Set<String> mPendingQueryMatchedIntentScheme;

    /**
     * Set once the first reason-1 load finishes, whether or not any config was accepted. From then
     * on, reason-1 loads return at once and queries stop waiting on the load task.
     */
    private boolean mInitialized = false;
    /**
     * The task from the most recent getConfigDataUsingThread call. While it is neither done nor
     * cancelled, queries may wait on it and new load requests are dropped.
     */
    private FutureTask<Boolean> mConfigLoadTask = null;
    /**
     * Counts query waits that timed out before the first load finished. Once it reaches
     * DEFAULT_MAX_FAILURE_COUNT, queries stop waiting and answer from whatever set is live. A wait
     * that completes resets it to zero.
     */
    private int mFailureCount = 0;
    private static final int DEFAULT_MAX_FAILURE_COUNT = 3;
    private static final long DEFAULT_FUTURE_TASK_WAITING_TIME_MS = 500;
    /**
     * mTaskLock guards the creation of mConfigLoadTask. mWhitelistLock makes the field swap in
     * performConfigChanged and the supported-set reads in the queries exclusive.
     */
    private Object mTaskLock = new Object();
    private Object mWhitelistLock = new Object();
    /**
     * Plain lists with no lock. Whitelist callbacks receive whitelist and user-created events;
     * clone-switch callbacks receive switch updates and data-migration events. The same callback
     * can be added twice and is then notified twice.
     */
    private final ArrayList<IDIWhitelistQueryCallback> mCallbacks = new ArrayList<>();
    private final ArrayList<IDIWhitelistQueryCallback> mCloneSwitchCallbacks = new ArrayList<>();

    /**
     * Installs the region defaults before starting the load, so queries have a whitelist to answer
     * from while the background read runs. The same identifier names the defaults, the preferences
     * file and the provider row. If the parser cannot be created, the exception is only logged and
     * neither the defaults nor the load happen.
     */
    private ConfigHelper(Context context) {
        sContext = context;
        try {
            mPullParserFactory = XmlPullParserFactory.newInstance();
            mPullParserFactory.setNamespaceAware(true);
            mPullParser = mPullParserFactory.newPullParser();
            if (DoubleInstanceUtils.isOverseas()) {
                initDefaultConfigEx("DoubleInstanceConfigEX");
                getConfigDataUsingThread(new String[] {"DoubleInstanceConfigEX"}, context, 1);
            } else {
                initDefaultConfig("DoubleInstanceConfig");
                getConfigDataUsingThread(new String[] {"DoubleInstanceConfig"}, context, 1);
            }
        } catch (XmlPullParserException e) {
            DoubleInstanceLog.debugTagged("ConfigHelper", "ConfigHelper XmlPullParserException: " + e);
        }
    }

    /**
     * The context is used only by the call that constructs the instance. The second null check
     * inside the lock stops two threads that both saw null from building two instances.
     */
    public static ConfigHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ConfigHelper.class) {
                if (sInstance == null) {
                    sInstance = new ConfigHelper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns a copy of the live supported-app set, so callers cannot alter it and a later swap
     * does not affect their list. Before the first load has finished, it waits up to 500 ms for
     * the load task. Each timeout adds one to mFailureCount. For example, three calls that each
     * time out raise the count to 3, and every call after that returns at once without waiting.
     */
    public ArrayList<String> getPackageNameList() {
        DoubleInstanceLog.debugTagged("ConfigHelper", "getPkgNameList mInitialized:" + mInitialized + " mFailureCount:" + mFailureCount);
        if (!mInitialized && mFailureCount < DEFAULT_MAX_FAILURE_COUNT) {
            if (mConfigLoadTask != null && !mConfigLoadTask.isCancelled() && !mConfigLoadTask.isDone()) {
                DoubleInstanceLog.debugTagged("ConfigHelper", "getPkgNameList loading config");
                try {
                    // An interrupt or a failure inside the task only logs and leaves mFailureCount
                    // unchanged. Only a timeout counts toward the limit.
                    mConfigLoadTask.get(DEFAULT_FUTURE_TASK_WAITING_TIME_MS, TimeUnit.MILLISECONDS);
                    mFailureCount = 0;
                } catch (InterruptedException e) {
                    DoubleInstanceLog.debugTagged("ConfigHelper", "getPkgNameList " + e);
                } catch (TimeoutException e) {
                    DoubleInstanceLog.debugTagged("ConfigHelper", "getPkgNameList " + e);
                    mFailureCount++;
                } catch (ExecutionException e) {
                    DoubleInstanceLog.debugTagged("ConfigHelper", "getPkgNameList " + e);
                }
            }
        }
        synchronized (mWhitelistLock) {
            // Read under mWhitelistLock so that the copy is taken either before or after
            // performConfigChanged swaps the sets, never in between.
            return new ArrayList<>(mSupportedAppPackageNames);
        }
    }

    /**
     * Uses the same bounded wait as getPackageNameList, and shares its failure count, before
     * checking membership. It returns false for a null set or an unlisted name, and every timeout
     * here also counts toward the shared limit of three.
     */
    public boolean isInWhitelist(String pkgName) {
        DoubleInstanceLog.debugTagged("ConfigHelper", "isInWhitelist pkgName:" + pkgName + " mInitialized:" + mInitialized + " mFailureCount:" + mFailureCount);
        if (!mInitialized && mFailureCount < DEFAULT_MAX_FAILURE_COUNT) {
            if (mConfigLoadTask != null && !mConfigLoadTask.isCancelled() && !mConfigLoadTask.isDone()) {
                DoubleInstanceLog.debugTagged("ConfigHelper", "isInWhitelist loading config");
                try {
                    mConfigLoadTask.get(DEFAULT_FUTURE_TASK_WAITING_TIME_MS, TimeUnit.MILLISECONDS);
                    mFailureCount = 0;
                } catch (InterruptedException e) {
                    DoubleInstanceLog.debugTagged("ConfigHelper", "isInWhitelist " + e);
                } catch (TimeoutException e) {
                    DoubleInstanceLog.debugTagged("ConfigHelper", "isInWhitelist " + e);
                    mFailureCount++;
                } catch (ExecutionException e) {
                    DoubleInstanceLog.debugTagged("ConfigHelper", "isInWhitelist " + e);
                }
            }
        }
        synchronized (mWhitelistLock) {
            return mSupportedAppPackageNames != null && mSupportedAppPackageNames.contains(pkgName);
        }
    }

    /**
     * Adds the value of the first attribute whose name matches, and returns whether one was found.
     * Callers ignore the result, so a child tag without the attribute adds nothing, and the set
     * quietly drops a value it already holds.
     */
    private boolean addAttributeValue(XmlPullParser xPullParser, String attribute, Set<String> set) {
        if (xPullParser == null || attribute == null || attribute == "" || set == null) {
            DoubleInstanceLog.debugTagged("ConfigHelper", "addConfig bad input");
            return false;
        }
        boolean find = false;
        int attrCount = xPullParser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String attrName = xPullParser.getAttributeName(i);
            if (attribute.equals(attrName)) {
                set.add(xPullParser.getAttributeValue(i));
                find = true;
                break;
            }
        }
        return find;
    }

    /**
     * Writes the live config to the preferences file named by identifier, using the keys that
     * loadConfigFromPreference reads back, so the two methods must keep their key names in step.
     * An unknown identifier writes nothing and returns false.
     */
    private boolean saveConfigToPreference(String identifier) {
        boolean result = false;
        switch (identifier) {
            case "DoubleInstanceConfig":
            case "DoubleInstanceConfigEX":
                SharedPreferences sharedPreferences = sContext.getSharedPreferences(identifier, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The versions, the enabled flag and the eight base sets are stored for both
                // regions. The saved versions are the live ones just promoted, so they become the
                // bar a later startup's preference load compares against.
                editor.putBoolean("DoubleInstanceEnabled", mDoubleInstanceEnabled).putLong("FileVersion", mFileVersion).putInt("ConfigVersion", mConfigVersion)
                        .putStringSet("SupportedAppPackageName", mSupportedAppPackageNames).putStringSet("ActivityWithoutChooser", mActivityWithoutChooser).putStringSet("PackageWithoutChooser", mPackageWithoutChooser)
                        .putStringSet("ActivityWithChooser", mActivityWithChooser).putStringSet("InstanceSwitcher", mInstanceSwitcher).putStringSet("SystemAppInDoubleUser", mSystemAppInDoubleUser)
                        .putStringSet("BroadcastToOwnerUser", mBroadcastToOwnerUser).putStringSet("BroadcastToDoubleUser", mBroadcastToDoubleUser)
                        .putInt("ConfigCrossProfileVersion", mCrossProfileVersion);
                // Only the region-specific sets that the defaults and parser fill for the running
                // region are written, matching the sets syncSystemService sends.
                if (DoubleInstanceUtils.isOverseas()) {
                    editor.putStringSet("ActionWithoutChooser", mActionWithoutChooser);
                } else {
                    editor.putStringSet("SettingsUseOwnerUser", mSettingsUseOwnerUser)
                            .putStringSet("QueryMatchedIntentAction", mQueryMatchedIntentAction)
                            .putStringSet("QueryMatchedIntentScheme", mQueryMatchedIntentScheme);
                }
                // commit writes synchronously and returns whether the write succeeded. It runs on
                // the loader thread, not the caller's.
                result = editor.commit();
                break;
            default:
                break;
        }
        DoubleInstanceLog.debugTagged("ConfigHelper", "saveConfigToPreference " + identifier + " result:" + result);
        return result;
    }

    /**
     * Parses one config XML into the pending sets and target versions. It returns true only if
     * parsing ran to the end, the config version is newer than the running one, and every required
     * set is non-empty. The stream is closed in every case. A number attribute that does not parse
     * throws NumberFormatException, which is not caught here, so the call ends with that exception
     * rather than a result.
     */
    private boolean readXmlData(InputStream inputStream) throws IOException, XmlPullParserException {
        mPullParser.setInput(inputStream,null);
        boolean accepted = true;
        // Each parse fills fresh pending sets, so the live sets, which are the pending ones of the
        // last accepted config or the preferences' own sets, are never changed by it.
        mPendingSupportedAppPackageNames = new HashSet<>();
        mPendingActivityWithoutChooser = new HashSet<>();
        mPendingActionWithoutChooser = new HashSet<>();
        mPendingPackageWithoutChooser = new HashSet<>();
        mPendingActivityWithChooser = new HashSet<>();
        mPendingInstanceSwitcher = new HashSet<>();
        mPendingSystemAppInDoubleUser = new HashSet<>();
        mPendingBroadcastToOwnerUser = new HashSet<>();
        mPendingBroadcastToDoubleUser = new HashSet<>();
        mPendingIntentFilters = new ArrayList<>();
        mPendingSettingsUseOwnerUser = new HashSet<>();
        mPendingQueryMatchedIntentAction = new HashSet<>();
        mPendingQueryMatchedIntentScheme = new HashSet<>();
        // configType and currentSet track the section currently open, so that a shared child tag
        // such as Package or Activity lands in the right set.
        ConfigType configType = ConfigType.NONE;
        Set<String> currentSet = null;
        try {
            // The pull parser's next() reports only start tags, end tags, text and the document
            // start and end, so whitespace between tags arrives as TEXT and falls through the
            // switch.
            int eventType = mPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        nodeName = mPullParser.getName();
                        // The root element's version attribute sets the target config version; if
                        // it is absent, the earlier value is kept. In enabled, any value other
                        // than a case-insensitive true parses as false.
                        if ("DoubleInstanceConfig".equals(nodeName)) {
                            int attrCount = mPullParser.getAttributeCount();
                            for (int i = 0; i < attrCount; i++) {
                                String attributeName = mPullParser.getAttributeName(i);
                                if ("version".equals(attributeName)) {
                                    mTargetConfigVersion = Integer.parseInt(mPullParser.getAttributeValue(i));
                                } else if ("enabled".equals(attributeName)) {
                                    mTargetDoubleInstanceEnabled = Boolean.parseBoolean(mPullParser.getAttributeValue(i));
                                }
                            }
                        } else if ("SupportedApp".equals(nodeName)) {
                            // Each section points currentSet at its own fresh pending set. The
                            // clear matters only when the same section appears twice, in which
                            // case the later occurrence replaces the entries of the earlier one.
                            configType = ConfigType.SUPPORTED_APP;
                            currentSet = mPendingSupportedAppPackageNames;
                            currentSet.clear();
                        } else if ("ActivityWithoutChooser".equals(nodeName)) {
                            configType = ConfigType.ACTIVITY_WITHOUT_CHOOSER;
                            currentSet = mPendingActivityWithoutChooser;
                            currentSet.clear();
                        } else if ("ActionWithoutChooser".equals(nodeName)) {
                            configType = ConfigType.ACTION_WITHOUT_CHOOSER;
                            currentSet = mPendingActionWithoutChooser;
                            currentSet.clear();
                        } else if ("PackageWithoutChooser".equals(nodeName)) {
                            configType = ConfigType.PACKAGE_WITHOUT_CHOOSER;
                            currentSet = mPendingPackageWithoutChooser;
                            currentSet.clear();
                        } else if ("ActivityWithChooser".equals(nodeName)) {
                            configType = ConfigType.ACTIVITY_WITH_CHOOSER;
                            currentSet = mPendingActivityWithChooser;
                            currentSet.clear();
                        } else if ("InstanceSwitcher".equals(nodeName)) {
                            configType = ConfigType.INSTANCE_SWITCHER;
                            currentSet = mPendingInstanceSwitcher;
                            currentSet.clear();
                        } else if ("SystemAppInDoubleUser".equals(nodeName)) {
                            configType = ConfigType.SYSTEM_APP_IN_DOUBLE_USER;
                            currentSet = mPendingSystemAppInDoubleUser;
                            currentSet.clear();
                        } else if ("BroadcastToOwnerUser".equals(nodeName)) {
                            configType = ConfigType.BROADCAST_TO_OWNER_USER;
                            currentSet = mPendingBroadcastToOwnerUser;
                            currentSet.clear();
                        } else if ("BroadcastToDoubleUser".equals(nodeName)) {
                            configType = ConfigType.BROADCAST_TO_DOUBLE_USER;
                            currentSet = mPendingBroadcastToDoubleUser;
                            currentSet.clear();
                        } else if ("SettingsUseOwnerUser".equals(nodeName)) {
                            configType = ConfigType.SETTINGS_USE_OWNER_USER;
                            currentSet = mPendingSettingsUseOwnerUser;
                            currentSet.clear();
                        } else if ("QueryIntentFilterAction".equals(nodeName)) {
                            configType = ConfigType.QUERY_MATCHED_INTENT_ACTION;
                            currentSet = mPendingQueryMatchedIntentAction;
                            currentSet.clear();
                        } else if ("QueryIntentFilterScheme".equals(nodeName)) {
                            configType = ConfigType.QUERY_MATCHED_INTENT_SCHEME;
                            currentSet = mPendingQueryMatchedIntentScheme;
                            currentSet.clear();
                        } else if ("Activity".equals(nodeName)) {
                            if (configType == ConfigType.ACTIVITY_WITHOUT_CHOOSER || configType == ConfigType.ACTIVITY_WITH_CHOOSER || configType == ConfigType.INSTANCE_SWITCHER) {
                                addAttributeValue(mPullParser, "name", currentSet);
                            }
                        } else if ("chooser".equals(nodeName)) {
                            if (configType == ConfigType.ACTION_WITHOUT_CHOOSER) {
                                addAttributeValue(mPullParser, "name", currentSet);
                            }
                        } else if ("Package".equals(nodeName)) {
                            if (configType == ConfigType.SUPPORTED_APP || configType == ConfigType.PACKAGE_WITHOUT_CHOOSER || configType == ConfigType.SYSTEM_APP_IN_DOUBLE_USER) {
                                addAttributeValue(mPullParser, "name", currentSet);
                            }
                        } else if ("Provider".equals(nodeName)) {
                            if (configType == ConfigType.DATABASE_AUTH) {
                                addAttributeValue(mPullParser, "name", currentSet);
                            }
                        } else if ("Broadcast".equals(nodeName)) {
                            if (configType == ConfigType.BROADCAST_TO_OWNER_USER) {
                                addAttributeValue(mPullParser, "action", currentSet);
                            } else if (configType == ConfigType.BROADCAST_TO_DOUBLE_USER) {
                                addAttributeValue(mPullParser, "action", currentSet);
                            }
                        } else if ("Key".equals(nodeName)) {
                            if (configType == ConfigType.SETTINGS_USE_OWNER_USER) {
                                addAttributeValue(mPullParser, "name", currentSet);
                            }
                        } else if ("action".equals(nodeName)) {
                            if (configType == ConfigType.QUERY_MATCHED_INTENT_ACTION) {
                                addAttributeValue(mPullParser, "name", currentSet);
                            }
                        } else if ("scheme".equals(nodeName)) {
                            if (configType == ConfigType.QUERY_MATCHED_INTENT_SCHEME) {
                                addAttributeValue(mPullParser, "name", currentSet);
                            }
                        } else if ("CrossProfileIntentFilters".equals(nodeName)) {
                            int attrCount = mPullParser.getAttributeCount();
                            for (int i = 0; i < attrCount; i++) {
                                String attributeName = mPullParser.getAttributeName(i);
                                if ("version".equals(attributeName)) {
                                    mTargetCrossProfileVersion = Integer.parseInt(mPullParser.getAttributeValue(i));
                                }
                            }
                            DoubleInstanceLog.debugTagged("ConfigHelper", "readXmlData mTargetCrossProfileVersion:" + mTargetCrossProfileVersion + " mCrossProfileVersion:" + mCrossProfileVersion);
                            if (mTargetCrossProfileVersion > mCrossProfileVersion) {
                                int count = 0;
                                // Skipping TEXT events reaches the next tag or the document end,
                                // whatever whitespace sits between the elements.
                                do {
                                    eventType = mPullParser.next();
                                } while (eventType == XmlPullParser.TEXT);
                                // Consumes consecutive IntentFilter elements and stops at the
                                // first event that is anything else, such as the block's closing
                                // tag.
                                while (eventType == XmlPullParser.START_TAG &&
                                        "IntentFilter".equals(mPullParser.getName())) {
                                    PackageFilterUtil.FilterEntry entry = new PackageFilterUtil.FilterEntry();
                                    entry.filter = new IntentFilter();
                                    int filterAttrCount = mPullParser.getAttributeCount();
                                    for (int i = 0; i < filterAttrCount; i++) {
                                        String attributeName = mPullParser.getAttributeName(i);
                                        if ("flags".equals(attributeName)) {
                                            // If the flags attribute is absent, entry.flags keeps
                                            // the value the new FilterEntry started with.
                                            // readFromXml then reads the filter's contents from
                                            // the parser.
                                            entry.flags = Integer.parseInt(mPullParser.getAttributeValue(i));
                                        }
                                    }
                                    entry.filter.readFromXml(mPullParser);
                                    mPendingIntentFilters.add(entry);
                                    do {
                                        eventType = mPullParser.next();
                                    } while (eventType == XmlPullParser.TEXT);
                                    // count serves only the log line below.
                                    count++;
                                }
                                DoubleInstanceLog.debugTagged("ConfigHelper", "readXmlData load items:" + count);
                                // A start tag or the document end is handled without advancing the parser
                                if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_DOCUMENT) {
                                    // Skipping the bottom next() lets the main loop handle this
                                    // start tag or document end. Any other stopping event, such as
                                    // the block's end tag, takes the break below, and the bottom
                                    // next() steps past it, which is harmless because that end tag
                                    // closes no section.
                                    continue;
                                }
                            }
                        }
                        break;
                    // Closing a section returns to NONE, so child tags that follow it, outside any
                    // section, are not added to the set just closed. Other end tags change
                    // nothing.
                    case XmlPullParser.END_TAG:
                        nodeName = mPullParser.getName();
                        switch (nodeName) {
                            case "SupportedApp":
                            case "ActivityWithoutChooser":
                            case "ActionWithoutChooser":
                            case "PackageWithoutChooser":
                            case "ActivityWithChooser":
                            case "InstanceSwitcher":
                            case "SystemAppInDoubleUser":
                            case "BroadcastToOwnerUser":
                            case "BroadcastToDoubleUser":
                            case "SettingsUseOwnerUser":
                            case "QueryIntentFilterAction":
                            case "QueryIntentFilterScheme":
                                configType = ConfigType.NONE;
                                currentSet = null;
                                break;
                        }
                        break;
                }
                eventType = mPullParser.next();
            }
        } catch (XmlPullParserException e) {
            // Parse and read errors are logged, not rethrown. A config cut short by one is
            // rejected, since what was collected before the error may be incomplete.
            DoubleInstanceLog.debugTagged("ConfigHelper", "readXmlData XmlPullParserException: " + e);
            accepted = false;
        } catch (IOException e) {
            DoubleInstanceLog.debugTagged("ConfigHelper", "readXmlData IOException: " + e);
            accepted = false;
        } finally {
            // close can itself throw IOException, which the method declares and passes on to its
            // caller.
            if (inputStream != null) {
                inputStream.close();
            }
        }
        DoubleInstanceLog.debugTagged("ConfigHelper", "readXmlData mTargetConfigVersion :" + mTargetConfigVersion + " mConfigVersion" + mConfigVersion);
        // Acceptance rule. For example, with a running version of 351, a parsed version of 352 and
        // all required sets filled gives true. A parsed version of 351 gives false, even when the
        // XML itself is fine. mActionWithoutChooser is never required, on either region.
        if (mTargetConfigVersion > mConfigVersion) {
            if (mPendingSupportedAppPackageNames == null || mPendingSupportedAppPackageNames.isEmpty() ||
                mPendingActivityWithoutChooser == null || mPendingActivityWithoutChooser.isEmpty() ||
                mPendingPackageWithoutChooser == null || mPendingPackageWithoutChooser.isEmpty() ||
                mPendingActivityWithChooser == null || mPendingActivityWithChooser.isEmpty() ||
                mPendingInstanceSwitcher == null || mPendingInstanceSwitcher.isEmpty() ||
                mPendingSystemAppInDoubleUser == null || mPendingSystemAppInDoubleUser.isEmpty() ||
                mPendingBroadcastToOwnerUser == null || mPendingBroadcastToOwnerUser.isEmpty() ||
                mPendingBroadcastToDoubleUser == null || mPendingBroadcastToDoubleUser.isEmpty() ||
                (mTargetCrossProfileVersion > mCrossProfileVersion && mPendingIntentFilters.isEmpty())) {
                    accepted = false;
            }
            // The domestic region also requires its three extra sets. Because the test starts from
            // !accepted, an earlier rejection always stands.
            if (!DoubleInstanceUtils.isOverseas()) {
                if (!accepted || mPendingSettingsUseOwnerUser == null || mPendingSettingsUseOwnerUser.isEmpty() ||
                    mPendingQueryMatchedIntentAction == null || mPendingQueryMatchedIntentAction.isEmpty() ||
                    mPendingQueryMatchedIntentScheme == null || mPendingQueryMatchedIntentScheme.isEmpty()) {
                        accepted = false;
                }
            }
        } else {
            // A config that is not newer is rejected even if it parsed completely, so the pending
            // sets just filled are never applied.
            accepted = false;
        }
        return accepted;
    }

    // reason 1: initial load, reason 2: update from the unified config
    private boolean getConfig(Context context, String identifier, int reason) {
        // Reason 1 always returns true, whether or not anything was accepted. Reason 2 returns
        // whether a provider config was accepted. Any other reason does nothing and returns false.
        DoubleInstanceLog.debugTagged("ConfigHelper", "getConfig reason:" + reason);
        if (reason == 1) {
            if (mInitialized) {
                return true;
            }
            // Stored preferences that are newer than the running values are applied first, and the
            // provider may then replace them. Applying first raises the running file and config
            // versions, so the provider row must be newer than the stored config, not just newer
            // than the defaults.
            if (loadConfigFromPreference(identifier)) {
                performConfigChanged();
                boolean result = getConfigFromUniqueConfig(context, identifier);
                DoubleInstanceLog.debugTagged("ConfigHelper", "getConfig getConfigFromUniqueConfig GET_CONFIG result:" + result);
                if (result) {
                    performConfigChanged();
                    saveConfigToPreference(identifier);
                    // The whitelist is announced only after a provider config. A config taken only
                    // from preferences reaches the activity manager through performConfigChanged,
                    // but callbacks are not told of it.
                    notifyWhitelistChanged(new ArrayList<String>(mSupportedAppPackageNames));
                }
            } else {
                boolean result = getConfigFromUniqueConfig(context, identifier);
                DoubleInstanceLog.debugTagged("ConfigHelper", "getConfig getConfigFromUniqueConfig GET_CONFIG force result:" + result);
                if (result) {
                    performConfigChanged();
                    saveConfigToPreference(identifier);
                    notifyWhitelistChanged(new ArrayList<String>(mSupportedAppPackageNames));
                } else {
                    // When neither source gives an accepted config, the defaults are still pushed
                    // to the activity manager. The preference branch needs no such call because
                    // performConfigChanged has already synced.
                    syncSystemService();
                }
            }
            // Set even when every source failed, so later reason-1 calls return at once instead of
            // retrying.
            mInitialized = true;
            return true;
        }
        if (reason == 2) {
            // An update reads only the provider and compares it against the running versions,
            // whether those come from defaults, preferences or an earlier update.
            boolean result = getConfigFromUniqueConfig(context, identifier);
            DoubleInstanceLog.debugTagged("ConfigHelper", "getConfig getConfigFromUniqueConfig UPDATE_CONFIG result:" + result);
            if (result) {
                performConfigChanged();
                saveConfigToPreference(identifier);
                notifyWhitelistChanged(new ArrayList<String>(mSupportedAppPackageNames));
                if (context != null) {
                    // The broadcast goes out only after an accepted update, and only when a
                    // context was supplied.
                    Intent intent = new Intent("com.vivo.DoubleInstance.Config.Change");
                    context.sendBroadcast(intent);
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Sends a snapshot of the live lists to the activity manager through its
     * setDoubleInstanceConfig method, found by reflection. If the method is missing or the call
     * throws, the exception is logged and nothing else is done. It runs after every
     * performConfigChanged and when the initial load accepts nothing.
     */
    private void syncSystemService() {
        ArrayList<String> activityChooserList = new ArrayList<>(mActivityWithChooser);
        // From ROM version 3.6 on (for example 3.6 or 4.0, not 3.5) one package is added to the
        // live no-chooser set, which is copied first so that a set the preferences own is never
        // changed. ResolverActivity is removed only from the copy sent here, so
        // mActivityWithChooser keeps it.
        if (DoubleInstanceUtils.getRomVersion() >= 3.6f) {
            String packageName = "com.vivo.upslide";
            mPackageWithoutChooser = new HashSet<>(mPackageWithoutChooser);
            mPackageWithoutChooser.add(packageName);
            // Decrementing index after a removal re-checks the slot the next element shifted into.
            // For example, in [ResolverActivity, ChooserActivity], removing index 0 moves
            // ChooserActivity to 0, and index returns to 0 on the next pass.
            for (int index = 0; index < activityChooserList.size(); index++) {
                if ("com.android.internal.app.ResolverActivity".equals(activityChooserList.get(index))) {
                    activityChooserList.remove(index);
                    index--;
                }
            }
            DoubleInstanceLog.debugTagged("ConfigHelper", "syncSystemService am:add " + packageName);
            DoubleInstanceLog.debugTagged("ConfigHelper", "syncSystemService am," + "after delete: " + activityChooserList.toString());
        }
        // Every list is a new copy, so the receiver holds a snapshot that later swaps of the live
        // sets do not change. Each key matches the preference key of the same set.
        Map<String, List<String>> value = new HashMap<>();
        value.put("SupportedAppPackageName", new ArrayList<>(mSupportedAppPackageNames));
        value.put("ActivityWithoutChooser", new ArrayList<>(mActivityWithoutChooser));
        value.put("PackageWithoutChooser", new ArrayList<>(mPackageWithoutChooser));
        value.put("ActivityWithChooser", activityChooserList);
        value.put("InstanceSwitcher", new ArrayList<>(mInstanceSwitcher));
        value.put("SystemAppInDoubleUser", new ArrayList<>(mSystemAppInDoubleUser));
        value.put("BroadcastToOwnerUser", new ArrayList<>(mBroadcastToOwnerUser));
        value.put("BroadcastToDoubleUser", new ArrayList<>(mBroadcastToDoubleUser));
        // Only the running region's extra sets are sent; the other region's are left out of the
        // map.
        if (!DoubleInstanceUtils.isOverseas()) {
            value.put("SettingsUseOwnerUser", new ArrayList<>(mSettingsUseOwnerUser));
            value.put("QueryMatchedIntentAction", new ArrayList<>(mQueryMatchedIntentAction));
            value.put("QueryMatchedIntentScheme", new ArrayList<>(mQueryMatchedIntentScheme));
        } else {
            value.put("ActionWithoutChooser", new ArrayList<>(mActionWithoutChooser));
        }
        IActivityManager am = ActivityManager.getService();
        DoubleInstanceLog.debugTagged("ConfigHelper", "syncSystemService am:" + am);
        if (am != null) {
            try {
                // getDeclaredMethod on the interface finds the method only if IActivityManager
                // itself declares it. Otherwise NoSuchMethodException is logged and no config
                // reaches the system.
                Method method = IActivityManager.class.getDeclaredMethod("setDoubleInstanceConfig", boolean.class, Map.class);
                method.invoke(am, mDoubleInstanceEnabled, value);
            } catch (NoSuchMethodException e) {
                DoubleInstanceLog.debugTagged("ConfigHelper", "syncSystemService NoSuchMethodException:" + e);
            } catch (IllegalAccessException e) {
                DoubleInstanceLog.debugTagged("ConfigHelper", "syncSystemService IllegalAccessException:" + e);
            } catch (InvocationTargetException e) {
                DoubleInstanceLog.debugTagged("ConfigHelper", "syncSystemService InvocationTargetException:" + e);
            }
        }
    }

    /**
     * Overseas defaults, installed only for the EX identifier; any other identifier leaves every
     * field untouched. The settings and query sets are not filled here, and only the overseas
     * region reads mActionWithoutChooser.
     */
    private void initDefaultConfigEx(String identifier) {
        DoubleInstanceLog.debugTagged("ConfigHelper", "initDefaultConfig");
        switch (identifier) {
            case "DoubleInstanceConfigEX":
                mSupportedAppPackageNames = new HashSet<>();
                mSupportedAppPackageNames.add("com.tencent.mm");
                mSupportedAppPackageNames.add("com.whatsapp");
                mSupportedAppPackageNames.add("com.bbm");
                mSupportedAppPackageNames.add("jp.naver.line.android");
                mSupportedAppPackageNames.add("com.viber.voip");
                mSupportedAppPackageNames.add("com.zing.zalo");
                mSupportedAppPackageNames.add("com.facebook.katana");
                mSupportedAppPackageNames.add("com.instagram.android");
                mSupportedAppPackageNames.add("org.telegram.messenger");
                mSupportedAppPackageNames.add("com.snapchat.android");
                mSupportedAppPackageNames.add("com.facebook.orca");

                mActivityWithoutChooser = new HashSet<>();
                mActivityWithoutChooser.add("com.tencent.mm.plugin.webview.ui.tools.QQCallbackUI");

                mActionWithoutChooser = new HashSet<>();
                mActionWithoutChooser.add("com.whatsapp.intent.action.RESET_WALLPAPER");
                mActionWithoutChooser.add("com.whatsapp.intent.action.PICK_PHOTO");
                mActionWithoutChooser.add("com.whatsapp.intent.action.RESET_PROFILE_PHOTO");

                mPackageWithoutChooser = new HashSet<>();
                mPackageWithoutChooser.add("com.vivo.smartmultiwindow");
                mPackageWithoutChooser.add("com.vivo.nail");
                mPackageWithoutChooser.add("com.android.settings");
                mPackageWithoutChooser.add("android");
                mPackageWithoutChooser.add("com.google.android.packageinstaller");
                mPackageWithoutChooser.add("com.vivo.quickpay");
                mPackageWithoutChooser.add("com.vivo.SmartKey");
                mPackageWithoutChooser.add("com.vivo.smartwakecustomgesture");
                mPackageWithoutChooser.add("com.vivo.floatingball");
                mPackageWithoutChooser.add("com.android.systemui");
                mPackageWithoutChooser.add("com.vivo.globalsearch");
                mPackageWithoutChooser.add("com.vivo.backtoolbar");
                mPackageWithoutChooser.add("com.vivo.agent");
                mPackageWithoutChooser.add("com.vivo.hiboard");
                mPackageWithoutChooser.add("com.vivo.nightpearl");
                mPackageWithoutChooser.add("com.iqoo.secure");

                mActivityWithChooser = new HashSet<>();
                mActivityWithChooser.add("com.android.internal.app.ResolverActivity");
                mActivityWithChooser.add("com.android.internal.app.ChooserActivity");
                mActivityWithChooser.add("com.android.internal.app.ForwardIntentToParent");
                mActivityWithChooser.add("com.android.systemui.chooser.ChooserActivity");

                mInstanceSwitcher = new HashSet<>();
                mInstanceSwitcher.add("wxapi.WXEntryActivity");

                mSystemAppInDoubleUser = new HashSet<>();
                mSystemAppInDoubleUser.add("com.google.android.packageinstaller");
                mSystemAppInDoubleUser.add("com.google.android.webview");
                mSystemAppInDoubleUser.add("android");
                mSystemAppInDoubleUser.add("com.google.android.permissioncontroller");

                mBroadcastToOwnerUser = new HashSet<>();
                mBroadcastToOwnerUser.add("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                mBroadcastToOwnerUser.add("com.android.camera.ACTION_OPEN_CAMERA");
                mBroadcastToOwnerUser.add("com.android.camera.ACTION_CLOSE_CAMERA");
                mBroadcastToOwnerUser.add("com.android.camera.WHITELIST_OPEN");
                mBroadcastToOwnerUser.add("com.android.camera.WHITELIST_CLOSE");
                mBroadcastToOwnerUser.add("com.android.camera.WHITELIST_STARTPREVIEW");

                mBroadcastToDoubleUser = new HashSet<>();
                mBroadcastToDoubleUser.add("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER");
                mBroadcastToDoubleUser.add("android.intent.action.HEADSET_PLUG");
            break;
            default:
            break;
        }
    }

    /**
     * Domestic defaults, installed only for the domestic identifier; any other identifier leaves
     * every field untouched. mActionWithoutChooser is not filled here, because only the overseas
     * region reads it.
     */
    private void initDefaultConfig(String identifier) {
        DoubleInstanceLog.debugTagged("ConfigHelper", "initDefaultConfig");
        switch (identifier) {
            case "DoubleInstanceConfig":
                mSupportedAppPackageNames = new HashSet<>();
                mSupportedAppPackageNames.add("com.tencent.mm");
                mSupportedAppPackageNames.add("com.tencent.mobileqq");
                mSupportedAppPackageNames.add("com.taobao.taobao");
                mSupportedAppPackageNames.add("cmb.pb");
                mSupportedAppPackageNames.add("com.chinamworld.main");

                mActivityWithoutChooser = new HashSet<>();
                mActivityWithoutChooser.add("com.tencent.mm.plugin.webview.ui.tools.QQCallbackUI");
                mActivityWithoutChooser.add("com.tencent.mobileqq.wxapi.WXEntryActivity");
                mActivityWithoutChooser.add("com.taobao.share.view.WeiboShareActivity");
                mActivityWithoutChooser.add("com.taobao.share.view.MomoShareActivity");
                mActivityWithoutChooser.add("com.taobao.taobao.apshare.ShareEntryActivity");
                mActivityWithoutChooser.add("com.taobao.taobao.ddshare.DDShareActivity");

                mPackageWithoutChooser = new HashSet<>();
                mPackageWithoutChooser.add("com.vivo.smartmultiwindow");
                mPackageWithoutChooser.add("com.vivo.nail");
                mPackageWithoutChooser.add("com.android.settings");
                mPackageWithoutChooser.add("android");
                mPackageWithoutChooser.add("com.android.packageinstaller");
                mPackageWithoutChooser.add("com.vivo.quickpay");
                mPackageWithoutChooser.add("com.vivo.SmartKey");
                mPackageWithoutChooser.add("com.vivo.smartwakecustomgesture");
                mPackageWithoutChooser.add("com.vivo.floatingball");
                mPackageWithoutChooser.add("com.android.systemui");
                mPackageWithoutChooser.add("com.vivo.globalsearch");
                mPackageWithoutChooser.add("com.vivo.backtoolbar");
                mPackageWithoutChooser.add("com.vivo.agent");
                mPackageWithoutChooser.add("com.vivo.hiboard");
                mPackageWithoutChooser.add("com.vivo.nightpearl");
                mPackageWithoutChooser.add("com.iqoo.secure");

                mActivityWithChooser = new HashSet<>();
                mActivityWithChooser.add("com.android.internal.app.ResolverActivity");
                mActivityWithChooser.add("com.android.internal.app.ChooserActivity");
                mActivityWithChooser.add("com.android.internal.app.ForwardIntentToParent");

                mInstanceSwitcher = new HashSet<>();
                mInstanceSwitcher.add("wxapi.WXEntryActivity");

                mSystemAppInDoubleUser = new HashSet<>();
                mSystemAppInDoubleUser.add("com.android.packageinstaller");
                mSystemAppInDoubleUser.add("com.google.android.webview");
                mSystemAppInDoubleUser.add("android");
                mSystemAppInDoubleUser.add("com.android.permissioncontroller");

                mBroadcastToOwnerUser = new HashSet<>();
                mBroadcastToOwnerUser.add("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                mBroadcastToOwnerUser.add("com.android.camera.ACTION_OPEN_CAMERA");
                mBroadcastToOwnerUser.add("com.android.camera.ACTION_CLOSE_CAMERA");
                mBroadcastToOwnerUser.add("com.android.camera.WHITELIST_OPEN");
                mBroadcastToOwnerUser.add("com.android.camera.WHITELIST_CLOSE");
                mBroadcastToOwnerUser.add("com.android.camera.WHITELIST_STARTPREVIEW");

                mBroadcastToDoubleUser = new HashSet<>();
                mBroadcastToDoubleUser.add("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER");
                mBroadcastToDoubleUser.add("android.intent.action.HEADSET_PLUG");

                mSettingsUseOwnerUser = new HashSet<>();
                mSettingsUseOwnerUser.add("screen_brightness");
                mSettingsUseOwnerUser.add("screen_brightness_mode");
                mSettingsUseOwnerUser.add("default_input_method");

                mQueryMatchedIntentAction = new HashSet<>();
                mQueryMatchedIntentAction.add("android.intent.action.VIEW");

                mQueryMatchedIntentScheme = new HashSet<>();
                mQueryMatchedIntentScheme.add("http");
                mQueryMatchedIntentScheme.add("https");
                mQueryMatchedIntentScheme.add("file");
                mQueryMatchedIntentScheme.add("geo");
            break;
            default:
            break;
        }
    }

    /**
     * Copies the target versions and pending sets into the live fields, applies newer
     * cross-profile filters when it can, and then syncs the activity manager. It always returns
     * true. Callers invoke it only after loadConfigFromPreference or readXmlData has accepted the
     * pending data.
     */
    private boolean performConfigChanged() {
        DoubleInstanceLog.debugTagged("ConfigHelper", "performConfigChanged");
        // Switch callbacks are told of an enabled-flag change only when the running file and
        // config versions are already known and both targets are strictly newer. For example, the
        // first application after startup, with mFileVersion still at -1, notifies no one even if
        // the flag differs. The value sent also requires
        // DoubleInstanceUtils.isDoubleInstanceEnabled().
        if (mFileVersion != -1 && mTargetFileVersion > mFileVersion) {
            if (mConfigVersion != -1 && mTargetConfigVersion > mConfigVersion) {
                if (mTargetDoubleInstanceEnabled != mDoubleInstanceEnabled) {
                    notifyCloneSwitchUpdated(mTargetDoubleInstanceEnabled && DoubleInstanceUtils.isDoubleInstanceEnabled());
                    if (mTargetDoubleInstanceEnabled) {
                        DoubleInstanceLog.warnTagged("ConfigHelper", "performConfigChanged DoubleInstance enabled!");
                    } else {
                        DoubleInstanceLog.warnTagged("ConfigHelper", "performConfigChanged DoubleInstance disabled!");
                    }
                }
            }
        }
        // Gets the double-app user id through UserManager's getDoubleAppUserId, called by
        // reflection. If that call fails, the id stays USER_NULL, which blocks the filter step
        // below.
        int currentUserId = UserHandle.USER_NULL;
        if (sContext != null) {
            try {
                UserManager um = (UserManager) sContext.getSystemService(Context.USER_SERVICE);
                Method method = UserManager.class.getMethod("getDoubleAppUserId");
                currentUserId = (int) method.invoke(um);
            } catch (NoSuchMethodException e) {
                DoubleInstanceLog.warnTagged("ConfigHelper", "performConfigChanged NoSuchMethodException");
            } catch (IllegalAccessException e) {
                DoubleInstanceLog.warnTagged("ConfigHelper", "performConfigChanged IllegalAccessException");
            } catch (InvocationTargetException e) {
                DoubleInstanceLog.warnTagged("ConfigHelper", "performConfigChanged InvocationTargetException");
            }
        }
        // The supported set is read under the same lock, so whitelist queries see either the old
        // set or the new one, never a state in between.
        synchronized (mWhitelistLock) {
            mFileVersion = mTargetFileVersion;
            mConfigVersion = mTargetConfigVersion;
            mDoubleInstanceEnabled = mTargetDoubleInstanceEnabled;
            // The live fields now share the pending objects. The next parse allocates new pending
            // sets, so it never writes into the live ones.
            mSupportedAppPackageNames = mPendingSupportedAppPackageNames;
            mActivityWithoutChooser = mPendingActivityWithoutChooser;
            mActionWithoutChooser = mPendingActionWithoutChooser;
            mPackageWithoutChooser = mPendingPackageWithoutChooser;
            mActivityWithChooser = mPendingActivityWithChooser;
            mInstanceSwitcher = mPendingInstanceSwitcher;
            mSystemAppInDoubleUser = mPendingSystemAppInDoubleUser;
            mBroadcastToOwnerUser = mPendingBroadcastToOwnerUser;
            mBroadcastToDoubleUser = mPendingBroadcastToDoubleUser;
            mSettingsUseOwnerUser = mPendingSettingsUseOwnerUser;
            mQueryMatchedIntentAction = mPendingQueryMatchedIntentAction;
            mQueryMatchedIntentScheme = mPendingQueryMatchedIntentScheme;
            // Filters are applied only when their version is newer, the context and double-app
            // user are known, and filters were parsed. mCrossProfileVersion advances only after
            // applyFilters has been called. If any condition fails, it stays where it was, so a
            // later config carrying the same filter version is parsed and tried again.
            if (mTargetCrossProfileVersion > mCrossProfileVersion && sContext != null &&
                    currentUserId != UserHandle.USER_NULL &&
                    mPendingIntentFilters != null &&
                    !mPendingIntentFilters.isEmpty()) {
                DoubleInstanceLog.info("ConfigHelper","performConfigChanged update filters");
                PackageFilterUtil.applyFilters(sContext.getPackageManager(),
                        sContext.getUserId(), currentUserId, mPendingIntentFilters);
                mCrossProfileVersion = mTargetCrossProfileVersion;
            }
        }
        // Runs outside the lock, since it only reads the live fields that were just assigned.
        syncSystemService();
        return true;
    }

    /**
     * Reads the stored config into the target and pending fields. It returns true only if both the
     * stored file version and the stored config version beat the running ones and every required
     * set is present and non-empty. For example, with no saved file the file version reads as -1,
     * which does not beat the initial -1, so the result is false. An unknown identifier reads
     * nothing.
     */
    private boolean loadConfigFromPreference(String identifier) {
        boolean result = false;
        switch (identifier) {
            case "DoubleInstanceConfig":
            case "DoubleInstanceConfigEX":
                SharedPreferences sharedPreferences = sContext.getSharedPreferences(identifier, Context.MODE_PRIVATE);
                mTargetDoubleInstanceEnabled = sharedPreferences.getBoolean("DoubleInstanceEnabled", true);
                mTargetFileVersion = sharedPreferences.getLong("FileVersion", -1);
                // Missing keys give -1 for both versions, and null for each set.
                mTargetConfigVersion =  sharedPreferences.getInt("ConfigVersion", -1);
                mPendingSupportedAppPackageNames = sharedPreferences.getStringSet("SupportedAppPackageName", null);
                mPendingActivityWithoutChooser = sharedPreferences.getStringSet("ActivityWithoutChooser", null);
                mPendingActionWithoutChooser = sharedPreferences.getStringSet("ActionWithoutChooser", null);
                mPendingPackageWithoutChooser = sharedPreferences.getStringSet("PackageWithoutChooser", null);
                mPendingActivityWithChooser = sharedPreferences.getStringSet("ActivityWithChooser", null);
                mPendingInstanceSwitcher = sharedPreferences.getStringSet("InstanceSwitcher", null);
                mPendingSystemAppInDoubleUser = sharedPreferences.getStringSet("SystemAppInDoubleUser", null);
                mPendingBroadcastToOwnerUser = sharedPreferences.getStringSet("BroadcastToOwnerUser", null);
                mPendingBroadcastToDoubleUser = sharedPreferences.getStringSet("BroadcastToDoubleUser", null);
                mTargetCrossProfileVersion = sharedPreferences.getInt("ConfigCrossProfileVersion", 0);
                // A stored filter version takes effect at once, because the filters themselves are
                // not stored. With the pending filter list emptied below, performConfigChanged
                // cannot reapply them, and only a provider config with a higher filter version
                // brings new ones.
                if (mTargetCrossProfileVersion > 0) {
                    mCrossProfileVersion = mTargetCrossProfileVersion;
                }
                mPendingIntentFilters = new ArrayList<>();
                mPendingSettingsUseOwnerUser = sharedPreferences.getStringSet("SettingsUseOwnerUser", null);
                mPendingQueryMatchedIntentAction = sharedPreferences.getStringSet("QueryMatchedIntentAction", null);
                mPendingQueryMatchedIntentScheme = sharedPreferences.getStringSet("QueryMatchedIntentScheme", null);
                // Both versions must be strictly newer; otherwise the result stays false, even
                // though the target and pending fields have already been overwritten.
                if (mTargetFileVersion > mFileVersion && mTargetConfigVersion > mConfigVersion) {
                    result = (mPendingSupportedAppPackageNames != null && !mPendingSupportedAppPackageNames.isEmpty() &&
                        mPendingActivityWithoutChooser != null && !mPendingActivityWithoutChooser.isEmpty() &&
                        mPendingPackageWithoutChooser != null && !mPendingPackageWithoutChooser.isEmpty() &&
                        mPendingActivityWithChooser != null && !mPendingActivityWithChooser.isEmpty() &&
                        mPendingInstanceSwitcher != null && !mPendingInstanceSwitcher.isEmpty() &&
                        mPendingSystemAppInDoubleUser != null && !mPendingSystemAppInDoubleUser.isEmpty() &&
                        mPendingBroadcastToOwnerUser != null && !mPendingBroadcastToOwnerUser.isEmpty() &&
                        mPendingBroadcastToDoubleUser != null && !mPendingBroadcastToDoubleUser.isEmpty());

                    // The domestic region also needs its three extra stored sets.
                    if (!DoubleInstanceUtils.isOverseas()) {
                        result = (result && mPendingSettingsUseOwnerUser != null && !mPendingSettingsUseOwnerUser.isEmpty() &&
                            mPendingQueryMatchedIntentAction != null && !mPendingQueryMatchedIntentAction.isEmpty() &&
                            mPendingQueryMatchedIntentScheme != null && !mPendingQueryMatchedIntentScheme.isEmpty());
                    }
                }
            break;
            default:
                break;
        }
        DoubleInstanceLog.debugTagged("ConfigHelper", "loadConfigFromPreference identifier:" + identifier + " result:" + result);
        return result;
    }

    /**
     * Queries the unified config content provider and parses the first row whose identifier
     * matches and whose file version beats the running one. It returns false for null input, an
     * unknown identifier, a null or empty cursor, no matching row, a rejected parse or any
     * exception, including a file version that is not a number.
     */
    private boolean getConfigFromUniqueConfig(Context context, String identifier) {
        boolean accepted = false;
        if (context == null || identifier == null) {
            DoubleInstanceLog.warnTagged("ConfigHelper", "getConfigFromUniqueConfig bad data");
            return accepted;
        }
        switch (identifier) {
            case "DoubleInstanceConfig":
            case "DoubleInstanceConfigEX":
                ContentResolver cr = context.getContentResolver();
                Cursor cursor = null;
                String[] selectionArg = null;
                // Only the first selection argument depends on the region. The selection itself is
                // null, so the provider decides how to use these values.
                if(DoubleInstanceUtils.isOverseas()){
                    selectionArg = new String[] {
                                "MultiUserDoubleInstanceEX",
                                "1",
                                "1.0",
                                identifier};
                } else {
                    selectionArg = new String[] {
                                "MultiUserDoubleInstance",
                                "1",
                                "1.0",
                                identifier};
                }
                try {
                    cursor = cr.query(Uri.parse("content://com.vivo.abe.unifiedconfig.provider/configs"), null, null, selectionArg, null);
                    DoubleInstanceLog.debugTagged("ConfigHelper", "getConfigFromUniqueConfig DATABASE_URI_CONFIG cursor  " + cursor);
                    if (cursor != null) {
                        DoubleInstanceLog.info("ConfigHelper", "getConfigFromUniqueConfig DATABASE_URI_CONFIG cursor.count = " + cursor.getCount());
                        // With zero rows the count check below skips the loop, so the result of
                        // moveToFirst is not needed.
                        cursor.moveToFirst();
                        int count = cursor.getCount();
                        if (count > 0) {
                            while (!cursor.isAfterLast()) {
                                String id = cursor.getString(cursor.getColumnIndex("id"));
                                String targetIdentifier = cursor.getString(cursor.getColumnIndex("identifier"));
                                String fileVersion = cursor.getString(cursor.getColumnIndex("fileversion"));
                                byte[] fileContent = cursor.getBlob(cursor.getColumnIndex("filecontent"));
                                DoubleInstanceLog.info("ConfigHelper", "getConfigFromUniqueConfig DATABASE_URI_CONFIG fileId = " + id + " fileVersion = "
                                                + fileVersion + " targetIdentifier = " + targetIdentifier);
                                if (identifier.equals(targetIdentifier)) {
                                    // The target file version is overwritten even for a row that
                                    // is not newer; the loop then moves on to the next row.
                                    mTargetFileVersion = Long.parseLong(fileVersion);
                                    if (mTargetFileVersion > mFileVersion) {
                                        InputStream inputStream = new ByteArrayInputStream(fileContent);
                                        accepted = readXmlData(inputStream);
                                        // This break leaves only the row loop. The cursor is still
                                        // closed in the finally block.
                                        break;
                                    }
                                }

                                cursor.moveToNext();
                            }
                        } else {
                                DoubleInstanceLog.info("ConfigHelper", "getConfigFromUniqueConfig DATABASE_URI_CONFIG no data!");
                        }
                    } else {
                        DoubleInstanceLog.info("ConfigHelper", "getConfigFromUniqueConfig DATABASE_URI_CONFIG Cursor is null!");
                    }
                } catch (Exception e) {
                    DoubleInstanceLog.debugTagged("ConfigHelper", "getConfigFromUniqueConfig Exception: " + e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            break;
            default:
            break;
        }
        return accepted;
    }

    /**
     * Starts a background load only when no earlier task is still pending. A call made while a
     * load is running starts nothing; for example, a reason-2 update that arrives during the
     * initial load is dropped. The task's Boolean result is true only if every identifier's
     * getConfig returned true.
     */
    public void getConfigDataUsingThread(String[] clouds, Context context, int reason) {
        DoubleInstanceLog.debugTagged("ConfigHelper", "getConfigDataUsingThread");
        if (mConfigLoadTask == null || mConfigLoadTask.isCancelled() || mConfigLoadTask.isDone()) {
            synchronized (mTaskLock) {
                mConfigLoadTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return loadConfigs();
                    }
                    public Boolean loadConfigs() {
                        boolean allLoaded = true;
                        for (String identifier : clouds) {
                            // The non-short-circuit &= still runs getConfig for every remaining
                            // identifier after one returns false.
                            allLoaded &= getConfig(context, identifier, reason);
                        }
                        return allLoaded;
                    }
                });
                // A new single-thread executor per load. shutdown right after execute lets its
                // thread finish the task and then exit.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(mConfigLoadTask);
                executor.shutdown();
            }
        }
    }

    /**
     * Null is ignored. Registering the same callback twice adds it twice, so it is notified twice.
     */
    public void registerWhitelistCallback(IDIWhitelistQueryCallback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    /**
     * remove takes out only the first occurrence, so a callback registered twice stays registered
     * once.
     */
    public void unregisterWhitelistCallback(IDIWhitelistQueryCallback callback) {
        if (callback != null && mCallbacks.contains(callback)){
            mCallbacks.remove(callback);
        }
    }

    /**
     * Null is ignored, and duplicates are kept, as for the whitelist callbacks.
     */
    public void registerCloneSwitchCallback(IDIWhitelistQueryCallback callback) {
        if (callback != null) {
            mCloneSwitchCallbacks.add(callback);
        }
    }

    /**
     * Removes one occurrence of a registered clone-switch callback.
     */
    public void unregisterCloneSwitchCallback(IDIWhitelistQueryCallback callback) {
        if (callback != null && mCloneSwitchCallbacks.contains(callback)){
            mCloneSwitchCallbacks.remove(callback);
        }
    }

    /**
     * Starts InitDoubleAppUserService through the application context, passing isCalledBySelf as
     * an extra. Nothing here waits for the service to run.
     */
    public void createDoubleInstanceUser(boolean isCalledBySelf) {
        DoubleInstanceLog.debugTagged("ConfigHelper", "createDoubleInstanceUser isCalledBySelf: " + isCalledBySelf);
        Intent i = new Intent();
        i.setClass(sContext.getApplicationContext(), InitDoubleAppUserService.class);
        i.putExtra("isCalledBySelft", isCalledBySelf);
        sContext.getApplicationContext().startService(i);
        DoubleInstanceLog.debugTagged("ConfigHelper", "Start InitDoubleAppUserService");
    }

    /**
     * The entry point for outside callers, which always passes false.
     */
    public void startDoubleInstanceUserCreation() {
        createDoubleInstanceUser(false);
    }

    /**
     * Runs on the caller's thread, which for config changes is the loader thread. A callback that
     * throws is logged and skipped, so the remaining callbacks are still notified.
     */
    private void notifyWhitelistChanged(ArrayList<String> pkgName){
        for(final IDIWhitelistQueryCallback callback : mCallbacks) {
            try{
               callback.onWhitelistChanged(pkgName);
            } catch (Exception e) {
               DoubleInstanceLog.warnTagged("ConfigHelper", "notifyCallback Exception " + e.getMessage());
            }
        }
    }

    /**
     * Sends the switch value to each clone-switch callback. A failing callback is logged and does
     * not stop the rest.
     */
    public void notifyCloneSwitchUpdated(boolean value){
        for(final IDIWhitelistQueryCallback callback : mCloneSwitchCallbacks) {
            try{
               callback.onCloneSwitchUpdated(value);
            } catch (Exception e) {
               DoubleInstanceLog.warnTagged("ConfigHelper", "cloneSwitchNotifyCallback Exception " + e.getMessage());
            }
        }
    }

    /**
     * Uses the clone-switch list, not the whitelist list. Failures are logged per callback.
     */
    public void notifyDataMigrateFinished(){
        for(final IDIWhitelistQueryCallback callback : mCloneSwitchCallbacks) {
            try{
               callback.onDataMigrateFinished();
            } catch (Exception e) {
               DoubleInstanceLog.warnTagged("ConfigHelper", "notifyDataMigrateFinished Exception " + e.getMessage());
            }
        }
    }

    /**
     * Uses the whitelist callback list. Each callback's exception is logged and the loop
     * continues.
     */
    public void notifyDoubleInstanceUserCreated(int userId){
        for(final IDIWhitelistQueryCallback callback : mCallbacks) {
            try{
               callback.onDoubleInstanceUserCreated(userId);
            } catch (Exception e) {
               DoubleInstanceLog.warnTagged("ConfigHelper", "notifyDoubleInstanceUserCreated Exception " + e.getMessage());
            }
        }
    }

    /**
     * The label of the whitelisted app value (a package name), or null when it is not whitelisted
     * or not installed for the owner.
     */
    public String queryStringValue(String value) {
        ApplicationInfo info = getWhitelistedAppInfo(value);
        // The label is loaded through the package manager of the stored context.
        return info == null ? null : info.loadLabel(sContext.getPackageManager()).toString();
    }

    /**
     * The data directory of each whitelisted installed app, in whitelist order.
     */
    public ArrayList<String> queryStringList() {
        // Iterates a copy of the supported set, so it follows that set's iteration order. Each
        // name is checked again against the live set, and names that are not installed are
        // skipped. Before the first load finishes, both the list call and each check can wait on
        // the load task.
        ArrayList<String> dataDirs = new ArrayList<>();
        for (String pkgName : getPackageNameList()) {
            ApplicationInfo info = getWhitelistedAppInfo(pkgName);
            if (info != null) {
                dataDirs.add(info.dataDir);
            }
        }
        return dataDirs;
    }

    /**
     * The data directory of the whitelisted installed app key, or an empty list.
     */
    public ArrayList<String> queryStringListByKey(String key) {
        // Holds at most one entry, because a single key maps to at most one app.
        ArrayList<String> dataDirs = new ArrayList<>();
        ApplicationInfo info = getWhitelistedAppInfo(key);
        if (info != null) {
            dataDirs.add(info.dataDir);
        }
        return dataDirs;
    }

    /**
     * The label of each whitelisted installed app, in whitelist order.
     */
    public List<String> queryAllStringList() {
        // Uses queryStringValue for each name, so apps that are not installed, or that left the
        // whitelist after the copy was taken, are skipped.
        ArrayList<String> labels = new ArrayList<>();
        for (String pkgName : getPackageNameList()) {
            String label = queryStringValue(pkgName);
            if (label != null) {
                labels.add(label);
            }
        }
        return labels;
    }

    /**
     * Returns null when the name is not whitelisted or not installed. The whitelist check runs
     * first, so no package-manager lookup happens for names outside the list.
     */
    private ApplicationInfo getWhitelistedAppInfo(String pkgName) {
        if (!isInWhitelist(pkgName)) {
            return null;
        }
        try {
            return sContext.getPackageManager().getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            DoubleInstanceLog.debugTagged("ConfigHelper", "not installed: " + pkgName);
            return null;
        }
    }
}
