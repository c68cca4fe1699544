/*
 * Creates a clone profile under the calling user, prepares it, and reports the outcome by
 * broadcast. onStartCommand re-reads whether a clone user exists and, if none does, queues a
 * ten-second guard message and runs RunnerTask. RunnerTask calls createProfile, registers a
 * receiver for the new user's first-start broadcast, and runs ConfigRequiredAppsTask, whose
 * success starts the user in the background. The success and failure paths here end in
 * finishInitialProcess, which acts on mStatus under the service's monitor, cancels the guard, and
 * sends the result broadcast. On error the service stops itself; on success it stops once both the
 * init broadcast and the migration have been seen.
 */
package com.vivo.doubleinstance;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.UserInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;

import com.vivo.doubleinstance.task.ConfigRequiredAppsTask;
import com.vivo.doubleinstance.util.DoubleInstanceLog;
import com.vivo.doubleinstance.util.DoubleInstanceUtils;

import java.lang.reflect.Method;

public class InitDoubleAppUserService extends Service {

    private final String TAG = "InitDoubleAppUserService";
    /**
     * When delivered, this message only logs. While it is still queued, onStartCommand refuses to
     * begin another run, and finishInitialProcess removes it early.
     */
    private final int MSG_CREATE_MULTIUSER = 1;
    /**
     * RunnerTask moves the status from UNKNOWN to INITIALIZING, then it ends as DONE or one of the
     * error codes. notifyInitResult broadcasts only for DONE, ERROR and ERROR_PROP_DENY.
     */
    private final int STATUS_UNKNOWN = 0;
    private final int STATUS_INITIALIZING = 1;
    private final int STATUS_DONE = 4;
    private final int STATUS_ERROR = 5;
    private final int STATUS_ERROR_PROP_DENY = 6;
    private final int STATUS_ERROR_MULTIUSER_CREATED = 7;
    /**
     * At 10000 ms, the repeat-start guard lasts ten seconds unless finishInitialProcess removes
     * the message sooner.
     */
    private final int MESSAGE_DELAY_MILLIS = 10000;
    private ConfigHelper mConfigHelper;
    private UserManager mUserManager;
    private UserInfo mUserInfo;
    private Handler mHandler;
    private int mStatus = STATUS_UNKNOWN;
    private String mErrorMessage = null;
    /**
     * Read from the start intent. When true, only the broadcast goes out and ConfigHelper is not
     * told about the created or failed user.
     */
    private boolean mIsCalledBySelf = false;
    private boolean mIsDoubleAppUserExist = false;
    /**
     * USER_NULL stands for no clone user, here, in the receiver and in the error path.
     */
    private int mDoubleAppUserId = UserHandle.USER_NULL;
    /**
     * These two flags are the halves of the stop condition in mayNotifyDataMigrateFinished: the
     * clone user's init broadcast and ConfigRequiredAppsTask's success. Either may come first.
     */
    private boolean mReceiveInitBroadcast = false;
    private boolean mDataMigrateFinished = false;
    /**
     * Registered for the clone user in startProfileSetup; null while none is held.
     */
    private InitializedReceiver mInitializedReceiver;

