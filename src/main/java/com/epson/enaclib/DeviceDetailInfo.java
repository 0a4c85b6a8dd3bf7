/*
 * Holds the two facts a device's detail query yields: whether an admin password is needed, and its
 * Wi-Fi settings. Both are fixed at construction, and the package-private constructor means only
 * code in this package creates one.
 */
package com.epson.enaclib;

import com.epson.enaclib.data.WirelessLANInfo;

import java.io.Serializable;

/**
 * What a device tells of itself when asked with Device.doGetDetailInfo.
 */
public class DeviceDetailInfo implements Serializable {
    private final boolean mNeedAdminPassword;
    private final WirelessLANInfo mWirelessLANInfo;

    DeviceDetailInfo(boolean needAdminPassword, WirelessLANInfo wirelessLANInfo) {
        mNeedAdminPassword = needAdminPassword;
        mWirelessLANInfo = wirelessLANInfo;
    }

    public boolean isNeedAdminPassword() {
        return mNeedAdminPassword;
    }

    public WirelessLANInfo getWirelessLANInfo() {
        return mWirelessLANInfo;
    }
}
