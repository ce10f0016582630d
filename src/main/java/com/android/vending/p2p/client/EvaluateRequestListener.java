/*
 * Receives each evaluation's result together with the evaluated file's name.
 */
package com.android.vending.p2p.client;

import android.support.annotation.UiThread;

public interface EvaluateRequestListener {
    @UiThread
    void onEvaluateComplete(String filename, EvaluateDetails evaluateDetails);
}
