/*
 * Lets the user pick how to join the scanner to a router. The WPS option opens
 * WiFiSetupScnWpsActivity, while the manual and unknown options both open
 * WiFiSetupScnManualActivity. Each choice forwards the product type read from the intent.
 */
package com.epson.documentscan.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;

public class WiFiSetupRooterActivity extends SetupDialogBaseActivity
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

        setContentView(R.layout.activity_wifi_setup_rooter);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.linearLayoutRooterWps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WiFiSetupRooterActivity.this, WiFiSetupScnWpsActivity.class);
                intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
                startActivity(intent);
            }
        });

        findViewById(R.id.linearLayoutRooterManual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WiFiSetupRooterActivity.this, WiFiSetupScnManualActivity.class);
                intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
                startActivity(intent);
            }
        });
        // Goes to the same screen as the manual option.
        findViewById(R.id.linearLayoutRooterUnknown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WiFiSetupRooterActivity.this, WiFiSetupScnManualActivity.class);
                intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so the action bar shows no menu items. Only Up
        // is handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up shows the base class's dialog 1 instead of leaving the screen.
                super.showDialog(1, null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
