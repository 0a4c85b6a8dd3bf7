/*
 * Runs the Wi-Fi work for connecting to or leaving the current scanner's network off the UI
 * thread, then reports the outcome through a callback. doInBackground reads an action code from
 * the first parameter. Action 0 targets the SSID of the scanner returned by
 * RegistedScannerList.getCurrentScanner. Action 1 takes the enable flag, SSID and settings flag as
 * the second to fourth parameters and restores the earlier network. From Android Q onward,
 * connecting only records SSIDs and flags in altConnectNetwork, and disconnecting does nothing.
 * Older versions drive WifiManager directly through connectNetwork, enableNetwork and
 * connectCheck. onPostExecute maps the action and result to one callback, passing the same three
 * values action 1 expects.
 */
package com.epson.documentscan;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.util.WifiHelper;

import java.util.List;

class ScannerConnectTask extends AsyncTask<Object, Integer, Boolean> {
    /**
     * Called from onPostExecute on the UI thread: notifyConnect or notifyDisconnect only for
     * action 0, and notifyClose only for action 1.
     */
    public interface ScannerConnectTaskCallback {
        void notifyConnect(ScannerInfo scannerInfo, boolean wifiEnableFlag, String wifiSSID, boolean wifiSettingsFlag);

        void notifyDisconnect(ScannerInfo scannerInfo, boolean wifiEnableFlag, String wifiSSID);

        void notifyClose();
    }

    /**
     * Both polling loops use this divided by WAIT_TIME, so 30000 / 100 gives at most 300 checks
     * spaced 100 ms apart, about 30 seconds.
     */
    private static final int TIMEOUT_WIFI_ENABLE = 30000;
    private static final int TIMEOUT_SEARCH_SCANNER = 30000;
    private static final int WAIT_TIME = 100;

    private final ScannerConnectTaskCallback _ScannerConnectTaskCallback;
    private final WifiManager _WifiManager;
    private final ScannerInfo _ScannerInfo;
    /**
     * Set from the first task parameter in doInBackground and read again in onPostExecute to
     * choose the callback.
     */
    private int _Action;
    /**
     * True when connectNetwork turned Wi-Fi on itself, or when action 1 was given true; while set,
     * a failed connect or a disconnect turns Wi-Fi off again.
     */
    private boolean _WifiEnableFlag;
    private String _WifiSsid;
    /**
     * Reported by notifyDisconnect only when _WifiSsid is still null.
     */
    private String _CurrentSsid;
    private String _ScannerSsid;
    /**
     * Set when the device is on a network other than the scanner's and the scanner SSID was placed
     * in _WifiSsid; in action 1, true skips re-enabling a saved network.
     */
    private boolean _WifiSettingsFlag;
    /**
     * Volatile because cancel() runs on another thread while doInBackground polls the flag between
     * steps.
     */
    private volatile boolean _cancel;