    private class InitializedReceiver extends BroadcastReceiver {
        /**
         * Handles the clone user's ACTION_USER_INITIALIZE: it marks the broadcast as seen, creates
         * the DCIM directory for that user when the profile is known, then checks whether the
         * service can stop. A null intent gives a null action and is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            DoubleInstanceLog.debugTagged(TAG, "InitializedReceiver onReceive with action " + action);
            if (Intent.ACTION_USER_INITIALIZE.equals(action)) {
                mReceiveInitBroadcast = true;
                if (mUserInfo != null && mUserInfo.id != UserHandle.USER_NULL) {
                    DoubleInstanceLog.debugTagged(TAG, "initExternalStorageDirectory userId : " + mUserInfo.id);
                    DoubleInstanceUtils.ensureDcimDir(mUserInfo.id);
                }
                mayNotifyDataMigrateFinished();
            }
        }
    }

    private class RunnerTask extends AsyncTask<Void, String, Void> {
        /**
         * Runs the whole creation off the main thread. An exception that escapes startProfileSetup
         * while the status is INITIALIZING becomes ERROR through setErrorStatus, so
         * finishInitialProcess removes any created profile and sends the error broadcast.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mStatus = STATUS_INITIALIZING;
                DoubleInstanceLog.warnTagged(TAG, "doInBackground");
                startProfileSetup();
            } catch (InitialException e) {
                DoubleInstanceLog.warnTagged(TAG, "RunnerTask InitialException: " + e);
                setErrorStatus(e.getMessage(), e);
                finishInitialProcess();
            } catch (Exception e) {
                DoubleInstanceLog.debugThrowable(TAG, "RunnerTask Exception", e);
                setErrorStatus("Failed to initialize managed profile, aborting.", e);
                finishInitialProcess();
            }

            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DoubleInstanceLog.warnTagged(TAG, "onCreate");
        mUserManager = (UserManager) getSystemService(Context.USER_SERVICE);
        mConfigHelper = ConfigHelper.getInstance(this.getBaseContext());

        // Fills the clone-user fields before any start command reads them.
        resetStatus();

        // Built with no looper argument on the thread running onCreate, which for a service is the
        // main thread. It serves only as a timer whose pending message blocks repeat starts.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_CREATE_MULTIUSER) {
                    DoubleInstanceLog.warnTagged(TAG, "MSG_CREATE_MULTIUSER");
                }
                super.handleMessage(msg);
            }
        };
    }

    private void resetStatus() {
        mStatus = STATUS_UNKNOWN;
        queryDoubleAppUserStatus();
    }

    /**
     * Refreshes mIsDoubleAppUserExist and mDoubleAppUserId from the system. Called at create, at
     * each start, and after a profile is removed.
     */
    private void queryDoubleAppUserStatus() {
        try {
            // Looked up by reflection. If either call fails, any field not yet set keeps its
            // previous value (false and USER_NULL at first).
            Method isDoubleAppUserExistMethod = UserManager.class.getMethod("isDoubleAppUserExist");
            Method getDoubleAppUserIdMethod = UserManager.class.getMethod("getDoubleAppUserId");
            mIsDoubleAppUserExist = (boolean) isDoubleAppUserExistMethod.invoke(mUserManager);
            mDoubleAppUserId = (int) getDoubleAppUserIdMethod.invoke(mUserManager);
        } catch (Exception e) {
            DoubleInstanceLog.debugTagged(TAG, "resetStatus Exception: " + e);
        }
        DoubleInstanceLog.warnTagged(TAG, "resetStatus isDoubleAppUserExist: " + mIsDoubleAppUserExist + ", mDoubleAppUserId: " + mDoubleAppUserId);
    }

    @Override
    public void onDestroy() {
        DoubleInstanceLog.warnTagged(TAG, "onDestroy");
        // A run that ended without the migration notice, e.g. a failed start, left the init
        // receiver registered.
        unregisterInitializedReceiver();
        super.onDestroy();
    }

    /**
     * Unregisters the init receiver, if one is held, and forgets it, so a later call does nothing.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * ignored.
     */
    private synchronized void unregisterInitializedReceiver() {
        if (mInitializedReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(mInitializedReceiver);
            } catch (IllegalArgumentException e) {
                DoubleInstanceLog.debugTagged(TAG, "unregisterInitializedReceiver IllegalArgumentException: " + e);
            }
            mInitializedReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mIsCalledBySelf = intent.getBooleanExtra("isCalledBySelft", false);
        DoubleInstanceLog.warnTagged(TAG, "onStartCommand mIsCalledBySelf: " + mIsCalledBySelf);
        // Re-read right before the check, so a clone user created since onCreate blocks a new run.
        queryDoubleAppUserStatus();
        // Either condition refuses the start. For example, a second start while the first run's
        // guard message is still queued logs and launches no RunnerTask.
        if (mIsDoubleAppUserExist || mHandler.hasMessages(MSG_CREATE_MULTIUSER)) {
            DoubleInstanceLog.warnTagged(TAG, "Cannot create clone users repeatedly");
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_CREATE_MULTIUSER, MESSAGE_DELAY_MILLIS);
            new RunnerTask().execute();
        }
        // With START_NOT_STICKY, the system does not recreate the service after the process is
        // killed, so an interrupted run is not resumed.
        return START_NOT_STICKY;
    }

