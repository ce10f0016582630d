package com.android.vending.p2p.client;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

/**
 * Listener for one consent request; the stub calls exactly one of these two methods per request.
 */
public interface AppUpdatesConsentRequestListener {
    /**
     * The token is set only when status is 3, ACCEPTED_UPDATE_TOKEN_READY.
     */
    @UiThread
    void onUpdateTokenResponseReady(RequestDetails requestDetails, int status, @Nullable String token);

    /**
     * The consent prompt needs the user first; requestDetails carries the intent to launch.
     */
    @UiThread
    void onIntentNeededForConsent(RequestDetails requestDetails);
}
