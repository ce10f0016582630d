package com.android.vending.p2p.client;

import android.app.PendingIntent;
import android.support.annotation.UiThread;

public interface InstallRequestListener {
    /**
     * Called once per step, so one install gives several calls with the same filename.
     */
    @UiThread
    void onProgress(String filename, InstallDetails installDetails);

    /**
     * The install cannot go on until the user acts on the given intent, such as signing in.
     */
    @UiThread
    void onUiNeeded(String filename, PendingIntent pendingIntent);
}