    /**
     * Start-only service: binding returns no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        DoubleInstanceLog.warnTagged(TAG, "onBind");
        return null;
    }

    private void setErrorStatus(String message, Exception e) {
        // Only an INITIALIZING run moves to ERROR and keeps the message. In any other status the
        // error is just logged and state is left unchanged, so the first recorded message
        // survives.
        synchronized (this) {
            switch (mStatus) {
                case STATUS_INITIALIZING:
                    mStatus = STATUS_ERROR;
                    mErrorMessage = message;
                    DoubleInstanceLog.warnThrowable(TAG, "Error occured during initializing process: " + message, e);
                    break;
                default:
                    DoubleInstanceLog.warnThrowable(TAG, "Unexpected error occured in status [" + mStatus + "]: " + message, e);
            }
        }
    }

    /**
     * Settles the outcome by status. INITIALIZING and DONE finish the clone user's setup, and
     * INITIALIZING then becomes DONE. ERROR removes the profile, UNKNOWN becomes a reported ERROR,
     * and the two creation failures only log.
     */
    private void finishInitialProcess() {
        DoubleInstanceLog.warnTagged(TAG, "Finishing initial process, status: " + mStatus);
        synchronized (this) {
            switch (mStatus) {
                case STATUS_INITIALIZING:
                    completeUserSetup(getApplicationContext(), mUserInfo.id);
                    mStatus = STATUS_DONE;
                    break;
                case STATUS_DONE:
                    completeUserSetup(getApplicationContext(), mUserInfo.id);
                    DoubleInstanceLog.warnTagged(TAG, "finish() STATUS_DONE");
                    break;
                case STATUS_ERROR:
                    removeProfile();
                    break;
                case STATUS_UNKNOWN:
                    mErrorMessage = "finish() invoked in STATUS_UNKNOWN";
                    mStatus = STATUS_ERROR;
                    break;
                case STATUS_ERROR_PROP_DENY:
                    DoubleInstanceLog.warnTagged(TAG, "creat multi user failed, prop deny");
                    break;
                // notifyInitResult has no case for this status either, so this path sends no
                // broadcast and does not stop the service.
                case STATUS_ERROR_MULTIUSER_CREATED:
                    DoubleInstanceLog.warnTagged(TAG, "creat multi user failed, multi user already created, success or fail");
                    break;
                default:
                    break;
            }
        }
        // Remove the timeout message if it hasn't been executed yet.
        mHandler.removeMessages(MSG_CREATE_MULTIUSER);

        DoubleInstanceLog.debugTagged(TAG, "Finished initializing process, final status: " + mStatus);
        // Sends the broadcast matching the status just settled.
        notifyInitResult();
    }

