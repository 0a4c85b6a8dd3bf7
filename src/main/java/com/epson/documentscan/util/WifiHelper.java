package com.epson.documentscan.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.epson.documentscan.EpApp;

public class WifiHelper {
    private static final String API_UNKNOWN_SSID = "<unknown ssid>";

    /**
     * To get the SSID without surrounding quotes.
     * This method does not care about Android version.
     * @param wifiInfo connection info, may be null
     * @return unquoted SSID, or an empty string if unknown
     */
    public static String getUnquotedWifiSsid(WifiInfo wifiInfo) {
        // Returns "" for null info, a null SSID, or the platform placeholder "<unknown ssid>"
        // shown when the SSID cannot be read.
        if (wifiInfo == null) {
            return "";
        }
        String ssid = wifiInfo.getSSID();
        if (ssid == null) {
            return "";
        }

        if (API_UNKNOWN_SSID.equalsIgnoreCase(ssid)) {
            return "";
        }

        //Check SSID is quoted
        String regex = "^\".*\"$";
        // Strips quotes only when both ends are quoted: "Office" in quotes becomes Office. An
        // unquoted SSID is returned as is.
        if (ssid.matches(regex)) {
            ssid = ssid.replaceFirst("^\"", "");
            ssid = ssid.replaceFirst("\"$", "");
        }
        return ssid;
    }

    /**
     * To get the current SSID, unquoted.
     * @return SSID
     */
    public static String getCurrentSsid() {
        Context context = EpApp.getAppContext();

        Context appContext = context.getApplicationContext();
        WifiManager wm = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return "";
        }
        WifiInfo info = wm.getConnectionInfo();
        return getUnquotedWifiSsid(info);
    }

    public static boolean isWifiDirect(String ssid) {
        if (ssid == null) {
            return false;
        }
        // Case-sensitive prefix test on the Wi-Fi Direct group name.
        return ssid.startsWith("DIRECT-");
    }

    /**
     * An unreadable SSID also counts as not connected.
     */
    public static boolean isWiFiConnected() {
        String currentSsid;
        currentSsid = WifiHelper.getCurrentSsid();
        return !(currentSsid).isEmpty();
    }

    public static boolean isWifiEnabled(Context context) {
        Context appContext = context.getApplicationContext();
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    public static boolean isSdk29WifiApi() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ;
    }

    public static boolean isWifiManualChange() {
        return true;
    }
}
