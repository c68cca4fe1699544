/*
 * Runs the clone-user setup service with Host started and checks its outcomes. A successful run
 * creates a clone profile of the owner, restricts it, installs the Host packages for it, starts
 * it, copies the ringtone and broadcasts success. A disabled feature or a user that cannot start
 * leads to an error broadcast and no extra user. Some tests swap AsyncTask's executor for a list
 * so background tasks never run.
 */
package com.vivo.doubleinstance;

import android.app.Application;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.AsyncTask;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import com.vivo.doubleinstance.aidl.IDIWhitelistQueryCallback;

import host.Host;
import host.PackageServiceStandIn;
import host.ShadowCloneActivityManagerNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitDoubleAppUserServiceTest {
    /**
     * Set on the owner before each run so a test can check that the clone user gets the same
     * ringtone.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/12";
    private Application app;
    private UserManager userManager;
    private final Recorder whitelistCallback = new Recorder();
    private final Recorder cloneSwitchCallback = new Recorder();

    /**
     * Binder stub that logs each callback as a short string, in call order, for comparison with
     * expected lists.
     */
    static class Recorder extends IDIWhitelistQueryCallback.Stub {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onWhitelistChanged(List<String> pkgNames) {
            calls.add("whitelist " + pkgNames);
        }

        @Override
        public void onCloneSwitchUpdated(boolean enabled) {
            calls.add("switch " + enabled);
        }

        @Override
        public void onDataMigrateFinished() {
            calls.add("migrated");
        }

        @Override
        public void onDoubleInstanceUserCreated(int userId) {
            calls.add("created " + userId);
        }
    }

    @Before
    public void setUp() throws Exception {
        // ConfigHelper's singleton survives between tests, so it is cleared before callbacks are
        // registered on a fresh instance.
        TestState.resetConfigHelper();
        app = RuntimeEnvironment.getApplication();
        userManager = app.getSystemService(UserManager.class);
        Host.start(true);
        Host.install("com.android.packageinstaller", "Package installer");
        Host.install("com.google.android.webview", "WebView");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, RINGTONE);
        ConfigHelper.getInstance(app).registerWhitelistCallback(whitelistCallback);
        ConfigHelper.getInstance(app).registerCloneSwitchCallback(cloneSwitchCallback);
    }

    @After
    public void tearDown() {
        // The default executor is static, so after tests that replace it, it is put back.
        AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private ServiceController<InitDoubleAppUserService> start(boolean calledBySelf) {
        Intent intent = new Intent(app, InitDoubleAppUserService.class).putExtra("isCalledBySelft", calledBySelf);
        return Robolectric.buildService(InitDoubleAppUserService.class, intent).create().startCommand(0, 1);
    }

    private Intent awaitResult() throws InterruptedException {
        // Polls while idling the main looper, since the result broadcast comes from background
        // work.
        TestState.await(() -> lastResult() != null);
        return lastResult();
    }

    private Intent lastResult() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Iterates under the list's own lock, because background work may add broadcasts while the
        // test reads.
        synchronized (sent) {
            for (Intent intent : sent) {
                // Returns the first broadcast whose action has the initializing_ prefix, which
                // covers both success and error.
                if (intent.getAction().startsWith("com.vivo.doubleinstance.initializing_")) {
                    return intent;
                }
            }
        }
        return null;
    }

    private boolean stopped(ServiceController<InitDoubleAppUserService> service) {
        return shadowOf(service.get()).isStoppedBySelf();
    }

    @Test
    public void createsSetsUpAndStartsCloneUser() throws Exception {
        start(false);
        Intent result = awaitResult();
        assertEquals("com.vivo.doubleinstance.initializing_success", result.getAction());
        int id = result.getIntExtra("double_app_user_id", -1);
        UserInfo clone = userManager.getUserInfo(id);
        assertEquals("android.os.usertype.profile.CLONE", clone.userType);
        // Profile group 0 ties the clone to the owner user.
        assertEquals(0, clone.profileGroupId);
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_WALLPAPER, UserHandle.of(id)));
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_SMS, UserHandle.of(id)));
        // Exactly the two packages installed in setUp are present for the clone.
        assertEquals(Set.of("com.android.packageinstaller", "com.google.android.webview"),
                PackageServiceStandIn.get().installedForUser.get(id));
        assertTrue(ShadowCloneActivityManagerNative.startedUsers.contains(id));
        assertEquals(1, Settings.Secure.getIntForUser(app.getContentResolver(),
                Settings.Secure.USER_SETUP_COMPLETE, 0, id));
        assertEquals(RINGTONE, Settings.System.getStringForUser(app.getContentResolver(),
                Settings.System.RINGTONE, id));
        assertEquals(List.of("created " + id), whitelistCallback.calls);
    }

    @Test
    public void calledBySelfDoesNotTellWhitelistCallbacks() throws Exception {
        start(true);
        assertEquals("com.vivo.doubleinstance.initializing_success", awaitResult().getAction());
        // With isCalledBySelft set, the run still succeeds, but no whitelist listener hears of the
        // new user.
        assertEquals(List.of(), whitelistCallback.calls);
    }

    @Test
    public void initBroadcastAndMigrationNotifyCloneSwitchAndStop() throws Exception {
        ServiceController<InitDoubleAppUserService> service = start(false);
        TestState.await(() -> stopped(service));
        // By the time the service has stopped itself, the clone-switch listener has heard exactly
        // one event, the finished migration.
        assertEquals(List.of("migrated"), cloneSwitchCallback.calls);
    }

    @Test
    public void featureOffSendsErrorAndStops() throws Exception {
        // Restarting Host with the feature off overrides the enabled start from setUp.
        Host.start(false);
        ServiceController<InitDoubleAppUserService> service = start(false);
        assertEquals("com.vivo.doubleinstance.initializing_error", awaitResult().getAction());
        TestState.await(() -> stopped(service));
        // A created callback still fires, carrying -10000, and the owner stays the only user.
        assertEquals(List.of("created -10000"), whitelistCallback.calls);
        assertEquals(1, userManager.getUsers().size());
    }

    @Test
    public void userThatCannotStartIsRemoved() throws Exception {
        // Allowing one running user leaves no room beside the owner, so starting the clone fails
        // and the clone is removed again.
        ShadowCloneActivityManagerNative.maxRunningUsers = 1;
        ServiceController<InitDoubleAppUserService> service = start(false);
        assertEquals("com.vivo.doubleinstance.initializing_error", awaitResult().getAction());
        TestState.await(() -> stopped(service));
        assertEquals(1, userManager.getUsers().size());
        assertFalse(cloneSwitchCallback.calls.contains("migrated"));
    }

    @Test
    public void existingCloneUserBlocksCreation() throws Exception {
        start(false);
        awaitResult();
        List<Runnable> queued = new ArrayList<>();
        AsyncTask.setDefaultExecutor(queued::add);
        start(false);
        // An existing clone stops a second setup before any task is queued, and the count stays at
        // owner plus one clone.
        assertEquals(List.of(), queued);
        assertEquals(2, userManager.getUsers().size());
    }

    @Test
    public void secondStartWhileRunningIsRefused() {
        List<Runnable> queued = new ArrayList<>();
        AsyncTask.setDefaultExecutor(queued::add);
        ServiceController<InitDoubleAppUserService> service = start(false);
        // The first start's task sits unrun in the list, so this start arrives while the first is
        // still pending. Only one task is queued and no result is broadcast.
        service.startCommand(0, 2);
        assertEquals(1, queued.size());
        assertNull(lastResult());
    }
}