    private void startProfileSetup() throws InitialException {
        DoubleInstanceLog.debugTagged(TAG, "============begin create user profile");
        // createProfile reports its own failures through finishInitialProcess, so a false result
        // simply ends the run here.
        boolean createUserProfile = createProfile();
        DoubleInstanceLog.debugTagged(TAG, "============end create user profile, flag: " + createUserProfile + " start setup profile");
        if (createUserProfile) {
            // Registered for the new user's handle before ConfigRequiredAppsTask, whose success
            // starts the user, so the receiver is in place when the first-start
            // ACTION_USER_INITIALIZE arrives.
            mInitializedReceiver = new InitializedReceiver();
            IntentFilter userInitializeFilter = new IntentFilter(Intent.ACTION_USER_INITIALIZE);
            getApplicationContext().registerReceiverAsUser(mInitializedReceiver, mUserInfo.getUserHandle(), userInitializeFilter, null, null);
            DoubleInstanceLog.debugTagged(TAG, "regsiter mInitializedReceiver success");

            // Only onSuccess is overridden, so the run continues only when this task reports
            // success.
            new ConfigRequiredAppsTask(this, true, mUserInfo.id, new ConfigRequiredAppsTask.ConfigRequiredAppsListener() {
                @Override
                public void onSuccess() {
                    DoubleInstanceLog.debugTagged(TAG, "ConfigRequiredAppsTask onSuccess");
                    // The try block also covers finishInitialProcess and the migration notice. A
                    // throw from them after DONE lands in the catches below; setErrorStatus then
                    // only logs, and the profile is removed.
                    try {
                        startCloneUser();
                        // DONE is set first so finishInitialProcess takes its DONE branch: it
                        // writes the setup-complete flag and ringtones for the clone user before
                        // the success broadcast.
                        mStatus = STATUS_DONE;
                        finishInitialProcess();
                        // The required apps are the data migration: with the init broadcast
                        // also seen, the clone-switch callbacks hear it and the service stops.
                        mDataMigrateFinished = true;
                        mayNotifyDataMigrateFinished();
                    } catch (InitialException e) {
                        // setErrorStatus records the message only while INITIALIZING, so it
                        // runs before the status is set to ERROR.
                        setErrorStatus(e.getMessage(), e);
                        mStatus = STATUS_ERROR;
                        finishInitialProcess();
                    } catch (Exception e) {
                        setErrorStatus("Provisioning failed", e);
                        mStatus = STATUS_ERROR;
                        finishInitialProcess();
                    }
                }
            }).start();
        }
    }

    private boolean createProfile() {
        // A disabled property leads to ERROR_PROP_DENY. notifyInitResult still turns that into the
        // error broadcast and stops the service.
        if (!DoubleInstanceUtils.isDoubleInstanceEnabled()) {
            DoubleInstanceLog.debugTagged(TAG, "createProfile deny cause prop is default");
            mStatus = STATUS_ERROR_PROP_DENY;
            finishInitialProcess();
            return false;
        } else {
            // Requests a clone-type profile whose parent is the user this process runs as.
            mUserInfo = mUserManager.createProfileForUser(
                    "DOBULE_APP",
                    "android.os.usertype.profile.CLONE",
                    536870912,
                    android.os.Process.myUserHandle().getIdentifier());
            // A null result is reported as ERROR_MULTIUSER_CREATED. mUserInfo stays null, and no
            // profile is removed.
            if (mUserInfo == null) {
                DoubleInstanceLog.debugTagged(TAG, "UserInfo is null, failed to createProfileForUser");
                mStatus = STATUS_ERROR_MULTIUSER_CREATED;
                finishInitialProcess();
                return false;
            }
            DoubleInstanceLog.debugTagged(TAG, "createProfileForUser success");
        }
        return true;
    }

    /**
     * Restrictions and the package filter are applied before the profile starts. A failed start
     * throws, which moves the run to ERROR in onSuccess and removes the profile.
     */
    private void startCloneUser() throws InitialException {
        setUserRestrictions();
        PackageFilterUtil.filterPackages(getPackageManager(),
                getUserId(), mUserInfo.id);
        if (!startUserInBackground(mUserInfo.id)) {
            throw new InitialException("Could not start user in background");
        }
    }

    private void setUserRestrictions() {
        // Blocks wallpaper changes and SMS for the clone user only, addressed through its
        // UserHandle.
        mUserManager.setUserRestriction(UserManager.DISALLOW_WALLPAPER,
                true, mUserInfo.getUserHandle());
        mUserManager.setUserRestriction(UserManager.DISALLOW_SMS,
                true, mUserInfo.getUserHandle());
    }

