/*
 * Lists the product names from the setup_product_list array and opens SetupScannerActivity with
 * the type of the chosen one. This activity stays open underneath, so backing out of setup returns
 * to this list.
 */
package com.epson.documentscan.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.epson.documentscan.BaseActivity;
import com.epson.documentscan.R;
import com.epson.documentscan.common.CommonDefine;

/**
 * First step of the scanner setup: the user picks the product, which decides the steps that
 * SetupScannerActivity and the screens after it show (SETUP_PRODUCT_TYPE 1 to 6).
 */
public class SetupSelectProductActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_select_product);
        setTitle(R.string.setup_select_product_title);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ListView productList = findViewById(R.id.lv_setup_product);
        productList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.setup_product_list)));
        productList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, SetupScannerActivity.class);
            // The type is the list position plus one, so the third entry gives 3; the order of
            // setup_product_list has to match the types that SetupScannerActivity reads.
            intent.putExtra(CommonDefine.SETUP_PRODUCT_TYPE, position + 1);
            startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just closes this screen and returns to the screen below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
