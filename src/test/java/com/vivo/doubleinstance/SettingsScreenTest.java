/*
 * Opens the double-instance settings screen with Host started and reads its preference list as
 * text rows. It checks which whitelisted apps appear and in what order, the empty and disabled
 * states, and how the list reacts to package and config broadcasts. Checking an app shows a shared
 * progress dialog and either starts the setup service or, once a clone user exists, installs the
 * app for it directly. Unchecking asks for confirmation first.
 */
package com.vivo.doubleinstance;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.vivo.doubleinstance.run.AppScreen;

import host.Host;
import host.PackageServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Application app;
    private ActivityController<DoubleInstanceSettingsPreferenceActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestState.resetConfigHelper();
        app = RuntimeEnvironment.getApplication();
    }

    private List<String> open(boolean featureOn, String... installed) {
        Host.start(featureOn);
        for (String pkg : installed) {
            // The package name doubles as its label, so rows show the package name.
            Host.install(pkg, pkg);
        }
        controller = Robolectric.buildActivity(DoubleInstanceSettingsPreferenceActivity.class).setup();
        return rows();
    }

    private RecyclerView list() {
        // Runs pending main-thread work first so the list reflects any rebuild before it is
        // measured.
        shadowOf(getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get()
                .getSupportFragmentManager().findFragmentById(R.id.settings_container);
        RecyclerView list = fragment.getListView();
        // A fixed 480 by 2000 layout gives the RecyclerView room to bind every row as a child.
        // click() relies on this to map a row index to a child index.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private List<String> rows() {
        return AppScreen.rows(list());
    }

    private void click(String title) {
        RecyclerView list = list();
        List<String> rows = AppScreen.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith("(icon) \"" + title + "\" ")) {
                list.getChildAt(i).performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void broadcast(String action, String pkg) {
        Intent intent = new Intent(action);
        if (pkg != null) {
            // Package broadcasts name their package in a package: data URI, and other actions are
            // sent with no data.
            intent.setData(Uri.parse("package:" + pkg));
        }
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> expectedAppRows(String... installed) {
        List<String> expected = new ArrayList<>();
        // Expected rows follow the whitelist order, not the argument order, keeping only installed
        // packages. Each row is titled by its package name and unchecked.
        for (String pkg : ConfigHelper.getInstance(null).getPackageNameList()) {
            if (List.of(installed).contains(pkg)) {
                expected.add("(icon) \"" + pkg + "\" [ ]");
            }
        }
        return expected;
    }

    @Test
    public void listsInstalledWhitelistedAppsInWhitelistOrderSkipsHidden() {
        Host.install("com.tencent.mobileqq", "com.tencent.mobileqq");
        // Hiding this installed, whitelisted package for the system user must keep it off the
        // list.
        app.getPackageManager().setApplicationHiddenSettingAsUser("com.tencent.mobileqq", true, UserHandle.SYSTEM);
        List<String> rows = open(true, "cmb.pb", "com.example.notes", "com.tencent.mm", "com.taobao.taobao");
        List<String> expected = expectedAppRows("cmb.pb", "com.tencent.mm", "com.taobao.taobao");
        // Guards that all three installed packages are whitelisted, so the order check covers
        // three rows, while the non-whitelisted package must be absent.
        assertEquals(3, expected.size());
        // The app rows are followed by a blank separator row and a row titled with the app's name.
        expected.add("");
        expected.add("(icon) \"" + app.getString(R.string.app_name) + "\"");
        assertEquals(expected, rows);
    }

    @Test
    public void noInstalledAppShowsEmptyContentUntilOneIsAdded() {
        // With no whitelisted app installed, the list is a single empty-content row.
        assertEquals(List.of("\"" + app.getString(R.string.empty_content) + "\""), open(true, "com.example.notes"));
        Host.install("com.tencent.mobileqq", "QQ");
        // A package-added broadcast for a whitelisted package rebuilds the list and brings back
        // the separator and app-name rows.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.tencent.mobileqq");
        assertEquals(List.of("(icon) \"QQ\" [ ]", "", "(icon) \"" + app.getString(R.string.app_name) + "\""), rows());
    }

    @Test
    public void featureOffDisablesScreen() {
        open(false, "com.tencent.mm");
        assertFalse(list().getChildAt(0).isEnabled());
    }

    /** Gives the device a clone user with pkg installed for it; reopen() then shows pkg checked. */
    private void cloneWith(String pkg) throws Exception {
        app.getPackageManager().installExistingPackageAsUser(pkg, TestState.createCloneUser(false));
    }

    private void reopen() {
        // Tears the activity down fully before building a new one, so rows are read from a fresh
        // screen with no saved state.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(DoubleInstanceSettingsPreferenceActivity.class).setup();
    }

    /** Waits until the app's worker thread has had the count-th toast of the test shown; returns its text. */
    private String awaitToast(int count) throws InterruptedException {
        TestState.await(() -> ShadowToast.shownToastCount() >= count);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void checkCreatesCloneUserAndInstallsUncheckRemoves() throws Exception {
        // Opens without open(), so labels differ from package names here and no clone user exists
        // yet.
        Host.start(true);
        Host.install("com.tencent.mm", "WeChat");
        Host.install("com.tencent.mobileqq", "QQ");
        controller = Robolectric.buildActivity(DoubleInstanceSettingsPreferenceActivity.class).setup();
        click("WeChat");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Intent started = shadowOf(app).getNextStartedService();
        // The screen requests the setup service with isCalledBySelft set. The test then runs that
        // service itself, because Robolectric only records started services.
        assertTrue(started.getBooleanExtra("isCalledBySelft", false));
        Robolectric.buildService(InitDoubleAppUserService.class, started).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.toast_add_double_app), awaitToast(1));
        // Once the success toast shows, the progress dialog is gone and the app is installed for
        // the new clone, whose id is looked up from the user list.
        assertFalse(progress.isShowing());
        int clone = TestState.cloneUserId();
        assertTrue(PackageServiceStandIn.get().isPackageAvailable("com.tencent.mm", clone));
        assertEquals("(icon) \"WeChat\" [x]", rows().get(0));
        reopen();
        assertEquals(List.of("(icon) \"WeChat\" [x]", "(icon) \"QQ\" [ ]"), rows().subList(0, 2));

        click("QQ");
        assertEquals(app.getString(R.string.toast_add_double_app), awaitToast(2));
        // With a clone already present, no new dialog or service start occurs, the user count
        // stays at 2, and the app is installed straight away.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, app.getSystemService(UserManager.class).getUsers().size());
        assertTrue(PackageServiceStandIn.get().isPackageAvailable("com.tencent.mobileqq", clone));

        click("WeChat");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Unchecking asks first, naming the app by its label.
        assertEquals(app.getString(R.string.delete_double_app_info, "WeChat"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.toast_delete_double_app, "WeChat"), awaitToast(3));
        assertFalse(PackageServiceStandIn.get().isPackageAvailable("com.tencent.mm", clone));
        reopen();
        assertEquals(List.of("(icon) \"WeChat\" [ ]", "(icon) \"QQ\" [x]"), rows().subList(0, 2));
    }

    @Test
    public void checksWhileCreatingShareOneDialogUntilResult() {
        open(true, "com.tencent.mm", "com.tencent.mobileqq");
        click("com.tencent.mm");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        click("com.tencent.mobileqq");
        // A second check while setup is pending reuses the open progress dialog.
        assertEquals("one dialog for both", progress, ShadowDialog.getLatestDialog());
        // The error broadcast ends the wait: the dialog closes and both rows go back to unchecked.
        broadcast("com.vivo.doubleinstance.initializing_error", null);
        assertFalse(progress.isShowing());
        assertEquals(expectedAppRows("com.tencent.mm", "com.tencent.mobileqq"), rows().subList(0, 2));
    }

    @Test
    public void uncheckingAsksWithAppNameAndNoRechecks() throws Exception {
        open(true, "com.tencent.mm");
        cloneWith("com.tencent.mm");
        reopen();
        click("com.tencent.mm");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_double_app_info, "com.tencent.mm"),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // While the confirmation is open the row already shows unchecked, and cancelling puts the
        // check back.
        assertEquals("(icon) \"com.tencent.mm\" [ ]", rows().get(0));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("(icon) \"com.tencent.mm\" [x]", rows().get(0));
    }

    @Test
    public void whitelistedPackageChangeRebuildsListOtherPackageDoesNot() throws Exception {
        open(true, "com.tencent.mm");
        Host.install("com.tencent.mobileqq", "com.tencent.mobileqq");
        // A broadcast for a non-whitelisted package leaves the list as it was, even though a
        // whitelisted package was installed in the meantime.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
        assertEquals(expectedAppRows("com.tencent.mm"), rows().subList(0, 1));
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.tencent.mobileqq");
        assertEquals(expectedAppRows("com.tencent.mm", "com.tencent.mobileqq"), rows().subList(0, 2));

        cloneWith("com.tencent.mm");
        reopen();
        click("com.tencent.mm");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Removing the package while its confirmation is open closes the dialog and drops the row.
        shadowOf(app.getPackageManager()).removePackage("com.tencent.mm");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.tencent.mm");
        assertFalse(confirm.isShowing());
        assertEquals(expectedAppRows("com.tencent.mobileqq"), rows().subList(0, 1));
    }

    @Test
    public void configChangeRebuildsList() {
        open(true, "com.tencent.mm");
        Host.install("cmb.pb", "cmb.pb");
        // The config-change action alone makes the list re-read the installed whitelisted
        // packages.
        broadcast("com.vivo.DoubleInstance.Config.Change", null);
        assertEquals(expectedAppRows("com.tencent.mm", "cmb.pb"), rows().subList(0, 2));
    }

    @Test
    public void leavingScreenUnregistersReceivers() {
        open(true, "com.tencent.mm");
        // The fragment holds three receivers while shown and none after the activity is destroyed.
        assertEquals(3, fragmentReceivers());
        controller.pause().stop().destroy();
        assertEquals(0, fragmentReceivers());
    }

    private long fragmentReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith(
                        DoubleInstanceSettingsFragment.class.getName()))
                .count();
    }
}