    private boolean startUserInBackground(int userId) {
        DoubleInstanceLog.debugTagged(TAG, "Starting user in background");
        // Goes through the activity manager binder. A RemoteException is logged and returns false,
        // which is treated like a refused start.
        IActivityManager iActivityManager = ActivityManagerNative.getDefault();

        try {
            return iActivityManager.startUserInBackground(userId);
        } catch (RemoteException re) {
            DoubleInstanceLog.debugThrowable(TAG, "This should not happen.", re);
            return false;
        }
    }

    private void removeProfile() {
        if (mUserInfo != null) {
            DoubleInstanceLog.debug("Removing managed profile");
            // On success the clone user's cached status is re-queried; mStatus stays, so the
            // error is still reported. If removal fails, the profile is left in place.
            if (mUserManager.removeUser(mUserInfo.id)) {
                queryDoubleAppUserStatus();
            } else {
                DoubleInstanceLog.debugTagged(TAG, "Removing managed profile failed, need reboot, so let it go");
            }
        }
    }

    private void notifyInitResult() {
        synchronized (this) {
            // DONE reports success, while ERROR and ERROR_PROP_DENY report an error. Any other
            // status sends nothing.
            switch (mStatus) {
                case STATUS_DONE:
                    notifyActivityOfSuccess();
                    break;
                case STATUS_ERROR:
                case STATUS_ERROR_PROP_DENY:
                    notifyActivityOfError();
                    break;
            }
        }
    }

    private void notifyActivityOfSuccess() {
        Intent it = new Intent("com.vivo.doubleinstance.initializing_success");
        // Receivers find the new user's id under the double_app_user_id extra.
        it.putExtra("double_app_user_id", mUserInfo.id);
        sendBroadcast(it);
        DoubleInstanceLog.debugTagged(TAG, "notifyActivityOfSuccess");
        if (!mIsCalledBySelf) {
            mConfigHelper.notifyDoubleInstanceUserCreated(mUserInfo.id);
        }
    }

    /**
     * Carries mErrorMessage, which stays null when only ERROR_PROP_DENY was set. ConfigHelper gets
     * USER_NULL as the no-user id.
     */
    private void notifyActivityOfError() {
        Intent it = new Intent("com.vivo.doubleinstance.initializing_error");
        it.putExtra("InitializingErrorLogMessage", mErrorMessage);
        sendBroadcast(it);
        DoubleInstanceLog.debugTagged(TAG, "notifyActivityError");
        if (!mIsCalledBySelf) {
            mConfigHelper.notifyDoubleInstanceUserCreated(UserHandle.USER_NULL);
        }

        DoubleInstanceLog.debugTagged(TAG, "notifyActivityError stopSelf");
        // The service stops itself here only on the error path. After success it stays until
        // mayNotifyDataMigrateFinished sees both flags.
        stopSelf();
    }

    /**
     * Checked error whose message becomes mErrorMessage when it is caught during INITIALIZING.
     */
    private static class InitialException extends Exception {
        public InitialException(String message) {
            super(message);
        }
    }

    /**
     * Copies this user's actual ringtone, notification and alarm sounds into the clone user's
     * System settings. A null default Uri is written as a null value.
     */
    private void setDefaultRingtones(Context context, int doubleAppUserId) {
        String ringtoneSettingName = getRingtoneSettingName(RingtoneManager.TYPE_RINGTONE);
        String notificationSettingName = getRingtoneSettingName(RingtoneManager.TYPE_NOTIFICATION);
        String alarmSettingName = getRingtoneSettingName(RingtoneManager.TYPE_ALARM);
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);

        DoubleInstanceLog.debugTagged(TAG, "ringtoneUri: " + ringtoneUri
                + ", notificationUri " + notificationUri + ", alarmUri: "
                + alarmUri);

