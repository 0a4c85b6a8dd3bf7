/*
 * Step 3 of the manual flow: instead of registering the chosen Device, it passes it on to
 * WiFiSetupNetworkActivity together with the SSID and product type from its own launching Intent.
 */
package com.epson.documentscan.setup;

import android.content.Intent;

import com.epson.documentscan.common.CommonDefine;
import com.epson.enaclib.Device;

public class WiFiSetupSelectScnManualActivity extends SetupSelectScnBaseActivity {

    /* *** Extends method ********************************* */
    @Override
    public void onSelectScanner(Object selectedScannerObject) {
        Device enDevice = (Device) selectedScannerObject;

        Intent intent;
        // Both come from WiFiSetupSdManualActivity; a missing product type falls back to 1.
        String SSID = this.getIntent().getStringExtra(CommonDefine.SETUP_CURRENT_SSID);
        int productType = this.getIntent().getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 1);

        intent = new Intent(this, WiFiSetupNetworkActivity.class);
        intent.putExtra(CommonDefine.SETUP_CURRENT_SSID, SSID);
        intent.putExtra(CommonDefine.SETUP_CURRENT_DEVICE, enDevice);
        intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, productType);
        startActivity(intent);
    }
}
