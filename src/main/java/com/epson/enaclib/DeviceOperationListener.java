package com.epson.enaclib;

/**
 * Receives the results of the operations on a device.
 */
public interface DeviceOperationListener {
    void onSetWirelessLANInfo(Device device, ResultCode resultCode);

    void onFactoryReset(Device device, ResultCode resultCode);

    void onGetDetailInfo(Device device, ResultCode resultCode);

    void onSetIPAddressInfo(Device device, ResultCode resultCode);

    void onRebootPolling(Device device, ResultCode resultCode);
}
