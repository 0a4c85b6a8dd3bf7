package com.epson.documentscan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.NavUtils;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.device.GetIpAddressTask;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.util.WiFiSettings;

import java.io.File;

/**
 * Scan screen: the scan and save settings of the current scanner, kept per scanner name and MAC
 * address, and the button that starts ScanResultActivity. A row opens ScanSettingsActivity; the
 * save location row opens the system folder picker. Started by another app with
 * INTENT_SHARE_MODE 1, it hands the mode on and gives its caller the scan's result.
 */
public class ScanActivity extends BaseActivity {

    private static final int REQUEST_CODE_SAVE_LOCATION = 3;
    private static final String SHARE_FOLDER = "share";

    /** Setting rows in the order ScanParameter.SetParameter reads them. */
    private static final int[] SCAN_ROWS = {
            R.id.scan_input_source, R.id.scan_document_size, R.id.scan_image_type, R.id.scan_resolution,
            R.id.scan_face_mode, R.id.scan_overlap_detection, R.id.scan_remove_blankpaper,
    };
    private static final int[] FILESAVE_ROWS = {
            R.id.filesave_save_format, R.id.filesave_path_type, R.id.filesave_file_name,
    };
    /** Defaults: ADF, automatic size, colour, 200 dpi, one side, no double feed or blank page detection. */
    private static final Object[] SCAN_DEFAULTS = {1, 100, 100, 100, 100, 0, 0};

