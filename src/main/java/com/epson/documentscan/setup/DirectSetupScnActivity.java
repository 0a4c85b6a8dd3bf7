/*
 * Shows the first of three direct-setup steps for a scanner product type read from the launching
 * intent. onCreate picks a title and layout for that type. The action bar offers an abort
 * confirmation and a next item. onNextClicked hands the same product type to DirectSetupSdActivity
 * for step two.
 */
package com.epson.documentscan.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;

public class DirectSetupScnActivity extends SetupDialogBaseActivity {
    /**
     * Product type used to pick the title and layout; it stays 1 until onCreate reads the intent.
     */
    int mProductType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // A missing extra falls back to 1, the same as the field default.
        mProductType = intent.getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 1);
        String title = "";
        int layout = R.layout.activity_direct_setup_scn;
        // Types 3, 4 and 5 get the apmode_setup title and the others direct_setup. Type 1 and
        // unknown values keep the base layout, so type 9 shows the base layout with the
        // direct_setup title.
        switch  (mProductType) {
            case 1:
                title = getString(R.string.direct_setup) + " 1/3";
                break;
            case 2:
                title = getString(R.string.direct_setup) + " 1/3";
                layout = R.layout.activity_direct_setup_scn_mobile;
                break;
            case 3:
                title = getString(R.string.apmode_setup) + " 1/3";
                layout = R.layout.activity_direct_setup_scn_sushi;
                break;
            case 4:
                title = getString(R.string.apmode_setup) + " 1/3";
                layout = R.layout.activity_direct_setup_scn_hotdog;
                break;
            case 5:
                title = getString(R.string.apmode_setup) + " 1/3";
                layout = R.layout.activity_direct_setup_scn_shaomai;
                break;
            case 6:
                title = getString(R.string.direct_setup) + " 1/3";
                layout = R.layout.activity_direct_setup_scn_caramel;
                break;
            default:
                title = getString(R.string.direct_setup) + " 1/3";
        }
        this.setContentView(layout);
        setTitle(title);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setup_next_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Id 1 is the abort confirmation built in SetupDialogBaseActivity.onCreateDialog,
                // so the screen is left only after the user confirms.
                showDialog(1, null);
                return true;
            case R.id.actionbar_menuid_setup_next:
                onNextClicked(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // action
    public void onNextClicked(View v){
        Intent intent = new Intent(this, DirectSetupSdActivity.class);
        // Forwarded so step two chooses the matching title and layouts.
        intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
        startActivity(intent);
    }
}
