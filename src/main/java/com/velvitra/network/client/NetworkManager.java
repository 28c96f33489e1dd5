/*
 * A shared network manager whose cancelAll has nothing to cancel and returns at once.
 */
package com.velvitra.network.client;

public class NetworkManager {
    private static final NetworkManager INSTANCE = new NetworkManager();

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public void cancelAll() {
        // The app has no server and starts no network request, so none is ever pending here.
    }
}
