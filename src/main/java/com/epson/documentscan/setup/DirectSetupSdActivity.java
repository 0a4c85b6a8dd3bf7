/*
 * Runs step two of direct setup: it shows instructions in one of three layout modes and lets the
 * user move on to scanner search. onCreate derives the title and the starting mode from the
 * product type. setScreenContent swaps the layout and asks for the menu to be rebuilt, and
 * onCreateOptionsMenu reads the current mode to choose the action items. The search item goes
 * through checkLocation, which may detour through SetupScannerSearchActivity and resume in
 * onActivityResult, before startNextSetupActivity opens DirectSetupSelectScnActivity as step
 * three.
 */
package com.epson.documentscan.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.util.SearchUtils;

public class DirectSetupSdActivity extends SetupDialogBaseActivity {
    /**
     * Current layout mode: 1 WPS, 2 manual, 3 auto. It is static, so every instance shares it, and
     * menu creation reads it after each setScreenContent call.
     */
    public static int mLayoutType = 2;
    int mProductType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        mProductType = intent.getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 1);
        String title;
        // Types 1 and 2 are labelled direct setup and all others apmode setup;
        // startNextSetupActivity repeats this rule for step three.
        if (mProductType == 1 ||
                mProductType == 2) {
            title = getString(R.string.direct_setup) + " 2/3";
        } else {
            title = getString(R.string.apmode_setup) + " 2/3";
        }
        setTitle(title);

        // Types 2 and 5 start in manual mode and every other type in auto mode; for example, type
        // 4 gets mode 3 and the hotdog manual layout.
        if (mProductType == 2 || mProductType == 5) {
            mLayoutType = 2;
        } else {
            mLayoutType = 3;
        }
        setScreenContent(mLayoutType);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        switch (mLayoutType) {
            // Each mode has its own menu resource. Because setScreenContent invalidates the menu,
            // switching modes also swaps these items.
            case 1:
                getMenuInflater().inflate(R.menu.direct_setup_sd_wps_menu, menu);
                break;
            case 2:
                getMenuInflater().inflate(R.menu.direct_setup_sd_manual_menu, menu);
                break;
            case 3:
                getMenuInflater().inflate(R.menu.direct_setup_sd_auto_menu, menu);
                break;
            default:
                getMenuInflater().inflate(R.menu.direct_setup_sd_wps_menu, menu);
                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showDialog(1, null);
                return true;
            case R.id.actionbar_menuid_direct_setup_wps:
                onWpsClicked(null);
                return true;
            case R.id.actionbar_menuid_direct_setup_manual:
                onManualClicked(null);
                return true;
            case R.id.actionbar_menuid_direct_scanner_search:
                onScannerSearchClicked(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Code 5 is the request sent by checkLocation. On RESULT_OK the search condition is
        // checked again before moving on; other results and other codes do nothing.
        switch (requestCode){
            case 5:
                if(resultCode == Activity.RESULT_OK){
                    if(checkLocation()){
                        startNextSetupActivity();
                    }
                }
                break;
        }
    }

    public void onManualClicked(View v){
        // The static mode is set before setScreenContent because the menu rebuild it triggers
        // reads mLayoutType.
        mLayoutType = 2;
        setScreenContent(2);
    }

    public void onWpsClicked(View v){
        mLayoutType = 1;
        setScreenContent(1);
    }

    public void onScannerSearchClicked(View v){
        // Proceeds only when checkLocation returns true; otherwise the flow resumes in
        // onActivityResult.
        boolean isLocationPermissionGranted = checkLocation();
        if(isLocationPermissionGranted){
            startNextSetupActivity();
        }
    }

    public void setScreenContent(int layoutType) {
        // Starts from the WPS layout, and each mode overrides it by product type. Types without a
        // case keep the WPS layout, so mode 1 with type 1 shows it, and so does mode 2 with type
        // 3.
        int layout = R.layout.activity_direct_setup_sd_wps;
        switch  (layoutType) {
            case 1:
                switch  (mProductType) {
                    case 2:
                        layout = R.layout.activity_direct_setup_sd_wps_mobile;
                        break;
                    case 5:
                        layout = R.layout.activity_direct_setup_sd_wps_shaomai;
                        break;
                }
                this.setContentView(layout);
                // Rebuilds the action bar so onCreateOptionsMenu picks the menu for the new mode.
                this.invalidateOptionsMenu();
                break;
            case 2:
                switch  (mProductType) {
                    case 1:
                        layout = R.layout.activity_direct_setup_sd_manual;
                        break;
                    case 2:
                        layout = R.layout.activity_direct_setup_sd_manual_mobile;
                        break;
                    case 5:
                        layout = R.layout.activity_direct_setup_sd_manual_shaomai;
                        break;
                }
                this.setContentView(layout);
                this.invalidateOptionsMenu();
                break;
            case 3:
                switch  (mProductType) {    // the auto-connect screen reuses the manual layouts
                    case 1:
                        layout = R.layout.activity_direct_setup_sd_manual;
                        break;
                    case 3:
                        layout = R.layout.activity_direct_setup_sd_manual_sushi;
                        break;
                    case 6:
                        layout = R.layout.activity_direct_setup_sd_manual_caramel;
                        break;
                    default:
                        // Types without a case here, such as 4, use the hotdog manual layout.
                        layout = R.layout.activity_direct_setup_sd_manual_hotdog;
                        break;
                }
                this.setContentView(layout);
                this.invalidateOptionsMenu();
                break;
            default:
                switch  (mProductType) {
                    case 1:
                        layout = R.layout.activity_direct_setup_sd_manual;
                        break;
                    case 2:
                        layout = R.layout.activity_direct_setup_sd_manual_mobile;
                        break;
                    case 5:
                        layout = R.layout.activity_direct_setup_sd_manual_shaomai;
                        break;
                    case 6:
                        layout = R.layout.activity_direct_setup_sd_manual_caramel;
                        break;
                }
                this.setContentView(layout);
                this.invalidateOptionsMenu();
                break;
        }

        // Every layout chosen above must contain linearLayoutOpenWiFi. The listener that opens the
        // system Wi-Fi settings is attached again after each setContentView because the old views
        // are replaced.
        findViewById(R.id.linearLayoutOpenWiFi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
    }


    /*
        Utility Methods
     */
    private boolean checkLocation(){
        // Open the search setup screen when scanner search is not possible yet.
        if(!SearchUtils.isSearchable(this)){
            // Request code 5 is matched in onActivityResult, which finishes the step once that
            // screen returns RESULT_OK.
            startActivityForResult(new Intent(this, SetupScannerSearchActivity.class), 5);
            // False makes the caller stop here; moving on is left to onActivityResult.
            return false;
        }
        return true;
    }

    /**
     * Step three receives its title through SETUP_TITLE rather than deriving it itself, and the
     * product type is forwarded as well.
     */
    private void startNextSetupActivity(){
        String title;
        if (mProductType == 1 ||
                mProductType == 2) {
            title = getString(R.string.direct_setup) + " 3/3";
        } else {
            title = getString(R.string.apmode_setup) + " 3/3";
        }
        Intent intent = new Intent(this, DirectSetupSelectScnActivity.class);
        intent.putExtra(CommonDefine.SETUP_TITLE, title);
        intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
        startActivity(intent);
    }
}
