/*
 * Shows the first of three Wi-Fi setup steps, picking one of six layouts from the product type in
 * the launching Intent and passing that same type on to WiFiSetupSdActivity when the user taps
 * Next. The Next action-bar item and the layout's click handler both reach onNextClicked, while Up
 * opens dialog 1 from the base class instead of closing the screen.
 */
package com.epson.documentscan.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;

public class WiFiSetupScnWpsActivity extends SetupDialogBaseActivity {
    /**
     * Product type read from the Intent, kept in a field so onNextClicked can forward it.
     */
    int mProductType = 1;

    /* *** Basic method ********************************* */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 1, and any value outside 1 to 6 falls to the default label, which
        // shares case 1, so type 9 shows the same layout as type 1.
        mProductType = getIntent().getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 1);
        int resId;
        switch (mProductType) {
            default:
            case 1:
                resId = R.layout.activity_wifi_setup_scn_wps;
                break;
            case 2:
                resId = R.layout.activity_wifi_setup_scn_wps_mobile;
                break;
            case 3:
                resId = R.layout.activity_wifi_setup_scn_wps_sushi;
                break;
            case 4:
                resId = R.layout.activity_wifi_setup_scn_wps_hotdog;
                break;
            case 5:
                resId = R.layout.activity_wifi_setup_scn_wps_shaomai;
                break;
            case 6:
                resId = R.layout.activity_wifi_setup_scn_wps_caramel;
                break;
        }
        setContentView(resId);

        // Set title
        String title = getString(R.string.wifi_setup) + " 1/3";
        setTitle(title);

        // Enable Up button
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setup_next_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionbar_menuid_setup_next:
                // Passes null because onNextClicked never reads its View argument.
                this.onNextClicked(null);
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
    public void onNextClicked(View v) {
        Intent intent = new Intent(this, WiFiSetupSdActivity.class);
        intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
        startActivity(intent);
    }
}
