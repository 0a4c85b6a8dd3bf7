/*
 * Shows the maintenance rows for the currently registered scanner and runs timer reads and writes
 * against it. onCreate hides every row, then reveals the ones the model supports and sets
 * mCapabilityType. The cleaning and calibration rows start other activities. Each timer row starts
 * an async chain in which each callback launches the next task: connect, IP lookup, capability
 * read, choice dialog, optional write, then disconnect. The callbacks share the Wi-Fi fields,
 * mScannerIpAddress, the capability fields and mCancelProgress, and notifyClose ends the chain by
 * dismissing progress and re-enabling the timer rows.
 */
package com.epson.documentscan;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.epson.documentscan.common.CommonDefine;
import com.epson.documentscan.device.GetIpAddressTask;
import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;

import java.util.concurrent.RejectedExecutionException;

/**
 * メンテナンス設定
 *
 */
public class MaintenanceActivity extends DialogBaseActivity {

    /**
     * One dialog reference is reused. createProgressDialog builds a new dialog only when this one
     * is null or not showing, and clearProgressDialog dismisses it but keeps the reference.
     */
    private ProgressDialog mProgressDialog = null;

    RegistedScannerList mRegistedScannerList = null;
    /**
     * Null when no scanner is registered; every row then stays hidden and the click handlers do
     * nothing.
     */
    ScannerInfo mCurrentScannerInfo = null;

    /**
     * Holds the task for both connect (action 0) and disconnect (action 1). notifyDisconnect and
     * notifyClose null it, so the cancel listener only calls cancel on a task that has not
     * reported back.
     */
    private ScannerConnectTask mScannerConnectTask;
    /**
     * This and the next two fields come from notifyConnect and are passed back by closeNetwork, so
     * the disconnect run gets the Wi-Fi state that was found at connect time.
     */
    private boolean mWifiEnableFlag;
    private String mWifiSsid;
    private boolean mWifiSettingsFlag;
    /**
     * Set to true only by the cancel button, and reset to false only when
     * createProgressDialog(true) builds a new dialog. Each callback checks it before starting the
     * next step.
     */
    private boolean mCancelProgress;
    private GetIpAddressTask mGetIpAddressTask;
    /**
     * Taken from the IP lookup and reused by setScannerCapability, so a write goes to the same
     * address as the read before it.
     */
    private String mScannerIpAddress;
    private ScannerCapabilityTask mScannerCapabilityTask;
    /**
     * Chosen per model in onCreate: 0 for models with no timer rows, 1, 2 or 3 otherwise. It is
     * passed to every ScannerCapabilityTask and decides which text fields dispValue fills.
     */
    private int mCapabilityType;
    /**
     * 0 means read and 1 means write. getScannerCapability sets 0 and setScannerCapability sets 1.
     */
    private int mCapabilityAction;
    /**
     * Which timer is handled: 0 is sleep, 1 is power-off (the AC adapter field for type 2), and 2
     * is the battery field.
     */
    private int mCapabilityMode;
    /**
     * Text labels of the choice values; the single-choice listener parses the selected label back
     * into an int.
     */
    private String[] mIitems;
    /**
     * Starts equal to mCheckedItemCurrentValue in selectList. If OK is pressed while both are
     * still equal, no write is sent.
     */
    private int mCheckedItemSetValue = -1;
    private int mCheckedItemCurrentValue = -1;
    /**
     * 0 while a read runs. Set to -1 when the IP lookup or the timer read fails without a cancel,
     * which makes notifyClose show the communication error.
     */
    private int mTimerSetStatus;