    ScannerConnectTask(Context context, ScannerConnectTaskCallback scannerConnectTaskCallback) {
        _WifiEnableFlag = false;
        _ScannerSsid = "";
        _WifiSettingsFlag = false;

        _ScannerConnectTaskCallback = scannerConnectTaskCallback;
        // May be null when no scanner is registered; action 0 then returns false without touching
        // Wi-Fi.
        _ScannerInfo = RegistedScannerList.getCurrentScanner(context);
        _WifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        _cancel = false;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Object... _param) {
        // cancel() only sets a flag and does not cancel the AsyncTask, so onPostExecute still
        // runs; a cancelled action 0 therefore ends in notifyDisconnect.
        boolean result = false;

        //0:接続 1:切断
        _Action = (int) _param[0];
        if (_cancel) {
            return false;
        }

        if (_Action == 0) {
            if (_ScannerInfo != null) {
                //スキャナの共通名
                _ScannerSsid = _ScannerInfo.getSSID();

                if (_cancel) {
                    return false;
                }

                //接続処理
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    result = altConnectNetwork();
                } else {
                    result = connectNetwork();
                }

                if (_cancel) {
                    return false;
                }
            }
        } else if (_Action == 1) {
            // Action 1 needs all three extra parameters; missing ones throw here, and a null
            // boolean fails on unboxing.
            _WifiEnableFlag = (boolean)_param[1];
            _WifiSsid = (String)_param[2];
            _WifiSettingsFlag = (boolean)_param[3];

            // From Android Q onward nothing is undone here, but onPostExecute still sends
            // notifyClose.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                disableWifi();
            }
        }

        if (_cancel) {
            return false;
        }

        // For action 1 this is always false, which onPostExecute ignores because it checks only
        // _Action.
        return result;
    }

    /**
     * WiFiをOffまたは、無効にする
     */
    private void disableWifi() {
        //接続先SSIDのネットワークが変更
        if (!_WifiSettingsFlag && _WifiSsid != null) {
            // Configured SSIDs are usually kept in quotes, so the match below succeeds only when
            // _WifiSsid is in that same quoted form, e.g. "\"HomeNet\"".
            List<WifiConfiguration> listWc = _WifiManager.getConfiguredNetworks();

            int _KeepNetworkId;

            _KeepNetworkId = -1;

            // If several entries share the SSID, the last one in the list wins.
            for (WifiConfiguration wcs : listWc) {
                //現在選択中のアクセスポイントと同じ場合のみ、有効なネットワークに戻す。
                if (wcs.SSID.equalsIgnoreCase(_WifiSsid)) {
                    _KeepNetworkId = wcs.networkId;
                }
            }

            // enableNetwork disables every other saved network first, then connectCheck waits up
            // to about 30 seconds; both results are ignored.
            if (_KeepNetworkId > -1) {
                //接続先のネットワークを有効化
                enableNetwork(listWc, _KeepNetworkId);

                //通信可能な接続か確認
                connectCheck();
            }
        }

        //Wifi無効フラグがたっている場合
        if (_WifiEnableFlag) {
            _WifiManager.setWifiEnabled(false);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (_ScannerConnectTaskCallback != null) {
            if (_Action == 0) {
                if (result) {
                    _ScannerConnectTaskCallback.notifyConnect(_ScannerInfo, _WifiEnableFlag, _WifiSsid, _WifiSettingsFlag);
                } else {
                    // On failure the SSID reported falls back to _CurrentSsid when no previous
                    // SSID was recorded.
                    _ScannerConnectTaskCallback.notifyDisconnect(_ScannerInfo, _WifiEnableFlag,
                            (_WifiSsid == null) ? _CurrentSsid : _WifiSsid);
                }
            }
            if (_Action == 1) {
                _ScannerConnectTaskCallback.notifyClose();
            }
        }

    }

    /**
     * ネットワークの新しい接続APIを使って、ネットワークに接続する。
     * 接続前にすでに選択済みの場合は再接続しない
     * @return スキャナのSSIDがある場合true
     */
    private boolean altConnectNetwork() {
        // Never changes the Wi-Fi state; it returns true whenever the scanner SSID is non-empty.
        // Example: scanner "ScanAP" while on "HomeNet" sets _WifiSsid to "ScanAP", sets the
        // settings flag and returns true.
        boolean result = false;
        if (_ScannerSsid != null && !_ScannerSsid.isEmpty()) {
            WifiInfo info = _WifiManager.getConnectionInfo();
            //接続中のSSIDが前回接続したスキャナと同じか確認
            _WifiSsid = WifiHelper.getUnquotedWifiSsid(info);
            if (_ScannerSsid.equalsIgnoreCase(_WifiSsid)) {
                //既にDeviceInfoに指定したスキャナに接続済みであることを意味する
                result = true;
            } else {
                //別のスキャナ或いは、AP経由の接続がされている状態
                _WifiSsid = _ScannerSsid;
                _WifiSettingsFlag = true;
                result = true;
            }
        }
        return result;
    }

    /**
     * WiFiに接続
     * @return 接続できた場合true
     */
    private boolean connectNetwork() {
        boolean result = false;

        // Quoted to match the stored form of configured SSIDs, e.g. ScanAP becomes "\"ScanAP\"".
        String _SsidLocal = "\"" + _ScannerSsid + "\"";

        //キャンセルフラグチェック
        if (_cancel) {
            return false;
        }

        try {
            //WiFiが接続していない場合は、有効化する
            if (!_WifiManager.isWifiEnabled()) {
                //WiFiを有効にする
                _WifiManager.setWifiEnabled(true);

                int wait = 0;
                //Wifiが有効化されるまで待機
                while (wait < (TIMEOUT_WIFI_ENABLE / WAIT_TIME)) {
                    try {
                        Thread.sleep(WAIT_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (_WifiManager.isWifiEnabled()) {
                        _WifiEnableFlag = true;
                        break;
                    }

                    wait++;
                }
            }

            //WiFiのCofigurationを取得する
            List<WifiConfiguration> listWc = _WifiManager.getConfiguredNetworks();
            String key = null;
            int keepNetworkId = -1;
            WifiConfiguration wcTemp = null;
            WifiConfiguration wcKeep = null;

            int accessPointId = -1;
            int supplicantStateId = -1;

            // Status 0 and 2 are WifiConfiguration.Status CURRENT and ENABLED; for each kind, and
            // for the scanner SSID, the last matching entry wins.
            for (WifiConfiguration wcs : listWc) {
                if (wcs.status == 0) {
                    keepNetworkId = wcs.networkId;
                    wcKeep = wcs;
                }
                if (wcs.status == 2) {
                    supplicantStateId = wcs.networkId;
                    wcTemp = wcs;
                }
                if (wcs.SSID.equalsIgnoreCase(_SsidLocal)) {
                    accessPointId = wcs.networkId;
                }
            }

            //スキャナのアクセスポイントが保存されていない
            if (accessPointId == -1) {
                return result;
            }
            //接続中のネットワークが無い場合は、有効なネットワークを使う
            if (keepNetworkId == -1 && supplicantStateId > -1) {
                keepNetworkId = supplicantStateId;
                wcKeep = wcTemp;
            }

            // key is set only when the kept network is not the scanner's own. Example: current id
            // 3, scanner id 5 gives key = SSID of id 3.
            if (keepNetworkId > -1 && keepNetworkId != accessPointId) {
                //既に他のアクセスポイントに接続している場合
                key = wcKeep.SSID;
            }

            // In that case, or when this task just turned Wi-Fi on, it reports success without
            // switching networks and stores the scanner SSID for the caller.
            if (accessPointId > -1 && (key != null || _WifiEnableFlag)) {
                _WifiSsid = _ScannerSsid;
                _WifiSettingsFlag = true;
                return true;
            }

            if (accessPointId > -1 && (key != null || _WifiEnableFlag)) {
                _CurrentSsid = key;
                result = enableNetwork(listWc, accessPointId);

                if (result && connectCheck() == 0) {
                    //接続エラー
                    return false;
                }
            }

            //現在の接続情報を確認
            int networkId = -1;

            // Reaching here means Wi-Fi was already on and no other network was found. Success
            // then depends only on the device currently having a network id.
            WifiInfo wifiinfo = _WifiManager.getConnectionInfo();

            if (wifiinfo != null) {
                networkId = wifiinfo.getNetworkId();
                //有効なネットワークの場合
                if (networkId != -1) {
                    String bssid = wifiinfo.getSSID();

                    if (key != null && !bssid.equalsIgnoreCase(key)) {
                        _WifiSsid = key;
                    }
                }
            }

            //キャンセルフラグチェック
            if (!_cancel && wifiinfo != null && networkId != -1) {
                result = true;
            } else {
                //Wifi無効化
                if (_WifiEnableFlag) {
                    _WifiManager.setWifiEnabled(false);
                }
            }

        } catch (NullPointerException e) {
            //_WifiManager関連でNullPointerExceptionが発生する場合の回避処理
        }

        return result;
    }

    /**
     * 指定ネットワーク以外を無効にし、指定ネットワークに接続する
     * @param wifiConfigurationList ネットワーク設定一覧（nullの場合は取得する）
     * @param network 接続するネットワークID
     * @return 有効化できた場合true
     */
    private boolean enableNetwork(List<WifiConfiguration> wifiConfigurationList, int network) {
        // Passing null fetches the list here. Every other saved network is disabled before
        // enableNetwork(network, true), and the configuration is saved and reconnected only when
        // that call succeeds.
        boolean result = false;
        List<WifiConfiguration> listWc;
        if (wifiConfigurationList == null) {
            listWc = _WifiManager.getConfiguredNetworks();
        } else {
            listWc = wifiConfigurationList;
        }

        if (listWc != null) {
            for (WifiConfiguration wcs : listWc) {
                //ネットワークのid確認
                if (wcs.networkId != network) {
                    //同じネットワークが無ければ、ネットワークを無効
                    _WifiManager.disableNetwork(wcs.networkId);
                }
            }
            //ネットワークが有効であれば、ネットワーク接続
            result = _WifiManager.enableNetwork(network, true);

            if (result) {
                _WifiManager.saveConfiguration();
                _WifiManager.reconnect();
            }
        }
        return result;
    }

    /**
     * 接続確認
     * @return 接続できた場合はIPアドレス、それ以外は0
     */
    private int connectCheck() {
        // Returns the IP address as an int once the supplicant state is COMPLETED and the value is
        // above 0. It returns 0 on cancel or after about 300 × 100 ms.
        int wait = 0;
        int result = 0;

        while (wait < (TIMEOUT_WIFI_ENABLE / WAIT_TIME)) {
            //キャンセルフラグチェック
            if (_cancel) {
                result = 0;
                break;
            }

            try {
                Thread.sleep(WAIT_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            WifiInfo wifiinfo = _WifiManager.getConnectionInfo();
            SupplicantState suppState = wifiinfo.getSupplicantState();
            int ip = wifiinfo.getIpAddress();

            if (suppState == SupplicantState.COMPLETED && ip > 0) {
                result = ip;
                break;
            }

            wait++;
        }

        return result;
    }

    /**
     * Sets the flag only; the Wi-Fi-enable wait loop in connectNetwork does not check it.
     */
    public void cancel() {
        _cancel = true;
    }
}
