/*
 * First setup screen: it chooses a layout for the product type from the intent and offers two
 * paths. Wi-Fi setup goes through WiFiSetupRooterActivity and direct setup through
 * DirectSetupScnActivity, and both receive the same product type. The up button asks for abort
 * confirmation.
 */
package com.epson.documentscan.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;

public class SetupScannerActivity extends SetupDialogBaseActivity {
    int mProductType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        mProductType = intent.getIntExtra(CommonDefine.SETUP_PRODUCT_TYPE, 1);
        int layout = R.layout.activity_setup_scanner;
        // Types 1 to 6 each have their own layout; any other value, including 0, uses the mobile
        // layout.
        switch  (mProductType) {
            case 1:
                layout = R.layout.activity_setup_scanner;
                break;
            case 2:
                layout = R.layout.activity_setup_scanner_mobile;
                break;
            case 3:
                layout = R.layout.activity_setup_scanner_sushi;
                break;
            case 4:
                layout = R.layout.activity_setup_scanner_hotdog;
                break;
            case 5:
                layout = R.layout.activity_setup_scanner_shaomai;
                break;
            case 6:
                layout = R.layout.activity_setup_scanner_caramel;
                break;
            default:
                layout = R.layout.activity_setup_scanner_mobile;
        }
        this.setContentView(layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // click
        View btn = findViewById(R.id.linearLayoutWiFiSetup);
        // Each layout above must contain linearLayoutWiFiSetup and linearLayoutDirectSetup, since
        // both views are used without a null check.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetupScannerActivity.this, WiFiSetupRooterActivity.class);
                // Forwarded so later steps choose the matching layouts and titles.
                intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
                startActivity(intent);
            }
        });

        // click
        View btn1 = findViewById(R.id.linearLayoutDirectSetup);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetupScannerActivity.this, DirectSetupScnActivity.class);
                intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, mProductType);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Id 1 opens the abort confirmation from SetupDialogBaseActivity rather than
                // leaving at once.
                showDialog(1, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
