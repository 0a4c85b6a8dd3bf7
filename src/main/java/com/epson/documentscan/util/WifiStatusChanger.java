/*
 * Remembers the SSID that is connected when the object is built, switches Wi-Fi to a requested
 * SSID, and can later put the network back. The constructor reads the original SSID once.
 * changeSsid turns Wi-Fi on when no SSID is reported and hands the actual switch to
 * changeSsidPrivate, which holds the retry loop. restoreStatus reconnects to the remembered SSID
 * through changeSsid, or turns Wi-Fi off when nothing was remembered.
 */
package com.epson.documentscan.util;

import android.content.Context;

import com.epson.documentscan.common.CommonDefine;

/**
 * ネットワークの現在の状態を保存し、目的のSSIDに変更する.
 *  復旧処理では、元々のSSIDがあればそのSSIDに戻し、なければWi-Fiをオフにする.
 */
public class WifiStatusChanger {

    /**
     * Maximum number of connect attempts; with the one-second pause after each retryable failure,
     * a failing switch waits about two seconds in total.
     */
    private static final int WIFI_ENABLE_RETRY_COUNT = 2;

    private String mOrgSsid;
    private WiFiSettings mWiFiSettings;


    public WifiStatusChanger(Context context) {
        mWiFiSettings = new WiFiSettings(context.getApplicationContext());
        // Read only here, so restoreStatus returns to the network active at construction, not the
        // one active when changeSsid was called.
        mOrgSsid = mWiFiSettings.getWiFiSSID();
    }

    public boolean changeSsid(String newSsid) {

        if (!isWifiOn()) {
            mWiFiSettings.setWifiEnabled(true);
        }

        String currentSsid = mWiFiSettings.getWiFiSSID();
        // A null SSID ends the switch with false, including right after Wi-Fi was turned on above.
        if(currentSsid == null){
            return false;
        }

        if (currentSsid.equals(newSsid)) {
            return true;
        } else {
            boolean ret = changeSsidPrivate(newSsid);
            if (!ret) {
                return false;
            }
        }
        return true;
    }

    private boolean changeSsidPrivate(String newSsid) {
        for (int retry = 0; retry < WIFI_ENABLE_RETRY_COUNT; retry++) {
            int result = mWiFiSettings.enableWiFiNetwork(newSsid);
            if (result == CommonDefine.WIFI_ENABLE_OK) {
                return true;
            }
            // A not-permitted result stops at once without retrying; only other non-OK results
            // reach the sleep below.
            if (result == CommonDefine.WIFI_ENABLE_NOT_PERMIT) {
                return false;
            }
            // それ以外はリトライする.
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void restoreStatus() {
        // Both null and empty count as having had no connection, so Wi-Fi is switched off instead.
        if (mOrgSsid != null && !mOrgSsid.isEmpty()) {
            changeSsid(mOrgSsid);
        } else {
            mWiFiSettings.setWifiEnabled(false);
        }
    }

    private boolean isWifiOn() {
        String currentSsid = mWiFiSettings.getWiFiSSID();
        return !(currentSsid == null || currentSsid.isEmpty());
    }

    private static class WifiSettingsConstatnts {
    }

}
