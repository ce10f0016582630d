package com.android.vending.p2p.client;

/**
 * One step of an install or update; progress is one of the codes that
 * P2pClientStatusUtils.parseInstallProgress decodes.
 */
public class InstallDetails {
    public final RequestDetails requestDetails;
    /**
     * The stub reports 1, 2, then 3 on success, or only 4 on failure.
     */
    public final int progress;

    public InstallDetails(RequestDetails requestDetails, int progress) {
        this.requestDetails = requestDetails;
        this.progress = progress;
    }
}
