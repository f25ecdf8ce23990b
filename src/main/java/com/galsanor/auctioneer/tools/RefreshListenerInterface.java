/*
 * Callback that tells a caller a refresh has finished.
 */
package com.galsanor.auctioneer.tools;

public interface RefreshListenerInterface {
    void onRefreshFinished();
}
