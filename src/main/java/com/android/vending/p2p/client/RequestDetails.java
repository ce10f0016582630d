package com.android.vending.p2p.client;

import android.app.PendingIntent;
import android.text.Spanned;

/**
 * What the service reports with every request; status is one of the codes that
 * P2pClientStatusUtils.parseStatus decodes.
 */
public class RequestDetails {
    public final int status;
    public final boolean signInNeeded;
    public final boolean tosNeeded;
    /**
     * May be null when no terms are shown; the stub always passes null.
     */
    public final Spanned tosContent;
    public final boolean canShowPlayUi;
    public final boolean evaluationAllowed;
    public final boolean installAllowed;
    /** Set when the user must act first, such as signing in; null otherwise. */
    public final PendingIntent pendingIntent;

    /**
     * Five positional booleans in a row; swapping two still compiles, so keep this order at every
     * call.
     */
    public RequestDetails(int status, boolean signInNeeded, boolean tosNeeded, Spanned tosContent,
            boolean canShowPlayUi, boolean evaluationAllowed, boolean installAllowed,
            PendingIntent pendingIntent) {
        this.status = status;
        this.signInNeeded = signInNeeded;
        this.tosNeeded = tosNeeded;
        this.tosContent = tosContent;
        this.canShowPlayUi = canShowPlayUi;
        this.evaluationAllowed = evaluationAllowed;
        this.installAllowed = installAllowed;
        this.pendingIntent = pendingIntent;
    }
}
