/*
 * Registers the scanner picked in step three. It builds the scanner's colon-separated MAC key,
 * then reuses or creates the matching ScannerInfo and records the current Wi-Fi SSID on it.
 * Finally it makes that scanner the selected one, saves the list and shows the completion dialog.
 */
package com.epson.documentscan.setup;

import com.epson.documentscan.device.MacAddress;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.util.WiFiSettings;
import com.epson.enaclib.Device;

public class DirectSetupSelectScnActivity extends SetupSelectScnBaseActivity {
    @Override
    public void onSelectScanner(Object device) {
        Device info = (Device)device;
        String model = info.getModelName();
        if (model != null) {
            model = model.trim();
        }
        String address = info.getMACAddress();
        MacAddress macAddress = new MacAddress(address);
        String addrStr = macAddress.getString(":");

        RegistedScannerList registedScannerList = RegistedScannerList.getInstance(this);
        ScannerInfo scanner = registedScannerList.getItem(addrStr);
        // Only a new entry gets the model reply name as its alias; an existing entry keeps its
        // user-defined name.
        if (scanner == null) {
            scanner = new ScannerInfo(model, macAddress);
            scanner.setUserDefineName(scanner.getScannerReplyName()); // model name is assigned as alias name by default.
        }

        WiFiSettings wifiSettings = new WiFiSettings(this);
        String wifiSSID = wifiSettings.getWiFiSSID();
        scanner.setSSID(wifiSSID);
        // An SSID beginning with "DIRECT-" marks the connection as Wi-Fi Direct; for example,
        // "DIRECT-AB12" does and "HomeNet" does not.
        boolean isWifiDirect = wifiSSID.startsWith("DIRECT-");
        scanner.setWifiDirect(isWifiDirect);

        registedScannerList.select(scanner);
        registedScannerList.storeData();
        showDialog(2, null);
    }

}