    // スリープタイマーの設定
    final View.OnClickListener mOnClickListenerSleepTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mode 0 reads the sleep timer.
            getScannerCapability(0);
        }
    };

    // オートパワーオフタイマーの設定
    final View.OnClickListener mOnClickListenerPowerOffTime = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mode 1 is the power-off timer. The AC adapter row below uses mode 1 too, and
            // dispValue routes it by type.
            getScannerCapability(1);
        }
    };

    // AC Adapterのオートパワーオフタイマーの設定
    final View.OnClickListener mOnClickListenerPowerOffTimeAcAdapter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getScannerCapability(1);
        }
    };

    // バッテリーのオートパワーオフタイマーの設定
    final View.OnClickListener mOnClickListenerPowerOffTimeBattery = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mode 2 is used only for the battery field, which dispValue fills only for type 2.
            getScannerCapability(2);
        }
    };

    /**
     * Receives both the connect and the disconnect results of ScannerConnectTask and steers the
     * chain from there.
     */
    final ScannerConnectTask.ScannerConnectTaskCallback mScannerConnectTaskCallback =
        new ScannerConnectTask.ScannerConnectTaskCallback() {
            @Override
            public void notifyConnect(
                    final ScannerInfo scannerInfo,
                    final boolean isWifiEnable,
                    final String wifiSsid,
                    final boolean wiFiSettingsFlag
            ) {

                // Kept so that closeNetwork can hand the same Wi-Fi state to the disconnect run.
                mWifiEnableFlag = isWifiEnable;
                mWifiSsid = wifiSsid;
                mWifiSettingsFlag = wiFiSettingsFlag;

                // When the task asks for Wi-Fi settings, the chain pauses on a dialog; it resumes
                // in onActivityResult or disconnects in doNegativeClick.
                if (mWifiSettingsFlag) {
                    clearProgressDialog();
                    showWiFiSettingsDialog();
                } else {
                    // The IP lookup starts only if the user has not cancelled and a scanner was
                    // found; otherwise the network is closed.
                    if (!mCancelProgress && scannerInfo != null) {
                        mGetIpAddressTask = new GetIpAddressTask(scannerInfo, mIpAddressCallback);
                        try {
                            mGetIpAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (RejectedExecutionException e) {
                        }
                    } else {
                        // Clearing first is needed because createProgressDialog does nothing while
                        // a dialog is showing. This swaps the dialog with the cancel button for
                        // one without it while the disconnect runs.
                        clearProgressDialog();
                        createProgressDialog(false);
                        closeNetwork();
                    }
                }
            }

            @Override
            public void notifyDisconnect(
                    ScannerInfo scannerInfo,
                    boolean isWifiEnable,
                    String wifiSsid
            ) {

                // Dropping the reference keeps the cancel listener from cancelling a task that has
                // already reported back.
                mScannerConnectTask = null;

                mWifiEnableFlag = isWifiEnable;
                mWifiSsid = wifiSsid;

                // Keeps a progress dialog up (or leaves the showing one) and starts another
                // disconnect run with the Wi-Fi state just reported.
                createProgressDialog(false);
                closeNetwork();
            }

            @Override
            public void notifyClose() {
                // Final step of the chain: the task is done, so the reference is dropped before
                // the UI is restored.
                mScannerConnectTask = null;

                clearProgressDialog();

                // Undoes the disabling done in getScannerCapability, whether the chain succeeded,
                // failed or was cancelled.
                enableTimerSetButton(true);

                // Only status -1, set when the IP lookup or the timer read failed without a cancel,
                // shows the error.
                // A user cancel ends silently.
                if (mTimerSetStatus == -1) {
                    MessageBox(
                            R.string.scan_progress_scanner_not_found_error_title,
                            R.string.scan_progress_communication_error_message);
                }
            }
    };

    /**
     * Gets the scanner address and, unless cancelled, starts the capability read. It is reached
     * from notifyConnect and from onActivityResult after the Wi-Fi settings screen.
     */
    final GetIpAddressTask.IpAddressCallback mIpAddressCallback =
        new GetIpAddressTask.IpAddressCallback() {
            @Override
            public void notifyIpAddress(String ipAddress) {

                // The lookup has finished, so the cancel listener must no longer cancel it.
                mGetIpAddressTask = null;

                // Clear then create replaces the cancellable dialog with one that has no cancel
                // button. From here on the user can no longer cancel.
                clearProgressDialog();
                createProgressDialog(false);

                // The read uses the type, mode and action (0) saved by getScannerCapability and
                // onCreate.
                if (!mCancelProgress && ipAddress != null) {
                    mScannerIpAddress = ipAddress;
                    mScannerCapabilityTask = new ScannerCapabilityTask(
                            mCapabilityType,
                            mCapabilityMode,
                            mCapabilityAction,
                            mScannerIpAddress,
                            mScannerCapabilityTaskCallback
                    );

                    try {
                        mScannerCapabilityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (RejectedExecutionException e) {
                    }
                } else {
                    // A null address after a cancel ends silently. Without a cancel it sets status
                    // -1, so notifyClose reports the error.
                    closeNetwork();
                    if (!mCancelProgress && ipAddress == null) {
                        mTimerSetStatus = -1;
                    }
                }
            }
        };

    /**
     * Handles both the read result and the write result of ScannerCapabilityTask.
     */
    final ScannerCapabilityTask.ScannerCapabilityTaskCallback mScannerCapabilityTaskCallback =
            new ScannerCapabilityTask.ScannerCapabilityTaskCallback() {
                @Override
                public void notifyCapabilityGet(
                        boolean isSucceeded,
                        int capabilityType,
                        int capabilityMode,
                        int[] arrayList,
                        int value
                ) {

                    // The value dialog or the next progress dialog follows, so this progress is
                    // removed first.
                    clearProgressDialog();
                    // On failure -1 is passed, which dispValue turns into an empty string,
                    // blanking the field.
                    dispValue(capabilityType, capabilityMode, (isSucceeded ? value : -1));
                    // The choice list opens only after a successful read that returned choices.
                    // Otherwise the network is closed, and notifyClose re-enables the timer rows
                    // and shows the error for a failed read.
                    if (!mCancelProgress && isSucceeded && arrayList != null) {
                        // The value just read becomes the preselected choice and the baseline for
                        // deciding whether to write.
                        selectList(arrayList, value);
                    } else {
                        if (!mCancelProgress && !isSucceeded) {
                            mTimerSetStatus = -1;
                        }
                        createProgressDialog(false);
                        closeNetwork();
                    }
                }

                @Override
                public void notifyCapabilitySet(
                        boolean isSucceeded,
                        int capabilityType,
                        int capabilityMode,
                        int value
                ) {

                    // A successful write shows the new value and a failed one blanks the field.
                    // Unlike a failed read, a failed write leaves mTimerSetStatus at 0, so
                    // notifyClose ends without a message.
                    dispValue(capabilityType, capabilityMode, (isSucceeded ? value: -1));
                    closeNetwork();
                }
            };

    //----------------------------------------------------------------------------------------------
    // Activity のオーバライド
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Reads the registered scanner list and takes the current scanner, which may be null.
        mRegistedScannerList = RegistedScannerList.getInstance(MaintenanceActivity.this);
        mCurrentScannerInfo = mRegistedScannerList.getCurrentScanner();

        // Type 0 is kept for models without timer rows and for a null scanner.
        mCapabilityType = 0;
        // Every optional row is hidden first; the model checks below then show only the rows that
        // model supports.
        findViewById(R.id.linearLayoutCleaning).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutCalibration).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutSleepTime).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutPowerOffTime).setVisibility(View.GONE);
        findViewById(R.id.tv_power_off_time_ac_battery).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutPowerOffTimeAcAdapter).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutPowerOffTimeBattery).setVisibility(View.GONE);

        if (mCurrentScannerInfo != null) {

            // 機種によって表示する項目を切り替える
            if (mCurrentScannerInfo.isJiaozi()) {
                // 餃子
                findViewById(R.id.linearLayoutCleaning).setVisibility(View.VISIBLE);
            } else if (mCurrentScannerInfo.isChige()) {
                // チゲ
                findViewById(R.id.linearLayoutCleaning).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutCalibration).setVisibility(View.VISIBLE);
            } else if (mCurrentScannerInfo.isSushi()) {
                // スシ
                mCapabilityType = 1;
                findViewById(R.id.linearLayoutCleaning).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutSleepTime).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutPowerOffTime).setVisibility(View.VISIBLE);
            }
            else if (mCurrentScannerInfo.isHotdog()) {
                // ホットドッグ
                mCapabilityType = 1;
                findViewById(R.id.linearLayoutSleepTime).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutPowerOffTime).setVisibility(View.VISIBLE);
            }
            else if (mCurrentScannerInfo.isShaomai()) {
                // シャオマイ
                mCapabilityType = 2;
                // This model splits power-off into AC adapter and battery rows under a shared
                // heading, matching type 2 in dispValue.
                findViewById(R.id.linearLayoutCleaning).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutSleepTime).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_power_off_time_ac_battery).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutPowerOffTimeAcAdapter).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutPowerOffTimeBattery).setVisibility(View.VISIBLE);
            }
            else if (mCurrentScannerInfo.isCaramel()) {
                // キャラメル
                mCapabilityType = 3;
                findViewById(R.id.linearLayoutCleaning).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutCalibration).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutSleepTime).setVisibility(View.VISIBLE);
                findViewById(R.id.linearLayoutPowerOffTime).setVisibility(View.VISIBLE);
            }
        }

        // Opens a cleaning screen per model. The button variant also gets a product type, 2 or 6.
        // isHotdog starts nothing, and its cleaning row is hidden anyway.
        findViewById(R.id.linearLayoutCleaning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentScannerInfo != null) {
                    // 機種によってクリーニング画面を切り替える
                    if (mCurrentScannerInfo.isJiaozi()) {
                        // 餃子
                        startActivity((new Intent(MaintenanceActivity.this, CleaningActivity.class)));
                    } else if (mCurrentScannerInfo.isChige()) {
                        // チゲ
                        startActivity((new Intent(MaintenanceActivity.this, CleaningWithButtonActivity.class))
                                .putExtra(CommonDefine.SETUP_PRODUCT_TYPE, 2));
                    } else if (mCurrentScannerInfo.isSushi()) {
                        // スシ
                        startActivity((new Intent(MaintenanceActivity.this, CleaningActivity.class)));
                    } else if (mCurrentScannerInfo.isHotdog()) {
                        // ホットドッグ
                    } else if (mCurrentScannerInfo.isShaomai()) {
                        // シャオマイ
                        startActivity((new Intent(MaintenanceActivity.this, CleaningActivity.class)));
                    } else if (mCurrentScannerInfo.isCaramel()) {
                        // キャラメル
                        startActivity((new Intent(MaintenanceActivity.this, CleaningWithButtonActivity.class))
                                .putExtra(CommonDefine.SETUP_PRODUCT_TYPE, 6));
                    }
                }
            }
        });


        // Calibration is shown and opened only for isChige and isCaramel, passing product type 2
        // or 6.
        findViewById(R.id.linearLayoutCalibration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentScannerInfo != null) {
                    // 機種によってキャリブレーション画面を開く
                    if (mCurrentScannerInfo.isJiaozi()) {
                        // 餃子
                    } else if (mCurrentScannerInfo.isChige()) {
                        // チゲ
                        startActivity((new Intent(MaintenanceActivity.this, CalibrationActivity.class)).
                                putExtra(
                                        CommonDefine.SETUP_PRODUCT_TYPE,
                                        2));
                    } else if (mCurrentScannerInfo.isCaramel()) {
                        // キャラメル
                        startActivity((new Intent(MaintenanceActivity.this, CalibrationActivity.class)).
                                putExtra(
                                        CommonDefine.SETUP_PRODUCT_TYPE,
                                        6));
                    }
                }
            }
        });

        // All four timer rows go through getScannerCapability with their fixed mode.
        findViewById(R.id.linearLayoutSleepTime).setOnClickListener(mOnClickListenerSleepTime);

        findViewById(R.id.linearLayoutPowerOffTime).setOnClickListener(mOnClickListenerPowerOffTime);

        findViewById(R.id.linearLayoutPowerOffTimeAcAdapter).setOnClickListener(mOnClickListenerPowerOffTimeAcAdapter);

        findViewById(R.id.linearLayoutPowerOffTimeBattery).setOnClickListener(mOnClickListenerPowerOffTimeBattery);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    //----------------------------------------------------------------------------------------------
    // Options のオーバライド
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button goes up to the parent activity; other items go to the base
        // class.
        switch (item.getItemId()) {
            case android.R.id.home: {
                // 上へ ボタン
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    // 独自関数
    //----------------------------------------------------------------------------------------------

    /**
     * タイマー設定項目の有効/無効を切り替える
     *
     * @param isEnableButton 有効にする場合 true
     */
    private void enableTimerSetButton(boolean isEnableButton) {
        // Only the sleep and power-off layouts change their enabled state; the AC adapter and
        // battery rows only have their text greyed or restored.
        findViewById(R.id.linearLayoutSleepTime).setEnabled(isEnableButton);
        findViewById(R.id.linearLayoutPowerOffTime).setEnabled(isEnableButton);
        ((TextView)findViewById(R.id.tv_sleep_time)).setTextColor(isEnableButton ? Color.BLACK : Color.GRAY);
        ((TextView)findViewById(R.id.tv_sleep_time_value)).setTextColor(isEnableButton ? Color.BLACK : Color.GRAY);
        ((TextView)findViewById(R.id.tv_power_off_time)).setTextColor(isEnableButton ? Color.BLACK : Color.GRAY);
        ((TextView)findViewById(R.id.tv_power_off_time_value)).setTextColor(isEnableButton ? Color.BLACK : Color.GRAY);
        ((TextView)findViewById(R.id.tv_power_off_time_ac_adapter)).setTextColor(isEnableButton ? Color.BLACK : Color.GRAY);
        ((TextView)findViewById(R.id.tv_power_off_time_value_ac_adapter)).setTextColor(isEnableButton ? Color.BLACK : Color.GRAY);
        ((TextView)findViewById(R.id.tv_power_off_time_battery)).setTextColor(isEnableButton ? Color.BLACK : Color.GRAY);
        ((TextView)findViewById(R.id.tv_power_off_time_value_battery)).setTextColor(isEnableButton ? Color.BLACK : Color.GRAY);
    }
    /**
     * Message表示
     *
     * @param titleResId   タイトル文字列のリソースID
     * @param messageResId メッセージ文字列のリソースID
     */
    private void MessageBox(int titleResId, int messageResId) {
        // Not cancelable, so it closes only through OK, which has no further action.
        AlertDialog.Builder dialog = new AlertDialog.Builder(MaintenanceActivity.this);
        dialog.setCancelable(false);
        dialog.setTitle(titleResId);
        dialog.setMessage(messageResId);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.create().show();
    }

    /**
     * ProgressDialog の作成
     */
    private void createProgressDialog(boolean isCancelIncluded) {
        // A dialog that is still showing is kept and the argument is ignored, including the reset
        // of mCancelProgress below.
        if (mProgressDialog == null || (mProgressDialog != null && mProgressDialog.isShowing() == false)) {
            mProgressDialog = new ProgressDialog(this);
            // Only the first dialog of a chain has a cancel button; it also clears the cancel flag
            // left by an earlier chain.
            if (isCancelIncluded) {
                mCancelProgress = false;
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), mCancelListener);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.scanner_wifi_connecting));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

        }
    }

    /**
     * ProgressDialog のクリア
     */
    private void clearProgressDialog() {
        // The reference is kept, so the next createProgressDialog sees a dialog that is not
        // showing and builds a new one.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * スキャナーからの機能を取得する
     *
     * @param mode   モード
     */
    private void getScannerCapability(
            int mode
    ) {
        // Reads the timer for the given mode in order: connect, look up the IP, get the
        // capability, then show a choice list. Choosing in the list writes or cancels, and either
        // path then closes the network, as does a failed read or one without choices.
        mTimerSetStatus = 0;
        // The timer rows are disabled until notifyClose, so a second chain cannot start while one
        // runs.
        enableTimerSetButton(false);

        // Mode and action are saved in fields because the callbacks, not this method, start the
        // read.
        mCapabilityMode = mode;
        // 0: 取得
        mCapabilityAction = 0;

        // This resets mCancelProgress to false when it builds a new dialog. The else branch runs
        // only if a dialog was still showing with the cancel flag set.
        createProgressDialog(true);
        if (!mCancelProgress) {
            mScannerConnectTask = new ScannerConnectTask(this, mScannerConnectTaskCallback);
            // Action 0 tells ScannerConnectTask to connect; its result arrives in notifyConnect.
            try {
                // 0: 接続
                mScannerConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            } catch (RejectedExecutionException e) {
            }
        } else {
            // In the cancelled case no task starts and the rows stay disabled.
            clearProgressDialog();
        }
    }

    /**
     * タイマーの値を表示する
     *
     * @param capabilityType TimerType
     * @param mode   モード
     * @param value  表示する値
     */
    private void dispValue(int capabilityType, int mode, int value) {
        // -1 marks a failed or missing value and shows as an empty field.
        String dispValue = value != -1 ? String.valueOf(value) : "";

        // Type 3 (Caramel) shows the rows of type 1. Other types leave the fields as they are.
        if (capabilityType == 1 || capabilityType == 3) {
            if (mode == 0) {
                ((TextView) findViewById(R.id.tv_sleep_time_value)).setText(dispValue);
            } else if (mode == 1) {
                ((TextView) findViewById(R.id.tv_power_off_time_value)).setText(dispValue);
            }
        } else if (capabilityType == 2){
            // Type 2 has separate AC adapter (mode 1) and battery (mode 2) fields instead of the
            // single power-off field.
            if (mode == 0) {
                ((TextView) findViewById(R.id.tv_sleep_time_value)).setText(dispValue);
            } else if (mode == 1) {
                ((TextView) findViewById(R.id.tv_power_off_time_value_ac_adapter)).setText(dispValue);
            } else if (mode == 2) {
                ((TextView) findViewById(R.id.tv_power_off_time_value_battery)).setText(dispValue);
            }
        }
    }

    /**
     * ネットワーク切断処理
     *
     */
    private void closeNetwork() {
        // A new task is made for each disconnect. Its result comes back through the same callback
        // as the connect, in notifyDisconnect or notifyClose.
        mScannerConnectTask = new ScannerConnectTask(this, mScannerConnectTaskCallback);
        try {
            // 1: 切断
            mScannerConnectTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    1,
                    mWifiEnableFlag,
                    mWifiSsid,
                    mWifiSettingsFlag
            );
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * スキャナーに設定を登録する
     *
     */
    private void setScannerCapability() {
        // An unchanged choice skips the write and only disconnects; notifyClose re-enables the
        // rows.
        if (mCheckedItemSetValue != mCheckedItemCurrentValue) {
            // 1: 設定
            mCapabilityAction = 1;
            // Writes to the address found by the earlier lookup. The chosen value is the task
            // parameter and the result arrives in notifyCapabilitySet.
            createProgressDialog(false);
            mScannerCapabilityTask = new ScannerCapabilityTask(
                    mCapabilityType,
                    mCapabilityMode,
                    mCapabilityAction,
                    mScannerIpAddress,
                    mScannerCapabilityTaskCallback);
            try {
                mScannerCapabilityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCheckedItemSetValue);
            } catch (RejectedExecutionException e) {
            }
        } else {
            createProgressDialog(false);
            closeNetwork();
        }
    }

    /**
     * ダイアログでリストを表示
     *
     * @param aValue          値配列
     * @param defaultValue    現在の値
     */
    private void selectList(int[] aValue, int defaultValue) {
        // If the current value is not among the choices, item 0 is checked but the set value stays
        // the current one. For example, choices {3, 5, 10} with current 7 check "3", yet OK
        // without a tap keeps 7, so nothing is written.
        int checkedItem = 0;
        mIitems = new String[aValue.length];
        for (int i = 0; i < mIitems.length; i++) {
            mIitems[i] = String.valueOf(aValue[i]);

            if (aValue[i] == defaultValue) {
                checkedItem = i;
            }
        }

        // Both start equal, so an OK without a new selection skips the write.
        mCheckedItemCurrentValue = defaultValue;
        mCheckedItemSetValue = defaultValue;
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(MaintenanceActivity.this);
        dialog.setCancelable(false);
        // The dialog cannot be dismissed by back press, so one of the two buttons always continues
        // the chain.
        dialog.setSingleChoiceItems(mIitems, checkedItem,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Labels were built with String.valueOf, so parsing yields the original
                        // choice value.
                        mCheckedItemSetValue = Integer.parseInt(mIitems[item]);
                    }
                });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                setScannerCapability();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Cancel writes nothing and only disconnects, ending the chain in notifyClose.
                createProgressDialog(false);
                closeNetwork();
            }
        });

        dialog.create().show();
    }

    /**
     * WiFi Settings
     */
    private static final int REQUEST_CODE_WIFI_SETTINGS = 20;

    /**
     * ダイアログ識別ID
     */
    private static final int DIALOG_ID_WIFI_SETTINGS = REQUEST_CODE_WIFI_SETTINGS;

    /**
     * WiFi 設定画面ダイアログ 表示
     */
    private void showWiFiSettingsDialog() {
        // The SSID from notifyConnect is inserted into the message text.
        String message = String.format(getResources().getString(R.string.enable_wifi_setting_message), mWifiSsid);
        setDialogIcon(android.R.drawable.ic_dialog_info);
        setDialogTitle(R.string.enable_wifi_setting_title);
        setDialogMessage(message);
        setDialogButton(R.string.setup_open_wifi);
        showMessageDialog(1, DIALOG_ID_WIFI_SETTINGS);
    }

    @Override
    public void doPositiveClick(Object returnValue, int dialogId) {
        switch (dialogId) {
            case DIALOG_ID_WIFI_SETTINGS:
                // Opens the system Wi-Fi settings; the return comes to onActivityResult under the
                // same code.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, REQUEST_CODE_WIFI_SETTINGS);
                break;
            default:
                break;
        }
    }

    @Override
    public void doNegativeClick(Object returnValue, int dialogId) {
        // Declining the Wi-Fi settings dialog disconnects for any dialog ID.
        closeNetwork();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_WIFI_SETTINGS:
                // The chain resumes whatever the result code is. The IP lookup uses the registered
                // scanner and a progress dialog without a cancel button.
                if (!mCancelProgress && mCurrentScannerInfo != null) {
                    createProgressDialog(false);
                    mGetIpAddressTask = new GetIpAddressTask(mCurrentScannerInfo, mIpAddressCallback);

                    try {
                        mGetIpAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (RejectedExecutionException e) {
                    }
                } else {
                    closeNetwork();
                }

                break;
        }
    }

//----------------------------------------------------------------------------------------------
// イベントリスナー
//----------------------------------------------------------------------------------------------

    /**
     * プログレスダイアログリスナー (キャンセル)
     */
    private final DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // The flag is set first, so any callback that arrives later stops the chain and
            // disconnects.
            mCancelProgress = true;
            // Clear then create replaces the dialog that has the cancel button with a plain one
            // while the tasks wind down.
            clearProgressDialog();
            createProgressDialog(false);

            // 非同期処理のキャンセル
            if (mScannerConnectTask != null) {
                // A running capability read is not cancelled here; its callback checks
                // mCancelProgress instead.
                mScannerConnectTask.cancel();
            }
            if (mGetIpAddressTask != null && !mGetIpAddressTask.isCancelled()) {
                // Passing true allows the running lookup thread to be interrupted; a task already
                // cancelled is skipped.
                mGetIpAddressTask.cancel(true);
            }
        }
    };
}
