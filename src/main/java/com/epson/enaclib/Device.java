package com.epson.enaclib;

import com.epson.enaclib.data.WirelessLANInfo;

import java.io.Serializable;

/**
 * A device found by a probe. The native library creates it and answers its operations.
 */
public class Device implements Serializable {
    private final String mModelName;
    private final String mMACAddress;
    private final String mIPAddress;
    private final byte mConnectType;
    private DeviceDetailInfo mDetailInfo;

    Device(String modelName, String macAddress, String ipAddress, byte connectType) {
        mModelName = modelName;
        mMACAddress = macAddress;
        mIPAddress = ipAddress;
        mConnectType = connectType;
    }

    public String getModelName() {
        return mModelName;
    }

    /** The MAC address as 12 hex digits. */
    public String getMACAddress() {
        return mMACAddress;
    }

    public String getIPAddress() {
        return mIPAddress;
    }

    /** How the device is connected; 4 is infrastructure Wi-Fi. */
    public byte getConnectType() {
        return mConnectType;
    }

    /** What doGetDetailInfo read, or null before it. */
    public DeviceDetailInfo getDetailInfo() {
        return mDetailInfo;
    }

    /** Reads the device's detail info; the result goes to listener.onGetDetailInfo. */
    public void doGetDetailInfo(DeviceOperationListener listener) {
        doGetDetailInfoNative(listener);
    }

    /** Sets the device's Wi-Fi; the result goes to listener.onSetWirelessLANInfo. */
    public void doSetWirelessLANInfo(DeviceOperationListener listener, String adminPassword, WirelessLANInfo info) {
        doSetWirelessLANInfoNative(listener, adminPassword, info);
    }

    // Called by the native library with what the device answered.
    private void setDetailInfo(boolean needAdminPassword) {
        mDetailInfo = new DeviceDetailInfo(needAdminPassword, new WirelessLANInfo());
    }

    private native void doGetDetailInfoNative(DeviceOperationListener listener);

    private native void doSetWirelessLANInfoNative(DeviceOperationListener listener, String adminPassword,
                                                   WirelessLANInfo info);
}
