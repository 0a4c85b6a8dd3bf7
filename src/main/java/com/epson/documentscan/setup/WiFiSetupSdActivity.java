/*
 * Second Wi-Fi setup step: lets the user switch between a WPS and a manual connection guide, then
 * checks that scanner search is possible before opening WiFiSetupSelectScnActivity as step 3/3.
 * The chosen layout lives in the static mLayoutType, which onCreateOptionsMenu reads, so every
 * change goes through setScreenContent, whose invalidateOptionsMenu call makes the action bar
 * match the layout. When search is not yet possible, checkLocation starts
 * SetupScannerSearchActivity with request code 5 and onActivityResult resumes the flow.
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

public class WiFiSetupSdActivity extends SetupDialogBaseActivity {
    /**
     * Static, so the last choice (1 WPS, 2 manual) carries into the next instance of this screen;
     * it starts at 2.
     */
    public static int mLayoutType = 2;
    int mProductType = 1;

    /* *** Basic method ********************************* */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to 0 here when the extra is absent; the value is only forwarded to step 3.
        mProductType = intent.getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 0);

        // Set title
        String title = getString(R.string.wifi_setup) + " 2/3";
        setTitle(title);

        setScreenContent(mLayoutType);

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returned from the scanner search settings screen
            case 5:
                // Only a RESULT_OK return continues; checkLocation runs again and, if search is
                // still not possible, relaunches the search settings screen.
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

    public void onScannerSearchClicked(View v) {
        if (checkLocation()) {
            startNextSetupActivity();
        }
    }

    /**
     * Callers set mLayoutType first, because the invalidated menu is rebuilt from that field
     * rather than from type.
     */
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

        // The listener must be attached after every setContentView since each inflation creates
        // new views, so both layouts need a view with this id.
        findViewById(R.id.linearLayoutOpenWiFi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    /**
     * Returns true only when SearchUtils reports search is possible; otherwise it starts the
     * search settings screen for request code 5 and the caller waits for onActivityResult.
     */
    private boolean checkLocation() {
        if (!SearchUtils.isSearchable(WiFiSetupSdActivity.this)) {
            Intent i = new Intent(WiFiSetupSdActivity.this, SetupScannerSearchActivity.class);
            startActivityForResult(i, 5);
            return false;
        } else {
            return true;
        }
    }

    private void startNextSetupActivity() {
        String title = getString(R.string.wifi_setup) + " 3/3";
        Intent intent = new Intent(this, WiFiSetupSelectScnActivity.class);
        intent.putExtra(CommonDefine.SETUP_TITLE, title);
        intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
        startActivity(intent);
    }
}
