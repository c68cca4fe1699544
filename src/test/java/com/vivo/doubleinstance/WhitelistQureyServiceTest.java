package com.vivo.doubleinstance;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import com.vivo.doubleinstance.aidl.IDIWhitelistQueryFunc;

import host.Host;
import host.PackageServiceStandIn;
import host.UnifiedConfigProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhitelistQureyServiceTest {
    /**
     * The whitelist the service answers with while no provider config has been applied;
     * answersFromWhitelistAndInstalledApps and parserRules compare against it.
     */
    private static final Set<String> DEFAULTS = Set.of("com.tencent.mm", "com.tencent.mobileqq",
            "com.taobao.taobao", "cmb.pb", "com.chinamworld.main");
    /**
     * Every section besides SupportedApp that an accepted config in these tests carries;
     * parserRules removes one at a time with a regex to show the row is then rejected.
     */
    private static final String SECTIONS =
            "<ActivityWithoutChooser><Activity name=\"a.NoChooser\"/></ActivityWithoutChooser>"
            + "<PackageWithoutChooser><Package name=\"android\"/></PackageWithoutChooser>"
            + "<ActivityWithChooser><Activity name=\"a.Chooser\"/></ActivityWithChooser>"
            + "<InstanceSwitcher><Activity name=\"wxapi.WXEntryActivity\"/></InstanceSwitcher>"
            + "<SystemAppInDoubleUser><Package name=\"android\"/></SystemAppInDoubleUser>"
            + "<BroadcastToOwnerUser><Broadcast action=\"a.TO_OWNER\"/></BroadcastToOwnerUser>"
            + "<BroadcastToDoubleUser><Broadcast action=\"a.TO_CLONE\"/></BroadcastToDoubleUser>"
            + "<SettingsUseOwnerUser><Key name=\"screen_brightness\"/></SettingsUseOwnerUser>"
            + "<QueryIntentFilterAction><action name=\"android.intent.action.VIEW\"/></QueryIntentFilterAction>"
            + "<QueryIntentFilterScheme><scheme name=\"https\"/></QueryIntentFilterScheme>";
    /**
     * The whitelist an accepted config yields here: {com.whatsapp, com.tencent.mm}, replacing
     * DEFAULTS whole rather than adding to it.
     */
    private static final String SUPPORTED =
            "<SupportedApp><Package name=\"com.whatsapp\"/><Package name=\"com.tencent.mm\"/></SupportedApp>";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before Host.start so each test begins with a fresh load, as loaded() and the
        // restart in rejectedConfigKeepsLiveAndSavedWhitelist also do.
        TestState.resetConfigHelper();
        app = RuntimeEnvironment.getApplication();
        // Feature on by default; canCloneNewFollowsFeatureAndStoredFlag restarts the host with it
        // off.
        Host.start(true);
    }

    /**
     * Creating the service is itself under test (folders, init service, clone repair), so every
     * bind builds a new instance; asInterface routes calls through the AIDL interface.
     */
    private IDIWhitelistQueryFunc bind() {
        WhitelistQureyService service = Robolectric.buildService(WhitelistQureyService.class).create().get();
        return IDIWhitelistQueryFunc.Stub.asInterface(service.onBind(new Intent()));
    }

    /**
     * The XML is stored as bytes under filecontent; fileversion must read as a number, or the row
     * is skipped, as the "7x" case in parserRules shows.
     */
    private void insert(String identifier, String fileVersion, String xml) {
        ContentValues row = new ContentValues();
        row.put("identifier", identifier);
        row.put("fileversion", fileVersion);
        row.put("filecontent", xml.getBytes());
        app.getContentResolver().insert(UnifiedConfigProvider.CONFIGS, row);
    }

    /**
     * The version attribute must exceed 351 for the config to be applied.
     */
    private static String config(String version, String body) {
        return "<DoubleInstanceConfig version=\"" + version + "\" enabled=\"true\">" + body
                + "</DoubleInstanceConfig>";
    }

    /**
     * Reuses InitDoubleAppUserServiceTest's recorder; its calls list holds what a registered
     * callback received.
     */
    static class Recorder extends InitDoubleAppUserServiceTest.Recorder {
    }

    @Test
    public void answersFromWhitelistAndInstalledApps() throws Exception {
        // Two whitelisted apps and one that is not; com.tencent.mobileqq is whitelisted but never
        // installed.
        Host.install("com.tencent.mm", "WeChat");
        Host.install("cmb.pb", "CMB");
        Host.install("com.example.notes", "Notes");
        IDIWhitelistQueryFunc func = bind();
        List<String> whitelist = func.getPkgNameList();
        assertEquals(DEFAULTS, new HashSet<>(whitelist));
        assertTrue(func.isInWhitelist("com.tencent.mm"));
        assertFalse(func.isInWhitelist("com.example.notes"));

        // Expected lists follow getPkgNameList's order and keep only whitelisted packages that are
        // installed, so com.tencent.mm and cmb.pb count while com.example.notes (not whitelisted)
        // and com.tencent.mobileqq (not installed) give an empty list and a null label.
        List<String> dirs = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String pkg : whitelist) {
            if (pkg.equals("com.tencent.mm") || pkg.equals("cmb.pb")) {
                // Host.install sets each owner app's dataDir to /data/user/0/<package>.
                dirs.add("/data/user/0/" + pkg);
                labels.add(pkg.equals("cmb.pb") ? "CMB" : "WeChat");
            }
        }
        assertEquals(dirs, func.getDataDirList());
        assertEquals(labels, func.getLabelList());
        assertEquals(List.of("/data/user/0/com.tencent.mm"), func.getDataDirsByPkgName("com.tencent.mm"));
        assertEquals(List.of(), func.getDataDirsByPkgName("com.example.notes"));
        assertEquals(List.of(), func.getDataDirsByPkgName("com.tencent.mobileqq"));
        assertEquals("WeChat", func.getLabelByPkgName("com.tencent.mm"));
        assertNull(func.getLabelByPkgName("com.example.notes"));
        assertNull(func.getLabelByPkgName("com.tencent.mobileqq"));
    }

    @Test
    public void canCloneNewFollowsFeatureAndStoredFlag() throws Exception {
        IDIWhitelistQueryFunc func = bind();
        assertTrue(func.canCloneNew());
        // A stored false turns canCloneNew off even though the feature property is on.
        app.getSharedPreferences("DoubleInstanceConfig", 0).edit().putBoolean("DoubleInstanceEnabled", false).commit();
        assertFalse(func.canCloneNew());
        app.getSharedPreferences("DoubleInstanceConfig", 0).edit().putBoolean("DoubleInstanceEnabled", true).commit();
        // With the stored flag back to true, a host restarted with the feature off still makes a
        // fresh service answer false, so both conditions must hold.
        Host.start(false);
        assertFalse(bind().canCloneNew());
    }

    /** A clone user as the init service leaves it on the device, before or after its first start. */
    @Test
    public void createWithUninitializedCloneStartsInitService() {
        // false leaves the clone uninitialized, so binding must start InitDoubleAppUserService.
        TestState.createCloneUser(false);
        bind();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InitDoubleAppUserService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void createWithInitializedCloneRepairsRestrictsAndMarksGuide() throws Exception {
        // All four apps exist for the owner, but the clone below lacks com.google.android.webview,
        // which creation must install for it.
        for (String pkg : new String[] {"com.android.packageinstaller", "com.google.android.webview",
                "com.android.permissioncontroller", "com.tencent.mm"}) {
            Host.install(pkg, pkg);
        }
        int clone = TestState.createCloneUser(true);
        Set<String> installed = PackageServiceStandIn.get().installedForUser.computeIfAbsent(clone, id -> new HashSet<>());
        installed.addAll(Set.of("com.android.packageinstaller", "com.android.permissioncontroller", "com.tencent.mm"));
        bind();
        // The repair runs asynchronously; webview appearing in the clone's set shows it finished.
        TestState.await(() -> installed.contains("com.google.android.webview"));
        // An initialized clone needs no init service, so nothing was started.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Set.of("com.android.packageinstaller", "com.google.android.webview",
                "com.android.permissioncontroller", "com.tencent.mm"), installed);
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_SMS,
                UserHandle.of(clone)));
        // Each component listed in the resource array must end up disabled for the clone in
        // com.android.permissioncontroller.
        for (String component : app.getResources().getStringArray(R.array.disableComponent_for_permissioncontroller)) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageServiceStandIn.get()
                    .getComponentEnabledSetting(new ComponentName("com.android.permissioncontroller", component), clone));
        }
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "double_app_guide_pre_conditon", 0));
    }

    /** Sends the config daemon's update broadcast and waits for the load it starts. */
    private void update() throws Exception {
        // The identifiers extra must be a String[]; the String form in
        // updateBroadcastReloadsAppliesSavesAndReports is ignored.
        Intent update = new Intent("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_MultiUserDoubleInstance");
        update.putExtra("identifiers", new String[] {"DoubleInstanceConfig"});
        app.sendBroadcast(update);
        // Idling the main looper delivers the broadcast to the service's receiver; only then can
        // the load it starts be awaited.
        shadowOf(getMainLooper()).idle();
        TestState.awaitConfigLoad();
    }

    @Test
    public void updateBroadcastReloadsAppliesSavesAndReports() throws Exception {
        // An initialized clone gives the cross-profile filters a target user, checked at the end.
        int clone = TestState.createCloneUser(true);
        IDIWhitelistQueryFunc func = bind();
        TestState.awaitConfigLoad();
        // Two recorders are registered and one removed, so only the first may be notified.
        Recorder registered = new Recorder();
        Recorder unregistered = new Recorder();
        func.registerCallback(registered);
        func.registerCallback(unregistered);
        func.unregisterCallback(unregistered);
        // Version 352 is accepted; the CrossProfileIntentFilters section at version 2 carries one
        // SEND filter.
        insert("DoubleInstanceConfig", "1", config("352", SUPPORTED + SECTIONS
                + "<CrossProfileIntentFilters version=\"2\"><IntentFilter flags=\"2\">"
                + "<action name=\"android.intent.action.SEND\"/></IntentFilter></CrossProfileIntentFilters>"));
        // an identifiers extra of another type is not read as a list of identifiers
        app.sendBroadcast(new Intent("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_MultiUserDoubleInstance")
                .putExtra("identifiers", "DoubleInstanceConfig"));
        // With the wrongly typed extra, no reload happens and DEFAULTS stay live.
        shadowOf(getMainLooper()).idle();
        assertEquals(DEFAULTS, new HashSet<>(func.getPkgNameList()));

        // The Config.Change broadcast goes out once the new config is applied, so waiting for it
        // orders the checks after that.
        update();
        TestState.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.vivo.DoubleInstance.Config.Change".equals(i.getAction())));

        Set<String> applied = Set.of("com.whatsapp", "com.tencent.mm");
        assertEquals(applied, new HashSet<>(func.getPkgNameList()));
        // Exactly one call, carrying the new list, and none for the unregistered recorder.
        assertEquals(List.of("whitelist " + func.getPkgNameList()), registered.calls);
        assertEquals(List.of(), unregistered.calls);
        // Both the applied version and the package set are saved to preferences, which a restart
        // reads back.
        assertEquals(352, app.getSharedPreferences("DoubleInstanceConfig", 0).getInt("ConfigVersion", 0));
        assertEquals(applied, app.getSharedPreferences("DoubleInstanceConfig", 0)
                .getStringSet("SupportedAppPackageName", null));
        // Filters are keyed List.of(source, target); here owner 0 to the clone, holding only the
        // config's one filter.
        List<IntentFilter> filters = PackageServiceStandIn.get().crossProfileFilters.get(List.of(0, clone));
        assertEquals(1, filters.size());
        assertEquals("android.intent.action.SEND", filters.get(0).getAction(0));
    }

    @Test
    public void rejectedConfigKeepsLiveAndSavedWhitelist() throws Exception {
        Set<String> accepted = Set.of("alpha", "beta", "gamma");
        IDIWhitelistQueryFunc func = bind();
        TestState.awaitConfigLoad();
        // Version 352 with alpha, beta and gamma passes and becomes live after update().
        insert("DoubleInstanceConfig", "2", config("352", "<SupportedApp><Package name=\"alpha\"/>"
                + "<Package name=\"beta\"/><Package name=\"gamma\"/></SupportedApp>" + SECTIONS));
        update();
        assertEquals(accepted, new HashSet<>(func.getPkgNameList()));
        String stale = "<SupportedApp><Package name=\"stale1\"/><Package name=\"stale2\"/></SupportedApp>" + SECTIONS;
        // Version 300 is neither above the applied 352 nor above 351, so this row is rejected and
        // the live whitelist stays as it was.
        insert("DoubleInstanceConfig", "3", config("300", stale));
        update();
        assertEquals(accepted, new HashSet<>(func.getPkgNameList()));

        // after a restart the live sets are the saved preferences' own
        TestState.resetConfigHelper();
        Host.start(true);
        func = bind();
        TestState.awaitConfigLoad();
        assertEquals(accepted, new HashSet<>(func.getPkgNameList()));
        // A config version that is not a number is also rejected, and the saved set is left
        // untouched.
        insert("DoubleInstanceConfig", "3", config("x", stale));
        update();
        assertEquals(accepted, new HashSet<>(func.getPkgNameList()));
        assertEquals(accepted, app.getSharedPreferences("DoubleInstanceConfig", 0)
                .getStringSet("SupportedAppPackageName", null));
    }

    @Test
    public void createDoubleInstanceUserStartsInitService() throws Exception {
        // getBooleanExtra defaults to true here, so the assertion proves the extra was sent and is
        // false.
        bind().createDoubleInstanceUser();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InitDoubleAppUserService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("isCalledBySelft", true));
    }

    @Test
    public void createPreparesFoldersAndFirstLaunchPostsGuide() throws Exception {
        // Creation makes AppClone and AppClone/DCIM under the owner's public external storage,
        // which Host.start mounts.
        bind();
        Environment.UserEnvironment owner = new Environment.UserEnvironment(0);
        assertTrue(owner.getExternalStoragePublicDirectory("AppClone").isDirectory());
        assertTrue(owner.getExternalStoragePublicDirectory("AppClone/DCIM").isDirectory());

        // Setting the first-launch flag and idling lets the service react: it posts one guide
        // notification titled with the app name and sets the guide precondition to 1.
        Settings.Global.putInt(app.getContentResolver(), "double_app_first_launched", 1);
        shadowOf(getMainLooper()).idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("user_guide", posted.get(0).getChannelId());
        assertEquals(app.getString(R.string.app_name), posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "double_app_guide_pre_conditon", 0));
    }

    /** Loads one provider row at start, with no saved snapshot, and returns the live whitelist. */
    private Set<String> loaded(String identifier, String fileVersion, String xml) throws Exception {
        // Saved preferences are cleared so the provider row is the only source; a rejected row
        // then falls back to DEFAULTS.
        TestState.resetConfigHelper();
        app.getSharedPreferences("DoubleInstanceConfig", 0).edit().clear().commit();
        Host.start(true);
        // The row goes in before bind so the load at creation reads it, with no update broadcast
        // needed.
        insert(identifier, fileVersion, xml);
        IDIWhitelistQueryFunc func = bind();
        TestState.awaitConfigLoad();
        return new HashSet<>(func.getPkgNameList());
    }

    @Test
    public void parserRules() throws Exception {
        Set<String> applied = Set.of("com.whatsapp", "com.tencent.mm");
        // Baseline: the same row with version 352 and file version 7 is accepted; each case below
        // changes one thing.
        assertEquals(applied, loaded("DoubleInstanceConfig", "7", config("352", SUPPORTED + SECTIONS)));
        // versions: the config version must be above the built-in 351, the file version a number
        assertEquals(DEFAULTS, loaded("DoubleInstanceConfig", "7", config("351", SUPPORTED + SECTIONS)));
        assertEquals(DEFAULTS, loaded("DoubleInstanceConfig", "7x", config("352", SUPPORTED + SECTIONS)));
        // rows for another identifier are skipped
        assertEquals(DEFAULTS, loaded("DoubleInstanceConfigEX", "7", config("352", SUPPORTED + SECTIONS)));
        // sections: every required one, the domestic ones included, and filters when their version rises
        assertEquals(DEFAULTS, loaded("DoubleInstanceConfig", "7", config("352", SUPPORTED
                + SECTIONS.replaceAll("<BroadcastToDoubleUser>.*</BroadcastToDoubleUser>", ""))));
        // Dropping QueryIntentFilterScheme, like BroadcastToDoubleUser above, rejects the whole
        // row.
        assertEquals(DEFAULTS, loaded("DoubleInstanceConfig", "7", config("352", SUPPORTED
                + SECTIONS.replaceAll("<QueryIntentFilterScheme>.*</QueryIntentFilterScheme>", ""))));
        // A filter section whose version rises to 2 but holds no IntentFilter is rejected, while
        // one with a filter is accepted in updateBroadcastReloadsAppliesSavesAndReports.
        assertEquals(DEFAULTS, loaded("DoubleInstanceConfig", "7", config("352", SUPPORTED + SECTIONS
                + "<CrossProfileIntentFilters version=\"2\"></CrossProfileIntentFilters>")));
        // duplicates: a section given twice keeps its last occurrence
        assertEquals(Set.of("com.viber.voip"), loaded("DoubleInstanceConfig", "7", config("352", SUPPORTED
                + "<SupportedApp><Package name=\"com.viber.voip\"/></SupportedApp>" + SECTIONS)));
        // stray tags: children outside their section, or of another section's kind, add nothing
        assertEquals(applied, loaded("DoubleInstanceConfig", "7", config("352", "<Package name=\"stray.outside\"/>"
                + SUPPORTED.replace("</SupportedApp>", "<Activity name=\"stray.Inside\"/></SupportedApp>")
                + SECTIONS)));
    }
}
