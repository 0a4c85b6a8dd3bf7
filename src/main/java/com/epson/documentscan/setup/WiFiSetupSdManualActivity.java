/*
 * Step 2 of 7 for setting up over a manual connection: it picks a guide layout from both a layout
 * mode and the product type, records the phone's current SSID, and after a scanner search check
 * opens WiFiSetupSelectScnManualActivity as step 3/7. Layout mode 1 is WPS, 2 manual, and 3 the
 * mode used for product types other than 2 and 5; onCreateOptionsMenu inflates a matching menu
 * from the static mLayoutType after each invalidateOptionsMenu. The SSID and product type travel
 * forward as Intent extras so later steps can use them.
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
import com.epson.documentscan.util.SearchUtils;
import com.epson.documentscan.util.WiFiSettings;

public class WiFiSetupSdManualActivity extends SetupDialogBaseActivity {
    /**
     * Static, but onCreate overwrites it from the product type each time, so only switches made on
     * the current screen affect later menu rebuilds.
     */
    public static int mLayoutType = 2;
    int mProductType = 1;
    /**
     * SSID of the network the phone is on when this screen is created, forwarded unchanged to the
     * next step.
     */
    private String mCurrentSSID;

    /* *** Basic method ********************************* */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set title
        String title = getString(R.string.wifi_setup) + " 2/7";
        setTitle(title);

        mProductType = getIntent().getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 1);
        // Types 2 and 5 open in mode 2; every other value, including the default 1, opens in mode
        // 3.
        if (mProductType == 2 ||
            mProductType == 5) {
            mLayoutType = 2;
        } else {
            mLayoutType = 3;
        }

        setScreenContent(mLayoutType);

        // Enable Up button
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Read once here, so a network change made later through the Wi-Fi settings link is not
        // reflected in mCurrentSSID.
        WiFiSettings wifi = new WiFiSettings(WiFiSetupSdManualActivity.this);
        mCurrentSSID = wifi.getWiFiSSID();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        switch (mLayoutType) {
            case 1:
                getMenuInflater().inflate(R.menu.wifi_setup_sd_man_wps_menu, menu);
                break;
            case 2:
                getMenuInflater().inflate(R.menu.wifi_setup_sd_man_manual_menu, menu);
                break;
            // Mode 3 is only reached through onCreate, since the handlers below set 1 or 2.
            case 3:
                getMenuInflater().inflate(R.menu.wifi_setup_sd_man_auto_menu, menu);
                break;
            default:
                getMenuInflater().inflate(R.menu.wifi_setup_sd_man_wps_menu, menu);
                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionbar_menuid_wifi_setup_man_wps:
                this.onWpsClicked(null);
                break;

            case R.id.actionbar_menuid_wifi_setup_man_manual:
                this.onManualClicked(null);
                break;

            case R.id.actionbar_menuid_wifi_man_scanner_search:
                this.onScannerSearchClicked(null);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returned from the scanner search settings screen
            case 5:
                // On RESULT_OK the search check runs again; if it still fails, the search settings
                // screen opens once more.
                if (resultCode == RESULT_OK) {
                    if (checkLocation()) {
                        startNextSetupActivity();
                    }
                }
                break;
        }
    }

    /* *** Event handler *********************************** */
    public void onManualClicked(View v) {
        mLayoutType = 2;
        setScreenContent(mLayoutType);
    }

    public void onWpsClicked(View v) {
        mLayoutType = 1;
        setScreenContent(mLayoutType);
    }

    /* ***************** Button handler ***************** */
    public void onScannerSearchClicked(View v) {
        if (checkLocation()) {
            startNextSetupActivity();
        }
    }

    /**
     * Chooses the layout from type and mProductType together; for example type 3 with product 3
     * gives the sushi layout, product 4 falls to hotdog, and product 6 in mode 2 falls to the
     * plain wps layout.
     */
    public void setScreenContent(int type) {
        switch (type) {
            case 1:
                if (this.mProductType == 2) {
                    setContentView(R.layout.activity_direct_setup_sd_wps_mobile);
                    invalidateOptionsMenu();
                } else if (this.mProductType == 5) {
                    setContentView(R.layout.activity_direct_setup_sd_wps_shaomai);
                    invalidateOptionsMenu();
                } else {
                    setContentView(R.layout.activity_direct_setup_sd_wps);
                    invalidateOptionsMenu();
                }
                break;
            // In mode 2 products 1, 2 and 5 get manual layouts; any other product shows the
            // generic WPS layout.
            case 2:
                if (this.mProductType == 1) {
                    setContentView(R.layout.activity_direct_setup_sd_manual);
                    invalidateOptionsMenu();
                } else if (this.mProductType == 2) {
                    setContentView(R.layout.activity_direct_setup_sd_manual_mobile);
                    invalidateOptionsMenu();
                } else if (this.mProductType == 5) {
                    setContentView(R.layout.activity_direct_setup_sd_manual_shaomai);
                    invalidateOptionsMenu();
                } else {
                    setContentView(R.layout.activity_direct_setup_sd_wps);
                    invalidateOptionsMenu();
                }
                break;
            case 3:
                if (this.mProductType == 1) {
                    setContentView(R.layout.activity_direct_setup_sd_manual);
                    invalidateOptionsMenu();
                } else if (this.mProductType == 3) {
                    setContentView(R.layout.activity_direct_setup_sd_manual_sushi);
                    invalidateOptionsMenu();
                } else if (this.mProductType == 6) {
                    setContentView(R.layout.activity_direct_setup_sd_manual_caramel);
                    invalidateOptionsMenu();
                } else {
                    setContentView(R.layout.activity_direct_setup_sd_manual_hotdog);
                    invalidateOptionsMenu();
                }
                break;
            default:
                if (this.mProductType == 2) {
                    setContentView(R.layout.activity_direct_setup_sd_wps_mobile);
                    invalidateOptionsMenu();
                } else if (this.mProductType == 5) {
                    setContentView(R.layout.activity_direct_setup_sd_wps_shaomai);
                    invalidateOptionsMenu();
                } else {    //default
                    setContentView(R.layout.activity_direct_setup_sd_wps);
                    invalidateOptionsMenu();
                }
                break;
        }

        // Every layout chosen above must contain linearLayoutOpenWiFi, since the listener is
        // attached to the freshly inflated view after each setContentView.
        findViewById(R.id.linearLayoutOpenWiFi).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    /**
     * True only when search is possible; otherwise the search settings screen starts with request
     * code 5 and the flow resumes in onActivityResult.
     */
    private boolean checkLocation() {
        if (!SearchUtils.isSearchable(WiFiSetupSdManualActivity.this)) {
            Intent i = new Intent(WiFiSetupSdManualActivity.this, SetupScannerSearchActivity.class);
            startActivityForResult(i, 5);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passes the SSID captured in onCreate, not one read at this moment.
     */
    private void startNextSetupActivity() {
        Intent intent = new Intent(this, WiFiSetupSelectScnManualActivity.class);
        intent.putExtra(CommonDefine.SETUP_CURRENT_SSID, mCurrentSSID);

        String title = getString(R.string.wifi_setup) + " 3/7";
        intent.putExtra(CommonDefine.SETUP_TITLE, title);
        intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
        startActivity(intent);
    }
}
