/*
 * Fifth setup step, opened after the network settings were accepted. It shows a reboot instruction
 * layout chosen by the product type, and Next opens WiFiSetupSdManual2Activity with that type.
 * Both the back key and Up show the base class's dialog 1 instead of returning to the step that
 * sent the settings.
 */
package com.epson.documentscan.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;

public class WiFiSetupScnRebootActivity extends SetupDialogBaseActivity
{
    /**
     * Replaced in onCreate by the intent extra, and stays 1 when the extra is missing.
     */
    int mProductType = 1;

    //=====================================================================================
    //Override Methods
    //=====================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mProductType = getIntent().getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 1);

        int layout_id = R.layout.activity_wifi_setup_scn_reboot;
        // Types 2 to 6 each select their own reboot layout, while 1 and any other value keep the
        // default. For example, type 6 selects the caramel layout.
        switch (mProductType) {
            case 2:
                layout_id = R.layout.activity_wifi_setup_scn_reboot_mobile;
                break;
            case 3:
                layout_id = R.layout.activity_wifi_setup_scn_reboot_sushi;
                break;
            case 4:
                layout_id = R.layout.activity_wifi_setup_scn_reboot_hotdog;
                break;
            case 5:
                layout_id = R.layout.activity_wifi_setup_scn_reboot_shaomai;
                break;
            case 6:
                layout_id = R.layout.activity_wifi_setup_scn_reboot_caramel;
                break;
        }
        setContentView(layout_id);
        // Step 5 of 7 in the title, following the network step's 4/7.
        setTitle(getString(R.string.wifi_setup) + " 5/7");
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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
                super.showDialog(1, null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //=====================================================================================
    //Extend Methods
    //=====================================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back shows dialog 1 and is not passed on to super.onKeyDown. All other keys go there as
        // usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(1, null);
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onNextClicked(View view)
    {
        Intent intent = new Intent(this, WiFiSetupSdManual2Activity.class);
        // Forwards the product type unchanged to the next step.
        intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
        startActivity(intent);
    }
}
