/*
 * UI-thread callback reporting a stop request's int result code with details.
 */
package com.android.vending.p2p.client;

import android.support.annotation.UiThread;

public interface StopEligibleUpdatesRequestListener {
    @UiThread
    void onStopComplete(RequestDetails requestDetails, int stopGetEligibleUpdatesResult);
}
