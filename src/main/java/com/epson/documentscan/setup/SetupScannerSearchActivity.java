/*
 * Checks three conditions in a fixed order, Wi-Fi, then the location permission, then the location
 * setting, and shows a dialog for the first one that fails. Each dialog either opens a screen
 * whose result comes back through onActivityResult into checkNext, or ends the activity as
 * cancelled. Each return into checkNext starts again from Wi-Fi, so conditions already passed are
 * checked again.
 */
package com.epson.documentscan.setup;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.epson.documentscan.BaseActivity;
import com.epson.documentscan.R;
import com.epson.documentscan.RequestPermissionsActivity;
import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.util.SearchUtils;
import com.epson.documentscan.util.WifiHelper;

/**
 * Makes a scanner search possible before a setup screen searches: Wi-Fi on, the fine location
 * permission granted and location on, asking the user for each that is missing. Returns
 * RESULT_OK once SearchUtils.isSearchable holds, RESULT_CANCELED when the user declines.
 */
public class SetupScannerSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The checks start only on first creation, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            checkNext();
        }
    }

    /** Asks for the first missing condition, or finishes when none is missing. */
    private void checkNext() {
        if (!WifiHelper.isWifiEnabled(this)) {
            // The dialog cannot be dismissed with back, so the user has to pick one of its two
            // buttons.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.enable_wifi_setting_title)
                    .setPositiveButton(R.string.setup_open_wifi, (dialog, which) -> startActivityForResult(
                            new Intent(Settings.ACTION_WIFI_SETTINGS), CommonDefine.REQUEST_WIFI_SETTINGS))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> cancel())
                    .show();
        } else if (!SearchUtils.checkLocationPermission(this)) {
            SearchUtils.showLocationPermissionDialog(this, new SearchUtils.onClickDialogButtonResultListener() {
                @Override
                public void onClickPositive(boolean isShowSettings) {
                    // The outcome is handled in onActivityResult under RESULT_LOCATION_PERMISSION.
                    RequestPermissionsActivity.requestPermission(SetupScannerSearchActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            new String[]{getString(R.string.str_need_location_setting_title)},
                            new String[]{getString(R.string.str_need_location_permission)},
                            new boolean[]{isShowSettings},
                            CommonDefine.RESULT_LOCATION_PERMISSION);
                }

                @Override
                public void onClickNegative() {
                    cancel();
                }
            });
        } else if (!SearchUtils.checkLocationPreference(this)) {
            SearchUtils.showLocationPreferenceDialog(this, new SearchUtils.onClickDialogButtonListener() {
                @Override
                public void onClickPositive() {
                    // onActivityResult goes on with the checks for REQUEST_LOCATION_PREFERENCE
                    // when the result is RESULT_OK.
                    SearchUtils.setLocationPreference(SetupScannerSearchActivity.this);
                }

                @Override
                public void onClickNegative() {
                    cancel();
                }
            });
        } else {
            // Reached only when all three checks pass in the same call.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // resultCode is ignored here; checkNext checks Wi-Fi again and shows the dialog once
            // more if it is still off.
            case CommonDefine.REQUEST_WIFI_SETTINGS:
                checkNext();
                break;
            case CommonDefine.RESULT_LOCATION_PERMISSION:
                SearchUtils.updateLocationPermissionRequestStatus(this);
                // Falls through: both go on when the user granted, and stop otherwise.
            case CommonDefine.REQUEST_LOCATION_PREFERENCE:
                // checkNext starts again from Wi-Fi, so a change made in the meantime is also
                // caught.
                if (resultCode == RESULT_OK) {
                    checkNext();
                } else {
                    cancel();
                }
                break;
            default:
                break;
        }
    }
}