    private final SparseArray<ScanItem> mItems = new SparseArray<>();
    private ScanItem[] mScanItems;
    private ScanItem[] mFilesaveItems;
    private ScanSettingsPreference mPreference;
    private int mShareMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mShareMode = getIntent().getIntExtra(ScanResultActivity.PARAM_EXTERNAL_INTENT_SHARE_MODED, 0);
        // Started by another app, the licence may not be agreed yet: the settings follow the agreement.
        if (savedInstanceState == null && askLicenseAgreement()) {
            return;
        }
        showSettings();
    }

    /** Shows the current scanner's settings, or the scanner selection when there is none. */
    private void showSettings() {
        ScannerInfo scanner = RegistedScannerList.getCurrentScanner(this);
        if (scanner == null) {
            // Nothing to scan with until a scanner is selected.
            startActivity(new Intent(this, ScannerSearchActivity.class));
            finish();
            return;
        }
        setTitle(scanner.getName());
        Object[] filesaveDefaults = {0, 37, 84, 0, getString(R.string.filesave_default_file_name), "", "", "", ""};
        mPreference = new ScanSettingsPreference(this, scanner.getScannerReplyName(),
                scanner.getMacAddress().getString(""), SCAN_DEFAULTS, filesaveDefaults);
        mPreference.GetParam();

        View base = findViewById(R.id.scan_items);
        int[] inputSources = scanner.isHotdog() ? new int[]{0, 1} : new int[]{1};
        mScanItems = new ScanItem[]{
                item(base, R.id.scan_input_source, R.string.scan_input_source, R.array.scan_input_source_values,
                        R.array.scan_input_source_names, inputSources, mPreference.mScanSettingsParam.mInputSource),
                item(base, R.id.scan_document_size, R.string.scan_document_size, R.array.scan_document_size_values,
                        R.array.scan_document_size_names, null, mPreference.mScanSettingsParam.mDocumentSize),
                item(base, R.id.scan_image_type, R.string.scan_image_type, R.array.scan_image_type_values,
                        R.array.scan_image_type_names, null, mPreference.mScanSettingsParam.mImageType),
                item(base, R.id.scan_resolution, R.string.scan_resolution, R.array.scan_resolution_values,
                        R.array.scan_resolution_names, null, mPreference.mScanSettingsParam.mResolutionValue),
                item(base, R.id.scan_face_mode, R.string.scan_face_mode, R.array.scan_face_mode_values,
                        R.array.scan_face_mode_names, null, mPreference.mScanSettingsParam.mFaceMode),
                item(base, R.id.scan_overlap_detection, R.string.scan_overlap_detection, -1, -1, null,
                        mPreference.mScanSettingsParam.mOverlapDetection),
                item(base, R.id.scan_remove_blankpaper, R.string.scan_remove_blankpaper, -1, -1, null,
                        mPreference.mScanSettingsParam.mRemoveBlankpaper),
        };
        mFilesaveItems = new ScanItem[]{
                item(base, R.id.filesave_save_format, R.string.filesave_save_format, R.array.filesave_save_format_values,
                        R.array.filesave_save_format_names, null, mPreference.mScanFilesaveParam.mSaveFormat),
                item(base, R.id.filesave_path_type, R.string.filesave_path_type, -1, -1, null,
                        mPreference.mScanFilesaveParam.mPathType),
                item(base, R.id.filesave_file_name, R.string.filesave_file_name, -1, -1, new int[]{0},
                        mPreference.mScanFilesaveParam.mFileName),
        };
        mItems.get(R.id.filesave_path_type).UpdateUserFolder(1, null);
    }

    /**
     * Builds the setting row of the layout with the given id: its title, its values and their
     * names (or -1 for a switch or a text), the values the scanner allows (all when null) and
     * the current value.
     */
    private ScanItem item(View base, int rowId, int title, int values, int names, int[] capability, Object value) {
        ScanItem item = new ScanItem(this, base, mItems, rowId, value);
        item.SetElement(getString(title), new int[]{values, names, -1});
        item.SetCapability(capability != null ? capability
                : values != -1 ? getResources().getIntArray(values) : null);
        item.SetItemValue(value);
        item.SetListener(view -> onItemClicked(item));
        return item;
    }

    private void onItemClicked(ScanItem item) {
        if (item.mResourceId == R.id.filesave_path_type) {
            startActivityForResult(new Intent(this, LaunchOpenDocumentTreeActivity.class), REQUEST_CODE_SAVE_LOCATION);
        } else {
            item.LaunchScanSettings(this, ScanSettingsActivity.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CommonDefine.REQUEST_CODE_LICENSE_CHECK) {
            if (storeLicenseAgreement(resultCode)) {
                showSettings();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        if (requestCode == CommonDefine.REQUEST_CODE_SCAN_ACTIVITY) {
            // Share mode: the caller gets what the scan gave.
            setResult(resultCode, data);
            finish();
            return;
        }
        if (requestCode == REQUEST_CODE_SAVE_LOCATION) {
            mItems.get(R.id.filesave_path_type).UpdateUserFolder(1, null);
            return;
        }
        ScanItem item = mItems.get(requestCode);
        if (item == null || resultCode != RESULT_OK || data == null) {
            return;
        }
        ItemValue value = data.getParcelableExtra("SCAN_ItemValue");
        if (value != null) {
            item.SetItemValue(item.mResourceId == R.id.filesave_file_name ? (Object) value.mFileName : (Object) value.mValue);
            storeSettings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPreference != null) {
            storeSettings();
        }
    }

    /** The settings shown, as the scan will use them. */
    private ScanParameter currentParameter() {
        ScanParameter parameter = new ScanParameter();
        parameter.mScanSettings = mPreference.mScanSettingsParam;
        parameter.mScanFilesave = mPreference.mScanFilesaveParam;
        // Scanning for another app copies the pages here and hands their paths over.
        File shareFolder = new File(getFilesDir(), SHARE_FOLDER);
        shareFolder.mkdirs();
        parameter.SetFolder(shareFolder.getPath(), parameter.mScanFilesave.mUserFolder);
        parameter.SetParameter(mScanItems, mFilesaveItems);
        return parameter;
    }

    private void storeSettings() {
        mPreference.SetParam(currentParameter());
    }

    /**
     * The scan button: starts the scan with the settings shown, once the current scanner's
     * address is known; the result screen waits on it for the scanner's own scan button.
     */
    public void onScanClicked(View view) {
        String address = getIntent().getStringExtra("SCAN_ScanIpAddress");
        if (address != null) {
            startScan(address);
            return;
        }
        ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.scanner_wifi_serching_scanner));
        new GetIpAddressTask(RegistedScannerList.getCurrentScanner(this), ipAddress -> {
            progress.dismiss();
            startScan(ipAddress);
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startScan(String scannerAddress) {
        Intent intent = new Intent(this, ScanResultActivity.class);
        ScanParameter parameter = currentParameter();
        mPreference.SetParam(parameter);
        intent.putExtra("SCAN_ScanParameter", parameter);
        intent.putExtra("SCAN_ScanIpAddress", scannerAddress);
        String currentSsid = getIntent().getStringExtra("SCAN_ScanCurrentSsid");
        intent.putExtra("SCAN_ScanCurrentSsid", currentSsid != null ? currentSsid : new WiFiSettings(this).getWiFiSSID());
        String scannerSsid = getIntent().getStringExtra("SCAN_ScanScannerSsid");
        intent.putExtra("SCAN_ScanScannerSsid", scannerSsid != null ? scannerSsid : RegistedScannerList.getCurrentScannersSsid());
        intent.putExtra("SCAN_WifiWakeup", getIntent().getBooleanExtra("SCAN_WifiWakeup", false));
        intent.putExtra(ScanResultActivity.PARAM_EXTERNAL_INTENT_SHARE_MODED, mShareMode);
        if (mShareMode == 1) {
            startActivityForResult(intent, CommonDefine.REQUEST_CODE_SCAN_ACTIVITY);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mShareMode == 1) {
                finish();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
