/*
 * Holds one process-wide settings object that can be swapped out: initialize replaces it whole,
 * and getInstance returns the current one. Until initialize runs, the instance has every field
 * null. The link auth token is the only value that can change after construction, through
 * setLinkAuthToken.
 */
package com.norlanex.link.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Process-wide settings of the link library (from the manifest) and the link auth token held in
 * memory.
 */
public class AimingLinkGlobal {

    /**
     * volatile, so an instance published by initialize is seen by other threads without locking.
     */
    private static volatile AimingLinkGlobal instance = new AimingLinkGlobal(null, null, null, null);

    private final String linkAccessToken;
    private final String linkBaseUrl;
    private final String itemDisplayName;
    /**
     * volatile because it is the only field that changes after construction.
     */
    private volatile String linkAuthToken;

    private AimingLinkGlobal(String accessToken, String linkAuthToken, String urlBase, String itemDisplayName) {
        this.linkAccessToken = accessToken;
        this.linkAuthToken = linkAuthToken;
        this.linkBaseUrl = urlBase;
        this.itemDisplayName = itemDisplayName;
    }

    /**
     * Builds a new object, so a token set on the old one through setLinkAuthToken is lost unless
     * it is passed again here.
     */
    public static void initialize(String accessToken, String linkAuthToken, String urlBase, String itemDisplayName) {
        instance = new AimingLinkGlobal(accessToken, linkAuthToken, urlBase, itemDisplayName);
    }

    public static AimingLinkGlobal getInstance() {
        return instance;
    }

    public String getLinkAccessToken() {
        return linkAccessToken;
    }

    public String getLinkAuthToken() {
        return linkAuthToken;
    }

    public String getLinkBaseUrl() {
        return linkBaseUrl;
    }

    public String getItemDisplayName() {
        return itemDisplayName;
    }

    public void setLinkAuthToken(String linkAuthToken) {
        this.linkAuthToken = linkAuthToken;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null system service gives false. A missing active network, or one that is not
        // connected yet, also gives false.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
