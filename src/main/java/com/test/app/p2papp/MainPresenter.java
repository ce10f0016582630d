/*
 * Keeps the app state and links MainActivity with P2pClientServiceConnector and ApkFileHelper.
 * Activity clicks arrive at the *Clicked methods, which pass the selected APK path, a list of
 * paths or a plain request to the connector and then call refreshView. refreshView derives the
 * enabled state of every control from connector readiness and whether a pending intent is held.
 * Results come back through the present* methods; presentRequestDetails also updates the sign-in
 * flag, the pending intent and the terms display. fileList backs the spinner directly, so start
 * refills it and rebuilds the adapter together.
 */
package com.test.app.p2papp;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.p2p.client.EvaluateDetails;
import com.android.vending.p2p.client.RequestDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MainPresenter class maintains the app state and the glue for the connector and the view.
 */
@UiThread
public class MainPresenter {
    public static final String LOG_TAG = "PlayApiTestApp";
    /**
     * MainActivity compares incoming permission results against this code to know when to call
     * start again.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1000;

    private final MainActivity activity;
    private final P2pClientServiceConnector connector;
    private final ApkFileHelper apkFileHelper;

    /**
     * Taken from the latest request details; it decides which request code is used when the
     * pending intent is launched.
     */
    private boolean signInNeeded;
    private PendingIntent pendingIntent;
    /**
     * Shared with the spinner adapter and its listeners, which index into it by the spinner
     * position.
     */
    private final List<String> fileList = new ArrayList<String>();
    @Nullable
    private String activeAppFilePath;
    /**
     * Seeded from the switches' checked state in the constructor so they match the view before any
     * click.
     */
    boolean copyUpdatesSwitchedOn;
    boolean updateDemoSwitchedOn;

    public MainPresenter(MainActivity activity) {
        this.activity = activity;
        // Registering first assigns the activity's presenter field before anything can call back
        // into it.
        activity.setPresenter(this);

        Switch toggleCopySwitch = this.activity.findViewById(R.id.toggleCopy);
        copyUpdatesSwitchedOn = toggleCopySwitch.isChecked();

        Switch demoModeSwitch = this.activity.findViewById(R.id.demoSwitch);
        updateDemoSwitchedOn = demoModeSwitch.isChecked();

        Context context = activity.getApplicationContext();

        // initialize helpers
        apkFileHelper = new ApkFileHelper(context, context.getPackageManager());
        // The connector receives the application, which provides the shared P2pClient, together
        // with this presenter and the activity.
        connector = new P2pClientServiceConnector((MainApplication) activity.getApplication(), this, activity);
    }

    public void start() {
        populateApkList();
        setupSpinner();
        // The list always holds two title entries, so two are subtracted; e.g. 3 downloaded files
        // and 40 packages give 45 entries and report 43.
        presentMessage(String.format(Locale.US, "Found %d APKs to play with.", fileList.size() - 2));
        refreshView();
    }

    /**
     * Populate APK list from installed package and downloaded APK files.
     */
    private void populateApkList() {
        // Clearing avoids duplicate entries when start runs a second time after the permission
        // result.
        fileList.clear();

        // Downloads go first, so the order is downloads title, APK names, installed title, package
        // names.
        if (!apkFileHelper.getDownloadApks(fileList)) {
            // Listing the Download folder fails without read access, so a failed listing is
            // reported as a missing permission.
            presentMessage("Your activeAppFilePath needs android.permission.READ_EXTERNAL_STORAGE.");
        }

        apkFileHelper.getInstalledApks(fileList);
    }

    /**
     * Basic logging utility, logs the message to the activity for informational messages.
     */
    public void presentMessage(String message) {
        activity.appendText(message);
        Log.v(LOG_TAG, message);
    }

    /**
     * Basic logging utility, logs the message to the activity for error messages.
     */
    public void presentError(String message) {
        activity.appendText(message);
        Log.e(LOG_TAG, message);
    }

    /**
     * Presents the EvaluateDetails fields.
     */
    public void presentEvaluateDetails(String activeAppFilePath, EvaluateDetails details) {
        presentMessage(String.format(Locale.US,
                "EvaluateResult={\n" +
                        " filePath=%s\n" +
                        " isPlayInstallable=%b\n" +
                        " hasWarning=%b\n" +
                        " containsAds=%b\n" +
                        " containsIAP=%b}",
                activeAppFilePath,
                details.isPlayInstallable,
                details.hasWarning,
                details.containsAds,
                details.containsInAppPurchases));
    }

    /**
     * Presents the RequestDetails fields.
     */
    public void presentRequestDetails(RequestDetails requestDetails, String operation) {
        // The status is printed first as a raw number and then, in the block below, in parsed
        // form.
        presentMessage(String.format(Locale.US, "Request(%s) result: %d", operation, requestDetails.status));

        presentMessage(String.format(Locale.US,
                "Request(%s)={\n" +
                        "status=%s\n" +
                        "signInNeeded=%b\n" +
                        "tosNeeded=%b\n" +
                        "canShowPlayUi=%b\n" +
                        "evaluationAllowed=%b\n" +
                        "installAllowed=%b\n" +
                        "}",
                operation,
                P2pClientStatusUtils.parseStatus(requestDetails.status),
                requestDetails.signInNeeded,
                requestDetails.tosNeeded,
                requestDetails.canShowPlayUi,
                requestDetails.evaluationAllowed,
                requestDetails.installAllowed));

        if (requestDetails.tosNeeded) {
            activity.showTos(requestDetails.tosContent);
        } else {
            activity.hideTos();
        }

        // Overwritten by every response, so it reflects the most recent request.
        signInNeeded = requestDetails.signInNeeded;

        // Only a non-null intent replaces the held one; it is cleared explicitly with
        // setPendingIntent(null) after an account is added.
        if (requestDetails.pendingIntent != null) {
            pendingIntent = requestDetails.pendingIntent;
        }

        refreshView();
    }

