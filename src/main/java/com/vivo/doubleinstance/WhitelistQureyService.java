/*
 * Runs a bound Android service that answers whitelist and clone-switch queries for the clone
 * ("double app") user through an AIDL stub, passing each query to the ConfigHelper singleton.
 * onCreate reads the clone user id by reflection and calls initHandlers to build a worker-thread
 * handler, a config handler and the stub. It then registers a receiver for config-update
 * broadcasts and an observer on a global setting that drives a one-time guide notification. Config
 * pulls are debounced: each request replaces the pending one and runs 90 seconds later. onBind
 * returns the stub that initHandlers created, so it depends on onCreate having run first.
 */
package com.vivo.doubleinstance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import com.vivo.doubleinstance.aidl.IDIWhitelistQueryCallback;
import com.vivo.doubleinstance.aidl.IDIWhitelistQueryFunc;
import com.vivo.doubleinstance.util.DoubleInstanceLog;
import com.vivo.doubleinstance.util.DoubleInstanceUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhitelistQureyService extends Service {
    private static final String UNIFIEDCONFIG_UPDATE_MULTIUSERDOUBLEINSTANCE =
            "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_MultiUserDoubleInstance";
    private static final String UNIFIEDCONFIG_UPDATE_MULTIUSERDOUBLEINSTANCEEX =
            "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_MultiUserDoubleInstanceEX";
    /**
     * Passed as the source argument for pulls triggered by the update broadcast; the startup pull
     * in onCreate uses initConfigType (1) instead, and either value reaches
     * getConfigDataUsingThread through msg.arg1.
     */
    private static final int UNIFIEDCONFIG_SOURCE = 2;
    /**
     * Tags every delayed config pull so that sendConfigUpdateDelayed can cancel a pending one with
     * removeMessages before it queues the next.
     */
    private static final int pullConfigMessageWhat = 3;
    /**
     * Delay in milliseconds before a queued config pull runs: 90000 ms is 90 seconds.
     */
    private static final long configUpdateDelay = 90000L;

    private final String logTag = "WhitelistQureyService";
    private final int initConfigType = 1;
    private final int installMessageWhat = 4;
    /**
     * Set once in onCreate from the system flag and combined with featureEnabled in canCloneNew;
     * both are static, so they are shared by every instance of the service.
     */
    private static boolean canCloneAll;
    private static boolean featureEnabled;
    /**
     * Stays USER_NULL if the reflective lookup in onCreate fails, and startInitService and
     * repairUpgradeDoubleComponents both test for this before using it.
     */
    private int doubleAppUserId = UserHandle.USER_NULL;
    private boolean doubleAppUserExists = false;
    private ConfigHelper configHelper;
    private Handler installHandler = null;
    private Handler configHandler;
    private HandlerThread workerThread = null;
    private UserManager userManager;
    private IPackageManager packageManager;
    private GuideObserver guideObserver;

    private IDIWhitelistQueryFunc.Stub queryStub;
    private BroadcastReceiver configUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && (intent.getAction() != null)) {
                DoubleInstanceLog.debugTagged(logTag, "onReceive action: " + intent.getAction());
                if (UNIFIEDCONFIG_UPDATE_MULTIUSERDOUBLEINSTANCE.equals(intent.getAction())
                        || UNIFIEDCONFIG_UPDATE_MULTIUSERDOUBLEINSTANCEEX.equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        String[] keys = bundle.getStringArray("identifiers");
                        DoubleInstanceLog.info(logTag, "identifiers = " + Arrays.toString(keys));
                        if ((keys != null) && (keys.length > 0)) {
                            // Two pulls follow: one immediately on a background thread, and a
                            // delayed one that replaces any pending pull. For example, a broadcast
                            // 10 s after onCreate cancels the startup pull of
                            // "DoubleInstanceConfig" and schedules these keys with source 2 to run
                            // at about 100 s.
                            sendConfigUpdateDelayed(keys, UNIFIEDCONFIG_SOURCE);
                            DoubleInstanceLog.debugTagged(logTag, "getConfigDataUsingThread");
                            configHelper.getConfigDataUsingThread(keys, getBaseContext(), UNIFIEDCONFIG_SOURCE);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        DoubleInstanceLog.debugTagged(logTag, "onCreate(): begin");
        // Read once per service creation; later changes to the system flag are not seen until the
        // service is created again.
        canCloneAll = DoubleInstanceUtils.isDoubleInstanceEnabled();
        DoubleInstanceLog.debugTagged(logTag, "mCanCloneAll: " + canCloneAll);
        configHelper = ConfigHelper.getInstance(getBaseContext());
        // Must run before registerReceiver below, because the receiver calls
        // sendConfigUpdateDelayed, which needs configHandler to exist.
        initHandlers();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UNIFIEDCONFIG_UPDATE_MULTIUSERDOUBLEINSTANCEEX);
        filter.addAction(UNIFIEDCONFIG_UPDATE_MULTIUSERDOUBLEINSTANCE);
        registerReceiver(configUpdateReceiver, filter);
        userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        packageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        // getDoubleAppUserId and isDoubleAppUserExist are looked up by reflection on UserManager.
        // If either call throws, the fields keep what they had: USER_NULL and false at first, or a
        // real id with false if only the second call fails. In both cases the clone-user block
        // below is skipped.
        try {
            Method method = UserManager.class.getMethod("getDoubleAppUserId");
            Object result = method.invoke(userManager);
            doubleAppUserId = (Integer) result;
            method = UserManager.class.getMethod("isDoubleAppUserExist");
            result = method.invoke(userManager);
            doubleAppUserExists = (Boolean) result;
        } catch (Exception e) {
            DoubleInstanceLog.debugTagged(logTag, "onCreate Exception" + e);
        }
        DoubleInstanceLog.debugTagged(logTag, "mDoubleAppUserId: " + doubleAppUserId + "isDoubleAppUserExist: " + doubleAppUserExists);
        // Schedules the startup pull with initConfigType; a broadcast arriving within the 90
        // seconds replaces it.
        sendConfigUpdateDelayed(new String[]{"DoubleInstanceConfig"}, initConfigType);
        // When the storage path feature is unsupported, an "AppClone" folder is created in the
        // owner user's public external storage if it is absent, and ensureAppCloneDcimDir is
        // called for the same owner user.
        if (!DoubleInstanceUtils.isStoragePathFeatureSupported()) {
            Environment.UserEnvironment userEnvironment = new Environment.UserEnvironment(UserHandle.USER_OWNER);
            File targetDir = userEnvironment.getExternalStoragePublicDirectory("AppClone");
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            DoubleInstanceUtils.ensureAppCloneDcimDir(UserHandle.USER_OWNER);
        }
        // startInitService acts only while the clone user is not yet initialized, and
        // repairUpgradeDoubleComponents acts only once it is. The two test opposite states of
        // isInitialized, and startService returns without waiting for InitDoubleAppUserService.
        if (doubleAppUserExists) {
            startInitService();
            repairUpgradeDoubleComponents();
            disablePermissionControllerComponents();
        }
        ContentResolver contentResolver = getContentResolver();
        Uri uri = Settings.Global.getUriFor("double_app_first_launched");
        guideObserver = new GuideObserver();
        contentResolver.registerContentObserver(uri, true, guideObserver);
        DoubleInstanceLog.debugTagged(logTag, "registerContentObserver successful ");

        // Mark the guide precondition once a whitelisted app is available for the clone user.
        checkGuidePrecondition();
        DoubleInstanceLog.debugTagged(logTag, "onCreate(): end");
    }

    /**
     * Applies DISALLOW_SMS to the clone user when it is not already set. It then chooses the
     * permission controller package by region and returns early if that package is not installed
     * for the clone user. Each component named in the resource array is set to disabled unless it
     * already is. DONT_KILL_APP keeps the running app process alive, and any exception in the
     * package steps ends the loop and is only logged.
     */
    private void disablePermissionControllerComponents() {
        UserHandle userHandle = userManager.getUserInfo(doubleAppUserId).getUserHandle();
        if (!userManager.hasUserRestriction(UserManager.DISALLOW_SMS,
                userHandle)) {
            userManager.setUserRestriction(UserManager.DISALLOW_SMS, true,
                    userHandle);
        }
        String[] componentList = getResources().getStringArray(R.array.disableComponent_for_permissioncontroller);
        boolean isOverseas = DoubleInstanceUtils.isOverseas();
        try {
            String packageName;
            if (isOverseas)
                packageName = "com.google.android.permissioncontroller";
            else
                packageName = "com.android.permissioncontroller";
            if (!packageManager.isPackageAvailable(packageName, doubleAppUserId)) {
                return;
            }
            for (int j = 0; j < componentList.length; j++) {
                ComponentName componentName = new ComponentName(packageName, componentList[j]);
                if (packageManager.getComponentEnabledSetting(componentName, doubleAppUserId) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP, doubleAppUserId, getPackageName());
                }
            }

        } catch (Exception e) {
            DoubleInstanceLog.debugTagged(logTag, "disablePermissionControllerComponents exception: " + e);
        }
    }


    /**
     * Repair the component that might fail to be installed.
     */
    private void repairUpgradeDoubleComponents() {
        // Package names come from a region-specific resource array: the "_ex" list is used
        // overseas and the other list everywhere else.
        List<String> packageList = null;
        boolean isOverseas = DoubleInstanceUtils.isOverseas();
        if (isOverseas) {
            packageList = Arrays.asList(getResources().getStringArray(R.array.repair_upgrade_double_component_ex));
        } else {
            packageList = Arrays.asList(getResources().getStringArray(R.array.repair_upgrade_double_component));
        }
        DoubleInstanceLog.debugTagged(logTag, "enter into the repairUpgradeDoubleComponent");

        // Repair runs only for an existing, initialized clone user. Each package missing for that
        // user is queued as an install message and installed later on the worker thread, not here.
        if (doubleAppUserExists
                && (doubleAppUserId != UserHandle.USER_NULL)
                && (userManager != null)
                && (userManager.getUserInfo(doubleAppUserId) != null)
                && (userManager.getUserInfo(doubleAppUserId).isInitialized())) {

            for (String packageName : packageList) {
                DoubleInstanceLog.debugTagged(logTag, "repairUpgradeDoubleComponent packageName: " + packageName);
                try {
                    if (packageManager != null && !packageManager.isPackageAvailable(packageName, doubleAppUserId)) {
                        DoubleInstanceLog.debugTagged(logTag, "Ready to install permission pkg");
                        Message msg = installHandler.obtainMessage(installMessageWhat, packageName);
                        installHandler.sendMessage(msg);
                    }
                } catch (Exception re) {
                    DoubleInstanceLog.debugTagged(logTag, "isPackageAvailable exception");
                }
            }
        }
    }

    private void startInitService() {
        DoubleInstanceLog.debugTagged(logTag, "sendInitBroadcast");
        // Starts InitDoubleAppUserService only when the clone user has a valid id, has a UserInfo
        // and is not yet initialized. An already initialized user gets no init service.
        if ((doubleAppUserId != UserHandle.USER_NULL) && (userManager.getUserInfo(doubleAppUserId) != null)
                && !userManager.getUserInfo(doubleAppUserId).isInitialized()) {
            Intent intent = new Intent(this, InitDoubleAppUserService.class);
            startService(intent);
            DoubleInstanceLog.debugTagged(logTag, "Start initial service");
        }
    }

    private void initHandlers() {
        // The worker thread is started once and reused; installHandler is rebuilt on its looper
        // every time this method runs.
        if (workerThread == null) {
            DoubleInstanceLog.debugTagged(logTag, "mHandlerThread is null");
            workerThread = new HandlerThread("DoubleWhitelistThread");
            workerThread.start();
        }

        installHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == installMessageWhat) {
                    try {
                        String packageName = (String) msg.obj;
                        DoubleInstanceLog.debugTagged(logTag, "handleMessage install packageName = " + packageName);
                        // A package is installed for the clone user only if it already exists for
                        // the system user. installExistingPackageAsUser makes that existing
                        // install available to doubleAppUserId, and only an INSTALL_SUCCEEDED
                        // result is logged.
                        if (packageManager != null && packageManager.isPackageAvailable(packageName, UserHandle.USER_SYSTEM)) {
                            DoubleInstanceLog.debugTagged(logTag, "handleMessage  packageName = " + packageName + " exsit in USER_SYSTEM");
                            PackageManager applicationPackageManager = getPackageManager();
                            if ((applicationPackageManager != null) && (PackageManager.INSTALL_SUCCEEDED == applicationPackageManager.installExistingPackageAsUser(packageName, doubleAppUserId))) {
                                DoubleInstanceLog.debugTagged(logTag, "handleMessage userId = "
                                        + doubleAppUserId + " install succeeded packageName:" + packageName);
                            }
                        }
                    } catch (Exception re) {
                        DoubleInstanceLog.debugTagged(logTag, "Repair permission failed");
                    }
                }
                super.handleMessage(msg);
            }

        };

        // Built without an explicit looper, so it binds to the looper of the calling thread, which
        // is the service's thread because initHandlers is called from onCreate.
        configHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == pullConfigMessageWhat) {
                    // Here msg.obj holds the key array and msg.arg1 holds the source, exactly as
                    // packed by sendConfigUpdateDelayed.
                    configHelper.getConfigDataUsingThread((String[]) msg.obj, getBaseContext(), msg.arg1);
                }
                super.handleMessage(msg);
            }
        };

        queryStub = new IDIWhitelistQueryFunc.Stub() {

            @Override
            public List<String> getPkgNameList() {
                DoubleInstanceLog.debugTagged(logTag, "getPkgNameList");
                return configHelper.getPackageNameList();
            }

            @Override
            public List<String> getDataDirList() {
                return configHelper.queryStringList();
            }

            @Override
            public boolean isInWhitelist(final String pkgName) {
                DoubleInstanceLog.debugTagged(logTag, "isInWhitelist: " + pkgName);
                return configHelper.isInWhitelist(pkgName);
            }

            @Override
            public boolean canCloneNew() {
                // The preference is re-read on every call with a default of true. For example,
                // when canCloneAll is true and "DoubleInstanceEnabled" has never been written, the
                // call returns true; writing false makes it return false without restarting the
                // service.
                final SharedPreferences preferences = getSharedPreferences("DoubleInstanceConfig", Context.MODE_PRIVATE);
                featureEnabled = preferences.getBoolean("DoubleInstanceEnabled", true);
                DoubleInstanceLog.debugTagged(logTag, "canCloneNew mFeatureEnabled: " + featureEnabled +
                                                       "mCanCloneAll: " + canCloneAll);
                return canCloneAll && featureEnabled;
            }

            @Override
            public List<String> getDataDirsByPkgName(String pkgName) {
                return configHelper.queryStringListByKey(pkgName);
            }

            @Override
            public List<String> getLabelList() {
                return configHelper.queryAllStringList();
            }

            @Override
            public String getLabelByPkgName(String pkgName) {
                return configHelper.queryStringValue(pkgName);
            }

            @Override
            public void registerCallback(IDIWhitelistQueryCallback callback) {
                DoubleInstanceLog.debugTagged(logTag, "registerCallback: " + callback);
                configHelper.registerWhitelistCallback(callback);
            }

            @Override
            public void unregisterCallback(IDIWhitelistQueryCallback callback) {
                configHelper.unregisterWhitelistCallback(callback);
            }

            @Override
            public void registerCallbackCloneSwitch(IDIWhitelistQueryCallback cb) {
                DoubleInstanceLog.debugTagged(logTag, "registerCallbackCloneSwitch: " + cb);
                configHelper.registerCloneSwitchCallback(cb);
            }

            @Override
            public void unregisterCallbackCloneSwitch(IDIWhitelistQueryCallback cb) {
                configHelper.unregisterCloneSwitchCallback(cb);
            }

            @Override
            public void createDoubleInstanceUser() {
                DoubleInstanceLog.debugTagged(logTag, "createDoubleInstanceUser");
                configHelper.startDoubleInstanceUserCreation();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        queryStub = null;
        // The receiver was registered in onCreate and is unregistered here so the service context
        // does not keep a live receiver after destruction.
        if (configUpdateReceiver != null) {
            unregisterReceiver(configUpdateReceiver);
        }
        getContentResolver().unregisterContentObserver(guideObserver);
        if (workerThread != null) {
            // quitSafely lets messages already due on the worker thread run before the looper
            // stops, while later ones are dropped. The field is then nulled so a later
            // initHandlers call would start a new thread.
            workerThread.quitSafely();
            workerThread = null;
        }
        DoubleInstanceLog.debugTagged(logTag, "onDestroy(): not restart");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DoubleInstanceLog.debugTagged(logTag, "onUnbind(): ");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        DoubleInstanceLog.debugTagged(logTag, "onBind(): ");
        // Returns the binder of the stub created in initHandlers; every binding client gets that
        // same stub.
        return queryStub.asBinder();
    }

    /**
     * Debounces config pulls: any pending pull is dropped, and only the newest key set and source
     * run after the delay. For example, calls at 0 s and 30 s leave one message, which runs at 120
     * s with the second call's arguments.
     */
    private void sendConfigUpdateDelayed(String[] files, int source) {
        configHandler.removeMessages(pullConfigMessageWhat);
        Message msg = configHandler.obtainMessage(pullConfigMessageWhat, source, 0, files);
        configHandler.sendMessageDelayed(msg, configUpdateDelay);
    }

    /**
     * Watches "double_app_first_launched" and its descendants. Its Handler is created on the
     * thread that constructs the observer, which is the service thread in onCreate, so onChange
     * runs there.
     */
    class GuideObserver extends ContentObserver {
        public GuideObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            DoubleInstanceLog.debugTagged(logTag, "MyContentObserver onChange");
            ContentResolver resolver = getContentResolver();
            int guidePreCondition = Settings.Global.getInt(resolver, "double_app_guide_pre_conditon", 0);
            // The setting acts as a once-only latch. The notification appears only while
            // "double_app_guide_pre_conditon" is 0, and is never shown again once the value
            // becomes 1. checkGuidePrecondition can also set it to 1 before this runs, and then no
            // notification is shown.
            if (guidePreCondition == 0) {
                showGuideNotification();
                Settings.Global.putInt(resolver, "double_app_guide_pre_conditon", 1);
            }
            super.onChange(selfChange, uri);
        }
    }

    /**
     * Channel id shared by the channel and the notification builder below; both must use the same
     * value for the notification to post.
     */
    public static String guideChannelId = "user_guide";

    private void showGuideNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence channelName = getString(R.string.channel_name);
        // Creating a channel whose id already exists does not add a second channel, so calling
        // this method more than once is harmless to the channel list.
        NotificationChannel notificationChannel = new NotificationChannel(guideChannelId, channelName,
                NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);

        Intent intent = new Intent(getApplicationContext(), DoubleInstanceSettingsPreferenceActivity.class);
        intent.putExtra("from_notification", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // "from_notification" extra. FLAG_IMMUTABLE stops the receiver from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bundle extra = new Bundle();
        extra.putInt("vivo.summaryIconRes", R.drawable.ic_launcher);
        Notification notification = new Notification.Builder(getApplicationContext(), guideChannelId)
                .setPriority(Notification.PRIORITY_MAX)
                .setTicker("double")
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.guide_notification_text))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_notify_alarm_rom3_0_copy_3)
                .setExtras(extra)
                .setContentIntent(pendingIntent)
                .setShowWhen(true)
                .build();
        // Notification id 1 means a repeat call replaces the earlier guide notification instead of
        // adding another.
        notificationManager.notify(1, notification);
    }

    /**
     * Sets the latch to 1 when at least one whitelisted package is already installed for the clone
     * user, which keeps GuideObserver from showing the guide. It returns at the first package
     * found. If every check returns false or throws RemoteException, the setting stays 0.
     */
    private void checkGuidePrecondition() {
        ContentResolver resolver = getContentResolver();
        int guidePreCondition = Settings.Global.getInt(resolver, "double_app_guide_pre_conditon", 0);
        ArrayList<String> pkgList = configHelper.getPackageNameList();
        if ((guidePreCondition == 0) && (pkgList.size() > 0)) {
            boolean exist = false;
            for (int i = 0; i < pkgList.size(); i++) {
                try {
                    exist = packageManager.isPackageAvailable(pkgList.get(i), doubleAppUserId);
                } catch (RemoteException re) {
                }
                if (exist) {
                    Settings.Global.putInt(getContentResolver(), "double_app_guide_pre_conditon", 1);
                    return;
                }
            }

        }
    }
}