        // Ringtone
        final ContentResolver cr = context.getContentResolver();
        if (ringtoneSettingName != null) {
            DoubleInstanceLog.debugTagged(TAG, "putStringForUser " + ringtoneSettingName + ", doubleAppUserId: " + doubleAppUserId);
            android.provider.Settings.System.putStringForUser(cr, ringtoneSettingName,
                    ringtoneUri != null ? ringtoneUri.toString() : null, doubleAppUserId);
        }
        if (notificationSettingName != null) {
            DoubleInstanceLog.debugTagged(TAG, "putStringForUser " + notificationSettingName + ", doubleAppUserId: " + doubleAppUserId);
            android.provider.Settings.System.putStringForUser(cr, notificationSettingName,
                    notificationUri != null ? notificationUri.toString() : null, doubleAppUserId);
        }
        if (alarmSettingName != null) {
            DoubleInstanceLog.debugTagged(TAG, "putStringForUser " + alarmSettingName + ", doubleAppUserId: " + doubleAppUserId);
            android.provider.Settings.System.putStringForUser(cr, alarmSettingName,
                    alarmUri != null ? alarmUri.toString() : null, doubleAppUserId);
        }
    }

    private void completeUserSetup(Context context, int doubleAppUserId) {
        // set user_setup_complete
        DoubleInstanceLog.debug("Setting USER_SETUP_COMPLETE to 1 for user "
                + doubleAppUserId);
        // Marks setup as complete for the clone user.
        android.provider.Settings.Secure.putIntForUser(context.getContentResolver(),
                android.provider.Settings.Secure.USER_SETUP_COMPLETE,
                1, doubleAppUserId);
        // Ringtone copying is best effort: a failure is logged and changes neither status nor the
        // outcome.
        try {
            setDefaultRingtones(context, doubleAppUserId);
        } catch (Exception e) {
            DoubleInstanceLog.debugTagged(TAG, "Set default ringtone for clone user: " + e.getMessage());
        }
    }

    /**
     * Acts only after both the init broadcast and data migration have been seen. Both flags are
     * cleared only when ConfigHelper is present.
     */
    private synchronized void mayNotifyDataMigrateFinished() {
        DoubleInstanceLog.debugTagged(TAG, "mayNotifyDataMigrateFinished mReceiveInitBroadcast: "
                + mReceiveInitBroadcast + " mDataMigrateFinished: " + mDataMigrateFinished);
        // Whichever of the receiver and onSuccess calls second passes this check. For example, the
        // broadcast comes first, sets its flag and returns; then onSuccess sets the other flag,
        // and the service unregisters, notifies ConfigHelper and stops.
        if (mReceiveInitBroadcast && mDataMigrateFinished) {
            unregisterInitializedReceiver();
            if (mConfigHelper != null) {
                mConfigHelper.notifyDataMigrateFinished();
                mReceiveInitBroadcast = false;
                mDataMigrateFinished = false;
            }
            DoubleInstanceLog.debugTagged(TAG, "mayNotifyDataMigrateFinished stopSelf");
            stopSelf();
        }
    }

    private String getRingtoneSettingName(int type) {
        // Tests bits in order, and the first match wins. With TYPE_RINGTONE 1, TYPE_NOTIFICATION 2
        // and TYPE_ALARM 4, type 4 gives 4&1=0 and 4&2=0, then 4&4=4, so it returns ALARM_ALERT. A
        // combined mask of 7 returns RINGTONE, and 0 returns null.
        if ((type & RingtoneManager.TYPE_RINGTONE) != 0) {
            return android.provider.Settings.System.RINGTONE;
        } else if ((type & RingtoneManager.TYPE_NOTIFICATION) != 0) {
            return android.provider.Settings.System.NOTIFICATION_SOUND;
        } else if ((type & RingtoneManager.TYPE_ALARM) != 0) {
            return android.provider.Settings.System.ALARM_ALERT;
        } else {
            return null;
        }

    }
}
