/*
 * Completes the short Wi-Fi flow by turning the chosen Device into a registered scanner keyed by
 * its colon-separated MAC address, tagging it with the phone's current SSID and whether that SSID
 * looks like Wi-Fi Direct, then storing the list and showing dialog 2.
 */
package com.epson.documentscan.setup;

import com.epson.documentscan.device.MacAddress;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.util.WiFiSettings;
import com.epson.enaclib.Device;

public class WiFiSetupSelectScnActivity extends SetupSelectScnBaseActivity {

    /* *** Extends method ********************************* */
    @Override
    public void onSelectScanner(Object selectedScannerObject) {
        String modelName;
        String macAddress;

        Device enDevice = (Device) selectedScannerObject;

        modelName = enDevice.getModelName();
        if (null != modelName) {
            modelName = modelName.trim();
        }
        MacAddress mac = new MacAddress(enDevice.getMACAddress());
        macAddress = mac.getString(":");
        RegistedScannerList registedScannerList = RegistedScannerList.getInstance(this);
        // An existing entry for this MAC keeps its user-defined name; only a new entry takes the
        // scanner's reply name as its name.
        ScannerInfo scannerInfo = registedScannerList.getItem(macAddress);
        if (scannerInfo == null) {
            scannerInfo = new ScannerInfo(modelName, mac);
            scannerInfo.setUserDefineName(scannerInfo.getScannerReplyName());
        }
        WiFiSettings wifi = new WiFiSettings(this);
        final String currentSSID = wifi.getWiFiSSID();
        scannerInfo.setSSID(currentSSID);
        // An SSID starting with "DIRECT-" marks the connection as Wi-Fi Direct; any other SSID
        // clears the flag, even on an existing entry.
        scannerInfo.setWifiDirect(currentSSID.startsWith("DIRECT-"));
        // Store to file.
        registedScannerList.select(scannerInfo);
        registedScannerList.storeData();
        // Show setup finished dialog
        showDialog(2, null);
    }
}
