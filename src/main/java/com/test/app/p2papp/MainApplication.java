/*
 * Holds one P2pClient for the application process, created on the first request and reused by
 * later callers.
 */
package com.test.app.p2papp;

import android.app.Application;

import com.android.vending.p2p.client.P2pClient;

public class MainApplication extends Application {

    private P2pClient p2pClient;

    public P2pClient getP2pClient() {
        if (p2pClient == null) {
            p2pClient = P2pClient.newInstance(this);
        }
        return p2pClient;
    }
}
