/*
 * Wraps WifiManager to switch Wi-Fi on and to join a network by SSID and optional password,
 * keeping one instance per application context.
 */
package com.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Turns the phone's Wi-Fi on and joins networks through WifiManager.
 */
public class WifiUtils {
    private static WifiUtils instance;
    private final Context appContext;
    private final WifiManager wifiManager;

    private WifiUtils(Context context) {
        appContext = context.getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiUtils getInstance(Context context) {
        // A new instance replaces the cached one when the application context differs, so the held
        // WifiManager always comes from the current application.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new WifiUtils(context);
        }
        return instance;
    }

    public void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Joins ssid, an open network when password is empty; true when the system took the network.
     */
    public boolean connectWifiPws(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects SSID and passphrase wrapped in double quotes, so Home is
        // stored as "Home".
        config.SSID = "\"" + ssid + "\"";
        if (password == null || password.equals("")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        // addNetwork returns -1 on failure, and nothing further is tried then.
        int netId = wifiManager.addNetwork(config);
        if (netId < 0) {
            return false;
        }
        // The current link is dropped first; enableNetwork with true disables the other saved
        // networks so reconnect picks this one, and false from either step is returned as false.
        wifiManager.disconnect();
        boolean enabled = wifiManager.enableNetwork(netId, true);
        return enabled && wifiManager.reconnect();
    }
}
