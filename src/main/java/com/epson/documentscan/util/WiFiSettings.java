/*
 * Reads the connected Wi-Fi SSID and can disconnect from, or switch the radio for, the network
 * held in mContext's WifiManager. On Android Q and later the SSID comes from WifiHelper; before
 * that it is found by matching the connection's network id against the configured networks and
 * stripping quotes. disableWiFiNetwork builds on getWiFiSSID: after disabling it polls through
 * waitConnected until the SSID changes, then re-enables the saved configuration without connecting
 * to it. These calls sleep and so block the calling thread.
 */
package com.epson.documentscan.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.epson.documentscan.common.CommonDefine;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WiFiSettings {
    private Context mContext = null;     // Context

    public WiFiSettings(Context context) {
        mContext = context;
    }

    /**
     * Returns "" when there is no WifiManager, no associated network (id -1) or no matching
     * configuration.
     */
    public String getWiFiSSID() {
        WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return "";
        }
        WifiInfo wi = wm.getConnectionInfo();
        //<{For SDK29 or greater}>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getWifiSsidForSdk29orHigher(wi);
        }
        int networkId = wi.getNetworkId();
        if (networkId == -1) {
            return "";
        }

        WifiConfiguration config = getWifiConfig(wm, networkId);
        if (config != null) { // strip the quotes around the SSID
            String header = "\"";
            return removeString(config.SSID, header);
        }
        return "";
    }

    String getWifiSsidForSdk29orHigher(WifiInfo wifiInfo) {
        return WifiHelper.getUnquotedWifiSsid(wifiInfo);
    }


    /**
     * Returns WIFI_ENABLE_NOT_PERMIT without touching Wi-Fi.
     */
    public int enableWiFiNetwork(String ssid) {
        return CommonDefine.WIFI_ENABLE_NOT_PERMIT;
    }

    /**
     * Acts only when ssid matches the connected SSID, ignoring case. Returns whether getWiFiSSID
     * stopped reporting that SSID within the wait.
     */
    public boolean disableWiFiNetwork(String ssid) {
        if (mContext != null) {
            WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            int nidx = wi.getNetworkId();
            if (nidx == -1) {
                return false;
            }
            WifiConfiguration config = getWifiConfig(wm, nidx);
            String connectedSsid = "";
            if (config != null) { // strip the quotes around the SSID
                String header = "\"";
                connectedSsid = removeString(config.SSID, header);
            }

            if (ssid.compareToIgnoreCase(connectedSsid) != 0) {
                return false;
            }

            wm.disableNetwork(wi.getNetworkId());
            boolean ret = waitConnected(ssid, false);

            // Configured SSIDs are stored in quotes, so the name is re-quoted to match them.
            ssid = '\"' + connectedSsid + '\"';
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            for (WifiConfiguration wc : list) {
                if (wc.SSID.equals(ssid)) {
                    // disableOthers is false, so the network stays saved and enabled without
                    // forcing a reconnect to it.
                    wm.enableNetwork(wc.networkId, false);
                    wm.saveConfiguration();
                    break;
                }
            }
            return ret;
        }
        return false;
    }

    public void setWifiEnabled(boolean enabled) {
        if (mContext != null) {
            WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (enabled) {
                if (!wm.isWifiEnabled()) {
                    wm.setWifiEnabled(true);
                    waitSomething(3000);
                }
            } else {
                if (wm.isWifiEnabled()) {
                    wm.setWifiEnabled(false);
                }
            }
        }
    }

    /**
     * Polls getWiFiSSID up to 15 times, sleeping 2 s between tries, for about 30 s. isconnect true
     * waits for a match, and false waits for a mismatch. An interrupt ends the wait with false.
     */
    private boolean waitConnected(String ssid, boolean isconnect) {
        boolean ret = false;
        int i;
        try {
            for (i = 0; i < 30000; i += 2000) {
                String connectedssid = getWiFiSSID();
                if (ssid.equalsIgnoreCase(connectedssid) != isconnect) {
                    Thread.sleep(2000);
                } else {
                    ret = true;
                    break;
                }
            }
        } catch (InterruptedException e) {
             e.printStackTrace();
        }
        return ret;
    }

    private void waitSomething(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The pattern is a regex and replaceAll removes every match, so the quote "\"Home\"" becomes
     * Home and inner quotes are removed as well.
     */
    private String removeString(String target, String removeString) {
        Pattern p = Pattern.compile(removeString);
        Matcher m = p.matcher(target);
        return m.replaceAll("");
    }

    /**
     * Linear search by networkId; null when the list is null or nothing matches.
     */
    private static WifiConfiguration getWifiConfig(final WifiManager wifiManager, final int networkId) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration config : configurations) {
                if (config.networkId == networkId) {
                    return config;
                }
            }
        }
        return null;
    }
}
