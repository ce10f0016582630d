/*
 * Stand-in for the app store's P2P service, which only a device's app store provides. It answers
 * every call from its input and the device's state (accounts, package manager, installed apps),
 * on the main thread, with the codes that P2pClientStatusUtils decodes. It installs nothing.
 */
package com.android.vending.p2p.client;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class P2pClientImpl extends P2pClient {
    private static final int FAILED = 1;
    private static final int SUCCESS = 2;
    private static final int RUNNING = 6;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> issuedTokens = new HashSet<>();
    private final Map<String, Runnable> runningScans = new HashMap<>();
    private final Map<String, EligibleUpdatesRequestListener> scanListeners = new HashMap<>();
    private P2pClientListener p2pClientListener;

    P2pClientImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void connect(P2pClientListener p2pClientListener) {
        this.p2pClientListener = p2pClientListener;
        p2pClientListener.onStart(details(SUCCESS));
    }

    @Override
    public boolean isReady() {
        return p2pClientListener != null;
    }

    @Override
    public void disconnect() {
        P2pClientListener listener = p2pClientListener;
        p2pClientListener = null;
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    @Override
    public void getEligibleUpdates(String pendingSessionId, EligibleUpdatesRequestListener listener) {
        if (!issuedTokens.contains(pendingSessionId)) {
            listener.onProgress(details(FAILED), 5); // FAILED_INVALID_TOKEN
            return;
        }
        if (runningScans.containsKey(pendingSessionId)) {
            listener.onProgress(details(FAILED), 6); // FAILED_SCAN_ALREADY_IN_PROGRESS
            return;
        }
        Runnable scan = () -> {
            runningScans.remove(pendingSessionId);
            scanListeners.remove(pendingSessionId);
            List<String> packages = new ArrayList<>();
            for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    packages.add(app.packageName);
                }
            }
            if (!packages.isEmpty()) {
                listener.onProgress(details(SUCCESS), 2); // ELIGIBLE_PACKAGES_FOUND
                listener.onEligibleUpdatesFound(packages.toArray(new String[0]));
            }
            listener.onProgress(details(SUCCESS), 4); // SCAN_COMPLETE
        };
        runningScans.put(pendingSessionId, scan);
        scanListeners.put(pendingSessionId, listener);
        listener.onProgress(details(RUNNING), 1); // SCANNING
        handler.post(scan);
    }

    @Override
    public void getConsentPromptForAppUpdates(AppUpdatesConsentRequestListener listener) {
        RequestDetails requestDetails = details(SUCCESS);
        if (requestDetails.signInNeeded) {
            listener.onIntentNeededForConsent(requestDetails);
            return;
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        listener.onUpdateTokenResponseReady(requestDetails, 3, token); // ACCEPTED_UPDATE_TOKEN_READY
    }

    @Override
    public void evaluate(String id, EvaluateRequestListener evaluateRequestListener) {
        boolean installable = isApk(id);
        evaluateRequestListener.onEvaluateComplete(
                id, new EvaluateDetails(details(installable ? SUCCESS : FAILED), installable, false, false, false));
    }

    @Override
    public void install(String id, InstallRequestListener installRequestListener) {
        RequestDetails requestDetails = details(RUNNING);
        if (requestDetails.signInNeeded) {
            installRequestListener.onUiNeeded(id, requestDetails.pendingIntent);
        } else if (isApk(id)) {
            installRequestListener.onProgress(id, new InstallDetails(requestDetails, 1)); // PREPARING
            installRequestListener.onProgress(id, new InstallDetails(requestDetails, 2)); // INSTALLING
            installRequestListener.onProgress(id, new InstallDetails(details(SUCCESS), 3)); // INSTALLED
        } else {
            installRequestListener.onProgress(id, new InstallDetails(details(FAILED), 4)); // FAILED
        }
    }

    @Override
    public void update(String id, InstallRequestListener installRequestListener) {
        install(id, installRequestListener);
    }

    @Override
    public void stopGetEligibleUpdates(String id, StopEligibleUpdatesRequestListener listener) {
        if (!issuedTokens.contains(id)) {
            listener.onStopComplete(details(FAILED), 2); // FAILED_INVALID_TOKEN
            return;
        }
        Runnable scan = runningScans.remove(id);
        if (scan == null) {
            listener.onStopComplete(details(FAILED), 3); // FAILED_INACTIVE_TOKEN
            return;
        }
        handler.removeCallbacks(scan);
        scanListeners.remove(id).onProgress(details(SUCCESS), 3); // STOPPED
        listener.onStopComplete(details(SUCCESS), 1); // STOP_REQUESTED
    }

    private boolean isApk(String path) {
        return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
    }

    /** Sign-in is needed while the device has no account; the intent then opens add-account. */
    private RequestDetails details(int status) {
        boolean signInNeeded = AccountManager.get(context).getAccounts().length == 0;
        PendingIntent addAccount = signInNeeded
                ? PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_ADD_ACCOUNT),
                        PendingIntent.FLAG_IMMUTABLE)
                : null;
        return new RequestDetails(status, signInNeeded, false, null, true, true, !signInNeeded, addAccount);
    }
}
