/*
 * Wraps an enaclib Device to read its detail information and to push new wireless LAN settings,
 * reporting each result through a small callback interface. Both operations are asynchronous
 * through a DeviceOperationListener that handles only the callback matching its request. Each
 * operation stores the Device it gets back in mDevice, so later calls work on the updated object.
 * doSetDetailInfo reads the wireless settings from mDevice.getDetailInfo(), so that detail info
 * must already be present.
 */
package com.epson.documentscan.device;

import com.epson.enaclib.Device;
import com.epson.enaclib.DeviceOperationListener;
import com.epson.enaclib.ResultCode;
import com.epson.enaclib.data.WirelessLANInfo;

public class DetailInfoAdapter {
    public DetailInfoAdapter(Device device) {
        mDevice = device;
    }

    public interface DetailInfoGetCallback {
        void onDetailInfoGet(Device device);
    }

    public void doGetDetailInfo(final DetailInfoGetCallback callback) {

        mDevice.doGetDetailInfo(new DeviceOperationListener() {
            @Override
            public void onSetWirelessLANInfo(Device device, ResultCode resultCode) {
            }

            @Override
            public void onFactoryReset(Device device, ResultCode resultCode) {
            }

            @Override
            public void onGetDetailInfo(Device device, ResultCode resultCode) {
                // mDevice is replaced whatever the result, but the caller is notified only when
                // the result code is 0. A failed lookup produces no callback at all.
                mDevice = device;

                if(resultCode.getCode() == 0){
                    callback.onDetailInfoGet(device);
                }
            }

            @Override
            public void onSetIPAddressInfo(Device device, ResultCode resultCode) {
            }

            @Override
            public void onRebootPolling(Device device, ResultCode resultCode) {
            }

        } );
    }

    public interface DetailInfoSetCallback {
        void onDetailInfoSet(Device device, ResultCode resultCode);
    }

    public void doSetDetailInfo(final DetailInfoSetCallback callback,
                                String ssid, String password,
                                String adminPassword) {

        // The current WirelessLANInfo is changed in place and sent: security and wireless LAN are
        // always switched on, and the mode is set to 1, whatever their earlier values.
        WirelessLANInfo wirelessLANInfo = mDevice.getDetailInfo().getWirelessLANInfo();
        wirelessLANInfo.setSSID(ssid);
        wirelessLANInfo.setSecurityPassword(password);
        wirelessLANInfo.setEnableSecurity(true);
        wirelessLANInfo.setEnableWirelessLAN(true);
        wirelessLANInfo.setMode(1);

        this.mDevice.doSetWirelessLANInfo(new DeviceOperationListener() {
            @Override
            public void onSetWirelessLANInfo(Device device, ResultCode resultCode) {
                // Unlike the get path, this callback runs for every result code, so the caller
                // must check resultCode itself.
                mDevice = device;
                callback.onDetailInfoSet( device, resultCode);
            }

            @Override
            public void onFactoryReset(Device device, ResultCode resultCode) {

            }

            @Override
            public void onGetDetailInfo(Device device, ResultCode resultCode) {

            }

            @Override
            public void onSetIPAddressInfo(Device device, ResultCode resultCode) {

            }

            @Override
            public void onRebootPolling(Device device, ResultCode resultCode) {

            }
        }, adminPassword, wirelessLANInfo);
    }

    /**
     * Package-visible, and replaced by the Device returned from each completed operation.
     */
    Device mDevice;
}
