package com.android.vending.p2p.client;

import android.support.annotation.UiThread;

public interface EligibleUpdatesRequestListener {
    /**
     * progress is a code for P2pClientStatusUtils.parseUpdatesProgress, for example 3 for STOPPED.
     */
    @UiThread
    void onProgress(RequestDetails requestDetails, int progress);

    /**
     * Package names of the installed apps that updates can be shared for.
     */
    @UiThread
    void onEligibleUpdatesFound(String[] eligibleUpdates);
}
