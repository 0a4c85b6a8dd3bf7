/*
 * First step of manual Wi-Fi setup: shows the instruction layout chosen by the product type from
 * the intent. Next opens WiFiSetupSdManualActivity with the same product type.
 */
package com.epson.documentscan.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;

public class WiFiSetupScnManualActivity extends SetupDialogBaseActivity
{
    int mProductType = 1;

    //=====================================================================================
    //Override Methods
    //=====================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mProductType = getIntent().getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 1);

        // Types 2 to 6 each select their own layout, while 1 and any other value keep the default.
        // For example, type 4 selects the hotdog layout and type 9 falls back to the default.
        int layout_id = R.layout.activity_direct_setup_scn;
        switch (mProductType) {
            case 2:
                layout_id = R.layout.activity_direct_setup_scn_mobile;
                break;
            case 3:
                layout_id = R.layout.activity_direct_setup_scn_sushi;
                break;
            case 4:
                layout_id = R.layout.activity_direct_setup_scn_hotdog;
                break;
            case 5:
                layout_id = R.layout.activity_direct_setup_scn_shaomai;
                break;
            case 6:
                layout_id = R.layout.activity_direct_setup_scn_caramel;
                break;
        }
        setContentView(layout_id);
        setTitle(getString(R.string.wifi_setup) + " 1/7");
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Supplies the Next action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.setup_next_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.actionbar_menuid_setup_next:
                onNextClicked(null);
                break;
            case android.R.id.home:
                // Up shows the base class's dialog 1 instead of navigating back.
                super.showDialog(1, null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void onNextClicked(View view)
    {
        Intent intent = new Intent(this, WiFiSetupSdManualActivity.class);
        // Forwards the product type unchanged to the next step.
        intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
        startActivity(intent);
    }
}
