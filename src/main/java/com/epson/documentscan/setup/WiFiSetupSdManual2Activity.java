/*
 * Step 6 of 7 in the longer Wi-Fi setup flow, showing the same WPS or manual guide layouts as
 * WiFiSetupSdActivity and then opening WiFiSetupSelectScnActivity as step 7/7 with the product
 * type. Unlike that screen it starts the next step directly, without a scanner search check. The
 * layout choice is kept in its own static mLayoutType, which onCreateOptionsMenu reads after
 * setScreenContent invalidates the menu.
 */
package com.epson.documentscan.setup;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;

public class WiFiSetupSdManual2Activity extends SetupDialogBaseActivity {
    /**
     * Static and separate from WiFiSetupSdActivity.mLayoutType, so a choice made here persists
     * only for later instances of this class; 1 is WPS, 2 manual.
     */
    public static int mLayoutType = 2;
    int mProductType = 0;

    /* *** Basic method ********************************* */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set title
        String title = getString(R.string.wifi_setup) + " 6/7";
        setTitle(title);

        setScreenContent(mLayoutType);

        // Read after setScreenContent, which does not use it in this class; a missing extra gives
        // 0.
        mProductType = getIntent().getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 0);

        // Enable Up button
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        switch (mLayoutType) {
            case 1:
                getMenuInflater().inflate(R.menu.wifi_setup_sd_wps_menu, menu);
                break;
            case 2:
                getMenuInflater().inflate(R.menu.wifi_setup_sd_manual_menu, menu);
                break;
            default:
                getMenuInflater().inflate(R.menu.wifi_setup_sd_wps_menu, menu);
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionbar_menuid_wifi_setup_wps:
                onWpsClicked(null);
                break;

            case R.id.actionbar_menuid_wifi_setup_manual:
                onManualClicked(null);
                break;

            case R.id.actionbar_menuid_wifi_scanner_search:
                onScannerSearchClicked(null);
                break;

            case android.R.id.home:
                // Show cancel dialog
                showDialog(1, null);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /* *** Event handler *********************************** */
    public void onManualClicked(View v) {
        // The field is set before setScreenContent so the rebuilt menu matches the new layout.
        mLayoutType = 2;
        setScreenContent(mLayoutType);
    }

    public void onWpsClicked(View v) {
        mLayoutType = 1;
        setScreenContent(mLayoutType);
    }

    /**
     * Goes straight to the selection screen, so no SearchUtils check or request code 5 round trip
     * happens on this step.
     */
    public void onScannerSearchClicked(View v) {
        String title = getString(R.string.wifi_setup) + " 7/7";
        Intent intent = new Intent(this, WiFiSetupSelectScnActivity.class);
        intent.putExtra(CommonDefine.SETUP_TITLE, title);
        intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
        startActivity(intent);
    }

    public void setScreenContent(int type) {
        switch (type) {
            case 1:
                setContentView(R.layout.activity_wifi_setup_sd_wps);
                invalidateOptionsMenu();
                break;
            case 2:
                setContentView(R.layout.activity_wifi_setup_sd_manual);
                invalidateOptionsMenu();
                break;
            default:
                setContentView(R.layout.activity_wifi_setup_sd_wps);
                invalidateOptionsMenu();
                break;
        }

        // Re-attached after each setContentView because the old view is gone; both layouts need a
        // view with id linearLayoutOpenWiFi.
        findViewById(R.id.linearLayoutOpenWiFi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

    }
}
