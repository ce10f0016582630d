/*
 * Abstract client whose static factory returns the P2pClientImpl implementation; every operation
 * is annotated for the UI thread, and the request methods report their outcome through the
 * listener they are given instead of a return value.
 */
package com.android.vending.p2p.client;

import android.content.Context;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;

public abstract class P2pClient {
    /**
     * Package-private, so subclasses can only be declared inside this package.
     */
    @VisibleForTesting
    P2pClient() {
    }

    /**
     * Each call creates a fresh implementation bound to the given context; nothing is cached.
     */
    public static P2pClient newInstance(Context context) {
        return new P2pClientImpl(context);
    }

    @UiThread
    public abstract void connect(P2pClientListener p2pClientListener);

    @UiThread
    public abstract boolean isReady();

    @UiThread
    public abstract void disconnect();

    @UiThread
    public abstract void getEligibleUpdates(
            String pendingSessionId, EligibleUpdatesRequestListener listener);

    @UiThread
    public abstract void getConsentPromptForAppUpdates(
            AppUpdatesConsentRequestListener appUpdatesConsentRequestListener);

    @UiThread
    public abstract void evaluate(String id, EvaluateRequestListener evaluateRequestListener);

    @UiThread
    public abstract void install(String id, InstallRequestListener installRequestListener);

    @UiThread
    public abstract void update(String id, InstallRequestListener installRequestListener);

    @UiThread
    public abstract void stopGetEligibleUpdates(String id, StopEligibleUpdatesRequestListener listener);
}
