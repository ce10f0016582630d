/*
 * Drives MainActivity under Robolectric through its own buttons, switches and spinner, and checks
 * the log TextView, the enabled state of views and the files the app writes. setUp points external
 * storage at one fixed folder and fills its Download folder with copies of the app's own package.
 * The helpers build the activity, add an account, click or select, and then drain the main looper
 * so posted work lands before any assertion. Tests that scan for updates click appUpdatesConsent
 * first, because that writes the token file that scans and stops read from the documents folder.
 */
package com.test.app.p2papp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

/**
 * Each job of the app, run from MainActivity's own buttons and switches, then the error paths they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** ApkFileHelper reads the Download folder's path once per class load, so every test uses one. */
    private static final File EXTERNAL = new File("target/external-storage").getAbsoluteFile();
    private static final File DOWNLOAD = new File(EXTERNAL, "Download");

    private MainActivity activity;
    private File apk;
    private File documents;

    @Before
    public void setUp() throws Exception {
        // This is set before any activity is built, so the Download folder the app lists is
        // DOWNLOAD.
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
        DOWNLOAD.mkdirs();
        // Clears files left by earlier tests so that each test starts with exactly the three
        // copies below.
        for (File file : DOWNLOAD.listFiles()) {
            file.delete();
        }
        // The app's own package, built by aapt, serves as the APK that the client can read.
        apk = new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        copy(apk, new File(DOWNLOAD, "one.apk"));
        copy(apk, new File(DOWNLOAD, "two.apk"));
        // notes.txt holds APK bytes but is expected to stay off the list: start expects three
        // APKs, the two .apk copies and the app's own package.
        copy(apk, new File(DOWNLOAD, "notes.txt"));
    }

    private static void copy(File from, File to) throws Exception {
        // Creating the parent folder lets targets such as demo_updates/a.apk work;
        // REPLACE_EXISTING lets a copy overwrite an earlier one.
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void start() {
        // setup() takes the activity through create, start and resume; documents is the app's
        // external Documents folder, where the token and the copied updates go.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        documents = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        idle();
    }

    /**
     * Needs the activity, so call it after start. Once an account exists, the client's request
     * details report signInNeeded=false.
     */
    private void signIn() {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("user", "com.example"));
    }

    /**
     * Signs in before connecting, so the onStart details already show that no sign-in is needed.
     */
    private void startConnected() {
        start();
        signIn();
        click(R.id.connect);
    }

    /**
     * Runs every task queued on the main looper, including the scan that P2pClientImpl posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Selects the first item equal to the given text, then idles so the selection listener logs
     * the result; an unknown item fails the test.
     */
    private void select(String item) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.appSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no spinner item " + item);
    }

    /**
     * New lines appear at the top of the log, so startsWith checks the newest message.
     */
    private String log() {
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    /**
     * Counts the occurrences of text in the log. The -1 limit keeps trailing empty pieces: "a X b
     * X" split on "X" gives ["a ", " b ", ""], so 3 - 1 = 2, where the default limit would drop
     * the last piece and give 1. Pattern.quote keeps characters such as '.' and '}' literal.
     */
    private int count(String text) {
        return log().split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void startListsApksAndEnablesOnlyConnect() {
        start();
        assertTrue(log(), log().contains("Found 3 APKs to play with."));
        assertTrue(log().contains("onCreateComplete"));
        // Start asks for the read-storage permission with the presenter's request code.
        assertEquals(MainPresenter.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        Spinner spinner = (Spinner) activity.findViewById(R.id.appSpinner);
        // Five rows: the downloaded title, one.apk and two.apk, the installed title, then the
        // app's own package.
        assertEquals(5, spinner.getCount());
        assertEquals(activity.getString(R.string.downloaded_apk_item), spinner.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.installed_apk_item), spinner.getItemAtPosition(3));
        assertEquals(activity.getPackageName(), spinner.getItemAtPosition(4));
        assertTrue(enabled(R.id.connect));
        assertFalse(enabled(R.id.evaluate));
        assertFalse(enabled(R.id.updateScan));
        assertFalse(enabled(R.id.demoSwitch));
        assertFalse(enabled(R.id.launchIntent));
    }

    @Test
    public void selectingAnItemLogsItsPathAndTitleRowsGiveNull() {
        start();
        select("two.apk");
        assertTrue(log().startsWith("APK selected: " + new File(DOWNLOAD, "two.apk").getPath()));
        select(activity.getPackageName());
        assertTrue(log().startsWith("APK selected: " + apk.getPath()));
        select(activity.getString(R.string.installed_apk_item));
        assertTrue(log().startsWith("APK selected: null"));
    }

    @Test
    public void connectLogsOnStartAndEnablesTheActions() {
        startConnected();
        // Status 2 is logged once as a raw number and once decoded as SUCCESS.
        assertTrue(log(), log().contains("Request(onStart) result: 2"));
        assertTrue(log().contains("Request(onStart)={\nstatus=SUCCESS\nsignInNeeded=false\n"));
        assertFalse(enabled(R.id.connect));
        assertTrue(enabled(R.id.evaluate));
        assertTrue(enabled(R.id.installUpdates));
        assertTrue(enabled(R.id.toggleCopy));
        // launchIntent stays disabled because a signed-in connection has no intent to launch.
        assertFalse(enabled(R.id.launchIntent));
    }

    @Test
    public void evaluateLogsTheResultForTheSelectedApk() {
        startConnected();
        select("one.apk");
        click(R.id.evaluate);
        // The copy parses as an APK, so it is reported as installable.
        assertTrue(log(), log().contains("EvaluateResult={\n filePath=" + new File(DOWNLOAD, "one.apk").getPath()
                + "\n isPlayInstallable=true\n"));
        assertTrue(log().contains("Request(onEvaluateComplete)={\nstatus=SUCCESS"));
    }

    @Test
    public void installLogsProgressOnceSignedIn() {
        startConnected();
        select("one.apk");
        click(R.id.install);
        // Newest first: INSTALLED heads the log, while the earlier PREPARING step lies further
        // down.
        assertTrue(log(), log().startsWith("InstallDetails={\nfilename=" + new File(DOWNLOAD, "one.apk").getPath()
                + ",\n progress=INSTALLED}"));
        assertTrue(log().contains("progress=PREPARING}"));
    }

    @Test
    public void installWithoutAccountSendsTheServiceIntent() {
        start();
        click(R.id.connect);
        select("one.apk");
        click(R.id.install);
        assertTrue(log(), log().startsWith("install.onUiNeeded triggered: Launching intent..."));
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, sent.getAction());
    }

    @Test
    public void installAllInstallsEveryListedApkAndPackage() {
        startConnected();
        click(R.id.installAll);
        assertEquals(log(), 3, count("progress=INSTALLED}"));
        assertTrue(log().contains("filename=" + new File(DOWNLOAD, "two.apk").getPath() + ",\n progress=INSTALLED"));
        assertTrue(log().contains("filename=" + apk.getPath() + ",\n progress=INSTALLED"));
    }

    @Test
    public void consentWritesTheAcceptedToken() throws Exception {
        startConnected();
        click(R.id.appUpdatesConsent);
        assertTrue(log(), log().contains("ConsentResponseDetails={\nstatus=ACCEPTED_UPDATE_TOKEN_READY"));
        assertFalse(new String(Files.readAllBytes(new File(documents, "token").toPath())).isEmpty());
    }

    @Test
    public void scanWithCopyOnLogsTheUpdatesAndCopiesTheirApks() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.sourceDir = new File(DOWNLOAD, "two.apk").getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        startConnected();
        click(R.id.appUpdatesConsent);
        // Switches on copying before the scan, so every eligible package's APK is copied into the
        // updates folder.
        click(R.id.toggleCopy);
        click(R.id.updateScan);
        assertTrue(log(), log().contains("progress=SCANNING"));
        assertTrue(log().contains("eligibleUpdates=[com.example.other, com.test.app.p2papp]")
                || log().contains("eligibleUpdates=[com.test.app.p2papp, com.example.other]"));
        assertTrue(log().contains("progress=SCAN_COMPLETE"));
        // The copying runs off the main thread, so this polls up to 100 times 50 ms (about five
        // seconds), idling each round so that posted log lines arrive.
        for (int i = 0; i < 100 && count("Successfully copied APK: ") < 2; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(log(), log().contains("Successfully copied APK: com.example.other"));
        File updates = new File(documents, "updates");
        // The app's own package is copied byte for byte, so the sizes match.
        assertEquals(apk.length(), new File(updates, "com.test.app.p2papp.apk").length());
        assertTrue(new File(updates, "com.example.other.apk").isFile());
    }

    @Test
    public void stopScanStopsTheRunningScan() {
        startConnected();
        click(R.id.appUpdatesConsent);
        // performClick without idle leaves the posted scan unrun; the stop removes it from the
        // looper, so SCAN_COMPLETE never appears.
        activity.findViewById(R.id.updateScan).performClick();
        click(R.id.stopScan);
        assertTrue(log(), log().contains("progress=STOPPED"));
        assertTrue(log().contains("stopRequestStatus=STOP_REQUESTED"));
        assertFalse(log().contains("SCAN_COMPLETE"));
    }

    @Test
    public void installUpdatesInDemoModeUpdatesEachDemoApk() throws Exception {
        startConnected();
        // These copies are made after start, which sets documents. Demo mode should take only
        // demo_updates, so updates/c.apk must not be counted.
        copy(apk, new File(documents, "demo_updates/a.apk"));
        copy(apk, new File(documents, "demo_updates/b.apk"));
        copy(apk, new File(documents, "updates/c.apk"));
        click(R.id.demoSwitch);
        click(R.id.installUpdates);
        assertTrue(log(), log().contains("Calling update for 2 APKs."));
        assertEquals(2, count("progress=INSTALLED}"));
        assertTrue(log().contains("filename=" + new File(documents, "demo_updates/b.apk").getPath()));
    }

    @Test
    public void launchIntentStartsAddAccountAndHandlesItsResult() {
        // Without an account, connect enables launchIntent.
        start();
        click(R.id.connect);
        assertTrue(enabled(R.id.launchIntent));
        click(R.id.launchIntent);
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, launched.intent.getAction());
        assertEquals(MainActivity.ADD_ACCOUNT_REQUEST_CODE, launched.requestCode);

        // A cancel keeps launchIntent enabled so the user can retry; RESULT_OK below disables it.
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_CANCELED, null);
        assertTrue(log(), log().startsWith("Adding account: canceled."));
        assertTrue(enabled(R.id.launchIntent));

        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, null);
        assertTrue(log().startsWith("Successfully added an account."));
        assertFalse(enabled(R.id.launchIntent));
    }

    @Test
    public void evaluateAndInstallWithNothingSelectedReportIt() {
        startConnected();
        // Choosing a title row selects no file, so evaluate and install both log the same message
        // and call nothing on the client.
        select(activity.getString(R.string.downloaded_apk_item));
        click(R.id.evaluate);
        assertTrue(log().startsWith("No apk file selected."));
        click(R.id.install);
        assertEquals(2, count("No apk file selected."));
        assertFalse(log().contains("Calling"));
    }

    @Test
    public void scanAndStopWithoutTokenFileLogTheReadError() {
        startConnected();
        click(R.id.updateScan);
        String error = "Something went wrong reading token from file " + new File(documents, "token").getPath();
        assertTrue(log(), log().startsWith(error));
        click(R.id.stopScan);
        assertEquals(2, count(error));
    }

    @Test
    public void scanAndStopWithATokenNeverIssuedFail() throws Exception {
        startConnected();
        documents.mkdirs();
        Files.write(new File(documents, "token").toPath(), "not-issued".getBytes());
        click(R.id.updateScan);
        assertTrue(log(), log().contains("progress=FAILED_INVALID_TOKEN"));
        click(R.id.stopScan);
        assertTrue(log().contains("stopRequestStatus=FAILED_INVALID_TOKEN"));
    }
}
