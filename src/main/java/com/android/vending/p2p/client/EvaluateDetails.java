/*
 * Immutable result of one evaluation, passed with the file name to
 * EvaluateRequestListener.onEvaluateComplete; every field is final and set only by the
 * constructor.
 */
package com.android.vending.p2p.client;

/**
 * The result of evaluating one APK file.
 */
public class EvaluateDetails {
    /**
     * The status and sign-in state of the request that produced this result.
     */
    public final RequestDetails requestDetails;
    public final boolean isPlayInstallable;
    public final boolean hasWarning;
    public final boolean containsAds;
    public final boolean containsInAppPurchases;

    public EvaluateDetails(RequestDetails requestDetails, boolean isPlayInstallable,
            boolean hasWarning, boolean containsAds, boolean containsInAppPurchases) {
        this.requestDetails = requestDetails;
        this.isPlayInstallable = isPlayInstallable;
        this.hasWarning = hasWarning;
        this.containsAds = containsAds;
        this.containsInAppPurchases = containsInAppPurchases;
    }
}
