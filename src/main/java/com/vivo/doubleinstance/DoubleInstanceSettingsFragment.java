/*
 * Shows a settings list of the apps named by ConfigHelper and lets the user add or remove a second
 * copy of each under a separate double app user by ticking its checkbox. The list is rebuilt from
 * the configured package names, filtered by two reflective hidden checks and by availability for
 * user 0. Each checkbox's state is the package's availability in the double app user. Ticking
 * before that user exists queues the request and asks ConfigHelper to create the user, and a local
 * success broadcast later replays the queue. Installs run on a background HandlerThread and
 * deletes report through an IPackageDeleteObserver, and both send results to MainHandler, which
 * shows toasts or reverts a checkbox, while package and config broadcasts refresh the list.
 */
package com.vivo.doubleinstance;

import android.app.ApplicationPackageManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

import com.vivo.content.IconRedrawManger;
import com.vivo.doubleinstance.util.DoubleInstanceLog;
import com.vivo.doubleinstance.util.DoubleInstanceUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Builds its screen in onCreatePreferences and registers four broadcast receivers on mContext,
 * each unregistered again in onDestroy.
 */
public class DoubleInstanceSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    /**
     * Parallel to mCheckBoxPreferences: entry i backs checkbox i, and onPreferenceChange maps a
     * checkbox back to its app through that shared index, so both must come from the same refresh.
     * Being static, it is shared by every instance of the fragment.
     */
    private static ArrayList<ApplicationInfo> sSupportedAppInfos;
    private Context mContext;
    private ConfigHelper mConfigHelper;
    private PackageManager mPackageManager;
    private IPackageManager mPackageManagerService;
    private MainHandler mMainHandler;
    /**
     * Created on the first install request and reused afterwards, so installs run one at a time in
     * the order they were posted; quit in onDestroy.
     */
    private HandlerThread mHandlerThread = null;
    private Handler mSubHandler = null;

    private UserManager mUserManager;
    // USER_NULL means the double app user id is not known yet
    private int mDoubleAppUserId = UserHandle.USER_NULL;
    private boolean mDoubleAppUserExists;

    /**
     * Checkbox requests made while the double app user does not exist; replayed on the
     * initializing_success broadcast and reverted on initializing_error.
     */
    private ArrayList<PendingInstall> mPendingInstalls = null;

    /**
     * Package named in the delete dialog now showing, so that a package broadcast for that same
     * package can close the dialog.
     */
    private String mPendingDeletePackage;
    private IconOptionPreference mCloneButtonPreference;
    /**
     * Only grows; surplus entries stay for reuse when a later refresh has fewer apps.
     */
    private ArrayList<CheckBoxPreferenceWithIcon> mCheckBoxPreferences;
    private PreferenceCategory mCloneCategoryPreference;
    private LocalMessageReceiver mLocalMessageReceiver;
    private PackageChangedReceiver mPackageChangedReceiver;
    private PackageChangedReceiverForDoubleApp mPackageChangedReceiverForDoubleApp;
    private IntentFilter mPackageChangedIntentFilter;
    private ConfigChangedReceiver mCfgChangedReceiver;
    private AlertDialog mInstallProgressDialog;
    private AlertDialog mDeleteConfirmDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before setPreferencesFromResource and initialization, because every system service,
        // receiver and preference below is built from it.
        mContext = getContext();
        setPreferencesFromResource(R.xml.dual_instance_settings_preferences, rootKey);
        initPreferencesAndReceivers();
    }

    private void initPreferencesAndReceivers() {
        Settings.Global.putInt(mContext.getContentResolver(),"double_app_guide_pre_conditon",1);
        // Built in code rather than from the XML; non-persistent, so nothing about it is stored in
        // shared preferences.
        mCloneButtonPreference = new IconOptionPreference(mContext);
        mCloneButtonPreference.setKey("key_category_clone_button");
        mCloneButtonPreference.setPersistent(false);
        // Found in the XML; refreshPreferences moves it below the last app checkbox by giving it a
        // new order.
        mCloneCategoryPreference = findPreference("key_for_ui_gap");
        mCheckBoxPreferences = new ArrayList<CheckBoxPreferenceWithIcon>();

        mUserManager = (UserManager)mContext.getSystemService("user");
        mConfigHelper = ConfigHelper.getInstance(getActivity());
        mPackageManager = mContext.getPackageManager();
        // Binder interface used for isPackageAvailable, which takes an explicit user id: 0 for the
        // main user, mDoubleAppUserId for the clone.
        mPackageManagerService = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        mMainHandler = new MainHandler(this);
        mPendingDeletePackage = null;


        // Must run before the receivers and refreshPreferences below. Both read
        // mDoubleAppUserExists and mDoubleAppUserId, which are otherwise still false and USER_NULL.
        resetStatus();

        // Only disables the screen; the receivers below are still registered and the list is still
        // built.
        if(!checkFeatureEnable()) {
            getPreferenceScreen().setEnabled(false);
        }

        mLocalMessageReceiver = new LocalMessageReceiver();
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.vivo.doubleinstance.initializing_success");
        localIntentFilter.addAction("com.vivo.doubleinstance.initializing_error");
        // Not exported, so only broadcasts sent from inside this app can deliver the initializing
        // results.
        mContext.registerReceiver(mLocalMessageReceiver,localIntentFilter,Context.RECEIVER_NOT_EXPORTED);

        mPackageChangedReceiver = new PackageChangedReceiver();
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        packageFilter.addDataScheme("package");
        // Registered for the current user; an add or remove of a listed package causes a full
        // rebuild.
        mContext.registerReceiver(mPackageChangedReceiver, packageFilter);

        mCfgChangedReceiver = new ConfigChangedReceiver();
        IntentFilter cfgFilter = new IntentFilter();
        cfgFilter.addAction("com.vivo.DoubleInstance.Config.Change");
        mContext.registerReceiver(mCfgChangedReceiver,cfgFilter);
        // Without a known double app user this receiver is registered later, when
        // initializing_success arrives.
        if(mDoubleAppUserExists) {
            registerPackageReceiverForDoubleApp();
        }
        refreshPreferences();
    }

    /**
     * Rebuilds the screen from the supported app list. Checkboxes take orders 2 upward, then the
     * gap category and clone button follow; with three apps the checkboxes get 2, 3 and 4, the
     * category 5 and the button 6.
     */
    private void refreshPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        sSupportedAppInfos = getSupportedAppInfos();

        IconRedrawManger redrawManger = IconRedrawManger.getInstance(mContext);
        // With no supported app, removeAll drops the clone button, category and checkboxes alike
        // and a single empty-content item is shown; a later non-empty call removes that item by
        // key.
        if (sSupportedAppInfos.size() == 0) {
            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","refreshPreference size = 0 ");
            preferenceScreen.removeAll();
            EmptyContentPreference emptyContentPreference = new EmptyContentPreference(getActivity());
            emptyContentPreference.setKey("key_empty_content");
            emptyContentPreference.setPersistent(false);
            preferenceScreen.addPreference(emptyContentPreference);
        } else {
            int i;
            // The empty-content item and old checkboxes are taken off the screen first, so a
            // shorter list leaves no stale rows behind. The list itself only grows, and surplus
            // entries are kept for reuse.
            preferenceScreen.removePreferenceRecursively("key_empty_content");
            for(i = 0; i < mCheckBoxPreferences.size(); i++) {
                preferenceScreen.removePreference(mCheckBoxPreferences.get(i));
            }
            preferenceScreen.addPreference(mCloneButtonPreference);
            // Creates only the missing checkboxes: if two exist and four apps are supported,
            // key_clone_button2 and key_clone_button3 are added with orders 4 and 5.
            for(i = mCheckBoxPreferences.size(); i < sSupportedAppInfos.size(); i++) {
                CheckBoxPreferenceWithIcon checkBoxPreferenceWithIcon = new CheckBoxPreferenceWithIcon(getActivity());
                checkBoxPreferenceWithIcon.setKey("key_clone_button" + i);
                checkBoxPreferenceWithIcon.setOnPreferenceChangeListener(this);
                checkBoxPreferenceWithIcon.setOrder(2 + i);
                mCheckBoxPreferences.add(checkBoxPreferenceWithIcon);
            }
            boolean isPackageAvailable = false;
            for(i = 0; i < sSupportedAppInfos.size(); i ++) {
                CheckBoxPreferenceWithIcon checkBoxPreferenceWithIcon = mCheckBoxPreferences.get(i);

                ApplicationInfo applicationInfo = sSupportedAppInfos.get(i);
                try{
                    // The box is ticked when the package is available in the double app user, not
                    // in the main user.
                    isPackageAvailable = mPackageManagerService.isPackageAvailable(applicationInfo.packageName,mDoubleAppUserId);
                }catch(Exception e) {
                    DoubleInstanceLog.debugThrowable("DoubleInstanceSettingsFragmentDebug","refreshPreference Exception", e);
                }
                // The icon goes through the icon manager with the package name rather than being
                // used as loaded.
                checkBoxPreferenceWithIcon.setIcon(redrawManger.createIconBitmap(mContext,applicationInfo.loadIcon(mPackageManager),applicationInfo.packageName,(String)null,true));
                checkBoxPreferenceWithIcon.setTitle(applicationInfo.loadLabel(mPackageManager));
                checkBoxPreferenceWithIcon.setChecked(isPackageAvailable);
                checkBoxPreferenceWithIcon.setPersistent(false);
                preferenceScreen.addPreference(checkBoxPreferenceWithIcon);
                preferenceScreen.setOnPreferenceChangeListener(this);
            }
            // After the loop i equals the number of supported apps, so both items land just past
            // the last checkbox.
            mCloneCategoryPreference.setOrder(i+2);
            mCloneButtonPreference.setOrder(i+3);
            preferenceScreen.addPreference(mCloneCategoryPreference);
            preferenceScreen.addPreference(mCloneButtonPreference);
        }    }

    /**
     * Keeps configured packages in list order when both hidden values are 1 and the package is
     * available for user 0. A reflection failure leaves a value at its default of 1, so that
     * package is then treated as not hidden. Lookup failures skip the package and are logged.
     */
    private ArrayList<ApplicationInfo> getSupportedAppInfos() {
        ArrayList<ApplicationInfo> applicationInfoList = new ArrayList<ApplicationInfo>();

        ArrayList<String> pkgNameList = mConfigHelper.getPackageNameList();

        for(int i = 0; i < pkgNameList.size(); i ++) {
            String pkgName = pkgNameList.get(i);
            int hidden = 1;
            int hiddenForCurrentUser = 1;
            try {
                // Looked up by name through reflection; the one-argument overload checks the
                // package as such and the two-argument overload checks it for a given user.
                Method method = ApplicationPackageManager.class.getMethod("getVHiddenApplicaiton",String.class);
                hidden = (int)method.invoke(mPackageManager,pkgName);
                method = ApplicationPackageManager.class.getMethod("getVHiddenApplicaiton",String.class,int.class);
                // Until the double app user id is known, the per-user check is skipped and its
                // value stays 1.
                if(mDoubleAppUserId != UserHandle.USER_NULL){
                    hiddenForCurrentUser = (int)method.invoke(mPackageManager,pkgName,mDoubleAppUserId);
                }
            } catch (Exception e) {
                DoubleInstanceLog.debugThrowable("DoubleInstanceSettingsFragmentDebug","getVHiddenApplicaiton Exception",e);
            }
            // 1 means the app is not hidden
            if(hidden == 1 && hiddenForCurrentUser == 1) {
                DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","index: " + pkgNameList.indexOf(pkgName) + "supported pkgName: " + pkgName);
                try{
                    // User 0 is the main user; a package missing there is left out even when the
                    // hidden checks pass.
                    if(mPackageManagerService.isPackageAvailable(pkgName,0)) {
                        ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(pkgName,PackageManager.GET_UNINSTALLED_PACKAGES);
                        applicationInfoList.add(applicationInfo);
                    }
                }catch(Exception e) {
                    DoubleInstanceLog.debugThrowable("DoubleInstanceSettingsFragmentDebug","getSupportedAppInfos Exception", e);
                }
            } else {
                DoubleInstanceLog.warnTagged("DoubleInstanceSettingsFragmentDebug",pkgName + " has been hidden.");
            }
        }
        return applicationInfoList;
    }

    private boolean checkFeatureEnable() {
        // Both must hold; a missing shared preference key defaults to true, so only an explicit
        // false there disables the screen.
        boolean enabled = mContext.getSharedPreferences("DoubleInstanceConfig",Context.MODE_PRIVATE).getBoolean("DoubleInstanceEnabled",true) && DoubleInstanceUtils.isDoubleInstanceEnabled();
        DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","checkFeatureEnable  result " + enabled);
        return enabled;
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final boolean checked = (Boolean)newValue;
        if(preference instanceof CheckBoxPreferenceWithIcon) {
            // The checkbox's position in mCheckBoxPreferences is the index of its app in
            // sSupportedAppInfos.
            final ApplicationInfo applicationInfo = sSupportedAppInfos.get(mCheckBoxPreferences.indexOf(preference));
            if(checked) {
                if(!mDoubleAppUserExists) {
                    // The double app user does not exist yet: remember the request and install once it is created
                    if(mPendingInstalls == null) {
                        mPendingInstalls = new ArrayList<PendingInstall>();
                    }
                    // Queued only on the checked path, so every stored value is true; the error
                    // path reverts the box to false with it.
                    PendingInstall pendingInstall = new PendingInstall(applicationInfo.packageName, preference, checked);
                    mPendingInstalls.add(pendingInstall);

                    DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","Ready to install " + applicationInfo.packageName + " before doubleapp user created");
                    // Several taps while the user is being created share one progress dialog
                    // instead of stacking new ones.
                    if(mInstallProgressDialog == null || !mInstallProgressDialog.isShowing()) {
                        mInstallProgressDialog = createProgressDialog();
                        mInstallProgressDialog.show();
                    }
                    // Called again for each queued tap; the outcome arrives as the
                    // initializing_success or initializing_error local broadcast.
                    mConfigHelper.createDoubleInstanceUser(true);
                } else {
                    installPackageAsUserUsingThread(applicationInfo.packageName, preference, checked);
                }
            } else {
                String msg = String.format(getResources().getString(R.string.delete_double_app_info),
                            applicationInfo.loadLabel(mPackageManager));

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.delete_double_app_tile).setMessage(msg)
                                       .setPositiveButton(R.string.delete_double_app_yes, new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   // The user id is re-read when the user confirms,
                                                   // since the double app user may have been created
                                                   // after the screen was built.
                                                   resetStatus();

                                                   if(mDoubleAppUserId != UserHandle.USER_NULL) {
                                                       DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","deletePackageAsUser mDoubleAppUserId: " + mDoubleAppUserId);
                                                       // Flags are 0; the outcome is delivered to
                                                       // PackageDeleteObserver on a binder thread, not
                                                       // here.
                                                       mPackageManager.deletePackageAsUser(applicationInfo.packageName,new PackageDeleteObserver(),0,mDoubleAppUserId);
                                                   } else {
                                                       DoubleInstanceLog.error("DoubleInstanceSettingsFragmentDebug","deletePackageAsUser mDoubleAppUserId error");
                                                   }
                                               }
                                           }).setNegativeButton(R.string.delete_double_app_no, new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       ((CheckBoxPreferenceWithIcon)preference).setChecked(!checked);
                                                   }
                                               });

                mDeleteConfirmDialog = builder.create();
                // Not cancelable, so the user must choose: only the negative button restores the
                // tick, while confirming leaves the box unchecked.
                mDeleteConfirmDialog.setCancelable(false);
                // Recorded so that a package broadcast for this package can close the dialog while
                // it is still showing.
                mPendingDeletePackage = applicationInfo.packageName;
                mDeleteConfirmDialog.show();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blocks the screen with an indeterminate layout; not cancelable, so only the initializing
     * broadcasts dismiss it.
     */
    private AlertDialog createProgressDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.progress_layout, null);
        builder.setView(view);
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        // Every receiver was registered on mContext, so each is unregistered here.
        super.onDestroy();
        DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","onDestroy");
        if(mLocalMessageReceiver != null) {
            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","unregisterReceiver mLocalMessageReceiver: " + mLocalMessageReceiver);
            mContext.unregisterReceiver(mLocalMessageReceiver);
        }
        if(mPackageChangedReceiver != null) {
            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","unregisterReceiver mPackageChangedReceiver: " + mPackageChangedReceiver);
            mContext.unregisterReceiver(mPackageChangedReceiver);
        }

        if(mPackageChangedReceiverForDoubleApp != null) {
            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","unregisterReceiver mPackageChangedReceiverForDoubleApp: " + mPackageChangedReceiverForDoubleApp);
            mContext.unregisterReceiver(mPackageChangedReceiverForDoubleApp);
        }
        if(mCfgChangedReceiver != null) {
            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","unregisterReceiver mCfgChangedReceiver: " + mCfgChangedReceiver);
            mContext.unregisterReceiver(mCfgChangedReceiver);
        }

        // quitSafely still handles messages that are already due, and installs are posted without
        // delay, so queued installs still run before the thread stops.
        if(mHandlerThread != null)
            mHandlerThread.quitSafely();
    }


    /**
     * Recomputes the supported list and updates only the checked state of the checkbox for pkg
     * without rebuilding the screen; a null pkg matches nothing and changes no box.
     */
    private void refreshPreferenceItem(String pkg){
        DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","refreshPreferenceItem pkg: " + pkg);
        sSupportedAppInfos = getSupportedAppInfos();
        boolean isPackageAvailable = false;
        for(int i = 0; i < sSupportedAppInfos.size(); i ++) {
            CheckBoxPreferenceWithIcon checkBoxPreferenceWithIcon = mCheckBoxPreferences.get(i);
            ApplicationInfo applicationInfo = sSupportedAppInfos.get(i);
            if(pkg == null || !pkg.equals(applicationInfo.packageName)) continue;
            try{
                isPackageAvailable = mPackageManagerService.isPackageAvailable(applicationInfo.packageName,mDoubleAppUserId);
            }catch(Exception e) {
                DoubleInstanceLog.debugThrowable("DoubleInstanceSettingsFragmentDebug","refreshPreferenceItem Exception",e);
            }
            checkBoxPreferenceWithIcon.setChecked(isPackageAvailable);
            break;
        }
    }

    /**
     * Receives the two local initializing broadcasts that end a double app user creation begun in
     * onPreferenceChange.
     */
    private class LocalMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","LocalMessageReceiver onReceive action: " + action);
            if("com.vivo.doubleinstance.initializing_success".equals(action)) {
                DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","ACTION_INITIALIZING_SUCCESS");
                if(mInstallProgressDialog != null && mInstallProgressDialog.isShowing()) {
                    mInstallProgressDialog.dismiss();
                }
                DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","Init Successed");
                // Must run before the receiver registration and the installs: both use
                // mDoubleAppUserId, and the worker skips installs while it is USER_NULL.
                resetStatus();
                registerPackageReceiverForDoubleApp();
                if(mPendingInstalls != null && mPendingInstalls.size() > 0) {
                    for(int i = 0; i < mPendingInstalls.size(); i ++) {
                        PendingInstall info = mPendingInstalls.get(i);
                        // Each queued request goes to the background thread in the order the user
                        // ticked it.
                        installPackageAsUserUsingThread(info.getPackageName(), info.getPreference(),info.getValue());
                    }
                    // Cleared so that a later success broadcast does not install the same packages
                    // again.
                    mPendingInstalls.clear();
                }
            } else if("com.vivo.doubleinstance.initializing_error".equals(action)) {
                DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","ACTION_INITIALIZING_ERROR");
                if(mInstallProgressDialog != null && mInstallProgressDialog.isShowing()) {
                    mInstallProgressDialog.dismiss();
                }
                DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","Init Failed");
                // Nothing queued was installed, so its checkboxes go back and the queue is dropped.
                if(mPendingInstalls != null) {
                    for(int i = 0; i < mPendingInstalls.size(); i ++) {
                        PendingInstall info = mPendingInstalls.get(i);
                        ((CheckBoxPreferenceWithIcon)info.getPreference()).setChecked(!info.getValue());
                    }
                    mPendingInstalls.clear();
                }
            }
        }
    }

    /**
     * Reads double app user state through reflection. On failure both fields keep their previous
     * values, which start as false and USER_NULL.
     */
    private void resetStatus() {
        try {
            // Both methods are fetched by name through reflection, so if they are missing the
            // catch keeps the earlier state.
            Method method = UserManager.class.getMethod("isDoubleAppUserExist");
            Method getDoubleAppUserId = UserManager.class.getMethod("getDoubleAppUserId");
            mDoubleAppUserExists = (boolean)method.invoke(mUserManager);
            mDoubleAppUserId = (int)getDoubleAppUserId.invoke(mUserManager);
        } catch (Exception e) {
            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","resetStatus Exception: " + e);
        }

    }
    private void registerPackageReceiverForDoubleApp() {
        // A receiver from an earlier success is replaced, not left registered beside the new one.
        if(mPackageChangedReceiverForDoubleApp != null) {
            mContext.unregisterReceiver(mPackageChangedReceiverForDoubleApp);
        }
        mPackageChangedReceiverForDoubleApp = new PackageChangedReceiverForDoubleApp();
        mPackageChangedIntentFilter = new IntentFilter();
        mPackageChangedIntentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        mPackageChangedIntentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        mPackageChangedIntentFilter.addDataScheme("package");
        // Receives package broadcasts sent for the double app user only; with a null permission
        // and a null scheduler, onReceive runs on the main thread.
        mContext.registerReceiverAsUser(mPackageChangedReceiverForDoubleApp,new UserHandle(mDoubleAppUserId),mPackageChangedIntentFilter,null,null);
    }

    /**
     * Built on the thread that creates the preferences, so its messages run on the main thread and
     * may touch UI. Codes: 1 is a delete that succeeded, with the package as obj; 3 is an install
     * that succeeded; 4 is a failed install, with the requested state in arg1 and the checkbox in
     * obj. The weak reference keeps a queued message from holding the fragment.
     */
    private static class MainHandler extends Handler {

        WeakReference<DoubleInstanceSettingsFragment> fragmentRef;

        public MainHandler(DoubleInstanceSettingsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 1: // package deleted
                    String pkg = (String)msg.obj;
                    // The label is looked up for the main user; if that fails, the toast shows an
                    // empty name.
                    ApplicationInfo info = null;
                    try{
                        info = fragmentRef.get().mPackageManager.getApplicationInfo(pkg,PackageManager.GET_UNINSTALLED_PACKAGES);
                    }catch(PackageManager.NameNotFoundException exp) {
                        DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","handleMessage,NameNotFoundException");
                    }
                    CharSequence appName = "";
                    if(info != null){
                        appName = info.loadLabel(fragmentRef.get().mPackageManager);
                    } else {
                        DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","handleMessage,aInfo is null");
                    }
                    try {
                        // Failures in building or showing the toast are caught and logged, so a
                        // bad resource or context does not reach the handler loop.
                        String result = String.format(fragmentRef.get().getResources().getString(R.string.toast_delete_double_app), appName);
                        Toast.makeText(fragmentRef.get().mContext,result,Toast.LENGTH_SHORT).show();
                    }catch(Exception e){
                        DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","handleMessage,Show deleted toast failed!");
                    }
                    break;
                case 4: // install failed, revert the checkbox
                    // arg1 is 1 when the user had ticked the box, so a failed install after a tick
                    // leaves it unchecked again.
                    boolean enable = msg.arg1 == 1;
                    ((CheckBoxPreferenceWithIcon)msg.obj).setChecked(!enable);
                    break;
                case 3: // package installed
                    try {
                        Toast.makeText(fragmentRef.get().mContext,fragmentRef.get().getResources().getString(R.string.toast_add_double_app),Toast.LENGTH_SHORT).show();
                    }catch(Exception e){
                        DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","handleMessage,Show installed toast failed!");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called on a binder thread, so the result is passed to MainHandler before any UI is touched.
     * Only DELETE_SUCCEEDED is passed on; other codes are only logged.
     */
    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        /**
         * Holds no state; the package name and result code both arrive in packageDeleted.
         */
        public PackageDeleteObserver() {
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","PackageDeleteObserver packageDeleted packageName\uff1a " + packageName + "returnCode: " + returnCode);
            // Only this result sends message 1; any other code is logged and the box stays as the
            // dialog left it.
            if(returnCode == PackageManager.DELETE_SUCCEEDED) {
                Message msg = mMainHandler.obtainMessage(1);
                msg.obj = packageName;
                mMainHandler.sendMessage(msg);
            } else {
                DoubleInstanceLog.warnTagged("DoubleInstanceSettingsFragmentDebug","package deletion failed,returnCode:" + returnCode + ",package name:" + packageName);
            }
        }
    }


    /**
     * Posts message 2 with the package to the lazily created worker, which calls
     * installExistingPackageAsUser for the double app user and sends 3 or 4 back to MainHandler.
     * The worker reads mDoubleAppUserId when the message runs, not when it was posted.
     */
    private void installPackageAsUserUsingThread(String packageName, final Preference preference,final boolean value) {
        DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","installPackageAsUserUsingThread begin");
        if(mHandlerThread == null) {
            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","installPackageAsUserUsingThread mHandlerThread == null");
            mHandlerThread = new HandlerThread("InstallPackageAsUser");
            mHandlerThread.start();
        }
        if(mSubHandler == null) {
            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","installPackageAsUserUsingThread mSubHandler == null");
            mSubHandler = new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch(msg.what) {
                        case 2: // install package as the double app user
                            DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","installPackageAsUserUsingThread MSG_INSTALL_PACKAGE_AS_USER ,userId:" + mDoubleAppUserId);
                            String pkg = (String)msg.obj;
                            // An empty package name or an unknown user id sends nothing back, so
                            // the checkbox keeps its new state and no toast appears.
                            if(!TextUtils.isEmpty(pkg) && mDoubleAppUserId != UserHandle.USER_NULL) {
                                DoubleInstanceLog.debugTagged("DoubleInstanceSettingsFragmentDebug","installPackageAsUserUsingThread installExistingPackageAsUser");
                                // The initial 0 is not INSTALL_SUCCEEDED, so a
                                // NameNotFoundException ends on the failure path and reverts the
                                // box.
                                int returnCode = 0;
                                try {
                                    returnCode = mPackageManager.installExistingPackageAsUser(pkg, mDoubleAppUserId);
                                }catch(PackageManager.NameNotFoundException e){
                                }
                                Message resultMsg = mMainHandler.obtainMessage();
                                // Any code but INSTALL_SUCCEEDED reverts the checkbox.
                                if(returnCode == PackageManager.INSTALL_SUCCEEDED) {
                                    resultMsg.what = 3;
                                }else {
                                    resultMsg.what = 4;
                                    resultMsg.arg1 = value ? 1 : 0;
                                    resultMsg.obj = preference;
                                }
                                mMainHandler.sendMessage(resultMsg);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        // Queued behind any earlier installs on the same looper.
        Message message = mSubHandler.obtainMessage(2);
        message.obj = packageName;
        mSubHandler.sendMessage(message);
    }

    /**
     * Watches package adds and removes in the current user. The data string has the form
     * package:name, so splitting on the colon gives the name at index 1; for
     * package:com.example.app that is com.example.app. Only listed packages trigger a full
     * rebuild, since they change which apps are supported.
     */
    class PackageChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DoubleInstanceLog.warnTagged("DoubleInstanceSettingsFragmentDebug","PackageChangedReceiver onReceive: " + intent);
            ArrayList<String> list = mConfigHelper.getPackageNameList();
            String dataString = intent.getDataString();
            DoubleInstanceLog.warnTagged("DoubleInstanceSettingsFragmentDebug","PackageChangedReceiver dataString: " + dataString);

            String[] parts = dataString.split(":");
            String data = "";
            if(parts != null) {
                data = parts[1];
            }
            boolean find = false;
            for(String pkgName : list) {
                if(pkgName.equals(data)) {
                    find = true;
                    break;
                }
            }
            if(find) {
                // The dialog is closed only when it asks about this very package, since the app it
                // named has changed.
                if(mDeleteConfirmDialog != null && mDeleteConfirmDialog.isShowing() &&(data != null && data.equals(mPendingDeletePackage))) {
                        mDeleteConfirmDialog.dismiss();
                        mPendingDeletePackage = null;
                }
                refreshPreferences();
            }
        }
    }

    /**
     * Same parsing as PackageChangedReceiver but for the double app user; a listed package only
     * updates its own checkbox.
     */
    class PackageChangedReceiverForDoubleApp extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DoubleInstanceLog.warnTagged("DoubleInstanceSettingsFragmentDebug","PackageChangedReceiverForDoubleApp onReceive: " + intent);
            ArrayList<String> list = mConfigHelper.getPackageNameList();
            String dataString = intent.getDataString();
            DoubleInstanceLog.warnTagged("DoubleInstanceSettingsFragmentDebug","PackageChangedReceiverForDoubleApp dataString: " + dataString);

            String[] parts = dataString.split(":");
            String data = "";
            if(parts != null) {
                data = parts[1];
            }
            for(String pkgName : list) {
                if(pkgName.equals(data)) {
                    if(mDeleteConfirmDialog != null && mDeleteConfirmDialog.isShowing() &&(data != null && data.equals(mPendingDeletePackage))) {
                        mDeleteConfirmDialog.dismiss();
                        mPendingDeletePackage = null;
                    }
                    refreshPreferenceItem(data);
                    break;
                }
            }
        }
    }

    /**
     * The configured package list may have changed, so the whole screen is rebuilt.
     */
    class ConfigChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DoubleInstanceLog.info("ConfigHelper","ConfigChangedReceiver");
            refreshPreferences();
        }
    }

    /**
     * Request held until the double app user exists: the package, its checkbox and the state the
     * user asked for, used to install on success or to revert the box on error.
     */
    static class PendingInstall {
        private final String packageName;
        private final Preference preference;
        private final Boolean value;

        public PendingInstall(String pkg,Preference pref,Boolean v) {
            packageName = pkg;
            preference = pref;
            value = v;
        }

        public String getPackageName(){
            return packageName;
        }

        public Preference getPreference(){
            return preference;
        }

        public Boolean getValue(){
            return value;
        }
    }

}
