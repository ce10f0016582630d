/*
 * UI-thread callbacks for a client connection starting and later disconnecting.
 */
package com.android.vending.p2p.client;

import android.support.annotation.UiThread;

public interface P2pClientListener {

    @UiThread
    void onStart(RequestDetails requestDetails);

    @UiThread
    void onDisconnected();
}