    private void setupSpinner() {
        // The adapter wraps fileList itself, and isEnabled makes the title rows unselectable.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, fileList) {
            @Override
            public boolean isEnabled(int position) {
                String item = fileList.get(position);
                return !apkFileHelper.isTitleItem(item);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                String item = fileList.get(position);
                // Title rows are drawn red on grey to set them apart from the selectable entries.
                if (apkFileHelper.isTitleItem(item)) {
                    tv.setTextColor(Color.RED);
                    tv.setBackgroundColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.WHITE);
                    tv.setBackgroundColor(Color.TRANSPARENT);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String file = fileList.get(position);
                setActiveAppFilePath(file);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                setActiveAppFilePath(null);
            }
        };
        activity.setSpinner(adapter, selectedListener);
    }

    public void handleReadStoragePermissionRequest() {
        // Runtime permissions exist only from Android M; on earlier versions the permission is
        // granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permissions on install time for pre-M devices.
            return;
        }

        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Set activeAppFilePath based on the user's APK selection.
     */
    public void setActiveAppFilePath(@Nullable String file) {
        // An empty or null selection clears the path; a title or unknown package also ends up null
        // through getApkFilePath.
        if (TextUtils.isEmpty(file)) {
            activeAppFilePath = null;
        } else {
            activeAppFilePath = apkFileHelper.getApkFilePath(file);
        }

        // Prints "null" when the selection was cleared or could not be resolved.
        presentMessage("APK selected: " + activeAppFilePath);
    }

    // The launch intent button is enabled only while a pending intent is set.
    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        refreshView();
    }

    void connectButtonClicked() {
        connector.connect();
        refreshView();
    }

    void evaluateButtonClicked() {
        // Guards against no selection, or a selection that resolved to null.
        if (TextUtils.isEmpty(activeAppFilePath)) {
            presentError("No apk file selected.");
            return;
        }
        connector.evaluate(activeAppFilePath);
        refreshView();
    }

    void installButtonClicked() {
        if (TextUtils.isEmpty(activeAppFilePath)) {
            presentError("No apk file selected.");
            return;
        }
        connector.install(activeAppFilePath);
        refreshView();
    }

    void installAllButtonClicked() {
        List<String> files = new ArrayList<String>();
        // Covers both downloaded and installed entries; titles and unresolvable packages come back
        // null or empty and are skipped.
        for (String item : fileList) {
            String file = apkFileHelper.getApkFilePath(item);

            if (!TextUtils.isEmpty(file)) {
                files.add(file);
            }
        }
        connector.installAll(files);
        refreshView();
    }

    void consentButtonClicked() {
        connector.getConsentPromptForAppUpdates();
        refreshView();
    }

    void updateScanButtonClicked() {
        connector.getEligibleUpdates();
        refreshView();
    }

    void stopScanButtonClicked() {
        connector.stopGetEligibleUpdates();
        refreshView();
    }

    void launchIntentButtonClicked() {
        // The request code is chosen before the null check; ADD_ACCOUNT_REQUEST_CODE makes
        // MainActivity handle the result as an account addition.
        int requestCode = signInNeeded
                ? MainActivity.ADD_ACCOUNT_REQUEST_CODE
                : MainActivity.UPDATE_CONSENT_REQUEST_CODE;
        if (pendingIntent == null) {
            presentError("Intent is not ready.");
            return;
        }
        try {
            IntentSender intentSender = pendingIntent.getIntentSender();
            // The sender is started with no fill-in intent and zero flag masks, so it runs as it
            // was created.
            activity.startIntentSenderForResult(intentSender, requestCode, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            presentError("Launching PendingIntent failed. " + e.getMessage());
        }
        refreshView();
    }

    void copyUpdatesSwitchClicked(boolean newState) {
        copyUpdatesSwitchedOn = newState;
    }

    void demoModeSwitchClicked(boolean newState) {
        updateDemoSwitchedOn = newState;
    }

    void installUpdatesButtonClicked() {
        // The demo switch picks which Documents subdirectory is scanned, and only files with the
        // APK extension are passed on.
        connector.updateAll(apkFileHelper.getApkFilePathsFromDocumentsSubdirectory(updateDemoSwitchedOn
                ? TestAppFileConstants.DEMO_UPDATES_DIRECTORY_NAME
                : TestAppFileConstants.UPDATES_DIRECTORY_NAME));
        refreshView();
    }

    /**
     * Refresh activity's view including setting buttons' enable status.
     */
    public void refreshView() {
        // The single place where control enablement is computed, so every state change ends with a
        // call here.
        activity.checkConsistency(connector.isP2pClientReady(), pendingIntent != null);
    }
}
