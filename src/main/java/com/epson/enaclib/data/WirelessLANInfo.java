/*
 * Mutable, serializable set of a device's Wi-Fi settings: SSID, security password, security and
 * radio switches, and a mode number. Each is written by its own setter, and the class declares no
 * getters.
 */
package com.epson.enaclib.data;

import java.io.Serializable;

/**
 * A device's Wi-Fi settings.
 */
public class WirelessLANInfo implements Serializable {
    private String mSSID;
    private String mSecurityPassword;
    private boolean mEnableSecurity;
    private boolean mEnableWirelessLAN;
    private int mMode;

    public void setSSID(String ssid) {
        mSSID = ssid;
    }

    public void setSecurityPassword(String password) {
        mSecurityPassword = password;
    }

    public void setEnableSecurity(boolean enable) {
        mEnableSecurity = enable;
    }

    public void setEnableWirelessLAN(boolean enable) {
        mEnableWirelessLAN = enable;
    }

    /** 1: infrastructure mode. */
    public void setMode(int mode) {
        mMode = mode;
    }
}
